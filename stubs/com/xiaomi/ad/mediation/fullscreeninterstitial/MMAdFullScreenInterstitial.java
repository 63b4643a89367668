// Stand-in for the ad SDK's interstitial loader. A game build uses the ad SDK's own class. A load
// answers on the main looper with a new ad, or with an error once a test has made loads fail.
package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

public class MMAdFullScreenInterstitial {
    private static volatile boolean sLoadFails;

    public interface FullScreenInterstitialAdListener {
        void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd fullScreenInterstitialAd);

        void onFullScreenInterstitialAdLoadError(MMAdError error);
    }

    public MMAdFullScreenInterstitial(Context context, String adId) {
    }

    public static void setLoadFails(boolean loadFails) {
        sLoadFails = loadFails;
    }

    public void onCreate() {
    }

    /**
     * Never goes to the network, unlike the SDK; this stub ignores the config and the
     * constructor's ad id.
     */
    public void load(MMAdConfig config, FullScreenInterstitialAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sLoadFails) {
                listener.onFullScreenInterstitialAdLoadError(new MMAdError(-300, "", "插屏无填充"));
            } else {
                listener.onFullScreenInterstitialAdLoaded(new MMFullScreenInterstitialAd());
            }
        });
    }
}
