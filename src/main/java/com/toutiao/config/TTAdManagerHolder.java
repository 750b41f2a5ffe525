package com.toutiao.config;

import com.bytedance.sdk.openadsdk.TTAdManager;

/**
 * Holds the one ad SDK manager of the game.
 */
public class TTAdManagerHolder {

    private static TTAdManager s_manager = null;

    public static TTAdManager get() {
        if (s_manager == null) {
            s_manager = new TTAdManager();
        }
        return s_manager;
    }
}
