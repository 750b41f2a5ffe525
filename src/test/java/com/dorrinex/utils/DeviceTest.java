/*
 * Checks process and memory figures, the caching and checksum of the device identity, battery
 * tracking, and the launch link. meminfoLine reads the host's /proc/meminfo, so expected totals
 * come from the same file. ProcessMemoryShadow fixes the per-process memory figures so the
 * expected PSS is known. Each test starts the game through GameHost before calling the utilities.
 * Several tests read state kept on the running activity, on the ToolUtils singleton, or in the
 * app's files directory.
 */
package com.dorrinex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Debug;
import android.telephony.TelephonyManager;

import com.dorrinex.ddz.GameHost;
import com.dorrinex.ddz.Glzp;
import com.ta.utdid2.device.DeviceIdentity;
import com.ta.utdid2.device.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.zip.Adler32;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/** Memory and process, device identity, battery and the launch link. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private static long meminfoLine(int number) throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line = null;
            for (int i = 0; i < number; i++) {
                line = reader.readLine();
            }
            return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
        }
    }

    /** The activity manager's memory figures of a process, which Robolectric's does not give. */
    @Implements(ActivityManager.class)
    public static class ProcessMemoryShadow extends ShadowActivityManager {
        /**
         * Every pid gets the same figures, 1000 dalvik plus 500 native, so the total PSS the test
         * expects is 1500 for any process.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                infos[i].dalvikPss = 1000;
                infos[i].nativePss = 500;
            }
            return infos;
        }
    }

    @Test
    @Config(shadows = ProcessMemoryShadow.class)
    public void memoryFiguresComeFromMeminfoAndTheProcessFromTheActivityManager() throws Exception {
        GameHost.start();
        assertEquals(meminfoLine(1), ProcessUtils.getTotalMemSize());
        // free memory moves between two reads of /proc/meminfo
        assertEquals(meminfoLine(2), ProcessUtils.getAviableMemSize(), 64 << 20);
        JSONObject process = ProcessUtils.getAppProcessInfo();
        assertEquals("com.dorrinex.ddz", process.getString("processName"));
        assertEquals(android.os.Process.myPid(), process.getInt("pid"));
        // 1500 from the shadow, expected scaled by 1024 in the reported JSON.
        assertEquals(1500 * 1024, process.getInt("totalPss"));
    }

    @Test
    public void deviceInfoIsCachedWithAStoredIdAndItsChecksum() throws Exception {
        Glzp glzp = GameHost.start().get();
        TelephonyManager telephony = (TelephonyManager) glzp.getSystemService(Context.TELEPHONY_SERVICE);
        // The test expects this one shadow value as both the IMEI and the device id.
        shadowOf(telephony).setDeviceId("860000000000001");
        DeviceInfo info = DeviceIdentity.getDeviceInfo(glzp);
        // assertSame requires the second call to return the cached object, not an equal new one.
        assertSame(info, DeviceIdentity.getDeviceInfo(glzp));
        assertEquals("860000000000001", info.getImei());
        assertEquals("860000000000001", info.getDeviceId());
        assertTrue(info.getUtdid().length() > 0);
        assertTrue(!info.getUtdid().endsWith("\n"));
        Adler32 expected = new Adler32();
        // Expected checksum: Adler-32 over the id written twice (IMEI and device id are equal
        // here), then the timestamp, the IMSI and the utdid, as bytes in the default charset. A
        // null IMSI would join as the text "null".
        expected.update(("860000000000001860000000000001" + info.getCreateTimestamp() + info.getImsi() + info.getUtdid()).getBytes());
        assertEquals(expected.getValue(), DeviceIdentity.checksum(info));

        // the id is kept: a new identity has the same one
        assertEquals(info.getUtdid(), DeviceIdentity.createDeviceInfo(glzp).getUtdid());
        // A null info gives checksum 0 rather than an exception.
        assertEquals(0, DeviceIdentity.checksum(null));
    }

    @Test
    public void aStoredIdLosesOneTrailingNewlineAndARefusedPhoneGivesNoImei() throws Exception {
        Glzp glzp = GameHost.start().get();
        // The stored id is written with one trailing newline before createDeviceInfo reads it; the
        // assertion below expects the newline dropped.
        try (FileOutputStream out = new FileOutputStream(new File(glzp.getFilesDir(), "utdid"))) {
            out.write("stored-id\n".getBytes("UTF-8"));
        }
        TelephonyManager telephony = (TelephonyManager) glzp.getSystemService(Context.TELEPHONY_SERVICE);
        // With READ_PHONE_STATE refused, createDeviceInfo must still return normally, with a null
        // IMEI.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        DeviceInfo info = DeviceIdentity.createDeviceInfo(glzp);
        assertEquals("stored-id", info.getUtdid());
        assertNull(info.getImei());
        // A null context yields null instead of throwing.
        assertNull(DeviceIdentity.getDeviceInfo(null));
    }

    @Test
    public void batteryStateIsKeptWhileTheGameRuns() throws Exception {
        ActivityController<Glzp> game = GameHost.start();
        Context app = RuntimeEnvironment.getApplication();
        // Level 42 of scale 100 while charging; the running game records this as the batteryInfo
        // JSON on the ToolUtils singleton.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        GameHost.idle();
        JSONObject battery = new JSONObject(ToolUtils.getInstance().batteryInfo);
        assertEquals(42, battery.getInt("level"));
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, battery.getInt("status"));

        // After the activity is destroyed, a level-7 broadcast must leave the recorded level at
        // 42.
        game.pause().stop().destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 7));
        GameHost.idle();
        assertEquals(42, new JSONObject(ToolUtils.getInstance().batteryInfo).getInt("level"));
    }

    @Test
    public void launchLinkIsTheCurrentIntentsData() {
        // getUri is expected to follow the activity's current intent. newIntent replaces it, and
        // an intent with no data gives "" rather than null.
        ActivityController<Glzp> game = GameHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ddz://room/1234")));
        assertEquals("ddz://room/1234", ToolUtils.getUri());
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ddz://room/99")));
        assertEquals("ddz://room/99", ToolUtils.getUri());
        game.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("", ToolUtils.getUri());
    }
}
