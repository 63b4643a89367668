/*
 * Works by stepping the clock to just before and just after each boundary and reading the refusal
 * messages or the views. Entries share state: a native close blocks interstitials, and wuchu
 * bypasses both cooldowns. Expected texts are matched as substrings of the returned JSON.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import org.junit.Test;

/** The rules the jobs rest on: cooldowns, guards, retries, fallbacks and parameters. */
public class AdToolRulesTest extends AdToolTestBase {
    /**
     * Android's org.json escapes every / in a string as \/, so the expected text carries the
     * backslash.
     */
    private static final String SHARED_COOLDOWN = "插屏\\/原生广告关闭后30秒内不得再次请求，剩余";

    private void showAndCloseInterstitial() {
        AdTool.LoadInterstitialAds("");
        idle();
        MMFullScreenInterstitialAd.getLastShown().close();
        idle();
    }

    private int bannerGravity() {
        View banner = findText("广告");
        return ((FrameLayout.LayoutParams) ((View) banner.getParent()).getLayoutParams()).gravity;
    }

    @Test
    public void closingAnInterstitialOrNativeAdBlocksBothFor30SecondsWithTheSecondsLeft() {
        showAndCloseInterstitial();
        // 12.3 s after the close 17.7 s remain and the message says 18, so seconds are rounded up;
        // at 29.999 s it still says 1, and one more millisecond lets the request through.
        advance(12_300);
        assertTrue(AdTool.LoadNativeAds("").contains(SHARED_COOLDOWN + "18秒"));
        assertTrue(AdTool.LoadInterstitialAds("").contains(SHARED_COOLDOWN + "18秒"));
        advance(17_699);
        assertTrue(AdTool.LoadNativeAds("").contains(SHARED_COOLDOWN + "1秒"));
        advance(1);
        assertTrue(AdTool.LoadNativeAds("").startsWith("{\"success\":true"));
        idle();
        // Dismissing the native ad restarts the shared cooldown, which then blocks interstitials
        // at the full 30 seconds.
        MMTemplateAd.getLastShown().dismiss();
        assertTrue(AdTool.LoadInterstitialAds("").contains(SHARED_COOLDOWN + "30秒"));
    }

    @Test
    public void theBannerHasItsOwnCooldownAfterAUserClose() {
        AdTool.ShowBanner("");
        idle();
        // Hiding on request starts the banner's own 30-second cooldown but leaves interstitials
        // free.
        AdTool.ShowBanner("{\"isShowBanner\":false}");
        idle();
        assertTrue(AdTool.ShowBanner("").contains("横幅广告关闭后30秒内不得再次请求，剩余30秒"));
        assertTrue(AdTool.LoadInterstitialAds("").startsWith("{\"success\":true"));
    }

    @Test
    public void wuchuSkipsTheCooldownsAndLeavesTheBannerAlone() {
        AdTool.ShowBanner("");
        idle();
        AdTool.ShowBanner("{\"isShowBanner\":false}");
        showAndCloseInterstitial();

        // Both cooldowns are running here, yet wuchu:true lets the banner and native requests
        // through.
        assertTrue(AdTool.ShowBanner("{\"wuchu\":true}").startsWith("{\"success\":true"));
        idle();
        assertTrue(AdTool.LoadNativeAds("{\"wuchu\":true}").startsWith("{\"success\":true"));
        idle();
        assertNotNull(findText("关闭"));
        // The banner stays visible at its default bottom position while the wuchu native ad shows,
        // unlike the test below where a native ad hides it.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, bannerGravity());

        // Once the earlier cooldowns are over, closing the wuchu ads starts no new one.
        advance(30_000);
        MMTemplateAd.getLastShown().dismiss();
        AdTool.ShowBanner("{\"isShowBanner\":false}");
        idle();
        // Requests pass right after the closes, so closing the wuchu ads started no cooldown.
        assertTrue(AdTool.ShowBanner("").startsWith("{\"success\":true"));
        assertTrue(AdTool.LoadNativeAds("").startsWith("{\"success\":true"));
    }

    @Test
    public void rewardRequestsWithinOneSecondOrWhileAnAdShowsAreRefused() {
        AdTool.LoadRewardAds("");
        idle();
        MMRewardVideoAd shown = MMRewardVideoAd.getLastShown();
        // At 999 ms the click guard refuses; at 1000 ms the guard passes but the open video blocks
        // the request. Each refusal also reaches Unity, hence two messages.
        advance(999);
        assertTrue(AdTool.LoadRewardAds("").contains("激励视频广告点击过快，请稍后再试"));
        advance(1);
        assertTrue(AdTool.LoadRewardAds("").contains("激励视频广告展示失败：当前已有广告在展示"));
        assertEquals(2, unityMessages().size());
        // A preload skips both guards.
        assertTrue(AdTool.LoadRewardAds("{\"preloadOnly\":true}").startsWith("{\"success\":true"));

        idle();
        shown.watchToEnd();
        assertEquals(3, unityMessages().size());
        assertTrue(unityMessages().get(2).contains("\"success\":true,\"reward\":true"));
        assertSame(shown, MMRewardVideoAd.getLastShown());
    }

    @Test
    public void failedRewardLoadsRetryTwiceThenUnityHearsOnce() {
        MMAdRewardVideo.setLoadFails(true);
        // One request plus two immediate retries: the retry log appears twice, and Unity hears a
        // single failure carrying the stub's code and message.
        AdTool.LoadRewardAds("");
        idle();
        assertEquals(2, logCount("激励视频预加载失败，立即重试"));
        assertEquals(1, unityMessages().size());
        assertTrue(unityMessages().get(0).contains(
            "\"success\":false,\"reward\":false,\"message\":\"激励视频广告加载失败：code=-300, msg=激励视频无填充\""));

        // A load that succeeds afterwards fills the pool but shows nothing to the refused caller.
        MMAdRewardVideo.setLoadFails(false);
        AdTool.preloadRewardAd(activity, Constant.RewardId);
        idle();
        assertNull(MMRewardVideoAd.getLastShown());
        assertEquals(1, unityMessages().size());
    }

    @Test
    public void aFailedInterstitialFallsBackToNativeOnceAndBack() {
        MMAdFullScreenInterstitial.setLoadFails(true);
        AdTool.LoadInterstitialAds("");
        idle();
        assertNotNull(MMTemplateAd.getLastShown());
        MMTemplateAd.getLastShown().dismiss();
        advance(30_000);

        MMAdTemplate.setLoadFails(true);
        AdTool.LoadInterstitialAds("");
        idle();
        // Now both fail: the interstitial and its native fallback were each tried once more, two
        // log lines of each, and the fallback does not loop back.
        assertEquals(2, logCount("插屏广告id："));
        assertEquals(2, logCount("原生广告id："));
        // The rotation now asks for native; its failure falls back to the interstitial once.
        MMAdFullScreenInterstitial.setLoadFails(false);
        assertTrue(AdTool.LoadInterstitialAds("").contains("已发起轮播原生广告请求"));
        idle();
        // A third native log and a shown interstitial: one native failure leads to exactly one
        // interstitial attempt.
        assertEquals(3, logCount("原生广告id："));
        assertNotNull(MMFullScreenInterstitialAd.getLastShown());
    }

    @Test
    public void theBannerHidesWhileAnInterstitialOrNativeAdShowsAndComesBackAfter() {
        AdTool.ShowBanner("{\"bannerPosition\":\"top\"}");
        idle();
        AdTool.LoadInterstitialAds("");
        idle();
        // The banner is off screen while the interstitial shows and returns to its earlier top
        // position after the close.
        assertNull(findText("广告"));
        MMFullScreenInterstitialAd.getLastShown().close();
        idle();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, bannerGravity());

        advance(30_000);
        AdTool.LoadNativeAds("");
        idle();
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        findText("关闭").performClick();
        idle();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, bannerGravity());
    }

    @Test
    public void parametersArePlainIdsJsonOrMalformedJson() {
        AdTool.ShowBanner("my_banner");
        assertEquals(1, logCount("Banner广告id：my_banner"));
        // URL-encoded JSON is decoded first; bannerAdId wins over adId (b1, not b2), and the
        // position ' TOP ' is trimmed and matched regardless of case.
        AdTool.ShowBanner("%7B%22adId%22%3A%22b2%22%2C%22bannerAdId%22%3A%22b1%22%2C%22bannerPosition%22%3A%22%20TOP%20%22%7D");
        idle();
        assertEquals(1, logCount("Banner广告id：b1"));
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, bannerGravity());
        AdTool.ShowBanner("{\"bannerAdId\":\"b3\",\"bannerPosition\":\"center\"}");
        idle();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, bannerGravity());

        // isPreload alone asks for a preload, while an explicit preloadOnly false overrides it and
        // adId names the reward slot.
        assertTrue(AdTool.LoadRewardAds("{\"isPreload\":true}").contains("已发起激励视频预加载"));
        assertTrue(AdTool.LoadRewardAds("{\"isPreload\":true,\"preloadOnly\":false,\"adId\":\"r2\"}")
            .contains("已发起激励视频广告请求"));
        assertEquals(1, logCount("激励视频广告id：r2"));

        // Malformed JSON is neither an error nor an ID: the default ID from Constant is used.
        assertTrue(AdTool.ShowBanner("{bad").startsWith("{\"success\":true"));
        assertEquals(1, logCount("Banner广告id：" + Constant.BannerId));
        advance(1_000);
        assertTrue(AdTool.LoadRewardAds("{\"rewardAdId\":").startsWith("{\"success\":true"));
        assertEquals(1, logCount("激励视频广告id：" + Constant.RewardId));
    }
}
