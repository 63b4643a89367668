// Stand-in for the ad mediation SDK's start-up. A game build uses the ad SDK's own package instead.
// Initialisation succeeds for a non-empty app ID and fails otherwise; the answer comes on the main
// looper.
package com.xiaomi.ad.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class MMAdSdk {
    public interface InitListener {
        void onInitSuccess();

        void onInitFail(MMAdError error);
    }

    public static void init(Context context, String appId, InitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(appId)) {
                listener.onInitFail(new MMAdError(-1, "", "app id is empty"));
            } else {
                listener.onInitSuccess();
            }
        });
    }
}
