// Stand-in for the ad SDK's reward, as the bridge reads it. A game build uses the ad SDK's own class.
package com.xiaomi.ad.mediation.rewardvideoad;

public class MMAdReward {
    public final boolean isValid;

    public MMAdReward(boolean isValid) {
        this.isValid = isValid;
    }
}
