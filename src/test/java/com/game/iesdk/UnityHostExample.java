/*
 * Prints instead of asserting: each entry's JSON result follows the log lines its call produced,
 * because ShadowLog.stream echoes logs, Unity messages included, to standard output as they
 * happen. The session moves from a rewarded video and a top banner to an interstitial and a
 * refused second request, a native ad reached through the rotation and a direct one, hiding the
 * banner, and the vibration entries. No statics are reset, unlike the tests.
 */
package com.game.iesdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;
import com.xiaomi.ad.mediation.bannermimo.MMBannerAd;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

// Plays Unity's part: starts the player activity, initialises the ad SDK and calls the bridge as the
// game's scripts do, printing each result and the log. Started on its own (see README), not by the
// test run.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static void call(String entry, String result) {
        // The looper is idled after the entry has returned but before printing, so the callbacks
        // it posted run and their logs print just above the result line.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(">>> " + entry + " -> " + result);
    }

    private static void player(String action) {
        System.out.println(">>> the player " + action);
    }

    private static void wait31Seconds() {
        player("plays on for 31 s");
        // 31 s rather than 30 leaves the clock past the 30-second cooldown with a second to spare.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        // Robolectric's clock starts near zero; the game has been running a while before an ad.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // init answers on the main looper, so idle first, or the first entry would refuse as not
        // initialised.
        SdkTool.init(activity);
        shadowOf(Looper.getMainLooper()).idle();

        call("LoadRewardAds", AdTool.LoadRewardAds(""));
        player("watches the rewarded video to the end");
        MMRewardVideoAd.getLastShown().watchToEnd();

        call("ShowBanner top", AdTool.ShowBanner("{\"bannerPosition\":\"top\"}"));
        player("sees the banner: " + (MMBannerAd.getLastShown() != null));

        call("LoadInterstitialAds", AdTool.LoadInterstitialAds(""));
        player("closes the interstitial: " + (MMFullScreenInterstitialAd.getLastShown() != null));
        MMFullScreenInterstitialAd.getLastShown().close();
        call("LoadInterstitialAds within 30 s", AdTool.LoadInterstitialAds(""));

        wait31Seconds();
        call("LoadInterstitialAds, native in the rotation", AdTool.LoadInterstitialAds(""));
        player("closes the native ad: " + (MMTemplateAd.getLastShown() != null));
        MMTemplateAd.getLastShown().dismiss();

        wait31Seconds();
        call("LoadNativeAds", AdTool.LoadNativeAds(""));
        player("closes the native ad again");
        MMTemplateAd.getLastShown().dismiss();

        call("ShowBanner hide", AdTool.ShowBanner("{\"isShowBanner\":false}"));

        call("ShortVibrate default", AdTool.ShortVibrate(""));
        call("LongVibrate default", AdTool.LongVibrate(""));
        call("ShortVibrate 80 ms", AdTool.ShortVibrate("80"));
        call("LongVibrate 800 ms", AdTool.LongVibrate("800"));
        // A non-numeric duration shows what the entry returns for an unreadable value.
        call("LongVibrate abc", AdTool.LongVibrate("abc"));
    }
}
