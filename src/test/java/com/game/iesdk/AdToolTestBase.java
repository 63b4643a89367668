/*
 * Shared setup and helpers for the bridge tests: statics are reset by reflection, the clock is
 * pushed past the click guard, and the game's activity and SDK start are recreated before each
 * test. Tests then read results back instead of touching fields: Unity messages and the bridge's
 * log lines come from ShadowLog by tag, and ad views are found by their text in the window's view
 * tree.
 */
package com.game.iesdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;
import com.xiaomi.ad.mediation.bannermimo.MMAdBanner;
import com.xiaomi.ad.mediation.bannermimo.MMBannerAd;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts every test as the game starts: a fresh bridge, the Unity player activity and SdkTool's
 * init. Robolectric keeps static state between tests, so the bridge's and the stand-ins' statics
 * are put back to their start values first. The bridge's package is instrumented
 * (robolectric.properties), so its clock is Robolectric's and can be advanced.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdToolTestBase {
    protected ActivityController<UnityPlayerActivity> controller;
    protected UnityPlayerActivity activity;

    @Before
    public void startGame() throws Exception {
        // The SDK stubs are reset too because they keep the last shown ad and the load-failure
        // switches in statics.
        for (Class<?> type : new Class<?>[] {AdTool.class, SdkTool.class, MMAdRewardVideo.class,
            MMRewardVideoAd.class, MMAdFullScreenInterstitial.class, MMFullScreenInterstitialAd.class,
            MMAdBanner.class, MMBannerAd.class, MMAdTemplate.class, MMTemplateAd.class}) {
            resetStatics(type);
        }
        // resetStatics leaves a String null and a boolean false, so the two fields whose starting
        // values differ are set here by name.
        setStatic("sBannerPosition", "bottom");
        setStatic("sUseRewardVideoPool", true);

        // Robolectric's clock starts near zero, inside the one-second click guard.
        advance(60_000);
        // init posts its success to the main looper, so idle runs it and every test starts with
        // sAdsInitialized true.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        SdkTool.init(activity);
        idle();
    }

    /** Puts every static state field (named sXxx) back to its default; the locks stay. */
    private static void resetStatics(Class<?> type) throws IllegalAccessException {
        for (Field field : type.getDeclaredFields()) {
            Class<?> t = field.getType();
            // Instance fields, names not shaped sXxx (such as TAG) and Object-typed fields are
            // left alone.
            if (!Modifier.isStatic(field.getModifiers()) || !field.getName().matches("s[A-Z].*") || t == Object.class) {
                continue;
            }
            field.setAccessible(true);
            Object value = null;
            // Lists are cleared in place, so a final list keeps working; the list field must not
            // be null here.
            if (List.class.isAssignableFrom(t)) {
                ((List<?>) field.get(null)).clear();
                continue;
            } else if (t == boolean.class) {
                value = false;
            } else if (t == int.class) {
                value = 0;
            } else if (t == long.class) {
                value = 0L;
            }
            // Any other type, such as a String or an ad object, ends up null.
            field.set(null, value);
        }
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = AdTool.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void idle() {
        // Runs every task waiting on the main looper, including those queued by the tasks it runs;
        // the stub SDK delivers init, loads and shows this way.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    /** The results that reached the game's scripts through UnitySendMessage. */
    protected static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Each entry is the UnityPlayer stub's text, gameObject.method(message), in the order
        // sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    protected static int logCount(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SdkTool")) {
            // A substring match, so a prefix such as 插屏广告id： counts every ID logged under it.
            if (item.msg.contains(text)) {
                count++;
            }
        }
        return count;
    }

    /** The shown view with this text on the activity's screen, or null. */
    protected TextView findText(String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    private static TextView findText(View view, String text) {
        // A view that is not VISIBLE cuts off its whole subtree, so a hidden banner counts as
        // absent.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order; the first match wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
