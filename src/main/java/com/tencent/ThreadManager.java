package com.tencent;

import android.os.Handler;
import android.os.Looper;

public class ThreadManager {

    private static Handler s_mainHandler = null;

    /**
     * A handler on the main thread's looper, made on first use.
     */
    public static synchronized Handler getMainHandler() {
        if (s_mainHandler == null) {
            s_mainHandler = new Handler(Looper.getMainLooper());
        }
        return s_mainHandler;
    }
}
