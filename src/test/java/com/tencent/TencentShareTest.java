/*
 * Starts each TencentUtils share from the running Glzp and checks the params bundle in the intent
 * started for QQ's share screen. It then feeds a result back through Glzp and checks the JSON the
 * Lua handle receives and the toast shown. sentToQQ idles, pops the next activity started for a
 * result, and checks its request code and package. qqAnswers delivers a result for the share
 * intent and idles so the Lua call has run.
 */
package com.tencent;

import static com.dorrinex.ddz.GameHost.awaitLua;
import static com.dorrinex.ddz.GameHost.idle;
import static com.dorrinex.ddz.GameHost.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorrinex.ddz.GameHost;
import com.dorrinex.ddz.Glzp;
import com.tencent.tauth.Tencent;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** QQ shares: each reaches QQ's share screen from Glzp, and QQ's answer comes back through Glzp. */
@RunWith(RobolectricTestRunner.class)
public class TencentShareTest {

    private Glzp glzp;

    @Before
    public void startGame() {
        glzp = GameHost.start().get();
    }

    /** The params that reached QQ's share screen. */
    private Bundle sentToQQ() {
        // Idling first lets a share posted to the main thread reach startActivityForResult.
        idle();
        ShadowActivity.IntentForResult started = shadowOf(glzp).getNextStartedActivityForResult();
        assertEquals(Tencent.REQUEST_QQ_SHARE, started.requestCode);
        assertEquals(Tencent.QQ_PACKAGE, started.intent.getPackage());
        return started.intent.getExtras();
    }

    /** QQ's share screen closes with this result, which Android hands to Glzp. */
    private void qqAnswers(int resultCode, Intent data) {
        // The request intent, by action and package, names which pending share is answered; the
        // result code and data then go to Glzp's activity-result handling.
        shadowOf(glzp).receiveResult(new Intent(Tencent.ACTION_SHARE_TO_QQ).setPackage(Tencent.QQ_PACKAGE), resultCode, data);
        idle();
    }

    @Test
    public void imageTextShareReachesQQAndItsCompletionReachesTheHandleOnce() {
        TencentUtils.shareImageText("{\"title\":\"T\",\"content\":\"C\",\"target_url\":\"https://example.org\","
                + "\"image_url\":\"https://example.org/i.png\",\"app_name\":\"ddz\"}", 41);
        Bundle params = sentToQQ();
        // Image-text shares use req_type 1, and with no flag_qzone no cflag is put.
        assertEquals(1, params.getInt("req_type"));
        assertEquals("C", params.getString("summary"));
        assertEquals("https://example.org", params.getString("targetUrl"));
        assertFalse(params.containsKey("cflag"));

        qqAnswers(Activity.RESULT_OK, new Intent().putExtra("response", "{\"ret\":0}"));
        // ret 0 becomes result "0" plus the success toast. A second answer with no response sends
        // nothing more, so the handle is answered once.
        assertEquals("{\"result\":\"0\"}", awaitLua(41, 5000));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        qqAnswers(Activity.RESULT_OK, new Intent());
        assertEquals(1, lua(41).size());
    }

    @Test
    public void eachKindOfShareBuildsItsParams() {
        TencentUtils.shareImage("{\"image_url\":\"/sdcard/a.png\",\"flag_qzone\":1}", 42);
        Bundle image = sentToQQ();
        // Image shares use req_type 5 with the local path, and flag_qzone 1 becomes cflag 1.
        assertEquals(5, image.getInt("req_type"));
        assertEquals("/sdcard/a.png", image.getString("imageLocalUrl"));
        assertEquals(1, image.getInt("cflag"));

        TencentUtils.shareMusic("{\"audio_url\":\"https://example.org/a.mp3\",\"flag_qzone\":\"x\"}", 43);
        Bundle music = sentToQQ();
        assertEquals(2, music.getInt("req_type"));
        assertEquals("https://example.org/a.mp3", music.getString("audio_url"));
        // Music uses req_type 2; a non-numeric flag_qzone of "x" is expected to give cflag 2.
        assertEquals(2, music.getInt("cflag"));

        TencentUtils.shareApp("{\"title\":\"A\"}", 44);
        Bundle app = sentToQQ();
        // App shares use req_type 6.
        assertEquals(6, app.getInt("req_type"));
        assertEquals("A", app.getString("title"));

        TencentUtils.shareQzone("{\"title\":\"Q\",\"image_url\":[\"https://example.org/1.png\",\"https://example.org/2.png\"]}", 45);
        Bundle qzone = sentToQQ();
        // Qzone uses req_type 1 and copies an image_url array into the imageUrl list in order. A
        // plain string there gives an empty list.
        assertEquals(1, qzone.getInt("req_type"));
        assertEquals(Arrays.asList("https://example.org/1.png", "https://example.org/2.png"),
                qzone.getStringArrayList("imageUrl"));
        TencentUtils.shareQzone("{\"image_url\":\"one.png\"}", 46);
        assertTrue(sentToQQ().getStringArrayList("imageUrl").isEmpty());
    }

    @Test
    public void cancelAndErrorReachTheHandleOnTheGlThread() throws Exception {
        TencentUtils.shareApp("{}", 47);
        sentToQQ();
        qqAnswers(Activity.RESULT_CANCELED, null);
        // A cancelled result with null data gives result "1" and a fixed description. The first
        // recorded bridge call must have run on the thread named GLThread.
        assertEquals("{\"result\":\"1\", \"errorDescription\":\"取消分享\"}", awaitLua(47, 5000));
        assertEquals("GLThread", Cocos2dxLuaJavaBridge.CALLS.get(0).thread);

        TencentUtils.shareApp("{}", 48);
        sentToQQ();
        // An error answer toasts error_detail and returns it as errorDescription, with error_code
        // as the string "-6".
        qqAnswers(Activity.RESULT_OK, new Intent().putExtra("error_code", -6).putExtra("error_detail", "QQ版本过低"));
        assertEquals("QQ版本过低", ShadowToast.getTextOfLatestToast());
        JSONObject error = new JSONObject(awaitLua(48, 5000));
        assertEquals("-6", error.getString("result"));
        assertEquals("QQ版本过低", error.getString("errorDescription"));
    }
}
