/*
 * Calls each public AdTool entry as the game's scripts would and checks both the JSON string
 * returned at once and what follows: messages to Unity, ad views on screen and the vibrator. Every
 * test begins from AdToolTestBase with the SDK started; idle() runs the stub SDK's callbacks
 * posted to the main looper, and advance() moves the clock past the bridge's cooldowns and click
 * guard.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayerActivity;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** One test for each job the game's scripts call the bridge for. */
public class AdToolJobsTest extends AdToolTestBase {
    private static final String REWARD_SUCCESS =
        "{\"success\":true,\"reward\":true,\"message\":\"激励视频奖励已发放\"}";
    private static final String REWARD_CLOSED_EARLY =
        "{\"success\":false,\"reward\":false,\"message\":\"激励视频广告未完成，未发放奖励\"}";

    @Test
    public void rewardedVideoWatchedToTheEndPaysOnceAndClosedEarlyFailsOnce() {
        // The immediate answer only says a request started, so reward is false; the real outcome
        // arrives later as a Unity message.
        assertEquals("{\"success\":true,\"reward\":false,\"message\":\"已发起激励视频广告请求\"}",
            AdTool.LoadRewardAds(""));
        // This idle delivers the stub's load so the video is shown; the idle after watchToEnd lets
        // the reward result reach the log.
        idle();
        MMRewardVideoAd.getLastShown().watchToEnd();
        idle();
        assertEquals(Arrays.asList("SdkManager.OnRewardResult(" + REWARD_SUCCESS + ")"), unityMessages());

        // Two seconds clear the one-second click guard, so the second request is not refused as
        // too fast.
        advance(2_000);
        AdTool.LoadRewardAds("");
        idle();
        MMRewardVideoAd.getLastShown().closeEarly();
        idle();
        assertEquals(2, unityMessages().size());
        assertEquals("SdkManager.OnRewardResult(" + REWARD_CLOSED_EARLY + ")", unityMessages().get(1));
    }

    @Test
    public void preloadFillsThePoolWithoutShowingAndTheNextRequestIsServedAtOnce() {
        AdTool.preloadRewardAd(activity, Constant.RewardId);
        idle();
        // Given the interstitial slot, the interstitial preload tops up the same reward pool.
        AdTool.preloadInterstitialAd(activity, Constant.InterstitialtId);
        idle();
        assertNull(MMRewardVideoAd.getLastShown());

        // No load can succeed now: only the pool can serve the request.
        MMAdRewardVideo.setLoadFails(true);
        // There is no idle before the check: the video is shown inside the call itself, which only
        // an ad already in the pool allows, and no failure reaches Unity.
        AdTool.LoadRewardAds(Constant.RewardId);
        assertNotNull(MMRewardVideoAd.getLastShown());
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void interstitialRotationTurnsToNativeAfterTheCooldown() {
        // An arbitrary slot name, so the log check at the end can tell which ID the native step
        // used.
        AdTool.LoadInterstitialAds("interstitial_slot_2");
        idle();
        MMFullScreenInterstitialAd.getLastShown().close();
        idle();
        // Exactly 30 000 ms after the close is enough for the shared cooldown to let the next
        // request through.
        advance(30_000);

        assertEquals("{\"success\":true,\"reward\":false,\"message\":\"已发起轮播原生广告请求\"}",
            AdTool.LoadInterstitialAds("interstitial_slot_2"));
        idle();
        assertNotNull(MMTemplateAd.getLastShown());
        // 关闭 is the bridge's close button; the stub's ad view itself only reads 广告.
        assertNotNull(findText("关闭"));
        // The native step loads from the native slot, not from the interstitial slot given.
        assertEquals(1, logCount("原生广告id：" + Constant.NativeId));
    }

    @Test
    public void nativeAdShowsInACardAndItsCloseButtonRemovesItAndStartsTheCooldown() {
        AdTool.LoadNativeAds("");
        idle();
        View closeButton = findText("关闭");
        // The button's grandparent is the overlay the bridge places directly in
        // android.R.id.content.
        FrameLayout overlay = (FrameLayout) closeButton.getParent().getParent();
        assertSame(activity.findViewById(android.R.id.content), overlay.getParent());
        assertNotNull(findText("广告"));

        closeButton.performClick();
        idle();
        assertNull(findText("关闭"));
        assertNull(overlay.getParent());
        // The clock has not moved since the close, so the shared cooldown reports the full 30
        // seconds.
        assertTrue(AdTool.LoadInterstitialAds("").contains("插屏\\/原生广告关闭后30秒内不得再次请求，剩余30秒"));
    }

    @Test
    public void bannerShowsAtTheTopCentreThenHidesOnRequest() {
        AdTool.ShowBanner("{\"bannerPosition\":\"top\"}");
        idle();
        View banner = findText("广告");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((View) banner.getParent()).getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params.gravity);

        assertEquals("{\"success\":true,\"reward\":false,\"message\":\"已隐藏Banner广告\"}",
            AdTool.ShowBanner("{\"isShowBanner\":false}"));
        idle();
        assertNull(findText("广告"));
    }

    @Test
    public void shortAndLongVibrationRunForTheirDefaultOrTheGivenDuration() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals("{\"success\":true,\"reward\":false,\"message\":\"已触发短震\"}", AdTool.ShortVibrate(""));
        // Empty input gives 50 ms short and 500 ms long, and a number overrides it; the shadow
        // keeps only the last duration, so each call is checked right after it.
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        AdTool.LongVibrate("");
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        AdTool.LongVibrate("800");
        assertEquals(800, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void destroyingTheHostReleasesTheRewardPoolAndTheInterstitial() {
        AdTool.preloadRewardAd(activity, Constant.RewardId);
        AdTool.LoadInterstitialAds("");
        idle();
        MMFullScreenInterstitialAd interstitial = MMFullScreenInterstitialAd.getLastShown();

        // Destroying the activity makes the UnityPlayerActivity stub call
        // AdTool.onHostActivityDestroy.
        controller.pause().stop().destroy();
        // The released interstitial no longer reports its close: no cooldown, no turn to native.
        interstitial.close();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // A fresh activity plays the game coming back; the rotation still asks for an interstitial
        // and shows a new ad object, so the old ad's close changed nothing.
        assertEquals("{\"success\":true,\"reward\":false,\"message\":\"已发起轮播插屏广告请求\"}",
            AdTool.LoadInterstitialAds(""));
        idle();
        assertNotSame(interstitial, MMFullScreenInterstitialAd.getLastShown());

        // With loads failing, a pool that survived destruction would still show a video; the
        // failure message proves the pool was emptied.
        MMAdRewardVideo.setLoadFails(true);
        AdTool.LoadRewardAds(Constant.RewardId);
        idle();
        assertNull(MMRewardVideoAd.getLastShown());
        assertTrue(unityMessages().get(0).contains("激励视频广告加载失败"));
    }

    @Test
    public void everyAdEntryRefusesUntilTheAdSdkHasStarted() {
        // Clearing the flag by hand recreates the state before the SDK's success callback.
        SdkTool.sAdsInitialized = false;
        String[] results = {AdTool.LoadRewardAds(""), AdTool.LoadInterstitialAds(""), AdTool.LoadNativeAds(""),
            AdTool.ShowBanner("")};
        for (String result : results) {
            assertTrue(result, result.startsWith("{\"success\":false") && result.endsWith("：广告SDK未初始化\"}"));
        }

        SdkTool.init(activity);
        // init answers through the main looper, so only after idle do the entries accept requests.
        idle();
        assertTrue(AdTool.LoadRewardAds("").startsWith("{\"success\":true"));
        assertTrue(AdTool.ShowBanner("").startsWith("{\"success\":true"));
        assertTrue(AdTool.LoadNativeAds("").startsWith("{\"success\":true"));
    }
}
