// Stand-in for the ad SDK's banner loader. A game build uses the ad SDK's own class. A load answers
// on the main looper with one new banner, or with an error once a test has made loads fail.
package com.xiaomi.ad.mediation.bannermimo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

import java.util.Collections;
import java.util.List;

public class MMAdBanner {
    private static volatile boolean sLoadFails;

    public interface BannerAdListener {
        void onBannerAdLoaded(List<MMBannerAd> list);

        void onBannerAdLoadError(MMAdError error);
    }

    /**
     * Context and slot ID are ignored, so any ID loads a banner here; the SDK's real loader
     * requests ads for the given slot.
     */
    public MMAdBanner(Context context, String adId) {
    }

    public static void setLoadFails(boolean loadFails) {
        sLoadFails = loadFails;
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, BannerAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sLoadFails) {
                listener.onBannerAdLoadError(new MMAdError(-300, "", "Banner无填充"));
            } else {
                listener.onBannerAdLoaded(Collections.singletonList(new MMBannerAd(config.getContainer())));
            }
        });
    }
}
