/*
 * Stand-in for the engine's PSNative helper (not served): it keeps the game activity and answers
 * its package name.
 */
package org.cocos2dx.utils;

import android.app.Activity;

public final class PSNative {

    private static Activity s_activity = null;

    private PSNative() {
    }

    public static void init(Activity activity) {
        s_activity = activity;
    }

    public static String getPackageName() {
        return s_activity.getPackageName();
    }
}
