/*
 * Stand-in for the engine's PSNetwork helper (not served). Plain: the engine's network helpers
 * are not rebuilt.
 */
package org.cocos2dx.utils;

import android.app.Activity;

public final class PSNetwork {

    private PSNetwork() {
    }

    public static void init(Activity activity) {
    }
}
