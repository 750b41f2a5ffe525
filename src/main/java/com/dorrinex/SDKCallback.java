package com.dorrinex;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Keeps the provider of the main activity and the device's unique ids for the SDKs.
 */
public class SDKCallback {

    public interface PackageInfoProvider {
        Cocos2dxActivity getMainActivity();

        String getUniqueIds();
    }

    private static PackageInfoProvider s_pkgInfoProvider = null;

    public static void setPkgInfoProvider(PackageInfoProvider provider) {
        s_pkgInfoProvider = provider;
    }
}
