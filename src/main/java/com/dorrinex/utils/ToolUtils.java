package com.dorrinex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game-wide helpers: the Lua calls, the battery state and the link the game was opened with.
 * A negative Lua handle means that no Lua function is held, so nothing is called for it.
 */
public class ToolUtils {

    private static ToolUtils s_instance = null;

    private Cocos2dxActivity m_activity = null;
    private BroadcastReceiver m_batteryReceiver = null;

    /**
     * The latest battery state as JSON (level, scale, status, plugged), or null before the first
     * battery broadcast.
     */
    public String batteryInfo = null;

    public static ToolUtils getInstance() {
        if (s_instance == null) {
            s_instance = new ToolUtils();
        }
        return s_instance;
    }

    public void init(Cocos2dxActivity activity) {
        m_activity = activity;
    }

    public Cocos2dxActivity getMainActivity() {
        return m_activity;
    }

    /**
     * Hands the value to the Lua function on the GL thread, then releases the function.
     */
    public void runLuaFunc(final int funcId, final String value) {
        if (funcId < 0) {
            return;
        }
        m_activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(funcId, value);
                Cocos2dxLuaJavaBridge.releaseLuaFunction(funcId);
            }
        });
    }

    /**
     * Hands the value to the Lua function on the GL thread and keeps the function for later calls.
     */
    public void runLuaFuncNoRemove(final int funcId, final String value) {
        if (funcId < 0) {
            return;
        }
        m_activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(funcId, value);
            }
        });
    }

    /**
     * Keeps batteryInfo up to date until stopBattery.
     */
    public void initBattery() {
        if (m_batteryReceiver != null) {
            return;
        }
        m_batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                JSONObject json = new JSONObject();
                try {
                    json.put("level", intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
                    json.put("scale", intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
                    json.put("status", intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));
                    json.put("plugged", intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
                    batteryInfo = json.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        m_activity.getApplicationContext().registerReceiver(m_batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void stopBattery() {
        if (m_batteryReceiver != null) {
            m_activity.getApplicationContext().unregisterReceiver(m_batteryReceiver);
            m_batteryReceiver = null;
        }
    }

    /**
     * The data of the game activity's current intent, such as the link the game was opened with,
     * or "" when it has none.
     */
    public static String getUri() {
        Intent intent = getInstance().m_activity.getIntent();
        Uri data = intent == null ? null : intent.getData();
        return data == null ? "" : data.toString();
    }

    /**
     * Hands the orientation name to the Lua function registered with
     * AdaptiveUtils.registerScreenRotation; the function stays registered.
     */
    public void doOrientationChangeCallback(String orientation) {
        runLuaFuncNoRemove(AdaptiveUtils._funcId, orientation);
    }
}
