/*
 * Bridges string calls from Unity to the ad mediation SDK for rewarded video, full-screen
 * interstitial, banner and native template ads, and also triggers short and long vibrations. Most
 * public entries parse a plain ad ID or a JSON object into a request, reject it for an unusable
 * activity, an empty ID, an uninitialized SDK or a close cooldown, return a result string at once,
 * and post the real work to the UI thread. Load and show callbacks arrive later and compare their
 * ad ID, loader or generation with the shared static state, so stale results are dropped.
 * Interstitial and native ads take turns through a shared flag, fall back to each other once,
 * share one 30-second close cooldown, and hide a visible banner while they cover the screen.
 * Rewarded video keeps a small preload pool and sends at most one result to
 * SdkTool.notifyRewardResult per pending request.
 */
package com.game.iesdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.bannermimo.MMAdBanner;
import com.xiaomi.ad.mediation.bannermimo.MMBannerAd;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Unity 广告桥接层。
// 这个文件负责几类广告：激励视频 / 插屏 / Banner / 原生模板广告。
// 各类广告的状态分别由各自的锁保护，避免重复请求和回调交错改写状态。
public class AdTool {
    private static final String TAG = "SdkTool";
    private static final String MSG_AD_SDK_NOT_INIT = "广告SDK未初始化";
    private static final String MSG_ACTIVITY_UNAVAILABLE = "当前页面不可用";
    private static final String MSG_AD_ID_EMPTY = "广告位ID为空";
    private static final String MSG_REWARD_LOADING = "广告正在加载中";
    /**
     * These are the only two banner positions; normalizeBannerPosition turns any other value,
     * including an empty one, into bottom.
     */
    private static final String BANNER_POSITION_TOP = "top";
    private static final String BANNER_POSITION_BOTTOM = "bottom";

    /**
     * Used as the prefix of vibration log lines and result messages, so the caller can tell which
     * action failed.
     */
    private static final String ACTION_SHORT_VIBRATE = "短震";
    private static final String ACTION_LONG_VIBRATE = "长震";
    // 参数为空或无效时的默认震动时长。
    private static final long SHORT_VIBRATE_DURATION_MS = 50L;
    private static final long LONG_VIBRATE_DURATION_MS = 500L;
    // 激励视频连续请求至少间隔 1 秒。
    private static final long REWARD_CLICK_GUARD_MS = 1000L;
    // 广告关闭后 30 秒内禁止再次请求。
    private static final long AD_CLOSE_COOLDOWN_MS = 30_000L;
    // 激励视频预加载池的目标缓存数量。
    private static final int REWARD_PRELOAD_TARGET_COUNT = 2;
    // 激励视频预加载失败后的重试次数上限；超过后通知失败。
    private static final int REWARD_PRELOAD_RETRY_LIMIT = 2;
    // 各类广告状态分别由对应的锁保护，避免多个回调线程交错改写同一批字段。
    private static final Object sFlowAdLock = new Object();
    private static final Object sNativeLock = new Object();
    private static final Object sRewardLock = new Object();
    private static final Object sInterstitialLock = new Object();
    // Banner 独立维护状态，避免横幅广告和插屏 / 原生共用同一套状态机。
    private static final Object sBannerLock = new Object();
    /**
     * Guards only the shared interstitial/native close time; the cooldown helpers take this lock
     * and no other.
     */
    private static final Object sNativeInterstitialCooldownLock = new Object();

    // 插屏广告状态：加载、缓存、展示和失败回退。
    private static MMAdFullScreenInterstitial sInterstitialLoader;
    /**
     * The loaded ad kept for reuse; it is valid only while sInterstitialReady is set and
     * sInterstitialAdId matches the request.
     */
    private static MMFullScreenInterstitialAd sInterstitialAd;
    private static String sInterstitialAdId;
    /**
     * The native ID to request if this interstitial fails to load or show; it is null when the
     * interstitial is itself a fallback, which stops an endless back-and-forth.
     */
    private static String sInterstitialFallbackNativeAdId;
    /**
     * When set, the interstitial skips the close cooldown check, records no close time and leaves
     * the banner alone.
     */
    private static boolean sInterstitialWuchu;
    private static boolean sInterstitialLoading;
    private static boolean sInterstitialReady;
    private static boolean sInterstitialShowing;
    /**
     * Set by any request that arrives before the load finishes, so the load callback shows the ad
     * as soon as it is ready.
     */
    private static boolean sInterstitialShowOnReady;

    // 模板广告（原生）状态：自定义容器中的单次原生广告生命周期。
    private static MMAdTemplate sNativeTemplateLoader;
    private static MMTemplateAd sNativeTemplateAd;
    /**
     * The full-screen view added to the content root; it is null when no native ad is active, and
     * clearNativeOverlay removes it.
     */
    private static FrameLayout sNativeOverlay;
    private static String sNativeAdId;
    /**
     * The interstitial ID to try if the native ad fails; it is null when native is already the
     * fallback.
     */
    private static String sNativeFallbackInterstitialAdId;
    private static boolean sNativeWuchu;
    private static boolean sNativeLoading;
    private static boolean sNativeShowing;
    /**
     * The rotation flag read by LoadInterstitialAds: false sends the next call to the
     * interstitial, true to the native ad. It starts false, so the first rotation call asks for an
     * interstitial.
     */
    private static boolean sNextFlowUseNative;

    // 最近一次插屏 / 原生关闭时间，插屏和原生共用同一口冷却时间。
    private static long sNativeInterstitialLastCloseTimeMs;

    // 激励视频状态：“创建 -> 加载 -> 展示 -> 关闭”的整条链路。
    private static MMAdRewardVideo sRewardLoader;
    /**
     * The single cached ad of the non-pool path; the pool path uses sRewardVideoAdPool and
     * sRewardShowingAd instead.
     */
    private static MMRewardVideoAd sRewardVideoAd;
    /**
     * The one reward slot that the pool belongs to; a request for another ID discards the pool and
     * bumps sRewardGeneration.
     */
    private static String sRewardAdId;
    private static boolean sRewardLoading;
    private static boolean sRewardReady;
    private static boolean sRewardShowing;
    /**
     * Set while a show request waits for an ad; the next successful load hands its ad straight to
     * showRewardAd.
     */
    private static boolean sRewardShowOnReady;
    /**
     * Becomes true on a valid reward callback; onAdClosed reports failure only when it is still
     * false.
     */
    private static boolean sRewardVerified;
    /**
     * True from a show request until the first success or failure is sent to Unity, so one request
     * yields at most one notifyRewardResult call.
     */
    private static boolean sRewardCallbackPending;
    /**
     * Limits the loading toast to one per wait; it is cleared when the slot changes, the state
     * resets, or a new wait starts.
     */
    private static boolean sRewardLoadErrorToastShown;

    // 激励视频预加载池状态。单例字段用于不走缓存池的路径。
    private static final List<MMRewardVideoAd> sRewardVideoAdPool = new ArrayList<>();
    /**
     * Chooses between the preload pool and the single cached ad in the reward methods.
     */
    private static boolean sUseRewardVideoPool = true;
    /**
     * The pooled ad now on screen; finishRewardAdShow clears the showing flags only when its ad is
     * this one, so a late callback from an older ad cannot end the current show.
     */
    private static MMRewardVideoAd sRewardShowingAd;
    /**
     * Loads started but not yet answered; counted together with the pool size against
     * REWARD_PRELOAD_TARGET_COUNT so the pool is not overfilled.
     */
    private static int sRewardLoadingCount;
    /**
     * Retries used since the last successful load; a success resets it to zero.
     */
    private static int sRewardPreloadRetryCount;
    /**
     * Bumped whenever the pool is discarded; each load remembers the value it started with and
     * drops its result if the two differ.
     */
    private static int sRewardGeneration;
    /**
     * Time of the last show request that passed the fast-click check; it is zero before the first
     * one.
     */
    private static long sRewardLastRequestTimeMs;

    private static MMBannerAd sBannerAd;
    private static MMAdBanner sBannerLoader;
    /**
     * The container added to the content root for the current banner; the same view is handed to
     * the SDK config as the render target.
     */
    private static FrameLayout sBannerContainer;
    private static View sBannerView;
    private static String sBannerAdId;
    /**
     * Position of the current banner; hideBannerAd puts it back to bottom.
     */
    private static String sBannerPosition = BANNER_POSITION_BOTTOM;
    private static boolean sBannerLoading;
    private static boolean sBannerVisible;
    /**
     * Set only when the user dismisses a visible banner without wuchu; it drives the banner's own
     * 30-second cooldown.
     */
    private static long sBannerLastCloseTimeMs;
    private static boolean sBannerWuchu;
    /**
     * True while an interstitial or native ad has hidden the banner; the two fields below remember
     * which banner to bring back.
     */
    private static boolean sBannerSuppressedByOverlay;
    private static String sBannerSuppressedAdId;
    private static String sBannerSuppressedPosition;

    /**
     * The parsed form of one Unity call; parseAdStateRequest fills the defaults (show, bottom,
     * fallback ID, both flags false) before it reads any JSON.
     */
    private static final class AdStateRequest {
        // 解析 Unity 传入的广告位、Banner 开关和位置等参数。
        private boolean isShow;
        private String adId;
        private String position;
        private boolean wuchu;
        /**
         * Read from preloadOnly, or from isPreload when that key is absent; only LoadRewardAds
         * acts on it.
         */
        private boolean preloadOnly;
    }

    /**
     * Built by parseRewardRequest from an AdStateRequest parsed with the reward fallback ID.
     */
    private static final class RewardRequest {
        // 激励视频只关心最终广告位和是否仅预加载。
        private String adId;
        private boolean preloadOnly;
    }

    // Unity 调用入口：提前把激励视频缓存拉起来。
    public static void preloadRewardAd(final UnityPlayerActivity activity, final String adId) {
        // Returns with no result string and no reward notification on a missing activity or empty
        // ID.
        if (activity == null || SdkTool.isActivityUnavailable(activity) || TextUtils.isEmpty(adId)) {
            return;
        }

        // Pool work runs on the UI thread, where the loaders are created with this activity.
        activity.runOnUiThread(() -> ensureRewardAdPool(activity, adId));
    }

    // Unity 调用入口：显式调用插屏预加载时复用激励视频预加载缓存逻辑。
    // 传入的是插屏广告位，补齐缓存池时沿用激励视频当前广告位（尚未设置时用默认广告位）。
    public static void preloadInterstitialAd(final UnityPlayerActivity activity, final String adId) {
        String rewardAdId;
        // Read under the reward lock because resetRewardState and slot switches write sRewardAdId
        // under the same lock.
        synchronized (sRewardLock) {
            rewardAdId = TextUtils.isEmpty(sRewardAdId) ? Constant.RewardId : sRewardAdId;
        }
        preloadRewardAd(activity, rewardAdId);
    }

    // 宿主 Activity 销毁时清理激励视频和插屏广告状态。
    public static void onHostActivityDestroy() {
        // The reward reset bumps the generation, so any preload still in flight destroys its ad
        // when it returns; native and banner state are not touched here.
        resetRewardState("宿主页面销毁，清理激励广告缓存");
        resetInterstitialState("宿主页面销毁，清理插屏广告缓存");
    }

    // Unity 调用入口：请求并展示一个原生模板广告。
    public static String LoadNativeAds(String nativeAdId) {
        UnityPlayerActivity activity = getHostActivity();
        // A plain string is taken as the native ID; JSON is read from nativeAdId and then adId.
        // resolveNativeAdId then swaps an empty ID or the interstitial slot for Constant.NativeId.
        AdStateRequest nativeRequest = parseAdStateRequest(nativeAdId, Constant.NativeId, "nativeAdId", "adId");
        final String resolvedNativeAdId = resolveNativeAdId(nativeRequest);
        if (activity == null || isActivityUnavailable(activity)) {
            return SdkTool.buildResult(false, false, "原生广告展示失败：" + MSG_ACTIVITY_UNAVAILABLE);
        }
        if (TextUtils.isEmpty(resolvedNativeAdId)) {
            final String failMsg = "原生广告展示失败：" + MSG_AD_ID_EMPTY;
            Log.w(TAG, failMsg);
            return SdkTool.buildResult(false, false, failMsg);
        }
        if (!SdkTool.sAdsInitialized) {
            final String failMsg = "原生广告展示失败：" + MSG_AD_SDK_NOT_INIT;
            Log.w(TAG, failMsg);
            return SdkTool.buildResult(false, false, failMsg);
        }
        // Checked here to give Unity an immediate reason, and checked again inside requestNativeAd
        // on the UI thread, where a close in the meantime can still block the request.
        String nativeBlockMessage = getNativeRequestBlockMessage(nativeRequest.wuchu);
        if (!TextUtils.isEmpty(nativeBlockMessage)) {
            Log.w(TAG, nativeBlockMessage);
            return SdkTool.buildResult(false, false, nativeBlockMessage);
        }

        // 模板广告的创建和请求放到主线程执行。
        activity.runOnUiThread(() -> {
            // Passing null as the fallback means a native ad that fails here is not replaced by an
            // interstitial.
            requestNativeAd(activity, resolvedNativeAdId, null, nativeRequest.wuchu);
        });
        // Success here only means the request was posted; the later outcome of the native ad is
        // only logged.
        return SdkTool.buildResult(true, false, "已发起原生广告请求");
    }

    // Unity 调用入口：展示激励视频或仅预加载。
    // 入参是激励视频广告位 ID 或 JSON；缓存就绪则直接展示，否则等待加载完成后展示。
    public static String LoadRewardAds(String rewardAdId) {
        UnityPlayerActivity activity = getHostActivity();
        RewardRequest rewardRequest = parseRewardRequest(rewardAdId);
        String resolvedRewardAdId = rewardRequest.adId;
        if (activity == null || isActivityUnavailable(activity)) {
            // Each rejection in this method both notifies the reward listener and returns a
            // failure string, so a caller waiting on either one sees it.
            SdkTool.notifyRewardResult(false, "激励视频广告展示失败：" + MSG_ACTIVITY_UNAVAILABLE);
            return SdkTool.buildResult(false, false, "激励视频广告展示失败：" + MSG_ACTIVITY_UNAVAILABLE);
        }
        if (TextUtils.isEmpty(resolvedRewardAdId)) {
            final String failMsg = "激励视频广告展示失败：" + MSG_AD_ID_EMPTY;
            Log.w(TAG, failMsg);
            SdkTool.notifyRewardResult(false, failMsg);
            return SdkTool.buildResult(false, false, failMsg);
        }
        if (!SdkTool.sAdsInitialized) {
            final String failMsg = "激励视频广告展示失败：" + MSG_AD_SDK_NOT_INIT;
            Log.w(TAG, failMsg);
            SdkTool.notifyRewardResult(false, failMsg);
            return SdkTool.buildResult(false, false, failMsg);
        }
        // Preload requests skip the fast-click guard and the showing check, so they neither use
        // nor wait on the one-second window.
        if (!rewardRequest.preloadOnly) {
            // The guard records the time only when it passes. Example: calls at 0 ms and 600 ms;
            // the second is rejected and the window still runs from 0, so a call at 1000 ms
            // passes. A call that passes here but is then rejected because an ad is showing still
            // starts a new window.
            String requestBlockReason = checkRewardRequestFastClick();
            if (!TextUtils.isEmpty(requestBlockReason)) {
                Log.w(TAG, requestBlockReason);
                SdkTool.notifyRewardResult(false, requestBlockReason);
                return SdkTool.buildResult(false, false, requestBlockReason);
            }
            // Read under the reward lock because the show callbacks clear this flag.
            synchronized (sRewardLock) {
                if (sRewardShowing) {
                    final String failMsg = "激励视频广告展示失败：当前已有广告在展示";
                    Log.w(TAG, failMsg);
                    SdkTool.notifyRewardResult(false, failMsg);
                    return SdkTool.buildResult(false, false, failMsg);
                }
            }
        }

        if (rewardRequest.preloadOnly) {
            activity.runOnUiThread(() -> ensureRewardAdPool(activity, resolvedRewardAdId));
            return SdkTool.buildResult(true, false, "已发起激励视频预加载");
        }

        // 展示请求同样放到主线程执行。
        activity.runOnUiThread(() -> requestRewardAd(activity, resolvedRewardAdId));
        return SdkTool.buildResult(true, false, "已发起激励视频广告请求");
    }

    // Unity 调用入口：请求一个轮播广告（插屏或原生）。
    // 入口先校验 SDK 状态和广告位，再切换到主线程处理。
    public static String LoadInterstitialAds(String interstitialAdId) {
        UnityPlayerActivity activity = getHostActivity();
        // A plain string is the interstitial ID; JSON is read from interstitialAdId and then adId,
        // falling back to Constant.InterstitialtId.
        AdStateRequest interstitialRequest = parseAdStateRequest(interstitialAdId, Constant.InterstitialtId, "interstitialAdId", "adId");
        String resolvedInterstitialAdId = interstitialRequest.adId;
        // From JSON only the nativeAdId key is read; otherwise the default native ID applies. A
        // plain string is the interstitial ID, so it gets the default native ID too. A result that
        // is empty or equal to Constant.InterstitialtId is replaced by the default native ID, so
        // the interstitial slot is never loaded as a template.
        final String nativeAdId = resolveNativeAdId(interstitialAdId);
        if (activity == null || isActivityUnavailable(activity)) {
            return SdkTool.buildResult(false, false, "插屏广告展示失败：" + MSG_ACTIVITY_UNAVAILABLE);
        }
        if (TextUtils.isEmpty(resolvedInterstitialAdId)) {
            final String failMsg = "插屏广告展示失败：" + MSG_AD_ID_EMPTY;
            Log.w(TAG, failMsg);
            return SdkTool.buildResult(false, false, failMsg);
        }
        if (!SdkTool.sAdsInitialized) {
            final String failMsg = "插屏广告展示失败：" + MSG_AD_SDK_NOT_INIT;
            Log.w(TAG, failMsg);
            return SdkTool.buildResult(false, false, failMsg);
        }

        // The rotation flag picks the branch before any cooldown check, and a blocked call returns
        // without changing the flag.
        if (shouldShowNativeInFlow()) {
            // 上一条轮播是插屏（或插屏失败）时，这一条走原生广告
            String nativeBlockMessage = getNativeRequestBlockMessage(interstitialRequest.wuchu);
            if (!TextUtils.isEmpty(nativeBlockMessage)) {
                Log.w(TAG, nativeBlockMessage);
                return SdkTool.buildResult(false, false, nativeBlockMessage);
            }
            activity.runOnUiThread(() -> {
                // The interstitial ID is passed as the native ad's fallback, so a native failure
                // still tries an interstitial once.
                requestNativeAd(activity, nativeAdId, resolvedInterstitialAdId, interstitialRequest.wuchu);
            });
            return SdkTool.buildResult(true, false, "已发起轮播原生广告请求");
        }

        // Interstitial and native share one cooldown, so closing a native ad also blocks this
        // branch for 30 seconds unless wuchu is set.
        String interstitialBlockMessage = getInterstitialRequestBlockMessage(interstitialRequest.wuchu);
        if (!TextUtils.isEmpty(interstitialBlockMessage)) {
            Log.w(TAG, interstitialBlockMessage);
            return SdkTool.buildResult(false, false, interstitialBlockMessage);
        }

        activity.runOnUiThread(() -> {
            // The native ID becomes the interstitial's fallback; the fallback request itself
            // passes null, so the two never call each other in a loop.
            requestInterstitialAd(activity, resolvedInterstitialAdId, nativeAdId, interstitialRequest.wuchu);
        });
        return SdkTool.buildResult(true, false, "已发起轮播插屏广告请求");
    }

    // Unity 调用入口：显示或隐藏 Banner。
    // 入参是 JSON 字符串或纯广告位 ID，isShowBanner 默认按 true 处理。
    public static String ShowBanner(String bannerParam) {
        UnityPlayerActivity activity = getHostActivity();
        // Banner parameters default to showing at the bottom with Constant.BannerId; JSON may
        // carry isShowBanner, bannerPosition and wuchu.
        final AdStateRequest bannerRequest = parseAdStateRequest(bannerParam);
        // Hiding returns success whether or not an activity is available; only the removal itself
        // waits for the UI thread.
        if (!bannerRequest.isShow) {
            if (activity == null || isActivityUnavailable(activity)) {
                return SdkTool.buildResult(true, false, "已隐藏Banner广告");
            }
            activity.runOnUiThread(() -> {
                // Treated as a user close, so a visible banner without wuchu starts the banner
                // cooldown.
                hideBannerAd(true, "横幅广告已关闭");
            });
            return SdkTool.buildResult(true, false, "已隐藏Banner广告");
        }
        if (activity == null || isActivityUnavailable(activity)) {
            return SdkTool.buildResult(false, false, "Banner广告展示失败：" + MSG_ACTIVITY_UNAVAILABLE);
        }
        if (TextUtils.isEmpty(bannerRequest.adId)) {
            final String failMsg = "Banner广告展示失败：" + MSG_AD_ID_EMPTY;
            Log.w(TAG, failMsg);
            return SdkTool.buildResult(false, false, failMsg);
        }
        if (!SdkTool.sAdsInitialized) {
            final String failMsg = "Banner广告展示失败：" + MSG_AD_SDK_NOT_INIT;
            Log.w(TAG, failMsg);
            return SdkTool.buildResult(false, false, failMsg);
        }
        // Only the banner's own close time is checked; interstitial and native closes do not block
        // banners.
        String bannerBlockMessage = getBannerRequestBlockMessage(bannerRequest.wuchu);
        if (!TextUtils.isEmpty(bannerBlockMessage)) {
            Log.w(TAG, bannerBlockMessage);
            return SdkTool.buildResult(false, false, bannerBlockMessage);
        }
        activity.runOnUiThread(() -> {
            requestBannerAd(activity, bannerRequest);
        });
        return SdkTool.buildResult(true, false, "已发起Banner广告请求");
    }

    // Unity 调用入口：短震。参数为震动时长（毫秒），为空时使用默认时长。
    public static String ShortVibrate(String durationMs) {
        return vibrate(durationMs, SHORT_VIBRATE_DURATION_MS, ACTION_SHORT_VIBRATE);
    }

    // Unity 调用入口：长震。参数为震动时长（毫秒），为空时使用默认时长。
    public static String LongVibrate(String durationMs) {
        return vibrate(durationMs, LONG_VIBRATE_DURATION_MS, ACTION_LONG_VIBRATE);
    }

    /**
     * Read under sFlowAdLock because the interstitial and native callbacks change the flag.
     */
    private static boolean shouldShowNativeInFlow() {
        synchronized (sFlowAdLock) {
            return sNextFlowUseNative;
        }
    }

    /**
     * Called with true after an interstitial closes or fails, or when its request is dropped for
     * lack of an activity, and with false once a native ad is shown.
     */
    private static void markNextFlowUseNative(boolean useNative) {
        synchronized (sFlowAdLock) {
            sNextFlowUseNative = useNative;
        }
    }

    /**
     * Builds the native overlay, records it as the current native state, and starts one template
     * load whose callbacks show the ad or fall back. The fallback interstitial, if given, is tried
     * once when the content root is missing, the load fails or the show fails.
     */
    private static void requestNativeAd(
            final UnityPlayerActivity activity,
            final String nativeAdId,
            final String fallbackInterstitialAdId,
            final boolean nativeWuchu) {
        if (!shouldUseNewAdsFlow()) {
            if (activity == null || isActivityUnavailable(activity)) {
                Log.w(TAG, "原生广告请求取消：" + MSG_ACTIVITY_UNAVAILABLE);
                return;
            }

            Log.i(TAG, "原生广告id：" + nativeAdId);
            return;
        }
        if (activity == null || isActivityUnavailable(activity)) {
            Log.w(TAG, "原生广告请求取消：" + MSG_ACTIVITY_UNAVAILABLE);
            return;
        }

        Log.i(TAG, "原生广告id：" + nativeAdId);
        // Rechecked because this runs later on the UI thread; a close recorded in the meantime
        // still blocks the request.
        String nativeBlockMessage = getNativeRequestBlockMessage(nativeWuchu);
        if (!TextUtils.isEmpty(nativeBlockMessage)) {
            Log.w(TAG, nativeBlockMessage);
            return;
        }

        // 先挂上一个不可见的遮罩层，广告真正展示后再显示并置顶。
        clearNativeOverlay(false, null);
        // The clear above ran with isUserDismiss false, so replacing an earlier native ad records
        // no cooldown. Without a content FrameLayout no overlay can be shown, and the fallback
        // interstitial is requested instead.
        FrameLayout contentRoot = getContentRoot(activity);
        if (contentRoot == null) {
            Log.w(TAG, "原生广告请求失败：未找到内容容器");
            if (!TextUtils.isEmpty(fallbackInterstitialAdId)) {
                requestInterstitialAd(activity, fallbackInterstitialAdId, null, nativeWuchu);
            }
            return;
        }

        // The overlay starts invisible and holds a card with a close button and the container the
        // SDK renders into.
        final FrameLayout overlayRoot = createNativeOverlay(activity);
        final FrameLayout adContainer = createNativeAdContainer(activity);
        attachNativeOverlay(overlayRoot, adContainer, activity);
        contentRoot.addView(overlayRoot);

        // The new ID is recorded before the load starts, so a late callback from a request for
        // another ID fails the ID check and destroys its ad.
        synchronized (sNativeLock) {
            sNativeAdId = nativeAdId;
            sNativeFallbackInterstitialAdId = fallbackInterstitialAdId;
            sNativeLoading = true;
            sNativeShowing = false;
            sNativeWuchu = nativeWuchu;
            sNativeOverlay = overlayRoot;
        }

        final MMAdTemplate templateLoader = new MMAdTemplate(activity, nativeAdId);
        MMAdConfig adConfig = buildTemplateAdConfig(activity, adContainer);
        // Stored under the lock because both load callbacks compare their loader with this field.
        synchronized (sNativeLock) {
            sNativeTemplateLoader = templateLoader;
        }

        templateLoader.onCreate();
        templateLoader.load(adConfig, new MMAdTemplate.TemplateAdListener() {
            @Override
            public void onTemplateAdLoaded(List<MMTemplateAd> list) {
                // Only the first template in the list is used; a null or empty list counts as no
                // fill and goes through the load-failure path.
                MMTemplateAd templateAd = list != null && !list.isEmpty() ? list.get(0) : null;
                if (templateAd == null) {
                    handleNativeLoadFailed(activity, nativeAdId,
                        new MMAdError(-100, "", "原生广告无填充"));
                    return;
                }

                synchronized (sNativeLock) {
                    // A repeat request for the same ID replaces the loader, so the loader tells a
                    // stale result apart.
                    if (!TextUtils.equals(nativeAdId, sNativeAdId) || templateLoader != sNativeTemplateLoader) {
                        try {
                            // 回调晚于广告位切换时，直接销毁过期广告。
                            templateAd.destroy();
                        } catch (Exception e) {
                            Log.w(TAG, "原生广告销毁失败", e);
                        }
                        return;
                    }
                    // Only the loading flag is cleared here; sNativeShowing becomes true when the
                    // SDK reports onAdShow.
                    sNativeLoading = false;
                    sNativeTemplateAd = templateAd;
                }

                Log.i(TAG, "原生广告加载成功，准备展示");
                showNativeTemplateAd(activity, nativeAdId, templateAd);
            }

            @Override
            public void onTemplateAdLoadError(MMAdError error) {
                Log.w(TAG, "原生广告加载失败：" + formatAdError(error));
                synchronized (sNativeLock) {
                    // Only the loader is checked here; handleNativeLoadFailed then checks the ID
                    // before it clears state or falls back.
                    if (templateLoader != sNativeTemplateLoader) {
                        return;
                    }
                }
                handleNativeLoadFailed(activity, nativeAdId, error);
            }
        });
    }

    /**
     * Runs a reward show request on the UI thread. With the pool on, it takes the oldest pooled ad
     * or marks a wait and tops the pool up; otherwise it reuses, waits on, or starts a single
     * load.
     */
    private static void requestRewardAd(final UnityPlayerActivity activity, final String rewardAdId) {
        if (!shouldUseNewAdsFlow()) {
            if (activity == null || isActivityUnavailable(activity)) {
                final String failMsg = "激励视频广告请求取消：" + MSG_ACTIVITY_UNAVAILABLE;
                Log.w(TAG, failMsg);
                SdkTool.notifyRewardResult(false, failMsg);
                return;
            }

            Log.i(TAG, "激励视频广告id：" + rewardAdId);
            return;
        }
        if (activity == null || isActivityUnavailable(activity)) {
            final String failMsg = "激励视频广告请求取消：" + MSG_ACTIVITY_UNAVAILABLE;
            Log.w(TAG, failMsg);
            SdkTool.notifyRewardResult(false, failMsg);
            return;
        }

        Log.i(TAG, "激励视频广告id：" + rewardAdId);
        // On the pool path, a slot change while an ad is on screen is ignored entirely, leaving
        // the current show and the pool in place.
        if (sUseRewardVideoPool) {
            MMRewardVideoAd pooledAd = null;
            List<MMRewardVideoAd> staleAds = null;
            synchronized (sRewardLock) {
                if (!TextUtils.equals(rewardAdId, sRewardAdId)) {
                    if (sRewardShowing) {
                        Log.w(TAG, "激励视频广告正在展示，忽略广告位切换");
                        return;
                    }
                    // 广告位切换后旧缓存池作废，按新广告位重新计数。
                    staleAds = new ArrayList<>(sRewardVideoAdPool);
                    sRewardVideoAdPool.clear();
                    // Bumping the generation makes loads still in flight for the old slot destroy
                    // their ads when they arrive.
                    sRewardGeneration++;
                    sRewardLoadingCount = 0;
                    sRewardPreloadRetryCount = 0;
                    sRewardLoadErrorToastShown = false;
                    sRewardAdId = rewardAdId;
                }
                if (!sRewardVideoAdPool.isEmpty()) {
                    // Pooled ads are taken oldest first, the order in which loads completed and
                    // were added.
                    pooledAd = sRewardVideoAdPool.remove(0);
                } else {
                    // 池中没有缓存时记下等待展示，预加载完成后自动展示。
                    sRewardShowOnReady = true;
                    sRewardVerified = false;
                    sRewardCallbackPending = true;
                    sRewardLoadErrorToastShown = false;
                    Log.i(TAG, "激励视频广告无缓存，等待预加载完成后展示");
                }
            }
            // Stale ads are destroyed after the lock is released, keeping SDK calls out of the
            // locked block.
            destroyRewardVideoAds(staleAds);
            // The pool is topped up before the show starts. Example: with two pooled ads, taking
            // one leaves 1 and starts 1 new load while the first plays.
            ensureRewardAdPool(activity, rewardAdId);
            if (pooledAd != null) {
                showRewardAd(activity, rewardAdId, pooledAd);
            }
            return;
        }

        MMRewardVideoAd cachedRewardVideoAd;
        synchronized (sRewardLock) {
            if (sRewardLoading && TextUtils.equals(rewardAdId, sRewardAdId)) {
                // 正在拉取中又重复点击时，不重复请求，等加载回调回来再展示。
                sRewardShowOnReady = true;
                Log.i(TAG, "激励视频广告正在加载，等待加载完成后展示");
                return;
            }

            cachedRewardVideoAd = sRewardVideoAd;
            if (!sRewardReady || !TextUtils.equals(rewardAdId, sRewardAdId) || cachedRewardVideoAd == null) {
                // 广告位变化或没有可用缓存时，废弃当前状态重新加载。
                resetRewardState(null);
                sRewardAdId = rewardAdId;
                sRewardLoading = true;
                sRewardReady = false;
                sRewardShowing = false;
                sRewardShowOnReady = true;
                sRewardVerified = false;
                sRewardCallbackPending = true;
                sRewardLoadErrorToastShown = false;
                cachedRewardVideoAd = null;
            }
        }

        if (cachedRewardVideoAd != null) {
            // 缓存已就绪就直接展示，避免重复走请求链路。
            showRewardAd(activity, rewardAdId, cachedRewardVideoAd);
            return;
        }

        final MMAdRewardVideo rewardLoader = new MMAdRewardVideo(activity, rewardAdId);
        MMAdConfig adConfig = buildRewardVideoAdConfig(activity);
        synchronized (sRewardLock) {
            sRewardLoader = rewardLoader;
        }

        rewardLoader.onCreate();
        rewardLoader.load(adConfig, new MMAdRewardVideo.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoaded(MMRewardVideoAd rewardVideoAd) {
                if (rewardVideoAd == null) {
                    handleRewardLoadFailed(rewardAdId, new MMAdError(-100, "", "激励视频广告无填充"));
                    return;
                }

                boolean shouldShowNow;
                synchronized (sRewardLock) {
                    if (!TextUtils.equals(rewardAdId, sRewardAdId)) {
                        try {
                            // 回调回来时广告位已经切换，销毁过期的广告对象。
                            rewardVideoAd.destroy();
                        } catch (Exception e) {
                            Log.w(TAG, "激励视频广告销毁失败", e);
                        }
                        return;
                    }

                    sRewardLoading = false;
                    sRewardReady = true;
                    sRewardVideoAd = rewardVideoAd;
                    shouldShowNow = sRewardShowOnReady;
                }

                if (shouldShowNow) {
                    showRewardAd(activity, rewardAdId, rewardVideoAd);
                }
            }

            @Override
            public void onRewardVideoAdLoadError(MMAdError error) {
                handleRewardLoadFailed(rewardAdId, error);
            }
        });
    }

    /**
     * Joins a load already running for the same ID, shows a ready cached ad, or resets and starts
     * a new load that shows on arrival. In all three cases the fallback and wuchu come from the
     * newest request.
     */
    private static void requestInterstitialAd(
            final UnityPlayerActivity activity,
            final String interstitialAdId,
            final String fallbackNativeAdId,
            final boolean wuchu) {
        if (activity == null || isActivityUnavailable(activity)) {
            Log.w(TAG, "插屏广告请求取消：" + MSG_ACTIVITY_UNAVAILABLE);
            // Even a dropped request moves the rotation, so the next LoadInterstitialAds call
            // tries native.
            markNextFlowUseNative(true);
            return;
        }

        // 插屏广告沿用“加载中复用等待态，准备好后立即展示”的模型。
        Log.i(TAG, "插屏广告id：" + interstitialAdId);
        // Rechecked on the UI thread; unlike the activity check above, a cooldown block leaves the
        // rotation flag unchanged.
        String interstitialBlockMessage = getInterstitialRequestBlockMessage(wuchu);
        if (!TextUtils.isEmpty(interstitialBlockMessage)) {
            Log.w(TAG, interstitialBlockMessage);
            return;
        }
        MMFullScreenInterstitialAd cachedAd;
        synchronized (sInterstitialLock) {
            if (sInterstitialLoading && TextUtils.equals(interstitialAdId, sInterstitialAdId)) {
                sInterstitialShowOnReady = true;
                sInterstitialFallbackNativeAdId = fallbackNativeAdId;
                sInterstitialWuchu = wuchu;
                Log.i(TAG, "插屏广告正在加载，等待加载完成后展示");
                return;
            }

            cachedAd = sInterstitialAd;
            if (!sInterstitialReady || !TextUtils.equals(interstitialAdId, sInterstitialAdId) || cachedAd == null) {
                // 广告位如果被切换，旧插屏缓存就不能沿用。
                resetInterstitialState(null);
                sInterstitialAdId = interstitialAdId;
                sInterstitialFallbackNativeAdId = fallbackNativeAdId;
                sInterstitialLoading = true;
                sInterstitialReady = false;
                sInterstitialShowing = false;
                sInterstitialShowOnReady = true;
                sInterstitialWuchu = wuchu;
                cachedAd = null;
            }

            // A ready ad is shown with the newest caller's fallback and wuchu rather than those of
            // the request that loaded it.
            if (cachedAd != null) {
                sInterstitialFallbackNativeAdId = fallbackNativeAdId;
                sInterstitialWuchu = wuchu;
            }
        }

        if (cachedAd != null) {
            // 缓存已就绪时，直接展示。
            showInterstitialAd(activity, interstitialAdId, cachedAd);
            return;
        }

        final MMAdFullScreenInterstitial interstitialLoader = new MMAdFullScreenInterstitial(activity, interstitialAdId);
        MMAdConfig adConfig = buildInterstitialAdConfig(activity);
        synchronized (sInterstitialLock) {
            sInterstitialLoader = interstitialLoader;
        }

        interstitialLoader.onCreate();
        interstitialLoader.load(adConfig, new MMAdFullScreenInterstitial.FullScreenInterstitialAdListener() {
            @Override
            public void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd fullScreenInterstitialAd) {
                if (fullScreenInterstitialAd == null) {
                    handleInterstitialLoadFailed(activity, interstitialAdId,
                        new MMAdError(-100, "", "插屏广告无填充"));
                    return;
                }

                boolean shouldShowNow;
                synchronized (sInterstitialLock) {
                    if (!TextUtils.equals(interstitialAdId, sInterstitialAdId)) {
                        try {
                            // 回调迟到时销毁旧对象。
                            fullScreenInterstitialAd.onDestroy();
                        } catch (Exception e) {
                            Log.w(TAG, "插屏广告销毁失败", e);
                        }
                        return;
                    }
                    sInterstitialLoading = false;
                    sInterstitialReady = true;
                    sInterstitialAd = fullScreenInterstitialAd;
                    shouldShowNow = sInterstitialShowOnReady;
                }

                if (shouldShowNow) {
                    showInterstitialAd(activity, interstitialAdId, fullScreenInterstitialAd);
                }
            }

            @Override
            public void onFullScreenInterstitialAdLoadError(MMAdError error) {
                handleInterstitialLoadFailed(activity, interstitialAdId, error);
            }
        });
    }

    /**
     * Ignores a duplicate in-flight request, re-shows an identical visible banner, or removes the
     * old banner and loads a new one into a fresh container. A banner counts as the same only when
     * both ID and position match.
     */
    private static void requestBannerAd(final UnityPlayerActivity activity, final AdStateRequest bannerRequest) {
        if (!shouldUseNewAdsFlow()) {
            if (activity == null || isActivityUnavailable(activity)) {
                Log.w(TAG, "Banner广告请求取消：" + MSG_ACTIVITY_UNAVAILABLE);
                return;
            }

            Log.i(TAG, "Banner广告id：" + bannerRequest.adId);
            return;
        }
        if (activity == null || isActivityUnavailable(activity)) {
            Log.w(TAG, "Banner广告请求取消：" + MSG_ACTIVITY_UNAVAILABLE);
            return;
        }

        Log.i(TAG, "Banner广告id：" + bannerRequest.adId);
        String bannerBlockMessage = getBannerRequestBlockMessage(bannerRequest.wuchu);
        if (!TextUtils.isEmpty(bannerBlockMessage)) {
            Log.w(TAG, bannerBlockMessage);
            return;
        }
        synchronized (sBannerLock) {
            // Repeated requests keep only the newest wuchu value, so a later close follows the
            // last caller's setting.
            if (sBannerLoading
                && TextUtils.equals(bannerRequest.adId, sBannerAdId)
                && TextUtils.equals(bannerRequest.position, sBannerPosition)) {
                sBannerWuchu = bannerRequest.wuchu;
                Log.i(TAG, "Banner广告正在加载，忽略重复请求");
                return;
            }

            // The same visible banner is not reloaded; it is made visible again and raised above
            // any views added since.
            if (sBannerVisible && sBannerAd != null
                && TextUtils.equals(bannerRequest.adId, sBannerAdId)
                && TextUtils.equals(bannerRequest.position, sBannerPosition)
                && sBannerContainer != null) {
                sBannerWuchu = bannerRequest.wuchu;
                sBannerContainer.setVisibility(View.VISIBLE);
                sBannerContainer.bringToFront();
                return;
            }
        }

        // The old banner is removed with isUserDismiss false, so a reload or a position change
        // never starts the banner cooldown.
        hideBannerAd(false, null);

        FrameLayout contentRoot = getContentRoot(activity);
        if (contentRoot == null) {
            Log.w(TAG, "Banner广告请求失败：未找到内容容器");
            return;
        }

        // Added to the content root before the load starts; the same container is handed to the
        // SDK config below.
        FrameLayout bannerContainer = createBannerContainer(activity, bannerRequest.position);
        contentRoot.addView(bannerContainer);

        final MMAdBanner bannerLoader = new MMAdBanner(activity, bannerRequest.adId);
        final MMAdConfig adConfig = buildBannerAdConfig(activity, bannerContainer);

        synchronized (sBannerLock) {
            sBannerAdId = bannerRequest.adId;
            sBannerPosition = bannerRequest.position;
            sBannerContainer = bannerContainer;
            sBannerView = bannerContainer;
            sBannerLoading = true;
            sBannerVisible = false;
            sBannerLoader = bannerLoader;
            sBannerAd = null;
            sBannerWuchu = bannerRequest.wuchu;
        }

        bannerLoader.onCreate();
        bannerLoader.load(adConfig, new MMAdBanner.BannerAdListener() {
            @Override
            public void onBannerAdLoaded(List<MMBannerAd> list) {
                // Only the first banner in the list is used; a null or empty list is handled as no
                // fill.
                MMBannerAd bannerAd = list != null && !list.isEmpty() ? list.get(0) : null;
                if (bannerAd == null) {
                    handleBannerLoadFailed(bannerRequest.adId, new MMAdError(-100, "", "Banner广告无填充"));
                    return;
                }

                synchronized (sBannerLock) {
                    // Both ID and position must still match, so a change of position alone makes
                    // the old result stale.
                    if (!TextUtils.equals(bannerRequest.adId, sBannerAdId)
                        || !TextUtils.equals(bannerRequest.position, sBannerPosition)) {
                        try {
                            // 过期回调直接销毁，避免污染当前 Banner 状态。
                            bannerAd.destroy();
                        } catch (Exception e) {
                            Log.w(TAG, "Banner广告销毁失败", e);
                        }
                        return;
                    }
                    // sBannerVisible stays false until the SDK reports onAdShow.
                    sBannerLoading = false;
                    sBannerAd = bannerAd;
                }

                showBannerAd(bannerRequest.adId, bannerRequest.position, bannerAd);
            }

            @Override
            public void onBannerAdLoadError(MMAdError error) {
                handleBannerLoadFailed(bannerRequest.adId, error);
            }
        });
    }

    /**
     * Clears every interstitial field under the lock, then destroys the cached ad outside it.
     * Callers that need the fallback ID or wuchu read them before calling, because both are
     * cleared here.
     */
    private static void resetInterstitialState(String reason) {
        if (!shouldUseNewAdsFlow()) {
            if (!TextUtils.isEmpty(reason)) {
                Log.i(TAG, reason);
            }
            return;
        }
        MMFullScreenInterstitialAd interstitialAd;
        synchronized (sInterstitialLock) {
            interstitialAd = sInterstitialAd;
            sInterstitialLoader = null;
            sInterstitialAd = null;
            sInterstitialAdId = null;
            sInterstitialLoading = false;
            sInterstitialReady = false;
            sInterstitialShowing = false;
            sInterstitialShowOnReady = false;
            sInterstitialFallbackNativeAdId = null;
            sInterstitialWuchu = false;
        }

        if (interstitialAd != null) {
            try {
                interstitialAd.onDestroy();
            } catch (Exception e) {
                Log.w(TAG, "插屏广告销毁失败", e);
            }
        }

        if (!TextUtils.isEmpty(reason)) {
            Log.i(TAG, reason);
        }
    }

    private static String resolveInterstitialAdId(String interstitialAdId) {
        return resolveAdIdFromParam(interstitialAdId, Constant.InterstitialtId, "interstitialAdId", "adId");
    }

    /**
     * Activity.isDestroyed exists only from API 17, so older devices rely on isFinishing alone.
     */
    private static boolean isActivityUnavailable(Activity activity) {
        return activity == null
            || activity.isFinishing()
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    /**
     * Logs and returns null when Unity has no current activity; callers then report the activity
     * as unavailable.
     */
    private static UnityPlayerActivity getHostActivity() {
        UnityPlayerActivity activity = UnityPlayerActivity.getCurrentActivity();
        if (activity == null) {
            Log.w(TAG, "当前未获取到游戏页面");
        }
        return activity;
    }

    /**
     * Asks for deep-link support and a 1080 by 1920 image and view size, and binds the activity as
     * the reward video host.
     */
    private static MMAdConfig buildRewardVideoAdConfig(Activity activity) {
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        adConfig.imageWidth = 1080;
        adConfig.imageHeight = 1920;
        adConfig.viewWidth = 1080;
        adConfig.viewHeight = 1920;
        adConfig.setRewardVideoActivity(activity);
        return adConfig;
    }

    /**
     * Uses the same sizes as the reward config but binds the activity through setInsertActivity.
     */
    private static MMAdConfig buildInterstitialAdConfig(Activity activity) {
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        adConfig.imageWidth = 1080;
        adConfig.imageHeight = 1920;
        adConfig.viewWidth = 1080;
        adConfig.viewHeight = 1920;
        adConfig.setInsertActivity(activity);
        return adConfig;
    }

    /**
     * Sets a 320 by 50 view with a 640 by 320 image, and makes the container from
     * createBannerContainer the render target.
     */
    private static MMAdConfig buildBannerAdConfig(Activity activity, ViewGroup bannerContainer) {
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        adConfig.imageWidth = 640;
        adConfig.imageHeight = 320;
        adConfig.viewWidth = 320;
        adConfig.viewHeight = 50;
        adConfig.setBannerActivity(activity);
        adConfig.setBannerContainer(bannerContainer);
        return adConfig;
    }

    /**
     * Template ads get only a view size, the activity and the container inside the native overlay
     * card.
     */
    private static MMAdConfig buildTemplateAdConfig(Activity activity, ViewGroup nativeAdContainer) {
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        adConfig.viewWidth = 1080;
        adConfig.viewHeight = 1920;
        adConfig.setTemplateActivity(activity);
        adConfig.setTemplateContainer(nativeAdContainer);
        return adConfig;
    }

    /**
     * Tops the pool up to REWARD_PRELOAD_TARGET_COUNT ads for the given slot, switching to that
     * slot first if it differs. Loads are reserved under the lock and started outside it.
     */
    private static void ensureRewardAdPool(final UnityPlayerActivity activity, final String rewardAdId) {
        if (!sUseRewardVideoPool || activity == null || isActivityUnavailable(activity) || TextUtils.isEmpty(rewardAdId)) {
            return;
        }

        List<MMRewardVideoAd> staleAds = null;
        int loadCount;
        int generation;
        synchronized (sRewardLock) {
            // A slot switch is refused while an ad is on screen, so the showing ad's slot stays
            // current until it closes.
            if (!TextUtils.equals(rewardAdId, sRewardAdId)) {
                if (sRewardShowing) {
                    Log.w(TAG, "激励视频广告正在展示，忽略预加载切换");
                    return;
                }
                staleAds = new ArrayList<>(sRewardVideoAdPool);
                sRewardVideoAdPool.clear();
                sRewardGeneration++;
                sRewardLoadingCount = 0;
                sRewardPreloadRetryCount = 0;
                sRewardLoadErrorToastShown = false;
                sRewardAdId = rewardAdId;
            }

            // 已缓存数加上加载中数量不足目标数时，补发差额的加载请求。
            int needLoadCount = REWARD_PRELOAD_TARGET_COUNT - sRewardVideoAdPool.size() - sRewardLoadingCount;
            // Example: target 2 with one pooled ad and one load in flight gives 2 - 1 - 1 = 0, so
            // nothing starts; an empty pool with nothing loading gives 2 loads.
            if (needLoadCount <= 0) {
                return;
            }
            // The count is raised before the loads start, so a second call made meanwhile sees
            // them as already loading and does not start them again.
            sRewardLoadingCount += needLoadCount;
            loadCount = needLoadCount;
            // Each load captures this generation and later drops its result if the pool was
            // discarded in between.
            generation = sRewardGeneration;
        }

        destroyRewardVideoAds(staleAds);

        for (int i = 0; i < loadCount; i++) {
            startRewardAdLoad(activity, rewardAdId, generation);
        }
    }

    /**
     * Starts one pool load for the given slot and generation. While the generation still matches,
     * each outcome gives back the reservation made by ensureRewardAdPool: success adds the ad to
     * the pool, failure goes to the pool failure handler.
     */
    private static void startRewardAdLoad(final UnityPlayerActivity activity, final String rewardAdId, final int generation) {
        if (!sUseRewardVideoPool) {
            return;
        }
        if (activity == null || isActivityUnavailable(activity) || TextUtils.isEmpty(rewardAdId)) {
            synchronized (sRewardLock) {
                // Decremented only while the pool it reserved against still exists; after a slot
                // switch or reset the count was already set to zero.
                if (generation == sRewardGeneration && TextUtils.equals(rewardAdId, sRewardAdId) && sRewardLoadingCount > 0) {
                    sRewardLoadingCount--;
                }
            }
            return;
        }

        // Each load uses a fresh loader that is not stored, so its callbacks are matched by slot
        // and generation alone.
        final MMAdRewardVideo rewardLoader = new MMAdRewardVideo(activity, rewardAdId);
        MMAdConfig adConfig = buildRewardVideoAdConfig(activity);
        rewardLoader.onCreate();
        rewardLoader.load(adConfig, new MMAdRewardVideo.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoaded(MMRewardVideoAd rewardVideoAd) {
                if (rewardVideoAd == null) {
                    handleRewardLoadFailed(activity, rewardAdId, generation,
                        new MMAdError(-100, "", "激励视频广告无填充"));
                    return;
                }

                MMRewardVideoAd readyAd = null;
                synchronized (sRewardLock) {
                    if (generation != sRewardGeneration || !TextUtils.equals(rewardAdId, sRewardAdId)) {
                        // 广告位已经切换、或预加载池已经重建时，旧回调作废。
                        destroyRewardVideoAd(rewardVideoAd);
                        return;
                    }
                    if (sRewardLoadingCount > 0) {
                        sRewardLoadingCount--;
                    }
                    // A success resets the retry budget, so each later wait gets the full number
                    // of retries again.
                    sRewardPreloadRetryCount = 0;
                    sRewardVideoAdPool.add(rewardVideoAd);
                    // 仍在等待“点击后展示”时，从池中取出一个交给展示逻辑。
                    if (sRewardShowOnReady && !sRewardShowing && !sRewardVideoAdPool.isEmpty()) {
                        // The oldest pooled ad is handed over, which may be an earlier one rather
                        // than the ad that just arrived.
                        readyAd = sRewardVideoAdPool.remove(0);
                    }
                }

                // Shown outside the lock; showRewardAd takes the reward lock itself.
                if (readyAd != null) {
                    showRewardAd(activity, rewardAdId, readyAd);
                }
                // 继续补齐预加载池。
                ensureRewardAdPool(activity, rewardAdId);
            }

            @Override
            public void onRewardVideoAdLoadError(MMAdError error) {
                handleRewardLoadFailed(activity, rewardAdId, generation, error);
            }
        });
    }

    /**
     * Handles a failed pool load: it gives back the reservation, and when a show request waits
     * with nothing pooled and nothing loading, it retries up to REWARD_PRELOAD_RETRY_LIMIT times
     * before reporting failure. Example with an empty pool: the fill starts 2 loads; the first
     * failure leaves 1 loading and no retry, the second starts retry 1, the third retry 2, and the
     * fourth ends the wait and notifies Unity.
     */
    private static void handleRewardLoadFailed(UnityPlayerActivity activity, String rewardAdId, int generation, MMAdError error) {
        if (!sUseRewardVideoPool) {
            handleRewardLoadFailed(rewardAdId, error);
            return;
        }

        int startRetry = 0;
        boolean shouldNotifyFailure = false;
        synchronized (sRewardLock) {
            // Failures from a discarded pool are ignored entirely, toast included.
            if (generation != sRewardGeneration || !TextUtils.equals(rewardAdId, sRewardAdId)) {
                return;
            }
            if (sRewardLoadingCount > 0) {
                sRewardLoadingCount--;
            }

            if (sRewardVideoAdPool.isEmpty() && sRewardLoadingCount == 0 && sRewardShowOnReady && !sRewardShowing) {
                // 池中无缓存、没有加载中的请求且仍在等待展示时，有限次重试；
                // 超过次数后不再等待，通知失败。
                if (sRewardPreloadRetryCount < REWARD_PRELOAD_RETRY_LIMIT) {
                    sRewardPreloadRetryCount++;
                    startRetry = sRewardPreloadRetryCount;
                    // The retry reserves its own loading slot, which its callback later gives
                    // back.
                    sRewardLoadingCount++;
                } else {
                    sRewardShowOnReady = false;
                    shouldNotifyFailure = true;
                }
            }
        }

        // The loading toast appears at most once per wait, whether this failure retries or not.
        if (startRetry > 0) {
            Log.w(TAG, "激励视频预加载失败，立即重试：" + formatAdError(error));
            showRewardLoadErrorToastOnce(activity);
            if (activity != null && !isActivityUnavailable(activity)) {
                startRewardAdLoad(activity, rewardAdId, generation);
            }
        } else {
            Log.w(TAG, "激励视频广告加载失败：" + formatAdError(error));
            showRewardLoadErrorToastOnce(activity);
        }

        // Notified last, after the toast; dispatchRewardFailureIfPending sends nothing if the
        // request was already answered.
        if (shouldNotifyFailure) {
            dispatchRewardFailureIfPending("激励视频广告加载失败：" + formatAdError(error));
        }
    }

    /**
     * Ends a pool show: it clears the showing flags only when showedAd is still the ad on screen,
     * destroys showedAd in any case, then refills the pool for the current slot.
     */
    private static void finishRewardAdShow(final UnityPlayerActivity activity, final MMRewardVideoAd showedAd, String reason) {
        if (!sUseRewardVideoPool) {
            return;
        }

        String rewardAdId;
        synchronized (sRewardLock) {
            if (showedAd == sRewardShowingAd) {
                sRewardShowingAd = null;
                sRewardShowing = false;
                sRewardShowOnReady = false;
                sRewardVerified = false;
            }
            // The slot is read under the lock because a reset may have cleared it, in which case
            // no refill happens.
            rewardAdId = sRewardAdId;
        }

        // 展示完成或失败之后，回收当前素材，再补齐预加载池。
        destroyRewardVideoAd(showedAd);
        if (!TextUtils.isEmpty(reason)) {
            Log.i(TAG, reason);
        }
        if (activity != null && !isActivityUnavailable(activity) && !TextUtils.isEmpty(rewardAdId)) {
            ensureRewardAdPool(activity, rewardAdId);
        }
    }

    private static void destroyRewardVideoAds(List<MMRewardVideoAd> rewardVideoAds) {
        if (rewardVideoAds == null || rewardVideoAds.isEmpty()) {
            return;
        }
        for (MMRewardVideoAd rewardVideoAd : rewardVideoAds) {
            destroyRewardVideoAd(rewardVideoAd);
        }
    }

    /**
     * Destroy errors are logged and swallowed, so one failing ad does not stop the rest of a
     * batch.
     */
    private static void destroyRewardVideoAd(MMRewardVideoAd rewardVideoAd) {
        if (rewardVideoAd == null) {
            return;
        }
        try {
            rewardVideoAd.destroy();
        } catch (Exception e) {
            Log.w(TAG, "激励视频广告销毁失败", e);
        }
    }

    /**
     * Shows one reward ad and turns its callbacks into one reward result. In pool mode each end of
     * the show goes through finishRewardAdShow; otherwise through resetRewardState.
     */
    private static void showRewardAd(
            final UnityPlayerActivity activity,
            final String rewardAdId,
            final MMRewardVideoAd rewardVideoAd) {
        if (sUseRewardVideoPool) {
            // A missing activity or ad reports failure to a waiting request and releases the ad.
            if (activity == null || isActivityUnavailable(activity) || rewardVideoAd == null) {
                dispatchRewardFailureIfPending("激励视频广告展示失败：" + MSG_ACTIVITY_UNAVAILABLE);
                finishRewardAdShow(activity, rewardVideoAd, "激励视频广告展示失败，已释放当前素材");
                return;
            }

            synchronized (sRewardLock) {
                // An ad for a slot that is no longer current is destroyed without touching the
                // showing flags or notifying Unity.
                if (!TextUtils.equals(rewardAdId, sRewardAdId)) {
                    destroyRewardVideoAd(rewardVideoAd);
                    return;
                }

                sRewardShowing = true;
                sRewardShowOnReady = false;
                sRewardVerified = false;
                // Needed when requestRewardAd shows a pooled ad directly, a path that does not set
                // the pending flag beforehand.
                sRewardCallbackPending = true;
                sRewardShowingAd = rewardVideoAd;
            }

            rewardVideoAd.setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {
                @Override
                public void onAdShown(MMRewardVideoAd rewardVideoAd) {
                    Log.i(TAG, "显示激励");
                }

                @Override
                public void onAdClicked(MMRewardVideoAd rewardVideoAd) {
                    Log.i(TAG, "点击激励");
                }

                @Override
                public void onAdError(MMRewardVideoAd rewardVideoAd, MMAdError error) {
                    dispatchRewardFailureIfPending("激励视频广告展示失败：" + formatAdError(error));
                    finishRewardAdShow(activity, rewardVideoAd, "激励视频广告展示失败，已释放当前素材");
                }

                @Override
                public void onAdVideoComplete(MMRewardVideoAd rewardVideoAd) {
                    Log.i(TAG, "激励视频广告播放完成");
                }

                @Override
                public void onAdClosed(MMRewardVideoAd rewardVideoAd) {
                    // A close without a valid reward reports failure; if a reward or a failure was
                    // already sent, the cleared pending flag makes this send nothing.
                    if (!isRewardVerified()) {
                        dispatchRewardFailureIfPending("激励视频广告未完成，未发放奖励");
                    }
                    finishRewardAdShow(activity, rewardVideoAd, "激励视频广告已关闭，开始补齐预加载池");
                }

                @Override
                public void onAdReward(MMRewardVideoAd rewardVideoAd, MMAdReward adReward) {
                    // Only a non-null reward with isValid set counts as success; anything else
                    // reports failure, and onAdClosed then sends nothing more.
                    if (adReward != null && adReward.isValid) {
                        dispatchRewardSuccess("激励视频奖励已发放");
                        return;
                    }
                    dispatchRewardFailureIfPending("激励视频奖励校验失败");
                }

                @Override
                public void onAdVideoSkipped(MMRewardVideoAd rewardVideoAd) {
                    Log.i(TAG, "激励视频广告被跳过");
                }
            });

            // A thrown show is treated like a show error, so the waiting request is answered and
            // the pool is refilled.
            try {
                rewardVideoAd.showAd(activity);
            } catch (Exception e) {
                Log.w(TAG, "激励视频广告展示异常", e);
                dispatchRewardFailureIfPending("激励视频广告展示异常：" + e.getMessage());
                finishRewardAdShow(activity, rewardVideoAd, "激励视频广告展示异常，已释放当前素材");
            }
            return;
        }

        if (activity == null || isActivityUnavailable(activity) || rewardVideoAd == null) {
            dispatchRewardFailureIfPending("激励视频广告展示失败：" + MSG_ACTIVITY_UNAVAILABLE);
            resetRewardState("激励视频广告状态已重置");
            return;
        }

        synchronized (sRewardLock) {
            if (!TextUtils.equals(rewardAdId, sRewardAdId)) {
                return;
            }

            sRewardLoading = false;
            sRewardReady = false;
            sRewardShowing = true;
            sRewardShowOnReady = false;
            sRewardVerified = false;
            sRewardCallbackPending = true;
        }

        rewardVideoAd.setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {
            @Override
            public void onAdShown(MMRewardVideoAd rewardVideoAd) {
                Log.i(TAG, "激励视频广告已展示");
            }

            @Override
            public void onAdClicked(MMRewardVideoAd rewardVideoAd) {
                Log.i(TAG, "激励视频广告已点击");
            }

            @Override
            public void onAdError(MMRewardVideoAd rewardVideoAd, MMAdError error) {
                dispatchRewardFailureIfPending("激励视频广告展示失败：" + formatAdError(error));
                resetRewardState("激励视频广告状态已重置");
            }

            @Override
            public void onAdVideoComplete(MMRewardVideoAd rewardVideoAd) {
                Log.i(TAG, "激励视频广告播放完成");
            }

            @Override
            public void onAdClosed(MMRewardVideoAd rewardVideoAd) {
                if (!isRewardVerified()) {
                    dispatchRewardFailureIfPending("激励视频广告未完成，未发放奖励");
                }
                resetRewardState("激励视频广告已关闭");
            }

            @Override
            public void onAdReward(MMRewardVideoAd rewardVideoAd, MMAdReward adReward) {
                if (adReward != null && adReward.isValid) {
                    dispatchRewardSuccess("激励视频奖励已发放");
                } else {
                    dispatchRewardFailureIfPending("激励视频奖励校验失败");
                }
            }

            @Override
            public void onAdVideoSkipped(MMRewardVideoAd rewardVideoAd) {
                Log.i(TAG, "激励视频广告被跳过");
            }
        });

        try {
            rewardVideoAd.showAd(activity);
        } catch (Exception e) {
            Log.w(TAG, "激励视频广告展示异常", e);
            dispatchRewardFailureIfPending("激励视频广告展示异常：" + e.getMessage());
            resetRewardState("激励视频广告状态已重置");
        }
    }

    /**
     * Failure path for a single load: ignored for a slot that is no longer current, otherwise it
     * notifies Unity, shows the toast once, and resets all reward state.
     */
    private static void handleRewardLoadFailed(String rewardAdId, MMAdError error) {
        // 广告加载失败后，把失败结果返回给 Unity。
        synchronized (sRewardLock) {
            if (!TextUtils.equals(rewardAdId, sRewardAdId)) {
                return;
            }
        }

        dispatchRewardFailureIfPending("激励视频广告加载失败：" + formatAdError(error));
        showRewardLoadErrorToastOnce(getHostActivity());
        resetRewardState("激励视频广告加载失败，状态已重置");
    }

    /**
     * The flag is checked and set in one locked block, so two failures arriving together still
     * produce one toast.
     */
    private static void showRewardLoadErrorToastOnce(UnityPlayerActivity activity) {
        synchronized (sRewardLock) {
            if (sRewardLoadErrorToastShown) {
                return;
            }
            sRewardLoadErrorToastShown = true;
        }
        showRewardToast(activity, MSG_REWARD_LOADING);
    }

    /**
     * Does nothing without a usable activity or a message; the toast itself is made through
     * runOnUiThread, so this can be called from any thread.
     */
    private static void showRewardToast(UnityPlayerActivity activity, String message) {
        if (activity == null || isActivityUnavailable(activity) || TextUtils.isEmpty(message)) {
            return;
        }
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Discards all reward state. In pool mode the showing ad and every pooled ad are destroyed,
     * the slot is cleared, and the generation is bumped so loads still in flight destroy their ads
     * when they return.
     */
    private static void resetRewardState(String reason) {
        if (!sUseRewardVideoPool) {
            MMRewardVideoAd rewardVideoAd;
            synchronized (sRewardLock) {
                rewardVideoAd = sRewardVideoAd;
                sRewardLoader = null;
                sRewardVideoAd = null;
                sRewardAdId = null;
                sRewardLoading = false;
                sRewardReady = false;
                sRewardShowing = false;
                sRewardShowOnReady = false;
                sRewardVerified = false;
                sRewardCallbackPending = false;
                sRewardLoadErrorToastShown = false;
            }

            if (rewardVideoAd != null) {
                try {
                    rewardVideoAd.destroy();
                } catch (Exception e) {
                    Log.w(TAG, "激励视频广告销毁失败", e);
                }
            }

            if (!TextUtils.isEmpty(reason)) {
                Log.i(TAG, reason);
            }
            return;
        }
        List<MMRewardVideoAd> releasedAds = new ArrayList<>();
        synchronized (sRewardLock) {
            MMRewardVideoAd showingAd = sRewardShowingAd;
            if (showingAd != null) {
                releasedAds.add(showingAd);
            }
            releasedAds.addAll(sRewardVideoAdPool);
            sRewardShowingAd = null;
            sRewardVideoAdPool.clear();
            sRewardAdId = null;
            sRewardGeneration++;
            sRewardLoadingCount = 0;
            sRewardPreloadRetryCount = 0;
            sRewardLoadErrorToastShown = false;
            sRewardLoading = false;
            sRewardReady = false;
            sRewardLoader = null;
            sRewardVideoAd = null;
            sRewardShowing = false;
            sRewardShowOnReady = false;
            sRewardVerified = false;
            sRewardCallbackPending = false;
        }

        destroyRewardVideoAds(releasedAds);

        if (!TextUtils.isEmpty(reason)) {
            Log.i(TAG, reason);
        }
    }

    /**
     * Marks the reward verified even when nothing is pending, so onAdClosed sees it and stays
     * quiet. Unity is notified only if this request had not been answered yet.
     */
    private static void dispatchRewardSuccess(String message) {
        boolean shouldNotify = false;
        synchronized (sRewardLock) {
            sRewardVerified = true;
            shouldNotify = sRewardCallbackPending;
            sRewardCallbackPending = false;
        }
        if (shouldNotify) {
            SdkTool.notifyRewardResult(true, message);
        }
    }

    /**
     * Sends a failure only for a request not yet answered, and clears verified, so a failure
     * followed by a close never produces a second result.
     */
    private static void dispatchRewardFailureIfPending(String message) {
        boolean shouldNotify = false;
        synchronized (sRewardLock) {
            shouldNotify = sRewardCallbackPending;
            sRewardVerified = false;
            sRewardCallbackPending = false;
        }
        if (shouldNotify) {
            SdkTool.notifyRewardResult(false, message);
        }
    }

    private static boolean isRewardVerified() {
        synchronized (sRewardLock) {
            return sRewardVerified;
        }
    }

    /**
     * Marks the interstitial as showing and wires its callbacks. An unusable activity, a null ad,
     * a render failure or a thrown show each go through handleInterstitialFailure, which may
     * request the native fallback.
     */
    private static void showInterstitialAd(
            final UnityPlayerActivity activity,
            final String interstitialAdId,
            final MMFullScreenInterstitialAd interstitialAd) {
        if (activity == null || isActivityUnavailable(activity) || interstitialAd == null) {
            handleInterstitialFailure(activity, interstitialAdId, "插屏广告展示失败，已切换其他广告");
            return;
        }

        synchronized (sInterstitialLock) {
            // A show for an ID that is no longer current is dropped without touching state.
            if (!TextUtils.equals(interstitialAdId, sInterstitialAdId)) {
                return;
            }
            sInterstitialLoading = false;
            // Ready is cleared on show, so a cached ad is used once and is not offered to the next
            // request.
            sInterstitialReady = false;
            sInterstitialShowing = true;
            sInterstitialShowOnReady = false;
        }

        interstitialAd.setInteractionListener(new MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener() {
            @Override
            public void onAdShown(MMFullScreenInterstitialAd fullScreenInterstitialAd) {
                Log.i(TAG, "插屏广告已展示");
                boolean wuchu;
                synchronized (sInterstitialLock) {
                    // wuchu is read when the ad appears, so a request that joined the load and
                    // changed it still applies.
                    wuchu = sInterstitialWuchu;
                }
                if (!wuchu) {
                    suppressBannerForOverlay();
                }
            }

            @Override
            public void onAdClicked(MMFullScreenInterstitialAd fullScreenInterstitialAd) {
                Log.i(TAG, "插屏广告已点击");
            }

            @Override
            public void onAdVideoComplete(MMFullScreenInterstitialAd fullScreenInterstitialAd) {
                Log.i(TAG, "插屏广告播放完成");
            }

            @Override
            public void onAdClosed(MMFullScreenInterstitialAd fullScreenInterstitialAd) {
                boolean shouldRecordCloseTime = false;
                boolean wuchu = false;
                synchronized (sInterstitialLock) {
                    wuchu = sInterstitialWuchu;
                    // The close time counts only when this ad is still current and showing and
                    // wuchu is off.
                    shouldRecordCloseTime = TextUtils.equals(interstitialAdId, sInterstitialAdId)
                        && sInterstitialShowing
                        && !wuchu;
                }
                if (shouldRecordCloseTime) {
                    // 记录关闭时间，用于插屏 / 原生的请求冷却。
                    recordNativeInterstitialCloseTime();
                }
                // 关闭当前插屏后，下一条轮播广告切换到原生广告。
                markNextFlowUseNative(true);
                // Runs after wuchu was copied out above, since the reset clears it.
                resetInterstitialState("插屏广告已关闭");
                if (!wuchu) {
                    // Brings back a banner hidden by suppressBannerForOverlay; the re-request uses
                    // wuchu, so the banner cooldown does not block it.
                    resumeBannerAfterOverlay();
                }
            }

            @Override
            public void onAdVideoSkipped(MMFullScreenInterstitialAd fullScreenInterstitialAd) {
                Log.i(TAG, "插屏广告被跳过");
            }

            @Override
            public void onAdRenderFail(MMFullScreenInterstitialAd fullScreenInterstitialAd, int errorCode, String errorMsg) {
                handleInterstitialFailure(activity, interstitialAdId,
                    "插屏广告渲染失败：code=" + errorCode + ", msg=" + errorMsg);
            }
        });

        try {
            interstitialAd.showAd(activity);
        } catch (Exception e) {
            Log.w(TAG, "插屏广告展示异常", e);
            handleInterstitialFailure(activity, interstitialAdId, "插屏广告展示异常：" + e.getMessage());
        }
    }

    private static void handleInterstitialLoadFailed(UnityPlayerActivity activity, String interstitialAdId, MMAdError error) {
        // 只处理当前广告位的加载失败，过期回调直接忽略。
        synchronized (sInterstitialLock) {
            if (!TextUtils.equals(interstitialAdId, sInterstitialAdId)) {
                return;
            }
        }

        handleInterstitialFailure(activity, interstitialAdId, "插屏广告加载失败：" + formatAdError(error));
    }

    private static void handleInterstitialFailure(UnityPlayerActivity activity, String interstitialAdId, String message) {
        // 展示或拉取失败时重置插屏状态；有原生备用广告位时改为请求原生广告。
        String fallbackNativeAdId;
        boolean wuchu;
        synchronized (sInterstitialLock) {
            if (!TextUtils.equals(interstitialAdId, sInterstitialAdId)) {
                return;
            }
            // Fallback and wuchu are copied before resetInterstitialState clears them.
            fallbackNativeAdId = sInterstitialFallbackNativeAdId;
            wuchu = sInterstitialWuchu;
        }

        // After any failure the rotation moves to native, even when no fallback is requested.
        markNextFlowUseNative(true);
        resetInterstitialState(message);
        if (!TextUtils.isEmpty(fallbackNativeAdId) && activity != null && !isActivityUnavailable(activity)) {
            // null is passed as the native ad's own fallback, so a failing native ad does not
            // request this interstitial again.
            requestNativeAd(activity, fallbackNativeAdId, null, wuchu);
            return;
        }
        // With no fallback to follow, the hidden banner is restored now unless wuchu is set.
        if (!wuchu) {
            resumeBannerAfterOverlay();
        }
    }

    /**
     * Shows a loaded banner and maps its callbacks: onAdShow marks it visible and raises the
     * container, a dismiss is a user close that can start the cooldown, and a render failure
     * removes it without cooldown.
     */
    private static void showBannerAd(String bannerAdId, String bannerPosition, MMBannerAd bannerAd) {
        if (bannerAd == null) {
            handleBannerLoadFailed(bannerAdId, new MMAdError(-2000, "", "Banner广告为空"));
            return;
        }

        bannerAd.show(new MMBannerAd.AdBannerActionListener() {
            @Override
            public void onAdShow() {
                // Show callbacks from a banner that was replaced are ignored.
                synchronized (sBannerLock) {
                    if (!TextUtils.equals(bannerAdId, sBannerAdId)
                        || !TextUtils.equals(bannerPosition, sBannerPosition)) {
                        return;
                    }
                    sBannerLoading = false;
                    sBannerVisible = true;
                }

                if (sBannerContainer != null) {
                    sBannerContainer.setVisibility(View.VISIBLE);
                    sBannerContainer.bringToFront();
                }
                Log.i(TAG, "Banner广告已展示");
            }

            @Override
            public void onAdClicked() {
                Log.i(TAG, "Banner广告已点击");
            }

            @Override
            public void onAdDismissed() {
                hideBannerAd(true, "横幅广告已关闭");
            }

            @Override
            public void onAdRenderFail(int errorCode, String errorMsg) {
                Log.w(TAG, "Banner广告渲染失败：code=" + errorCode + ", msg=" + errorMsg);
                hideBannerAd(false, null);
            }
        });
    }

    /**
     * Failures for a banner that was replaced or hidden are ignored, because sBannerAdId no longer
     * matches.
     */
    private static void handleBannerLoadFailed(String bannerAdId, MMAdError error) {
        synchronized (sBannerLock) {
            if (!TextUtils.equals(bannerAdId, sBannerAdId)) {
                return;
            }
        }

        Log.w(TAG, "Banner广告加载失败：" + formatAdError(error));
        hideBannerAd(false, null);
    }

    /**
     * Removes the current banner whatever its state. The cooldown starts only for a user close of
     * a visible banner without wuchu; the ad is destroyed and the container detached outside the
     * lock.
     */
    private static void hideBannerAd(boolean isUserDismiss, String reason) {
        MMBannerAd bannerAd;
        FrameLayout bannerContainer;
        synchronized (sBannerLock) {
            bannerAd = sBannerAd;
            bannerContainer = sBannerContainer;

            if (isUserDismiss && sBannerVisible && !sBannerWuchu) {
                sBannerLastCloseTimeMs = System.currentTimeMillis();
            }

            sBannerLoader = null;
            sBannerAd = null;
            sBannerAdId = null;
            sBannerView = null;
            sBannerContainer = null;
            sBannerLoading = false;
            sBannerVisible = false;
            sBannerPosition = BANNER_POSITION_BOTTOM;
            sBannerWuchu = false;
        }

        if (bannerAd != null) {
            try {
                bannerAd.destroy();
            } catch (Exception e) {
                Log.w(TAG, "Banner广告销毁失败", e);
            }
        }

        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
            removeViewFromParent(bannerContainer);
        }

        if (!TextUtils.isEmpty(reason)) {
            Log.i(TAG, reason);
        }
    }

    /**
     * Called when an interstitial or native ad without wuchu appears. If a banner is visible, its
     * ID and position are remembered and it is removed with no cooldown; a second call before the
     * resume changes nothing.
     */
    private static void suppressBannerForOverlay() {
        boolean shouldSuppress = false;
        synchronized (sBannerLock) {
            if (sBannerSuppressedByOverlay) {
                return;
            }
            if (sBannerVisible && !TextUtils.isEmpty(sBannerAdId)) {
                sBannerSuppressedAdId = sBannerAdId;
                sBannerSuppressedPosition = sBannerPosition;
                sBannerSuppressedByOverlay = true;
                shouldSuppress = true;
            }
        }
        if (shouldSuppress) {
            hideBannerAd(false, "插屏/原生广告展示，临时隐藏Banner");
        }
    }

    /**
     * Re-requests the remembered banner once the covering ad is gone. The flag is cleared first,
     * so only one resume happens per suppression.
     */
    private static void resumeBannerAfterOverlay() {
        String resumeAdId;
        String resumePosition;
        synchronized (sBannerLock) {
            if (!sBannerSuppressedByOverlay) {
                return;
            }
            resumeAdId = sBannerSuppressedAdId;
            resumePosition = sBannerSuppressedPosition;
            sBannerSuppressedByOverlay = false;
            sBannerSuppressedAdId = null;
            sBannerSuppressedPosition = null;
        }

        final UnityPlayerActivity activity = UnityPlayerActivity.getCurrentActivity();
        if (activity == null || isActivityUnavailable(activity) || TextUtils.isEmpty(resumeAdId)) {
            return;
        }

        final AdStateRequest request = new AdStateRequest();
        request.isShow = true;
        request.adId = resumeAdId;
        request.position = TextUtils.isEmpty(resumePosition) ? BANNER_POSITION_BOTTOM : resumePosition;
        // wuchu is set so the banner's own cooldown cannot block the restore, and a later close of
        // the restored banner records no cooldown either.
        request.wuchu = true;

        activity.runOnUiThread(() -> {
            requestBannerAd(activity, request);
        });
    }

    /**
     * Makes the overlay visible for the current ID, then asks the template ad to show. Show errors
     * and exceptions clear the overlay and try the fallback interstitial once, or restore the
     * banner when there is none and wuchu is off.
     */
    private static void showNativeTemplateAd(
            final UnityPlayerActivity activity,
            final String nativeAdId,
            final MMTemplateAd templateAd) {
        if (activity == null || isActivityUnavailable(activity) || templateAd == null) {
            clearNativeOverlay(false, "原生广告展示失败，状态已重置");
            return;
        }

        try {
            // 先显示当前广告的遮罩层，再展示模板广告。
            showNativeOverlayIfCurrent(nativeAdId);

            // 展示失败时回退到备用插屏广告；关闭时清理遮罩层和模板广告。
            templateAd.showAd(new MMTemplateAd.TemplateAdInteractionListener() {
                @Override
                public void onError(MMAdError error) {
                    synchronized (sNativeLock) {
                        if (!TextUtils.equals(nativeAdId, sNativeAdId)) {
                            return;
                        }
                    }

                    String fallbackInterstitialAdId;
                    boolean nativeWuchu = false;
                    synchronized (sNativeLock) {
                        fallbackInterstitialAdId = sNativeFallbackInterstitialAdId;
                        nativeWuchu = sNativeWuchu;
                    }
                    // Cleared with isUserDismiss false, so a failed show records no cooldown.
                    clearNativeOverlay(false, "原生广告展示失败：" + formatAdError(error));
                    if (!TextUtils.isEmpty(fallbackInterstitialAdId)) {
                        requestInterstitialAd(activity, fallbackInterstitialAdId, null, nativeWuchu);
                    } else if (!nativeWuchu) {
                        resumeBannerAfterOverlay();
                    }
                }

                @Override
                public void onAdShow() {
                    boolean nativeWuchu = false;
                    synchronized (sNativeLock) {
                        if (!TextUtils.equals(nativeAdId, sNativeAdId)) {
                            return;
                        }
                        sNativeLoading = false;
                        sNativeShowing = true;
                        nativeWuchu = sNativeWuchu;
                    }

                    if (sNativeOverlay != null) {
                        sNativeOverlay.setVisibility(View.VISIBLE);
                        sNativeOverlay.bringToFront();
                    }
                    // A native ad that is actually shown sends the next rotation call back to the
                    // interstitial.
                    markNextFlowUseNative(false);
                    Log.i(TAG, "原生广告已展示");
                    if (!nativeWuchu) {
                        suppressBannerForOverlay();
                    }
                }

                @Override
                public void onAdClicked() {
                    Log.i(TAG, "原生广告已点击");
                }

                @Override
                public void onAdDismissed() {
                    dismissNativeAd("原生广告已关闭");
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "原生广告展示异常", e);
            String fallbackInterstitialAdId;
            boolean nativeWuchu = false;
            synchronized (sNativeLock) {
                fallbackInterstitialAdId = sNativeFallbackInterstitialAdId;
                nativeWuchu = sNativeWuchu;
            }
            clearNativeOverlay(false, "原生广告展示异常：" + e.getMessage());
            if (!TextUtils.isEmpty(fallbackInterstitialAdId)) {
                requestInterstitialAd(activity, fallbackInterstitialAdId, null, nativeWuchu);
            } else if (!nativeWuchu) {
                resumeBannerAfterOverlay();
            }
        }
    }

    /**
     * A user close, from the SDK or the overlay's close button. The banner hidden for the ad is
     * brought back.
     */
    private static void dismissNativeAd(String reason) {
        // wuchu is copied before clearNativeOverlay resets it.
        boolean nativeWuchu = false;
        synchronized (sNativeLock) {
            nativeWuchu = sNativeWuchu;
        }
        clearNativeOverlay(true, reason);
        if (!nativeWuchu) {
            resumeBannerAfterOverlay();
        }
    }

    /**
     * Does nothing when the ID is no longer current or the overlay was already removed.
     */
    private static void showNativeOverlayIfCurrent(String nativeAdId) {
        FrameLayout overlay;
        synchronized (sNativeLock) {
            if (!TextUtils.equals(nativeAdId, sNativeAdId) || sNativeOverlay == null) {
                return;
            }
            overlay = sNativeOverlay;
        }
        overlay.setVisibility(View.VISIBLE);
        overlay.bringToFront();
    }

    /**
     * Ignored for a native ID that is no longer current. Otherwise the overlay is removed without
     * cooldown, then the fallback interstitial is tried or the banner restored.
     */
    private static void handleNativeLoadFailed(UnityPlayerActivity activity, String nativeAdId, MMAdError error) {
        String fallbackInterstitialAdId;
        boolean nativeWuchu = false;
        synchronized (sNativeLock) {
            if (!TextUtils.equals(nativeAdId, sNativeAdId)) {
                return;
            }
            fallbackInterstitialAdId = sNativeFallbackInterstitialAdId;
            nativeWuchu = sNativeWuchu;
        }

        String reason = "原生广告加载失败：" + formatAdError(error);
        clearNativeOverlay(false, reason);
        if (!TextUtils.isEmpty(fallbackInterstitialAdId) && activity != null && !isActivityUnavailable(activity)) {
            requestInterstitialAd(activity, fallbackInterstitialAdId, null, nativeWuchu);
            return;
        }
        if (!nativeWuchu) {
            resumeBannerAfterOverlay();
        }
    }

    /**
     * Tears down the native ad at whatever stage it is in. Cooldown is recorded only for a user
     * close of a shown ad without wuchu; the ad is destroyed and the overlay detached outside the
     * lock.
     */
    private static void clearNativeOverlay(boolean isUserDismiss, String reason) {
        MMTemplateAd templateAd;
        FrameLayout overlay;
        boolean shouldRecordCloseTime;
        synchronized (sNativeLock) {
            templateAd = sNativeTemplateAd;
            overlay = sNativeOverlay;
            shouldRecordCloseTime = isUserDismiss && sNativeShowing && !sNativeWuchu;

            sNativeTemplateLoader = null;
            sNativeTemplateAd = null;
            sNativeAdId = null;
            sNativeFallbackInterstitialAdId = null;
            sNativeOverlay = null;
            sNativeLoading = false;
            sNativeShowing = false;
            sNativeWuchu = false;
        }

        if (shouldRecordCloseTime) {
            recordNativeInterstitialCloseTime();
        }

        if (templateAd != null) {
            try {
                templateAd.destroy();
            } catch (Exception e) {
                Log.w(TAG, "原生广告销毁失败", e);
            }
        }

        if (overlay != null) {
            overlay.removeAllViews();
            removeViewFromParent(overlay);
        }

        if (!TextUtils.isEmpty(reason)) {
            Log.i(TAG, reason);
        }
    }

    /**
     * Returns null when the content view is not a FrameLayout; both callers then give up on
     * showing the overlay or banner.
     */
    private static FrameLayout getContentRoot(Activity activity) {
        View root = activity.findViewById(android.R.id.content);
        if (root instanceof FrameLayout) {
            return (FrameLayout) root;
        }
        return null;
    }

    /**
     * Any position other than top places the banner at the bottom. Example at density 2.75: the 8
     * dp margin is 22 px and the 50 dp minimum height is 137.5, rounded to 138 px.
     */
    private static FrameLayout createBannerContainer(Context context, String position) {
        FrameLayout container = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        // 根据位置让 Banner 水平居中并贴顶或贴底。
        params.gravity = TextUtils.equals(BANNER_POSITION_TOP, position)
            ? Gravity.TOP | Gravity.CENTER_HORIZONTAL
            : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        int margin = dpToPx(context, 8);
        params.leftMargin = margin;
        params.rightMargin = margin;
        params.topMargin = margin;
        params.bottomMargin = margin;
        container.setLayoutParams(params);
        container.setMinimumHeight(dpToPx(context, 50));
        container.setClipToPadding(false);
        container.setBackgroundColor(Color.TRANSPARENT);
        return container;
    }

    /**
     * Fills the content root and starts invisible; showNativeOverlayIfCurrent and onAdShow make it
     * visible.
     */
    private static FrameLayout createNativeOverlay(Context context) {
        FrameLayout overlay = new FrameLayout(context);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        overlay.setBackgroundColor(0x66000000);
        overlay.setVisibility(View.INVISIBLE);
        return overlay;
    }

    /**
     * The minimum height gives the card at least 240 dp of ad space even before the template
     * renders.
     */
    private static FrameLayout createNativeAdContainer(Context context) {
        FrameLayout adContainer = new FrameLayout(context);
        adContainer.setBackgroundColor(Color.WHITE);
        adContainer.setMinimumHeight(dpToPx(context, 240));
        return adContainer;
    }

    /**
     * Builds a rounded card centred in the overlay, with a close text on top and the ad container
     * below. Tapping close goes through dismissNativeAd, so it counts as a user close and can
     * start the shared cooldown.
     */
    private static void attachNativeOverlay(FrameLayout overlay, FrameLayout adContainer, UnityPlayerActivity activity) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        int padding = dpToPx(activity, 12);
        card.setPadding(padding, padding, padding, padding);

        GradientDrawable radius = new GradientDrawable();
        radius.setColor(Color.WHITE);
        radius.setCornerRadius(dpToPx(activity, 12));
        card.setBackground(radius);

        TextView closeButton = new TextView(activity);
        closeButton.setText("关闭");
        closeButton.setTextColor(Color.parseColor("#666666"));
        closeButton.setTextSize(14);
        closeButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        closeButton.setPadding(0, 0, 0, dpToPx(activity, 8));
        closeButton.setOnClickListener(v -> dismissNativeAd("手动关闭原生广告"));

        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

        card.addView(closeButton, closeParams);
        card.addView(adContainer, adParams);

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        int overlayMargin = dpToPx(activity, 16);
        cardParams.leftMargin = overlayMargin;
        cardParams.rightMargin = overlayMargin;
        cardParams.gravity = Gravity.CENTER;

        overlay.addView(card, cardParams);
    }

    /**
     * No-op for a null view or a parent that is not a ViewGroup.
     */
    private static void removeViewFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * Rounds to the nearest pixel with a floor of 1, so even 0 dp gives 1 px. Example: 12 dp at
     * density 2.625 is 31.5, rounded to 32.
     */
    private static int dpToPx(Context context, int dp) {
        return Math.max(1, Math.round(dp * context.getResources().getDisplayMetrics().density));
    }

    /**
     * Empty message and external code parts are left out. Example: code 3001 with message no fill
     * and no external code gives code=3001, msg=no fill.
     */
    private static String formatAdError(MMAdError error) {
        if (error == null) {
            return "未知错误";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("code=").append(error.errorCode);
        if (!TextUtils.isEmpty(error.errorMessage)) {
            builder.append(", msg=").append(error.errorMessage);
        }
        if (!TextUtils.isEmpty(error.externalErrorCode)) {
            builder.append(", ext=").append(error.externalErrorCode);
        }
        return builder.toString();
    }

    /**
     * A decoded value that does not start with { is used as the ID as is; JSON keys are tried in
     * order, and invalid JSON or no match falls back.
     */
    private static String resolveAdIdFromParam(String param, String fallbackAdId, String... keys) {
        // 兼容 JSON 或纯广告位 ID 两种参数格式。
        String parsed = SdkTool.decodeParam(param);
        if (TextUtils.isEmpty(parsed)) {
            return fallbackAdId;
        }
        if (!parsed.startsWith("{")) {
            return parsed;
        }
        try {
            JSONObject json = new JSONObject(parsed);
            for (String key : keys) {
                String adId = json.optString(key);
                if (!TextUtils.isEmpty(adId)) {
                    return adId;
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "广告参数解析失败，使用默认广告位", e);
        }
        return fallbackAdId;
    }

    /**
     * Checks the activity and vibrator, picks the duration, and vibrates once. Example for a short
     * vibration: 120 uses 120 ms, while empty, 0, -5 or abc all use the 50 ms default.
     */
    private static String vibrate(String param, long defaultDurationMs, String actionName) {
        UnityPlayerActivity activity = getHostActivity();
        if (activity == null || isActivityUnavailable(activity)) {
            return SdkTool.buildResult(false, false, actionName + "失败：" + MSG_ACTIVITY_UNAVAILABLE);
        }

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            Log.w(TAG, actionName + "失败：未获取到震动服务");
            return SdkTool.buildResult(false, false, actionName + "失败：设备不支持震动");
        }
        if (!vibrator.hasVibrator()) {
            Log.w(TAG, actionName + "失败：当前设备不支持震动");
            return SdkTool.buildResult(false, false, actionName + "失败：设备不支持震动");
        }

        long durationMs = defaultDurationMs;
        String durationParam = SdkTool.decodeParam(param);
        if (!TextUtils.isEmpty(durationParam)) {
            try {
                long customDurationMs = Long.parseLong(durationParam);
                if (customDurationMs > 0) {
                    durationMs = customDurationMs;
                } else {
                    Log.w(TAG, actionName + "时长无效，使用默认时长：" + durationParam);
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, actionName + "时长解析失败，使用默认时长：" + durationParam, e);
            }
        }

        try {
            // VibrationEffect exists from API 26; older devices use the deprecated duration
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(durationMs,
                    VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //noinspection deprecation
                vibrator.vibrate(durationMs);
            }
            Log.i(TAG, "已触发" + actionName + "，时长" + durationMs + "ms");
            return SdkTool.buildResult(true, false, "已触发" + actionName);
        } catch (Exception e) {
            Log.w(TAG, actionName + "失败", e);
            return SdkTool.buildResult(false, false, actionName + "失败：" + e.getMessage());
        }
    }

    /**
     * Banner variant: falls back to Constant.BannerId and reads bannerAdId, then adId.
     */
    private static AdStateRequest parseAdStateRequest(String param) {
        return parseAdStateRequest(param, Constant.BannerId, "bannerAdId", "adId");
    }

    /**
     * An empty param returns all defaults. A decoded value that does not start with { replaces
     * only the ID; JSON sets every field, each with its own default, and invalid JSON keeps all
     * the defaults because the parser throws before any field is set.
     */
    private static AdStateRequest parseAdStateRequest(String param, String fallbackAdId, String... keys) {
        AdStateRequest request = new AdStateRequest();
        request.isShow = true;
        request.position = BANNER_POSITION_BOTTOM;
        request.adId = fallbackAdId;
        request.wuchu = false;
        request.preloadOnly = false;

        if (TextUtils.isEmpty(param)) {
            return request;
        }

        String parsed = SdkTool.decodeParam(param);
        // A plain value that decodes to empty keeps the fallback ID.
        if (!parsed.startsWith("{")) {
            if (!TextUtils.isEmpty(parsed)) {
                request.adId = parsed;
            }
            return request;
        }

        try {
            JSONObject json = new JSONObject(parsed);
            request.adId = resolveRequestAdId(json, fallbackAdId, keys);
            request.isShow = json.optBoolean("isShowBanner", true);
            request.position = normalizeBannerPosition(json.optString("bannerPosition"));
            request.wuchu = json.optBoolean("wuchu", false);
            // isPreload is consulted only when preloadOnly is absent or cannot be read as a
            // boolean.
            request.preloadOnly = json.optBoolean("preloadOnly", json.optBoolean("isPreload", false));
        } catch (JSONException e) {
            Log.w(TAG, "广告参数解析失败，使用默认参数", e);
        }
        return request;
    }

    /**
     * Reward variant: falls back to Constant.RewardId and reads rewardAdId, then adId; only the ID
     * and the preload flag are kept.
     */
    private static RewardRequest parseRewardRequest(String param) {
        AdStateRequest parsedRequest = parseAdStateRequest(param, Constant.RewardId, "rewardAdId", "adId");
        RewardRequest request = new RewardRequest();
        request.adId = parsedRequest.adId;
        request.preloadOnly = parsedRequest.preloadOnly;
        return request;
    }

    /**
     * Only JSON input is parsed, and only its nativeAdId key; for a plain string the request is
     * null and the default native ID is returned.
     */
    private static String resolveNativeAdId(String nativeAdId) {
        boolean isJson = SdkTool.decodeParam(nativeAdId).startsWith("{");
        return resolveNativeAdId(isJson ? parseAdStateRequest(nativeAdId, Constant.NativeId, "nativeAdId") : null);
    }

    /**
     * Example: a request whose ID is empty or equals Constant.InterstitialtId yields
     * Constant.NativeId; any other ID is kept.
     */
    private static String resolveNativeAdId(AdStateRequest request) {
        String resolvedNativeAdId = request == null ? Constant.NativeId : request.adId;
        if (TextUtils.isEmpty(resolvedNativeAdId) || TextUtils.equals(resolvedNativeAdId, Constant.InterstitialtId)) {
            return Constant.NativeId;
        }
        return resolvedNativeAdId;
    }

    /**
     * Empty keys are skipped and the first non-empty value wins. Example: with keys rewardAdId and
     * adId, a JSON object whose rewardAdId is empty and whose adId is x gives x.
     */
    private static String resolveRequestAdId(JSONObject json, String fallbackAdId, String... keys) {
        if (json == null || keys == null) {
            return fallbackAdId;
        }

        for (String key : keys) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            String adId = json.optString(key);
            if (!TextUtils.isEmpty(adId)) {
                return adId;
            }
        }
        return fallbackAdId;
    }

    /**
     * wuchu skips the check altogether; otherwise the banner is blocked until 30 seconds after its
     * last user close.
     */
    private static String getBannerRequestBlockMessage(boolean wuchu) {
        if (wuchu) {
            return null;
        }
        synchronized (sBannerLock) {
            long remaining = getRemainingCooldownMs(sBannerLastCloseTimeMs);
            if (remaining > 0) {
                return buildCloseCooldownMessage("横幅", remaining);
            }
        }
        return null;
    }

    /**
     * Interstitial and native requests read the same close time, so closing either one blocks both
     * unless wuchu is set.
     */
    private static String getInterstitialRequestBlockMessage(boolean wuchu) {
        if (wuchu) {
            return null;
        }
        return getNativeInterstitialRequestBlockMessage();
    }

    private static String getNativeRequestBlockMessage(boolean wuchu) {
        if (wuchu) {
            return null;
        }
        return getNativeInterstitialRequestBlockMessage();
    }

    private static String getNativeInterstitialRequestBlockMessage() {
        // 插屏和原生共用同一个关闭冷却时间。
        synchronized (sNativeInterstitialCooldownLock) {
            long remaining = getRemainingCooldownMs(sNativeInterstitialLastCloseTimeMs);
            if (remaining > 0) {
                return buildCloseCooldownMessage("插屏/原生", remaining);
            }
        }
        return null;
    }

    private static void recordNativeInterstitialCloseTime() {
        // 记录插屏 / 原生共用的关闭时间。
        synchronized (sNativeInterstitialCooldownLock) {
            sNativeInterstitialLastCloseTimeMs = System.currentTimeMillis();
        }
    }

    private static String checkRewardRequestFastClick() {
        // 拦截间隔过短的重复点击；只拦短时快点，不做关闭冷却。
        synchronized (sRewardLock) {
            long now = System.currentTimeMillis();
            long gap = now - sRewardLastRequestTimeMs;
            // A negative gap, from the clock moving back, is let through and resets the stamp.
            // Example: a last pass at 10,000 ms and a call at 10,400 ms give a gap of 400, which
            // is blocked.
            if (gap >= 0 && gap < REWARD_CLICK_GUARD_MS) {
                return "激励视频广告点击过快，请稍后再试";
            }
            sRewardLastRequestTimeMs = now;
            return null;
        }
    }

    /**
     * Zero or less means no close was recorded. Example: a close 12,400 ms ago leaves 30,000 -
     * 12,400 = 17,600 ms; past 30 seconds the max clamps the result to 0.
     */
    private static long getRemainingCooldownMs(long lastCloseTimeMs) {
        if (lastCloseTimeMs <= 0) {
            return 0;
        }
        long elapsed = System.currentTimeMillis() - lastCloseTimeMs;
        return Math.max(0, AD_CLOSE_COOLDOWN_MS - elapsed);
    }

    /**
     * Rounds up to whole seconds, so a remainder under one second still shows 1. Example: 17,600
     * ms gives (17,600 + 999) / 1000 = 18.
     */
    private static String buildCloseCooldownMessage(String typeDesc, long remainingMs) {
        long remainingSeconds = (remainingMs + 999) / 1000;
        return typeDesc + "广告关闭后30秒内不得再次请求，剩余" + remainingSeconds + "秒";
    }

    /**
     * Case and surrounding spaces are ignored when matching top; null, empty or any other value
     * becomes bottom.
     */
    private static String normalizeBannerPosition(String bannerPosition) {
        if (bannerPosition == null) {
            return BANNER_POSITION_BOTTOM;
        }
        if (BANNER_POSITION_TOP.equalsIgnoreCase(bannerPosition.trim())) {
            return BANNER_POSITION_TOP;
        }
        return BANNER_POSITION_BOTTOM;
    }

    private static boolean shouldUseNewAdsFlow() {
        return true;
    }
}
