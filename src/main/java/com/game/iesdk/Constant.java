/*
 * Fixed IDs and names the bridge reads: the app ID passed to the ad SDK at init, one slot ID per
 * ad kind, and the Unity object and method that receive reward results.
 */
package com.game.iesdk;

// 游戏使用的广告位 ID 和 SDK 参数。这里是占位值，正式包替换为游戏自己的配置。
public class Constant {
    public static final String AppId = "app_id_placeholder";
    public static final String BannerId = "banner_ad_id_placeholder";
    public static final String NativeId = "native_ad_id_placeholder";
    public static final String InterstitialtId = "interstitial_ad_id_placeholder";
    public static final String RewardId = "reward_ad_id_placeholder";
    // 接收激励视频结果的 Unity 物体名和方法名。
    public static final String UnityGameObject = "SdkManager";
    public static final String UnityRewardMethod = "OnRewardResult";
}
