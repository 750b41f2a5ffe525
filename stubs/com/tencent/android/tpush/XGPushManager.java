/*
 * Stand-in for the Tencent push SDK's XGPushManager (not served). Plain: the SDK's activity
 * statistics are not kept and nothing is sent to a push server.
 */
package com.tencent.android.tpush;

import android.app.Activity;

public final class XGPushManager {

    private XGPushManager() {
    }

    public static void onActivityStarted(Activity activity) {
    }

    public static void onActivityStoped(Activity activity) {
    }
}
