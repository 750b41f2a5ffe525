/*
 * Checks how NetWorkStateReceiver and NetWorkUtils turn connectivity broadcasts and telephony
 * signal changes into JSON strings for a Lua handle. networkIs sets the shadow
 * ConnectivityManager's active network and per-type entry. broadcast sends an intent and idles.
 * gsm and signal build SignalStrength values for the shadow TelephonyManager. Each test starts the
 * game first, and pausing it shows that events stop reaching the handle. A newly registered handle
 * replaces the old one and releases it.
 */
package com.dorrinex.utils;

import static com.dorrinex.ddz.GameHost.idle;
import static com.dorrinex.ddz.GameHost.lua;
import static com.dorrinex.ddz.GameHost.released;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.dorrinex.ddz.GameHost;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

/** Network state events and signal strength levels as JSON to Lua. */
@RunWith(RobolectricTestRunner.class)
public class NetWorkTest {

    /**
     * Kept so a test can pause the activity and check that listening stops.
     */
    private ActivityController<com.dorrinex.ddz.Glzp> game;
    private ConnectivityManager connectivity;

    @Before
    public void startGame() {
        game = GameHost.start();
        connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Sets one type's network, always available, as that type's entry and as the active network.
     * The later call takes the active slot, so mobile-then-wifi leaves wifi active.
     */
    private void networkIs(int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        shadowOf(connectivity).setActiveNetworkInfo(info);
        shadowOf(connectivity).setNetworkInfo(type, info);
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    @Test
    public void networkEventsReachTheHandleWhileTheGameIsResumed() throws Exception {
        NetWorkStateReceiver.addCallback(71);
        networkIs(ConnectivityManager.TYPE_MOBILE, false);
        // Wifi is set last, so it is the active network, while the mobile entry stays
        // disconnected.
        networkIs(ConnectivityManager.TYPE_WIFI, true);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // Three strings: one from the connectivity broadcast, then two from the wifi-state
        // broadcast, first its action name and then the state name.
        assertEquals(3, lua(71).size());
        JSONObject connected = new JSONObject(lua(71).get(0));
        assertTrue(connected.getBoolean("wifi") && connected.getBoolean("connected"));
        assertEquals("WIFI_STATE_CHANGED_ACTION", new JSONObject(lua(71).get(1)).getString("name"));
        assertEquals("WIFI_STATE_ENABLED", new JSONObject(lua(71).get(2)).getString("name"));
        // getState is compared as exact text, including the space after the comma.
        assertEquals("{\"wifi\":true, \"mobile\":false}", NetWorkStateReceiver.getState());

        // After pause, a connectivity broadcast adds nothing. getState is expected to report both
        // false, though the shadow's wifi entry is unchanged.
        game.pause();
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(3, lua(71).size());
        assertEquals("{\"wifi\":false, \"mobile\":false}", NetWorkStateReceiver.getState());
    }

    @Test
    public void noActiveNetworkIsReportedAsNotConnectedAndANewHandleReleasesTheOld() throws Exception {
        NetWorkStateReceiver.addCallback(72);
        NetWorkStateReceiver.addCallback(73);
        // Registering 73 releases 72 exactly once.
        assertEquals(1, released(72));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // With no active network, the connectivity broadcast gives one message with wifi, mobile
        // and connected all false; the wifi network-state broadcast adds none.
        assertEquals(1, lua(73).size());
        JSONObject none = new JSONObject(lua(73).get(0));
        assertFalse(none.getBoolean("wifi") || none.getBoolean("mobile") || none.getBoolean("connected"));
        // The released handle 72 gets nothing.
        assertTrue(lua(72).isEmpty());

        NetWorkStateReceiver.delCallback();
        assertEquals(1, released(73));
    }

    /**
     * A SignalStrength whose only cell strength is GSM with the given RSSI.
     */
    private static SignalStrength gsm(int rssi) {
        return signal(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build());
    }

    private static SignalStrength signal(CellSignalStrength cell) {
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(cell)).build();
    }

    @Test
    public void signalReachesTheHandleOnlyWhenIts10DbmLevelChanges() throws Exception {
        NetWorkUtils.addCallback(81);
        networkIs(ConnectivityManager.TYPE_WIFI, true);
        // The test changes the same TelephonyManager instance NetWorkUtils holds, so shadow
        // changes reach its listener.
        TelephonyManager telephony = NetWorkUtils.mTelephonyManager;
        shadowOf(telephony).setSignalStrength(gsm(-85));
        shadowOf(telephony).setSignalStrength(gsm(-83));
        shadowOf(telephony).setSignalStrength(gsm(-71));
        idle();
        // Only two messages are expected, since the expected levels match integer division by 10
        // toward zero. -85 gives -8, -83 also gives -8 and sends nothing, and -71 gives -7.
        assertEquals(2, lua(81).size());
        JSONObject first = new JSONObject(lua(81).get(0));
        assertEquals(-85, first.getInt("dbm"));
        assertEquals(-8, first.getInt("sigLevel"));
        // The name is the current network kind, wifi here, not the cell type.
        assertEquals("WIFI", first.getString("name"));
        assertEquals(-7, new JSONObject(lua(81).get(1)).getInt("sigLevel"));
        // an LTE signal leaves the GSM strength unknown, which gives no level
        shadowOf(telephony).setSignalStrength(signal(CellSignalStrengthLteBuilder.newBuilder().setRssi(-70).build()));
        idle();
        assertEquals(2, lua(81).size());

        // while paused the game does not listen
        game.pause();
        // -101 would be a new level, -10, yet nothing arrives while paused.
        shadowOf(telephony).setSignalStrength(gsm(-101));
        idle();
        assertEquals(2, lua(81).size());
        NetWorkUtils.delCallback();
        // delCallback releases handle 81 exactly once.
        assertEquals(1, released(81));
    }

    @Test
    public void networkKindIsWifiMobileOrNone() {
        Context context = RuntimeEnvironment.getApplication();
        networkIs(ConnectivityManager.TYPE_MOBILE, true);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // Mobile active with no wifi entry gives the mobile kind.
        assertEquals(NetWorkUtils.NETWORK_MOBILE, NetWorkUtils.getNetworkState(context));
        networkIs(ConnectivityManager.TYPE_WIFI, true);
        assertEquals(NetWorkUtils.NETWORK_WIFI, NetWorkUtils.getNetworkState(context));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the kind is none, even though the per-type entries are still set.
        assertEquals(NetWorkUtils.NETWORK_NONE, NetWorkUtils.getNetworkState(context));
    }
}
