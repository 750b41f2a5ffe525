package com.dorrinex.utils;

import static com.dorrinex.ddz.GameHost.lua;
import static com.dorrinex.ddz.GameHost.released;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.dorrinex.ddz.GameHost;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Location: one AMap fix, or AMap's error, as JSON to Lua on the GL thread. AMap keeps threads of
 * its own for the whole process, so location runs as one test, as one game session would. Offline
 * and without cell or Wi-Fi data AMap answers before any GPS fix, so its fix is handed over as
 * AMap hands it to the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class AmapManagerTest {

    /**
     * AMap's answer for this handle. AMap times its steps with the system clock, which moves here
     * only as the test moves it.
     */
    private static JSONObject amapAnswers(int handle) throws Exception {
        awaitAmap(() -> !lua(handle).isEmpty());
        List<String> values = lua(handle);
        assertEquals(1, values.size());
        return new JSONObject(values.get(0));
    }

    private static void awaitAmap(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    @Test
    public void amapsErrorAndThenAFixReachLuaOnTheGlThread() throws Exception {
        GameHost.start();
        AmapManager.getDevicePos(52);
        JSONObject answer = amapAnswers(52);
        assertEquals("failed", answer.getString("result"));
        assertTrue(answer.getString("err").startsWith("location Error, ErrCode:12"));
        assertFalse(AmapManager.isLocationAuthorizationOpen());
        assertEquals(1, AmapManager.getLocationAuthorizationStatus());

        // AMap hands over a GPS fix; its own answer to this request is held back
        AmapManager.getDevicePos(51);
        AmapManager.getInstance().mLocationClient.stopLocation();
        assertEquals(1, released(52));
        // the first request's client is destroyed, which lets AMap's service go
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        awaitAmap(() -> !app.getUnboundServiceConnections().isEmpty());
        assertTrue(app.getBoundServiceConnections().size() <= 1);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(39.9042);
        gps.setLongitude(116.4074);
        AMapLocation fix = new AMapLocation(gps);
        fix.setAddress("北京市东城区");
        AmapManager.getInstance().onLocationChanged(fix);
        answer = amapAnswers(51);
        assertEquals("success", answer.getString("result"));
        assertEquals(39.9042, answer.getDouble("latitude"), 1e-6);
        assertEquals("北京市东城区", answer.getString("address"));
        assertEquals("GLThread", Cocos2dxLuaJavaBridge.CALLS.get(1).thread);
        assertEquals(0, AmapManager.getLocationAuthorizationStatus());
        assertTrue(AmapManager.isLocationAuthorizationOpen());

        AmapManager.stopManager();
        assertEquals(1, released(51));
        AmapManager.getDevicePos(53);
        AmapManager.destoryManager();
        assertEquals(1, released(53));
    }
}
