package com.toutiao;

/**
 * Entry point of the ad helpers; Glzp makes it once in onCreate.
 */
public class ToutiaoUtils {

    private static ToutiaoUtils s_instance = null;

    public static ToutiaoUtils getInstance() {
        if (s_instance == null) {
            s_instance = new ToutiaoUtils();
        }
        return s_instance;
    }
}
