// Stand-in for the ad SDK's rewarded video ad. A game build uses the ad SDK's own class. Showing
// reports the ad shown; watchToEnd and closeEarly play the person watching it.
package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;

import com.xiaomi.ad.mediation.MMAdError;

public class MMRewardVideoAd {
    private static MMRewardVideoAd sLastShown;
    private RewardVideoAdInteractionListener mListener;

    public interface RewardVideoAdInteractionListener {
        void onAdShown(MMRewardVideoAd rewardVideoAd);

        void onAdClicked(MMRewardVideoAd rewardVideoAd);

        void onAdError(MMRewardVideoAd rewardVideoAd, MMAdError error);

        void onAdVideoComplete(MMRewardVideoAd rewardVideoAd);

        void onAdClosed(MMRewardVideoAd rewardVideoAd);

        void onAdReward(MMRewardVideoAd rewardVideoAd, MMAdReward adReward);

        void onAdVideoSkipped(MMRewardVideoAd rewardVideoAd);
    }

    public static MMRewardVideoAd getLastShown() {
        return sLastShown;
    }

    public void setInteractionListener(RewardVideoAdInteractionListener listener) {
        mListener = listener;
    }

    /**
     * This stub ignores the activity and plays no video, unlike the SDK; it only reports onAdShown
     * at once.
     */
    public void showAd(Activity activity) {
        sLastShown = this;
        if (mListener != null) {
            mListener.onAdShown(this);
        }
    }

    public void watchToEnd() {
        if (mListener != null) {
            RewardVideoAdInteractionListener listener = mListener;
            listener.onAdVideoComplete(this);
            listener.onAdReward(this, new MMAdReward(true));
            listener.onAdClosed(this);
        }
    }

    public void closeEarly() {
        if (mListener != null) {
            mListener.onAdClosed(this);
        }
    }

    public void destroy() {
        mListener = null;
    }
}
