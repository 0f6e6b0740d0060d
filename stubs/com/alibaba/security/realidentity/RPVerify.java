// Stand-in for Alibaba's real-person verification SDK (RPVerify): the service is not here, so a verification never succeeds.
package com.alibaba.security.realidentity;

import android.content.Context;

public class RPVerify {
    public static void init(Context context) {
    }

    public static void start(Context context, String token, RPEventListener listener) {
        listener.onFinish(RPResult.AUDIT_NOT, "-1", "real-person verification is not available");
    }

    public static void startByNative(Context context, String token, RPEventListener listener) {
        start(context, token, listener);
    }
}
