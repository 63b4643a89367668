// Stand-in for the ad SDK's interstitial ad. A game build uses the ad SDK's own class. Showing
// reports the ad shown; close plays the person closing it.
package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.app.Activity;

public class MMFullScreenInterstitialAd {
    private static MMFullScreenInterstitialAd sLastShown;
    private FullScreenInterstitialAdInteractionListener mListener;

    public interface FullScreenInterstitialAdInteractionListener {
        void onAdShown(MMFullScreenInterstitialAd fullScreenInterstitialAd);

        void onAdClicked(MMFullScreenInterstitialAd fullScreenInterstitialAd);

        void onAdVideoComplete(MMFullScreenInterstitialAd fullScreenInterstitialAd);

        void onAdClosed(MMFullScreenInterstitialAd fullScreenInterstitialAd);

        void onAdVideoSkipped(MMFullScreenInterstitialAd fullScreenInterstitialAd);

        void onAdRenderFail(MMFullScreenInterstitialAd fullScreenInterstitialAd, int errorCode, String errorMsg);
    }

    public static MMFullScreenInterstitialAd getLastShown() {
        return sLastShown;
    }

    public void setInteractionListener(FullScreenInterstitialAdInteractionListener listener) {
        mListener = listener;
    }

    /**
     * This stub ignores the activity; the SDK shows the ad over it, whereas here only onAdShown
     * fires.
     */
    public void showAd(Activity activity) {
        sLastShown = this;
        if (mListener != null) {
            mListener.onAdShown(this);
        }
    }

    public void close() {
        if (mListener != null) {
            mListener.onAdClosed(this);
        }
    }

    public void onDestroy() {
        mListener = null;
    }
}
