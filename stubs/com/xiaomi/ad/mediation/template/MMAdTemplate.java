// Stand-in for the ad SDK's native template loader. A game build uses the ad SDK's own class. A load
// answers on the main looper with one new ad, or with an error once a test has made loads fail.
package com.xiaomi.ad.mediation.template;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

import java.util.Collections;
import java.util.List;

public class MMAdTemplate {
    private static volatile boolean sLoadFails;

    public interface TemplateAdListener {
        void onTemplateAdLoaded(List<MMTemplateAd> list);

        void onTemplateAdLoadError(MMAdError error);
    }

    public MMAdTemplate(Context context, String adId) {
    }

    public static void setLoadFails(boolean loadFails) {
        sLoadFails = loadFails;
    }

    public void onCreate() {
    }

    /**
     * Never goes to the network, unlike the SDK; this stub reads only the config's container and
     * ignores the ad id.
     */
    public void load(MMAdConfig config, TemplateAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sLoadFails) {
                listener.onTemplateAdLoadError(new MMAdError(-300, "", "原生模板无填充"));
            } else {
                listener.onTemplateAdLoaded(Collections.singletonList(new MMTemplateAd(config.getContainer())));
            }
        });
    }
}
