// Stand-in for the ad SDK's rewarded video loader. A game build uses the ad SDK's own class. A load
// answers on the main looper with a new ad, or with an error once a test has made loads fail.
package com.xiaomi.ad.mediation.rewardvideoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

public class MMAdRewardVideo {
    private static volatile boolean sLoadFails;

    public interface RewardVideoAdListener {
        void onRewardVideoAdLoaded(MMRewardVideoAd rewardVideoAd);

        void onRewardVideoAdLoadError(MMAdError error);
    }

    public MMAdRewardVideo(Context context, String adId) {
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
    public void load(MMAdConfig config, RewardVideoAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sLoadFails) {
                listener.onRewardVideoAdLoadError(new MMAdError(-300, "", "激励视频无填充"));
            } else {
                listener.onRewardVideoAdLoaded(new MMRewardVideoAd());
            }
        });
    }
}
