/*
 * Stand-in for the ad SDK's TTAdManager (ad services are not rebuilt). Plain: it asks for no
 * permission and shows no ad.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    public void requestPermissionIfNecessary(Context context) {
    }
}
