// Stand-in for the ad SDK's request settings. A game build uses the ad SDK's own class. Banner and
// template ads draw into the container; the stand-in needs neither the sizes nor the activity.
package com.xiaomi.ad.mediation;

import android.app.Activity;
import android.view.ViewGroup;

public class MMAdConfig {
    public boolean supportDeeplink;
    public int imageWidth;
    public int imageHeight;
    public int viewWidth;
    public int viewHeight;
    private ViewGroup mContainer;

    public void setRewardVideoActivity(Activity activity) {
    }

    public void setInsertActivity(Activity activity) {
    }

    public void setBannerActivity(Activity activity) {
    }

    public void setTemplateActivity(Activity activity) {
    }

    public void setBannerContainer(ViewGroup container) {
        mContainer = container;
    }

    public void setTemplateContainer(ViewGroup container) {
        mContainer = container;
    }

    public ViewGroup getContainer() {
        return mContainer;
    }
}
