// Stand-in for the ad SDK's banner ad. A game build uses the ad SDK's own class. Showing puts a
// deep orange placeholder into the container from the request; dismiss plays the person closing it.
package com.xiaomi.ad.mediation.bannermimo;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.ad.mediation.AdPlaceholder;

public class MMBannerAd {
    private static MMBannerAd sLastShown;
    private final ViewGroup mContainer;
    private AdBannerActionListener mListener;
    private View mView;

    public interface AdBannerActionListener {
        void onAdShow();

        void onAdClicked();

        void onAdDismissed();

        void onAdRenderFail(int errorCode, String errorMsg);
    }

    MMBannerAd(ViewGroup container) {
        mContainer = container;
    }

    public static MMBannerAd getLastShown() {
        return sLastShown;
    }

    /**
     * Unlike the SDK, which renders ad content, this stub adds only a colored placeholder and
     * reports onAdShow at once.
     */
    public void show(AdBannerActionListener listener) {
        sLastShown = this;
        mListener = listener;
        mView = AdPlaceholder.addTo(mContainer, 0xFFBF360C, 150);
        listener.onAdShow();
    }

    public void dismiss() {
        if (mListener != null) {
            mListener.onAdDismissed();
        }
    }

    public void destroy() {
        mListener = null;
        AdPlaceholder.remove(mView);
    }
}
