/*
 * Drives Alipay pay, sign-in and share requests through the static entry points that Lua calls. It
 * checks what each handle receives in GameHost's Lua log and which toast is shown. Pay and sign-in
 * results are injected by writing the handle into AlipayUtils' private callback field and posting
 * an SDK-style result map to its private handler. Shares are observed as the activity started
 * toward the Alipay package, and they are answered by creating ShareEntryActivity with the reply
 * extras. idle() runs before each toast or started activity is read.
 */
package com.dorrinex.ddz.apshare;

import static com.dorrinex.ddz.GameHost.awaitLua;
import static com.dorrinex.ddz.GameHost.idle;
import static com.dorrinex.ddz.GameHost.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.pay.AlipayUtils;
import com.alipay.sdk.share.AliShareUtils;
import com.alipay.share.sdk.openapi.APAPIFactory;
import com.dorrinex.ddz.Files;
import com.dorrinex.ddz.GameHost;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Alipay pay and sign-in on the real Alipay SDK, shares through the share SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlipayTest {

    /**
     * Runs before every test, so each one begins with the game started again through GameHost.
     */
    @Before
    public void startGame() {
        GameHost.start();
    }

    /**
     * Registers a package under the Alipay package name with the shadow package manager, so the
     * install check finds Alipay; tests that skip this get the install-first toast instead.
     */
    private static void alipayInstalled() {
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = APAPIFactory.ALIPAY_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alipay);
    }

    /** The share request that reached the Alipay app. */
    private static Intent sentToAlipay() {
        // Queued work runs before the started activity is read.
        idle();
        // getNextStartedActivity removes the oldest recorded activity from the shadow's queue, so
        // each call consumes exactly one request.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(APAPIFactory.ALIPAY_PACKAGE, intent.getPackage());
        return intent;
    }

    /** The Alipay app answers by opening the share entry activity. */
    private static void alipayAnswers(int errCode, String transaction) {
        // The reply carries errCode, an empty errStr and the transaction taken from the request,
        // which ties the answer to the share it belongs to.
        Intent answer = new Intent(RuntimeEnvironment.getApplication(), ShareEntryActivity.class)
                .putExtra("errCode", errCode).putExtra("errStr", "").putExtra("transaction", transaction);
        // Only create() is run on the activity; the tests read Lua results and toasts straight
        // after.
        Robolectric.buildActivity(ShareEntryActivity.class, answer).create();
    }

    /**
     * The SDK's result map as the pay (what 1) and sign-in (what 2) threads hand it to AlipayUtils'
     * handler, for a request that Lua made with this handle.
     */
    private static void sdkAnswers(int what, int handle, Map<String, String> result) throws Exception {
        // Pay and sign-in keep separate callback fields, so what picks the field: 1 selects
        // s_payfuncId, and any other value selects s_authfuncId.
        Field funcId = AlipayUtils.class.getDeclaredField(what == 1 ? "s_payfuncId" : "s_authfuncId");
        funcId.setAccessible(true);
        // The field is static, so the target object is null.
        funcId.set(null, handle);
        Field field = AlipayUtils.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        // mHandler is an instance field, so it is read from the object returned by getInstance().
        Handler handler = (Handler) field.get(AlipayUtils.getInstance());
        // Message.obtain makes this handler the target, with what as the message code and the map
        // as obj.
        handler.sendMessage(Message.obtain(handler, what, result));
        // The posted message runs here, before the caller reads Lua results and toasts.
        idle();
    }

    /**
     * Builds the SDK-style result map with resultStatus, result and a memo that is always empty.
     */
    private static Map<String, String> result(String status, String result) {
        Map<String, String> map = new HashMap<>();
        map.put("resultStatus", status);
        map.put("result", result);
        map.put("memo", "");
        return map;
    }

    @Test
    public void payOfflineGivesTheSdksUnpaidStatusToLuaAndTheToast() throws Exception {
        // The real SDK answers from its own thread with whatever status it reaches offline, so
        // handle 21 is given up to 120000 ms and only checked for not being 9000.
        AlipayUtils.payV2("app_id=2021&biz_content=%7B%7D&sign=x", 21);
        String status = new JSONObject(awaitLua(21, 120000)).getString("resultStatus");
        assertFalse(status.equals("9000"));
        idle();
        // The toast either contains the status or, for 6001, is the fixed cancel message with no
        // code in it, as the table in the next test shows.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(status)
                || ShadowToast.getTextOfLatestToast().equals("支付取消"));
    }

    @Test
    public void signInOfflineGivesTheSdksAnswerToLuaAsFailed() throws Exception {
        // The status is not fixed offline, but sign-in fails for every non-9000 status, so the
        // failure toast is compared exactly.
        AlipayUtils.authV2("apiname=com.alipay.account.auth&app_id=2021&sign=x", 22);
        JSONObject answer = new JSONObject(awaitLua(22, 120000));
        assertFalse(answer.getString("resultStatus").equals("9000"));
        idle();
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachPayStatusGoesToLuaWithItsOwnToast() throws Exception {
        // Each row pairs a resultStatus with its exact toast; 5000 has no message of its own and
        // gets the generic toast that puts the code in brackets.
        String[][] cases = {
                {"9000", "支付成功"},
                {"8000", "支付宝：8000,支付结果确认中"},
                {"4000", "支付宝：4000,订单支付失败"},
                {"6001", "支付取消"},
                {"6002", "支付宝：6002,网络连接出错"},
                {"6004", "支付宝：6004,支付结果未知，如已付款但未收到金币，请联系客服查询"},
                {"5000", "支付宝支付出错，错误代码：[5000]，请联系支付宝查询"},
        };
        // ++handle runs before each use, so the seven rows get handles 31 to 37, one fresh handle
        // each.
        int handle = 30;
        for (String[] c : cases) {
            sdkAnswers(1, ++handle, result(c[0], ""));
            // Lua receives only the status; result and memo are dropped, so the 6001 row yields
            // {"resultStatus":"6001"}.
            assertEquals("{\"resultStatus\":\"" + c[0] + "\"}", awaitLua(handle, 5000));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void signInSucceedsOnlyWith9000AndResultCode200() throws Exception {
        // The result is an &-joined list of key="value" pairs; the values reach Lua without their
        // quotes, as the A1 and 200 checks show.
        sdkAnswers(2, 41, result("9000", "success=\"true\"&result_code=\"200\"&auth_code=\"A1\"&user_id=\"U\""));
        JSONObject answer = new JSONObject(awaitLua(41, 5000));
        assertEquals("A1", answer.getString("auth_code"));
        assertEquals("200", answer.getString("result_code"));
        assertEquals("授权成功", ShadowToast.getTextOfLatestToast());

        // Status 9000 with result_code 1005 still counts as failed, so success needs both 9000 and
        // result_code 200.
        sdkAnswers(2, 42, result("9000", "success=true&result_code=1005&auth_code="));
        assertEquals("1005", new JSONObject(awaitLua(42, 5000)).getString("result_code"));
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromAliShareUtilsReachesAlipayAndItsAnswerReachesItsHandleOnce() throws Exception {
        alipayInstalled();
        // The JSON key is spelled wepageUrl, while the request extra is webpageUrl; the next check
        // pins that mapping.
        AliShareUtils.sendWebByUrl("{\"wepageUrl\":\"https://example.org/r\",\"title\":\"T\",\"desc\":\"D\","
                + "\"thumbUrl\":\"https://example.org/t.png\",\"scene\":1}", 51);
        Intent request = sentToAlipay();
        assertEquals("https://example.org/r", request.getStringExtra("webpageUrl"));
        // On this AliShareUtils path scene 1 passes through unchanged, while AlipayUtils.sendText
        // below turns scene 1 into 0.
        assertEquals(1, request.getIntExtra("scene", -1));
        String transaction = request.getStringExtra("transaction");
        // The transaction starts with the share kind, WebShare here and ImageShare for photo URLs,
        // and the answer must echo it.
        assertTrue(transaction.startsWith("WebShare"));

        // The same answer is delivered twice, but the handle may take only one, so Lua must see
        // exactly one value.
        alipayAnswers(0, transaction);
        alipayAnswers(0, transaction);
        assertEquals(1, lua(51).size());
        assertEquals(transaction, new JSONObject(lua(51).get(0)).getString("transaction"));
        // The bridge records the thread of each Lua call; the first must be GLThread, not the
        // thread the activity answered on.
        assertEquals("GLThread", Cocos2dxLuaJavaBridge.CALLS.get(0).thread);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromAlipayUtilsReachesItsOwnHandle() throws Exception {
        alipayInstalled();
        AlipayUtils.sendText("{\"text\":\"hello\",\"scene\":1}", 52);
        Intent request = sentToAlipay();
        assertEquals("hello", request.getStringExtra("text"));
        // scene 1 in the JSON arrives as scene 0 on the AlipayUtils path.
        assertEquals(0, request.getIntExtra("scene", -1));

        // errCode -2 with a null transaction must still reach handle 52.
        alipayAnswers(-2, null);
        assertEquals(-2, new JSONObject(awaitLua(52, 5000)).getInt("errCode"));
        assertEquals(1, lua(52).size());
        assertEquals("GLThread", Cocos2dxLuaJavaBridge.CALLS.get(0).thread);
        assertEquals("分享取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachOtherShareOfBothClassesCarriesItsContent() {
        alipayInstalled();
        // The path from Files.png is used as both thumbFile and filepath, so data and photo shares
        // find a real file.
        String thumb = Files.png("thumb.png", 20, 20);
        // One JSON object carries the keys that every kind of share reads, so the same string
        // serves all seven calls that use it.
        String json = "{\"wepageUrl\":\"https://example.org/d\",\"thumbFile\":\"" + thumb + "\",\"filepath\":\""
                + thumb + "\",\"imageUrl\":\"https://example.org/i.png\"}";
        AliShareUtils.sendWebByData(json, 53);
        // sentToAlipay consumes one started activity per call, so each check reads the request
        // made by the call just before it.
        assertTrue(sentToAlipay().getByteArrayExtra("thumbData").length > 0);
        AlipayUtils.sendWebByData(json, 54);
        assertEquals("https://example.org/d", sentToAlipay().getStringExtra("webpageUrl"));
        AliShareUtils.sendPhotoByData(json, 55);
        assertEquals(thumb, sentToAlipay().getStringExtra("imagePath"));
        AlipayUtils.sendPhotoByData(json, 56);
        assertEquals(thumb, sentToAlipay().getStringExtra("imagePath"));
        AliShareUtils.sendPhotoByUrl(json, 57);
        assertEquals("https://example.org/i.png", sentToAlipay().getStringExtra("imageUrl"));
        AlipayUtils.sendPhotoByUrl(json, 58);
        assertTrue(sentToAlipay().getStringExtra("transaction").startsWith("ImageShare"));
        AlipayUtils.sendWebByUrl(json, 59);
        assertEquals("https://example.org/d", sentToAlipay().getStringExtra("webpageUrl"));
        AliShareUtils.sendText("{\"text\":\"t\"}", 60);
        assertEquals("t", sentToAlipay().getStringExtra("text"));
    }

    @Test
    public void shareWithoutAlipayOrOfAMissingPhotoStopsAtAToastAndKeepsNoHandle() {
        // Alipay is not installed yet, so the share stops at the install toast.
        AliShareUtils.sendText("{\"text\":\"x\"}", 61);
        idle();
        assertEquals("请先安装支付宝！", ShadowToast.getTextOfLatestToast());

        alipayInstalled();
        // With Alipay installed, a filepath that does not exist stops the photo share before any
        // activity starts.
        AlipayUtils.sendPhotoByData("{\"filepath\":\"/no/such.png\"}", 62);
        idle();
        assertEquals("图片不存在", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // An answer still arrives, but neither refused share kept a handle for it, so both Lua
        // logs stay empty.
        alipayAnswers(0, "");
        assertTrue(lua(61).isEmpty());
        assertTrue(lua(62).isEmpty());
    }
}
