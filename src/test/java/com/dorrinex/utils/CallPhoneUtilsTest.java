/*
 * Checks, under Robolectric, that phone-call events reach a Lua handle registered with
 * CallPhoneUtils as JSON strings holding a call name and a state number, and that callPhone starts
 * a call activity. Each test first starts the game through GameHost. The assertions then read the
 * running activity's telephony service and its queue of started activities. Broadcasts go through
 * the application, and the main looper is idled so receivers have run before anything is read.
 */
package com.dorrinex.utils;

import static com.dorrinex.ddz.GameHost.awaitLua;
import static com.dorrinex.ddz.GameHost.idle;
import static com.dorrinex.ddz.GameHost.lua;
import static com.dorrinex.ddz.GameHost.released;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.dorrinex.ddz.GameHost;
import com.dorrinex.ddz.Glzp;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Phone calls: call states as JSON to the Lua handle, and the call intent. */
@RunWith(RobolectricTestRunner.class)
public class CallPhoneUtilsTest {

    private Glzp glzp;

    @Before
    public void startGame() {
        glzp = GameHost.start().get();
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling runs the queued receivers; without it, lua(...) would be read before they had
        // sent anything.
        idle();
    }

    @Test
    public void callStatesReachTheHandleUntilItIsRemoved() {
        CallPhoneUtils.addCallback(61);
        broadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL").putExtra(Intent.EXTRA_PHONE_NUMBER, "10086"));
        // awaitLua waits up to 5000 ms for the first string sent to handle 61.
        assertEquals("{\"call\":\"DIALING\",\"state\":1}", awaitLua(61, 5000));

        // the phone-state broadcast attaches the listener, which hears the current state and each change
        TelephonyManager telephony = (TelephonyManager) glzp.getSystemService(Context.TELEPHONY_SERVICE);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "10010");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "10010");
        idle();
        // The list holds every string sent to 61, in order. The expected state numbers are DIALING
        // 1, INCOMING 2, CONNECTED 3 and DISCONNECTED 4, with DISCONNECTED being how the idle
        // state at attach is reported.
        assertEquals(Arrays.asList("{\"call\":\"DIALING\",\"state\":1}",
                "{\"call\":\"DISCONNECTED\",\"state\":4}",
                "{\"call\":\"INCOMING\",\"state\":2}",
                "{\"call\":\"CONNECTED\",\"state\":3}"), lua(61));
        assertEquals(0, released(61));

        // Only one handle is kept: registering 62 releases 61 exactly once.
        CallPhoneUtils.addCallback(62);
        assertEquals(1, released(61));
        CallPhoneUtils.delCallback();
        assertEquals(1, released(62));
        // After delCallback, an outgoing-call broadcast sends nothing, since no handle is left.
        broadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL"));
        assertEquals(0, lua(62).size());
    }

    @Test
    public void callPhoneStartsTheCallAndTheStateIsAnsweredOnce() {
        CallPhoneUtils.addCallback(63);
        CallPhoneUtils.callPhone("10086");
        Intent call = shadowOf(glzp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());

        // phoneCallState answers its own handle once, with NULL and 0, and releases it straight
        // away; handle 63 from addCallback is not touched.
        CallPhoneUtils.phoneCallState(64);
        assertEquals("{\"call\":\"NULL\",\"state\":0}", awaitLua(64, 5000));
        assertEquals(1, released(64));
    }
}
