// Stand-in for the ad SDK's error, as the bridge reads it. A game build uses the ad SDK's own class.
package com.xiaomi.ad.mediation;

public class MMAdError {
    public final int errorCode;
    public final String externalErrorCode;
    public final String errorMessage;

    public MMAdError(int errorCode, String externalErrorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.externalErrorCode = externalErrorCode;
        this.errorMessage = errorMessage;
    }
}
