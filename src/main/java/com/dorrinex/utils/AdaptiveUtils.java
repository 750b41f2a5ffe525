/*
 * Detects display cutouts on Android devices and reports safe-area insets and immersive-mode setup
 * to Lua scripts in a Cocos2d-x game. init stores the activity in a static field that
 * getMainActivity returns. The probes, inset reads and UI-flag changes that need a context go
 * through that field, so init must run before them. hasNotchScreenHeight picks a vendor probe from
 * Build.BRAND, using reflection for vendor classes and system properties. getScreenSafeArea puts
 * that height on the edge that matches the current rotation and hands a JSON string to
 * ToolUtils.runLuaFunc. A Lua function id for rotation notices is kept in _funcId and released
 * through the Lua bridge when it is replaced or removed.
 */
package com.dorrinex.utils;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.Method;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state sits in static fields, and the singleton holds none of its own, so getInstance().init
 * and the static methods share one activity.
 */
public class AdaptiveUtils {
    /**
     * Feature flag passed by reflection to isFeatureSupport in hasNotchInScreenAtVivo.
     */
    public static final int NOTCH_IN_SCREEN_VIVO = 0x00000020;//是否有凹槽
    public static final int ROUNDED_IN_SCREEN_VIVO = 0x00000008;//是否有圆角
 
    private static AdaptiveUtils _instance = null;
    /**
     * Lua function id registered for rotation notices; -1 means none, and only values above 0 are
     * treated as live and released.
     */
    static int _funcId = -1;
    private static boolean isScreenRotation_90 = true;
    private static Cocos2dxActivity _mainActivity = null;
    private static OrientationEventListener mOrientationListener  = null;

    public static AdaptiveUtils getInstance()
    {
        if (_instance == null)
        {
            // Created on the first call and returned unchanged afterward.
            _instance = new AdaptiveUtils();
        }
        return _instance;
    }

    public void init(Cocos2dxActivity mainActivity)
    {
        // Stored statically, so the most recent init call replaces the activity seen by every
        // static method.
        _mainActivity = mainActivity;
    }

    /**
     * 只适用于小米刘海屏是否打开判断
     */
    public static boolean hasNotchInXiaomi()
    {
        boolean ret = false;
        // On API 27 and below the flag comes from a system property compared with "1". On newer
        // releases the method returns true without probing, and hasNotchScreenHeight then reads
        // window insets instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1){
            ret = getProperty("ro.miui.notch","0").equals("1");
            return ret;
        } else {
            return true;
        }
    }
    /**
     * Reads a system property by reflection on android.os.SystemProperties. value starts as
     * defaultValue and is replaced only if invoke succeeds. The getter receives "unknown" as its
     * own fallback, so a missing key returns "unknown"; hasNotchInXiaomi still reads that as false
     * because it is not "1".
     */
    public static String getProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get =  c.getMethod("get", String.class, String.class);
            value = (String)get.invoke(c, key, "unknown");
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // Returning from finally discards any exception, so a reflection failure only prints a
            // stack trace and yields defaultValue.
            return value;
        }
    }
    /**
     * 判断是否oppo刘海屏
     * @return 是刘海屏，返回true
     */
    public static boolean hasNotchInOppo()
    {
        // Asks the package manager whether the device declares this feature string, which needs
        // init to have set the activity.
        return getMainActivity().getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }


    public static boolean hasNotchInScreenAtVivo(){
        Object objTmp;
        boolean ret = false;
        try {
            // The class is loaded through the activity's class loader. When it is absent,
            // ClassNotFoundException is logged and ret stays false.
            Class<?> ftFeature = getMainActivity().getClassLoader().loadClass("com.util.FtFeature");
            Method get = ftFeature.getMethod("isFeatureSupport", int.class);
            objTmp = get.invoke(ftFeature, NOTCH_IN_SCREEN_VIVO);
            if (objTmp == null) {
                ret = false;
            } else {
                ret = true;
            }
        } catch (ClassNotFoundException e) {
            Log.e("test", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "hasNotchInScreen Exception");
        } finally {
            // Returning from finally turns each caught failure into the current ret value, false
            // unless set above.
            return ret;
        }
    }


    /**
     * 判断华为手机是否为刘海屏
     *
     * @return 是刘海屏，返回true
     */
    public static boolean hasNotchInHuawei()
    {
        boolean ret = false;
        try
        {
            // Same reflective loading as the other probes; any exception is printed and the result
            // stays false.
            Class<?> HwNotchSizeUtil = getMainActivity().getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            if (get != null)
            {
                Object objTmp = get.invoke(HwNotchSizeUtil);
                if (objTmp == null) {
                    ret = false;
                } else {
                    ret = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 获取华为刘海偏移
     */
    public static int[] getNotchSizeHuawei(){
        // {0, 0} is returned when the class or method is absent. On success the array comes from
        // the vendor call, and hasNotchScreenHeight reads index 1 as the height.
        int[] ret = new int[] { 0, 0 };
        try
        {
            Class<?> HwNotchSizeUtil = getMainActivity().getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[])get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("test", "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "getNotchSize Exception");
        } finally {
            return ret;
        }
    }

    /**
     * 获取手机状态栏高度
     */
    public static int getStatusBarHeight(){
        // Looks up the framework dimen resource by name; getIdentifier returns 0 when it is not
        // found, so the result stays 0.
        int resourceId = getMainActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");

        int result = 0;
        if (resourceId > 0) {
            result = getMainActivity().getResources().getDimensionPixelSize(resourceId);
        }
        return result;

    }
    /**
     * 获取手机凹凸槽高度
     *
     * @return 刘海高度，没有刘海返回0
     */
    @SuppressLint("NewApi")
    public static int hasNotchScreenHeight()
    {
        // 是否有凹槽
        String brand = Build.BRAND;
        // The result is in pixels from the vendor branches, or a fixed 44 from the aspect-ratio
        // fallback; 0 means no notch was found.
        int notchHeight = 0;
        // 低于 API 19 的，都不会是刘海屏
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            return notchHeight;
        }
        // Branches are tried in order and each brand match is exact and case-sensitive, so a brand
        // string that differs only in case falls through to the final else.
        if (brand.equals("xiaomi") && hasNotchInXiaomi())
        {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                //判断小米有没有打开刘海模式
                int mIsNotchSwitchOpen = Settings.Global.getInt(getMainActivity().getContentResolver(), "force_black", 0 );
                if (mIsNotchSwitchOpen == 1) {
                    notchHeight = getStatusBarHeight();
                }
            } else {
                // Newer releases use the left system-window inset of the root insets, which
                // requires the decor view to be attached to a window.
                WindowInsets windowInsets = getMainActivity().getWindow().getDecorView().getRootWindowInsets();
                notchHeight = windowInsets.getSystemWindowInsetLeft();
            }
        }
        else if (brand.equals("vivo") && hasNotchInScreenAtVivo())
        {
            notchHeight = getStatusBarHeight();
        }

        else if (brand.equals("OPPO") && hasNotchInOppo())
        {
            notchHeight = getStatusBarHeight();
        }

        else if (brand.equals("HUAWEI") && hasNotchInHuawei())
        {
            String DISPLAY_NOTCH_STATUS = "display_notch_status";
            // The secure setting defaults to 0 when absent. Only 0 lets the vendor notch size
            // count; any other value leaves the height at 0.
            int mIsNotchSwitchOpen = Settings.Secure.getInt(getMainActivity().getContentResolver(), DISPLAY_NOTCH_STATUS, 0);
            if (mIsNotchSwitchOpen == 0) {
                notchHeight = getNotchSizeHuawei()[1];
            }
        }
        else if (brand.equals("samsung"))
        {
            // 三星的刘海屏还不知道怎么判断
        } else {
            // Fallback for other brands uses the display size in pixels. For example, 2400x1080
            // gives 2400/1080 ≈ 2.22 > 2, so 44 is returned, while 1080x2400 gives 0.45 and
            // returns 0.
            Display display = getMainActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int width = size.x;
            int height = size.y;

            // 如果高宽比大于 2，那它一定有长宽比异形屏
            if ((float) width / height > 2) {
                notchHeight = 44;
            }

        }
        return notchHeight;
    }

    //通知屏幕旋转lua函数注册
    public static void registerScreenRotation(int funcId){
        // Releases any earlier Lua function first, so a new registration does not keep the old
        // reference held.
        unregisterScreenRotation();
        _funcId = funcId;
    }

    //删除屏幕旋转lua函数注册
    public static void unregisterScreenRotation(){
        // Ids of 0 or -1 leave the state untouched.
        if(_funcId > 0){
            Cocos2dxLuaJavaBridge.releaseLuaFunction(_funcId);
            _funcId = -1;
        }
    }
    /*
     * 获取安全区域
     */
    public static void getScreenSafeArea(int funcId)
    {
        // Negative ids return without sending anything; 0 is let through.
        if(funcId < 0)
            return;

        JSONObject jsonData = new JSONObject();

        //0 正面（正常）位置 1右旋90° 2横转180° 3左旋90°
        switch (getMainActivity().getWindowManager().getDefaultDisplay().getRotation()) {
            // Rotation 0 puts the height on top, 180 on the bottom, and 90 and 270 on both left
            // and right; unknown values send all zeros. Each case sends one JSON object with all
            // four keys, and hasNotchScreenHeight is re-run for each key it fills.
            case Surface.ROTATION_0:
                try{
                    jsonData.put("left", 0);
                    jsonData.put("right", 0);
                    jsonData.put("top", AdaptiveUtils.hasNotchScreenHeight());
                    jsonData.put("bottom", 0);
                    ToolUtils.getInstance().runLuaFunc(funcId, jsonData.toString());
                }catch (JSONException e){
                    e.printStackTrace();
                }
                break;
            case Surface.ROTATION_90:
                try{
                    jsonData.put("left", AdaptiveUtils.hasNotchScreenHeight());
                    jsonData.put("right", AdaptiveUtils.hasNotchScreenHeight());
                    jsonData.put("top", 0);
                    jsonData.put("bottom", 0);
                    ToolUtils.getInstance().runLuaFunc(funcId, jsonData.toString());
                }catch (JSONException e){
                    e.printStackTrace();
                }
                break;
            case Surface.ROTATION_180:
                try{
                    jsonData.put("left", 0);
                    jsonData.put("right", 0);
                    jsonData.put("top", 0);
                    jsonData.put("bottom", AdaptiveUtils.hasNotchScreenHeight());
                    ToolUtils.getInstance().runLuaFunc(funcId, jsonData.toString());
                }catch (JSONException e){
                    e.printStackTrace();
                }
                break;
            case Surface.ROTATION_270:
                try{
                    jsonData.put("left", AdaptiveUtils.hasNotchScreenHeight());
                    jsonData.put("right", AdaptiveUtils.hasNotchScreenHeight());
                    jsonData.put("top", 0);
                    jsonData.put("bottom", 0);
                    ToolUtils.getInstance().runLuaFunc(funcId, jsonData.toString());
                }catch (JSONException e){
                    e.printStackTrace();
                }
                break;
            default:
                try{
                    jsonData.put("left", 0);
                    jsonData.put("right", 0);
                    jsonData.put("top", 0);
                    jsonData.put("bottom", 0);
                    ToolUtils.getInstance().runLuaFunc(funcId, jsonData.toString());
                }catch (JSONException e){
                    e.printStackTrace();
                }
                break;
        }
    }

    //隐藏底部虚拟按钮
    public static void hideBottomUIMenu() {
        //隐藏虚拟按键
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            // Only API 12 through 18 take this branch, which hides the navigation bar alone; API
            // 11 and below change nothing.
            getMainActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getMainActivity().getWindow().getDecorView();
            // Sticky immersive mode lets swiped-in bars hide again by themselves. The layout flags
            // keep content laid out as if the navigation bar were hidden, so it does not resize
            // when the bar comes back.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Returns null until init is called, and the callers dereference it without a check.
     */
    public static Cocos2dxActivity getMainActivity() { return _mainActivity; }
}
