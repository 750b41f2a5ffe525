/*
 * Stand-in for the Tencent voice SDK's OpensdkGameWrapper (not served). Plain: no native library
 * is loaded and no voice server is reached.
 */
package com.tencent.av.wrapper;

import android.app.Activity;

public class OpensdkGameWrapper {

    public OpensdkGameWrapper(Activity activity) {
    }

    public static void loadSdkLibrary() {
    }

    public void initOpensdk() {
    }
}
