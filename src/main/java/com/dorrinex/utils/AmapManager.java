/*
 * Wraps the AMap location client to fetch one location fix for a Lua callback. init and
 * getInstance lazily create a single instance and take its activity from App. getDevicePos stores
 * the Lua function id and starts a one-shot request. onLocationChanged posts the result to the GL
 * thread, where it is encoded as JSON and passed to that id. stop and destroy both drop the client
 * and release the Lua function. mIsAuthorization records whether the last callback succeeded, and
 * the two authorization queries report it.
 */
package com.dorrinex.utils;

import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.dorrinex.App;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AmapManager implements AMapLocationListener{
    private static AmapManager instance = null;
    /**
     * Non-null only between activate and stop or destroy.
     */
    public AMapLocationClient mLocationClient = null;
    private Cocos2dxActivity       mMainActivity = null;
    /**
     * -1 means no Lua function is held.
     */
    private int    mCallbackId = -1;
    /**
     * Reflects the outcome of the latest location callback, not a permission check, and is false
     * until one succeeds.
     */
    private boolean mIsAuthorization = false;

    public static void init()
    {
        if (instance == null) {
            instance = new AmapManager();
        }
        // Filled the first time App has a context; if it is still null, the next call tries again.
        if (instance.mMainActivity == null) {
            instance.mMainActivity = App.getInstance().getContext();
        }
    }

    public static AmapManager getInstance()
    {
        init();
        return instance;
    }

    public static void getDevicePos(int callbackFunId)
    {
        getInstance().activate(callbackFunId);
    }

    public static void stopManager()
    {
        getInstance().stop();
    }

    public static void destoryManager()
    {
        getInstance().destroy();
    }

    public static int getLocationAuthorizationStatus()
    {
        // The encoding is inverted: 0 when the last fix succeeded, and 1 otherwise, including
        // before any request.
        if (getInstance().mIsAuthorization) {
            return 0;
        }

        return 1;
    }

    public static boolean isLocationAuthorizationOpen()
    {
        return getInstance().mIsAuthorization;
    }

    public void activate(int callbackFunId)
    {
        // stop runs first and releases the earlier client and callback id, so a second
        // getDevicePos cancels the first request and its Lua function. After stop the client is
        // null, so the return below is not taken.
        stop();
        if (null != mLocationClient) {
            return;
        }

        mCallbackId = callbackFunId;

        // Built on the application context rather than the activity.
        mLocationClient = new AMapLocationClient(mMainActivity.getApplicationContext());
        mLocationClient.setLocationListener(this);
        //初始化定位参数
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        // One-shot request that asks for address fields and refuses mock locations.
        mLocationOption.setOnceLocation(true);
        mLocationOption.setOnceLocationLatest(true);
        mLocationOption.setNeedAddress(true);
        mLocationOption.setMockEnable(false);

        mLocationClient.setLocationOption(mLocationOption);

        //启动定位
        mLocationClient.startLocation();
    }

    /**
     * Halts the request, destroys its client and releases the callback but keeps the instance
     * reusable.
     */
    public void stop()
    {
        if (null != mLocationClient) {
            // Stops the running request before tearing the client down, then nulls it so activate
            // can create a new one.
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
        if (-1 != mCallbackId) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(mCallbackId);
            mCallbackId = -1;
        }
    }

    public void destroy()
    {
        // Unlike stop, this calls onDestroy without stopLocation first; the instance stays usable
        // afterward.
        if (null != mLocationClient) {
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
        if (-1 != mCallbackId) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(mCallbackId);
            mCallbackId = -1;
        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {

        // The Lua bridge calls are made on the Cocos2d-x GL thread by posting the whole handler
        // body there.
        mMainActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // A null location sends nothing, leaving the Lua side without a reply.
                if (null != amapLocation) {
                    if (amapLocation.getErrorCode() == 0) {
                        String valString;
                        JSONObject jsonObj = new JSONObject();
                        try {
                            jsonObj.put("result", "success");
                            jsonObj.put("locationType", amapLocation.getLocationType());
                            jsonObj.put("latitude", amapLocation.getLatitude());
                            jsonObj.put("longitude", amapLocation.getLongitude());
                            jsonObj.put("accuracy", amapLocation.getAccuracy());
                            jsonObj.put("address", amapLocation.getAddress());
                            jsonObj.put("country", amapLocation.getCountry());
                            jsonObj.put("province", amapLocation.getProvince());
                            jsonObj.put("city", amapLocation.getCity());
                            jsonObj.put("district", amapLocation.getDistrict());
                            jsonObj.put("street", amapLocation.getStreet());
                            jsonObj.put("streetNum", amapLocation.getStreetNum());
                            jsonObj.put("cityCode", amapLocation.getCityCode());
                            jsonObj.put("adCode", amapLocation.getAdCode());
                            jsonObj.put("aoiName", amapLocation.getAoiName());
                            jsonObj.put("buildingId", amapLocation.getBuildingId());
                            jsonObj.put("floor", amapLocation.getFloor());
                            jsonObj.put("altitude", amapLocation.getAltitude());
                            jsonObj.put("bearing", amapLocation.getBearing());
                            jsonObj.put("gpsAccuracyStatus", amapLocation.getGpsAccuracyStatus());
                            jsonObj.put("locationDetail", amapLocation.getLocationDetail());
                            jsonObj.put("poiName", amapLocation.getPoiName());
                            jsonObj.put("provider", amapLocation.getProvider());
                            jsonObj.put("satellites", amapLocation.getSatellites());
                            jsonObj.put("speed", amapLocation.getSpeed());

                            // Set before the call, so the Lua handler already sees the authorized
                            // state.
                            mIsAuthorization = true;
                            valString = jsonObj.toString();
                            // The callback id is not released here; it stays held until stop or
                            // destroy.
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCallbackId, valString);

                        } catch (JSONException e) {
                            mIsAuthorization = false;
                            e.printStackTrace();
                            // The failure payload is built by hand, and quote escapes the message,
                            // giving {"result":"failed", "err":"<message>"}.
                            valString = "{\"result\":\"failed\", \"err\":" + JSONObject.quote(e.getLocalizedMessage()) + "}";
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCallbackId, valString);
                        }
                    } else {
                        // Any nonzero error code marks authorization false and reports the code
                        // and info text in the same failure JSON shape.
                        mIsAuthorization = false;
                        String errorText = "location Error, ErrCode:"
                                + amapLocation.getErrorCode() + ", errInfo:"
                                + amapLocation.getErrorInfo();
                        Log.e("AmapError",errorText);

                        String valString = "{\"result\":\"failed\", \"err\":" + JSONObject.quote(errorText) + "}";
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCallbackId, valString);
                    }
                }
            }
        });
    }

}
