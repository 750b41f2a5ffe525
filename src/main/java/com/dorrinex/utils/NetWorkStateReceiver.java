/*
 * Listens for Wi-Fi and connectivity broadcasts and forwards each change to one Lua callback as a
 * JSON string through ToolUtils.runLuaFuncNoRemove. register creates a single shared receiver,
 * remembers the Activity and subscribes to three actions; unregister removes that receiver and
 * forgets the Activity. addCallback and delCallback manage the Lua handle in s_funcId, releasing
 * the previous one through Cocos2dxLuaJavaBridge so that only one is held at a time. getState can
 * be polled at any time and reports whether Wi-Fi and mobile are connected, giving both false
 * while no Activity is registered.
 */
package com.dorrinex.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class NetWorkStateReceiver extends BroadcastReceiver {
    /**
     * A single instance is shared by register and unregister, so unregister removes the same
     * object that was registered.
     */
    private static NetWorkStateReceiver s_instance = null;
    /**
     * Lua function handle. -1 means none is set, and any value above zero is released before it is
     * replaced.
     */
    private static int s_funcId = -1;
    /**
     * Set by register and cleared by unregister. getState needs it to reach the connectivity
     * service.
     */
    private static Activity s_activity = null;
    private static String TAG = "NetWork";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "==>> 网络状态发生变化 <<==");

        /* 处理wifi模块开启关闭事件 */
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            Log.i(TAG, "==>> Action = WIFI_STATE_CHANGED");

            // If the extra is missing, this falls back to 0, which is
            // WifiManager.WIFI_STATE_DISABLING.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            Log.i(TAG, "wifiState = " + wifiState);
            // Every Wi-Fi state change first sends a generic message with the raw state number.
            // Only the enabled and disabled states then send a second, named message; enabling,
            // disabling and unknown states send just the first.
            ToolUtils.getInstance().runLuaFuncNoRemove(s_funcId, "{\"name\":\"WIFI_STATE_CHANGED_ACTION\", \"wifiState\":" + wifiState + ", \"action\":\"WIFI_STATE_CHANGED\"}");

            switch (wifiState) {
                case WifiManager.WIFI_STATE_ENABLED:
                    ToolUtils.getInstance().runLuaFuncNoRemove(s_funcId, "{\"name\":\"WIFI_STATE_ENABLED\", \"action\":\"WIFI_STATE_CHANGED\"}");
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    ToolUtils.getInstance().runLuaFuncNoRemove(s_funcId, "{\"name\":\"WIFI_STATE_DISABLED\", \"action\":\"WIFI_STATE_CHANGED\"}");
                    break;
            }
        }

        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            Log.i(TAG, "==>> Action = STATE_CHANGE");

            // wifi 连接状态变化
            Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // If the broadcast carries no NetworkInfo extra, nothing is sent to Lua.
            if (null != parcelableExtra) {
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                NetworkInfo.State state = networkInfo.getState();
                // Only CONNECTED counts as valid. CONNECTING, DISCONNECTED and every other state
                // produce WIFI_STATE_INVALID.
                boolean isConnected = state == NetworkInfo.State.CONNECTED;
                Log.i(TAG, "isConnected = " + isConnected);
                if (isConnected) {
                    ToolUtils.getInstance().runLuaFuncNoRemove(s_funcId, "{\"name\":\"WIFI_STATE_VALID\", \"action\":\"STATE_CHANGE\"}");
                } else {
                    ToolUtils.getInstance().runLuaFuncNoRemove(s_funcId, "{\"name\":\"WIFI_STATE_INVALID\", \"action\":\"STATE_CHANGE\"}");
                }
            }
        }

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            Log.i(TAG, "==>> Action = CONNECTIVITY_ACTION");

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Queries the active network at receive time instead of reading the intent's extras,
            // so the report reflects the current state.
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

            if (activeNetInfo != null) {
                if (activeNetInfo.isConnected()) {
                    // 判断当前网络状态
                    if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        Log.i(TAG, "当前WiFi连接可用 ");
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_funcId, "{\"name\":\"CONNECTIVITY_ACTION\", \"wifi\": true, \"mobile\":false, \"connected\":true, \"action\":\"CONNECTIVITY_ACTION\"}");
                    } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        Log.i(TAG, "当前移动网络连接可用 ");
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_funcId, "{\"name\":\"CONNECTIVITY_ACTION\", \"wifi\": false, \"mobile\":true, \"connected\":true, \"action\":\"CONNECTIVITY_ACTION\"}");                     }
                    else {
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_funcId, "{\"name\":\"CONNECTIVITY_ACTION\", \"wifi\": false, \"mobile\":false, \"connected\":true, \"action\":\"CONNECTIVITY_ACTION\"}");
                    }
                } else {
                    Log.i(TAG, "当前没有网络连接，请确保你已经打开网络 ");
                    ToolUtils.getInstance().runLuaFuncNoRemove(s_funcId, "{\"name\":\"CONNECTIVITY_ACTION\", \"wifi\": false, \"mobile\":false, \"connected\":false, \"action\":\"CONNECTIVITY_ACTION\"}");
                }

                // These lines only log details of the active network and do not affect what Lua
                // receives.
                Log.i(TAG, "info.getTypeName() = " + activeNetInfo.getTypeName());
                Log.i(TAG, "getSubtypeName() = " + activeNetInfo.getSubtypeName());
                Log.i(TAG, "getState() = " + activeNetInfo.getState());
                Log.i(TAG, "getDetailedState() = " + activeNetInfo.getDetailedState().name());
                Log.i(TAG, "getDetailedState() = " + activeNetInfo.getExtraInfo());
                Log.i(TAG, "getType() = " + activeNetInfo.getType());
            } else {
                Log.i(TAG, "当前没有网络连接，请确保你已经打开网络 ");
                // No active network at all is reported exactly like an active network that is not
                // connected.
                ToolUtils.getInstance().runLuaFuncNoRemove(s_funcId, "{\"name\":\"CONNECTIVITY_ACTION\", \"wifi\": false, \"mobile\":false, \"connected\":false, \"action\":\"CONNECTIVITY_ACTION\"}");
            }
        }
    }

    public static String getState() {
        boolean isWifiConn = false;
        boolean isMobileConn = false;

        // Without a registered Activity, both flags stay false.
        if (s_activity != null) {
            ConnectivityManager connMgr = (ConnectivityManager) s_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Wi-Fi and mobile are checked separately, so both can be true at once. onReceive, by
            // contrast, reports only the active network's type. For example, Wi-Fi alone gives
            // {"wifi":true, "mobile":false}.
            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                isWifiConn = networkInfo.isConnected();
            }
            networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {
                isMobileConn = networkInfo.isConnected();
            }
        }

        String ret = "{\"wifi\":";
        if (isWifiConn) {
            ret += "true, \"mobile\":";
        } else {
            ret += "false, \"mobile\":";
        }

        if (isMobileConn) {
            ret += "true}";
        } else {
            ret += "false}";
        }
        return ret;
    }

    public static void register(Activity activity) {
        Log.i(TAG, "注册 NetWorkStateReceiver");
        s_activity = activity;
        // Created once and reused, so the receiver that unregister removes is the one that
        // register attached.
        if (s_instance == null) {
            s_instance = new NetWorkStateReceiver();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // registerReceiver without a Handler delivers onReceive on the main thread.
        activity.registerReceiver(s_instance, intentFilter);
    }

    public static void unregister(Activity activity) {
        Log.i(TAG, "注销 NetWorkStateReceiver");
        // Android throws IllegalArgumentException if this receiver is not registered with this
        // Activity, so calls must pair with register.
        activity.unregisterReceiver(s_instance);
        s_activity = null;
    }

    public static void addCallback(int funcId) {
        Log.i(TAG, "addCallback => 1, s_funcId = "+s_funcId);
        // A handle above zero is treated as live and released before it is overwritten, so the old
        // Lua function is not kept.
        if (s_funcId > 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(s_funcId);
            s_funcId = -1;
        }
        s_funcId = funcId;
        Log.i(TAG, "addCallback => 2, s_funcId = "+s_funcId);
    }

    public static void delCallback() {
        Log.i(TAG, "delCallback => 1, s_funcId = "+s_funcId);
        // After this, s_funcId is -1 until addCallback is called again.
        if (s_funcId > 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(s_funcId);
            s_funcId = -1;
        }
        Log.i(TAG, "delCallback => 2, s_funcId = "+s_funcId);
    }
}
