// Stand-in for the ad SDK's native template ad. A game build uses the ad SDK's own class. Showing
// puts a blue placeholder into the container from the request; dismiss plays the person closing it.
package com.xiaomi.ad.mediation.template;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.ad.mediation.AdPlaceholder;
import com.xiaomi.ad.mediation.MMAdError;

public class MMTemplateAd {
    private static MMTemplateAd sLastShown;
    private final ViewGroup mContainer;
    private TemplateAdInteractionListener mListener;
    private View mView;

    public interface TemplateAdInteractionListener {
        void onError(MMAdError error);

        void onAdShow();

        void onAdClicked();

        void onAdDismissed();
    }

    MMTemplateAd(ViewGroup container) {
        mContainer = container;
    }

    public static MMTemplateAd getLastShown() {
        return sLastShown;
    }

    /**
     * Unlike the SDK, which renders ad content, this stub adds only a colored placeholder and
     * reports onAdShow at once.
     */
    public void showAd(TemplateAdInteractionListener listener) {
        sLastShown = this;
        mListener = listener;
        mView = AdPlaceholder.addTo(mContainer, 0xFF1565C0, 600);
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
