/*
 * Sends push broadcasts aimed at the app's own package and checks the JSON string the receivers
 * leave in PushManager.s_customJson, plus the token the Meizu receiver keeps. push sets the
 * package before sending and then idles, so the receivers have run before the field is read. Each
 * Tencent message action and feedback type leads to its own receiverType and fields. Extras that
 * were not sent are left out of the JSON.
 */
package com.dorrinex.utils;

import static com.dorrinex.ddz.GameHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.dorrinex.ddz.GameHost;
import com.dorrinex.ddz.MZPushMessageReceiver;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.tencent.android.tpush.XGPushBaseReceiver;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push broadcasts delivered to the receivers the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void startGame() {
        GameHost.start();
    }

    private static void push(Intent intent) {
        // The explicit package aims the intent at this app's receivers; idling then lets them run
        // before s_customJson is read.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /**
     * A feedback intent whose "type" extra selects which result the receiver reports.
     */
    private static Intent feedback(int type) {
        return new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).putExtra("type", type);
    }

    @Test
    public void eachTencentPushEventLeavesItsJson() throws Exception {
        push(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).putExtra("title", "T").putExtra("content", "C")
                .putExtra("customContent", "{\"room\":8}"));
        JSONObject text = new JSONObject(PushManager.s_customJson);
        assertEquals("onTextMessage", text.getString("receiverType"));
        assertEquals("{\"room\":8}", text.getString("customContent"));

        push(feedback(XGPushBaseReceiver.TYPE_REGISTER).putExtra("token", "TOKEN").putExtra("accessId", 21L));
        JSONObject register = new JSONObject(PushManager.s_customJson);
        assertEquals("TOKEN", register.getString("token"));
        // accessId is put as a long and must come back as the same long.
        assertEquals(21L, register.getLong("accessId"));

        push(feedback(XGPushBaseReceiver.TYPE_NOTIFACTION_CLICKED).putExtra("msgId", 5L).putExtra("title", "T"));
        assertEquals(5L, new JSONObject(PushManager.s_customJson).getLong("msgId"));

        push(feedback(XGPushBaseReceiver.TYPE_NOTIFACTION_SHOWED).putExtra("notificationId", 3));
        assertEquals(3, new JSONObject(PushManager.s_customJson).getInt("notificationId"));

        push(feedback(XGPushBaseReceiver.TYPE_SET_TAG).putExtra("tagName", "vip"));
        // These three are compared as exact text, so spacing and key order matter. A missing
        // errorCode extra is written as 0.
        assertEquals("{ \"receiverType\": \"onSetTagResult\", \"errorCode\": 0, \"tagName\": \"vip\" }", PushManager.s_customJson);
        push(feedback(XGPushBaseReceiver.TYPE_DELETE_TAG).putExtra("errorCode", 2).putExtra("tagName", "vip"));
        assertEquals("{ \"receiverType\": \"onDeleteTagResult\", \"errorCode\": 2, \"tagName\": \"vip\" }", PushManager.s_customJson);
        push(feedback(XGPushBaseReceiver.TYPE_UNREGISTER));
        assertEquals("{ \"receiverType\": \"onUnregisterResult\", \"errorCode\": 0 }", PushManager.s_customJson);
    }

    @Test
    public void aPushMessageWithFieldsMissingLeavesThemOut() throws Exception {
        push(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).putExtra("content", "C"));
        JSONObject text = new JSONObject(PushManager.s_customJson);
        assertEquals("C", text.getString("content"));
        assertFalse(text.has("title"));
        assertFalse(text.has("customContent"));
    }

    @Test
    public void meizuRegistrationKeepsThePushId() throws Exception {
        push(new Intent(MzPushMessageReceiver.ACTION_MESSAGE).putExtra("method", "registerStatus")
                .putExtra("pushId", "MZ-1").putExtra("expireTime", 3600));
        // s_token is a private static field, read by reflection with a null target.
        Field token = MZPushMessageReceiver.class.getDeclaredField("s_token");
        token.setAccessible(true);
        assertEquals("MZ-1", token.get(null));
    }
}
