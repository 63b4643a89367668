/*
 * Starts the ad SDK once and holds the helpers the ad entries share: a live-activity check, the
 * JSON result string, parameter decoding and the reward callback into Unity. sAdsInitialized
 * becomes true only inside the SDK's success callback, which may arrive later, so entries called
 * before then refuse.
 */
package com.game.iesdk;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdSdk;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

// 广告SDK初始化，以及 AdTool 与 Unity 之间共用的结果格式和参数解析。
public class SdkTool {
    private static final String TAG = "SdkTool";

    // 广告SDK报告初始化成功后才为 true；在此之前所有广告入口都拒绝请求。
    public static volatile boolean sAdsInitialized;

    // Unity 调用入口：游戏启动时调用一次，初始化广告SDK。
    public static void init(Activity activity) {
        // A repeat call after success, or a call without a live activity, returns at once; after a
        // failed init the flag is still false, so calling again retries.
        if (sAdsInitialized || isActivityUnavailable(activity)) {
            return;
        }
        MMAdSdk.init(activity.getApplicationContext(), Constant.AppId, new MMAdSdk.InitListener() {
            @Override
            public void onInitSuccess() {
                sAdsInitialized = true;
                Log.i(TAG, "广告SDK初始化成功");
            }

            @Override
            public void onInitFail(MMAdError error) {
                // Failure is only logged, and every ad entry keeps refusing.
                Log.w(TAG, "广告SDK初始化失败：code=" + error.errorCode + ", msg=" + error.errorMessage);
            }
        });
    }

    /**
     * isDestroyed exists from API 17 only, so older devices are judged by null and isFinishing
     * alone.
     */
    public static boolean isActivityUnavailable(Activity activity) {
        return activity == null
            || activity.isFinishing()
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    // 返回给 Unity 的 JSON，例如 {"success":true,"reward":false,"message":"…"}。
    public static String buildResult(boolean success, boolean reward, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("success", success);
            json.put("reward", reward);
            json.put("message", message);
        } catch (JSONException e) {
            Log.w(TAG, "结果构建失败", e);
        }
        return json.toString();
    }

    // Unity 传来的参数可能经过 URL 编码；无法解码时按原样去掉首尾空白。
    public static String decodeParam(String param) {
        if (param == null) {
            return "";
        }
        try {
            // A stray % throws IllegalArgumentException and the raw trimmed text is used instead;
            // a + decodes to a space.
            return URLDecoder.decode(param, "UTF-8").trim();
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return param.trim();
        }
    }

    // 把激励视频结果发给 Unity；成功即代表奖励已发放。
    public static void notifyRewardResult(boolean success, String message) {
        // success fills both flags, so Unity always gets both true or both false.
        String result = buildResult(success, success, message);
        Log.i(TAG, "激励视频结果：" + result);
        UnityPlayer.UnitySendMessage(Constant.UnityGameObject, Constant.UnityRewardMethod, result);
    }
}
