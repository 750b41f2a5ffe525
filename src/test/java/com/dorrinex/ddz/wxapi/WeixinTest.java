/*
 * Runs WeixinUtils' login, pay, share, mini program, subscribe and incoming-request paths on the
 * real WeChat SDK objects, with the test acting as the WeChat app. weChatInstalled swaps the
 * singleton's wxAPI for a proxy that reports the app as installed and records each sent request.
 * Answers go back by creating WXEntryActivity or WXPayEntryActivity and calling onResp or onReq on
 * it directly. Results are read from GameHost's per-handle Lua log, and released counts show when
 * WeixinUtils gives up a handle. Checks of the not-installed path run before weChatInstalled,
 * because the proxy stays in place for the rest of the test.
 */
package com.dorrinex.ddz.wxapi;

import static com.dorrinex.ddz.GameHost.awaitLua;
import static com.dorrinex.ddz.GameHost.idle;
import static com.dorrinex.ddz.GameHost.lua;
import static com.dorrinex.ddz.GameHost.released;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorrinex.ddz.Files;
import com.dorrinex.ddz.GameHost;
import com.dorrinex.utils.wx.WeixinUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** WeChat requests on the real WeChat SDK; the WeChat app's part is played by the test. */
@RunWith(RobolectricTestRunner.class)
public class WeixinTest {

    /**
     * Requests caught by the proxy, in the order they were sent; lastSent reads the newest one,
     * and an empty list means nothing was sent.
     */
    private final List<BaseReq> sent = new ArrayList<>();
    /**
     * Path of the 40x30 PNG written during setup, which the share tests use as thumbFile.
     */
    private String thumb;

    @Before
    public void startGame() {
        GameHost.start();
        thumb = Files.png("thumb.png", 40, 30);
    }

    /** The WeChat app is there: its install check passes and the requests reach it. */
    private void weChatInstalled() {
        // The real API is kept so that every method except the two faked ones still runs on it.
        final IWXAPI real = WeixinUtils.getInstance().wxAPI;
        WeixinUtils.getInstance().wxAPI = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
                    // isWXAppInstalled returns true, so the install check passes without the app.
                    if (method.getName().equals("isWXAppInstalled")) {
                        return true;
                    }
                    // sendReq records args[0] and reports success instead of starting WeChat.
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                        return true;
                    }
                    // Every other call is forwarded to the real API with its original arguments.
                    return method.invoke(real, args);
                });
    }

    /** WeChat opens the entry activity with its answer. */
    private static <T extends Activity> T weChatOpens(Class<T> entry) {
        // Only create() is run; the test then calls onResp or onReq on the returned activity
        // itself.
        return Robolectric.buildActivity(entry).create().get();
    }

    private BaseReq lastSent() {
        // Pending work runs first, so a request posted by WeixinUtils is already in the list.
        idle();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void loginNeedsWeChatThenItsCodeReachesTheHandleInTheState() throws Exception {
        // Before the proxy is installed, the real API reports WeChat as missing, which gives the
        // install toast and sends no request.
        WeixinUtils.auth(5);
        idle();
        assertEquals("请先安装微信！", ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());

        weChatInstalled();
        WeixinUtils.auth(5);
        SendAuth.Req req = (SendAuth.Req) lastSent();
        assertEquals("snsapi_userinfo", req.scope);
        // The handle travels inside the auth state as the JSON {"callback":5}.
        assertEquals("{\"callback\":5}", req.state);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // The response echoes the request's state, and that is where the handle is taken from.
        resp.state = req.state;
        resp.code = "CODE-1";
        WXEntryActivity entry = weChatOpens(WXEntryActivity.class);
        entry.onResp(resp);
        assertEquals("CODE-1", new JSONObject(awaitLua(5, 5000)).getString("code"));
        // The login handle is released once, after its code is delivered.
        assertEquals(1, released(5));
        // The entry activity finishes itself after handling the answer.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void failedLoginSendsNothingToLua() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        // The state names handle 6, but a denied login must leave that handle's Lua log empty.
        resp.state = "{\"callback\":6}";
        weChatOpens(WXEntryActivity.class).onResp(resp);
        assertTrue(lua(6).isEmpty());
        // The toast puts the code -4 before the message text.
        assertEquals("微信：-4,认证被否决", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payBuildsPayReqFromJsonAndItsResultReachesThePayHandle() {
        weChatInstalled();
        WeixinUtils.pay("{\"appid\":\"wxA\",\"partnerid\":\"P\",\"prepayid\":\"PRE\",\"noncestr\":\"N\","
                + "\"timestamp\":\"17\",\"package\":\"Sign=WXPay\",\"sign\":\"S\"}", 9);
        PayReq req = (PayReq) lastSent();
        assertEquals("PRE", req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);
        // extData is set to FastPay even though the JSON does not carry it.
        assertEquals("FastPay", req.extData);

        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // A PayResp carries no handle, so the answer goes to the handle kept from pay().
        weChatOpens(WXPayEntryActivity.class).onResp(resp);
        // Only errCode reaches Lua.
        assertEquals("{\"errCode\":0}", awaitLua(9, 5000));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payWithoutWeChatOrWithAKeyMissingSendsNothingButKeepsTheHandle() {
        // Without WeChat, pay stops at the toast but still keeps handle 10.
        WeixinUtils.pay("{}", 10);
        idle();
        assertEquals("请先安装微信！", ShadowToast.getTextOfLatestToast());
        weChatInstalled();
        // A JSON with only appid sends nothing, yet handle 11 takes the place of 10, which is
        // released once.
        WeixinUtils.pay("{\"appid\":\"wxA\"}", 11);
        idle();
        assertTrue(sent.isEmpty());
        assertEquals(1, released(10));

        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancel answer still reaches the kept handle 11 as errCode -2, even though no request
        // was sent.
        weChatOpens(WXPayEntryActivity.class).onResp(resp);
        assertEquals("{\"errCode\":-2}", awaitLua(11, 5000));
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webShareGoesToTheSceneAndItsResultReachesTheHandleOnce() throws Exception {
        weChatInstalled();
        // The scene is given by name, and Timeline maps to WXSceneTimeline.
        WeixinUtils.shareWeb("{\"scene\":\"Timeline\",\"webpageUrl\":\"https://example.org/room\","
                + "\"title\":\"T\",\"description\":\"D\",\"thumbFile\":\"" + thumb + "\"}", 21);
        SendMessageToWX.Req req = (SendMessageToWX.Req) lastSent();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://example.org/room", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("T", req.message.title);
        // thumbData holds the bytes read from thumbFile, so a non-empty array shows the file was
        // loaded.
        assertTrue(req.message.thumbData.length > 0);

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // The response echoes the request's transaction, and Lua gets it back.
        resp.transaction = req.transaction;
        // The same response arrives through two entry activities; the handle takes only the first,
        // so Lua sees one value.
        weChatOpens(WXEntryActivity.class).onResp(resp);
        weChatOpens(WXEntryActivity.class).onResp(resp);
        assertEquals(1, lua(21).size());
        assertEquals(req.transaction, new JSONObject(lua(21).get(0)).getString("transaction"));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachOtherShareBuildsItsMessageForItsScene() {
        weChatInstalled();
        WeixinUtils.shareText("{\"scene\":\"session\",\"text\":\"hello\"}", 22);
        SendMessageToWX.Req text = (SendMessageToWX.Req) lastSent();
        assertEquals(SendMessageToWX.Req.WXSceneSession, text.scene);
        assertEquals("hello", ((WXTextObject) text.message.mediaObject).text);
        // The text also becomes the message description.
        assertEquals("hello", text.message.description);

        String photo = Files.png("photo.png", 600, 400);
        // The scene other maps to WXSceneFavorite; a 600x400 photo at scale 0.5 must still give a
        // thumbnail under 32 KB.
        WeixinUtils.shareImage("{\"scene\":\"other\",\"filepath\":\"" + photo + "\",\"scale\":0.5}", 23);
        SendMessageToWX.Req image = (SendMessageToWX.Req) lastSent();
        assertEquals(SendMessageToWX.Req.WXSceneFavorite, image.scene);
        assertTrue(image.message.mediaObject instanceof WXImageObject);
        assertTrue(image.message.thumbData.length < 32 * 1024);

        WeixinUtils.shareMusic("{\"scene\":\"session\",\"musicUrl\":\"https://example.org/a.mp3\",\"thumbFile\":\""
                + thumb + "\"}", 24);
        assertEquals("https://example.org/a.mp3", ((WXMusicObject) ((SendMessageToWX.Req) lastSent()).message.mediaObject).musicUrl);

        WeixinUtils.shareVideo("{\"scene\":\"session\",\"videoUrl\":\"https://example.org/v\",\"thumbFile\":\""
                + thumb + "\"}", 25);
        assertEquals("https://example.org/v", ((WXVideoObject) ((SendMessageToWX.Req) lastSent()).message.mediaObject).videoUrl);

        // A thumbFile that does not exist leaves thumbData null, but the mini program is still
        // sent, unlike shareImage with a missing file.
        WeixinUtils.shareMiniProgram("{\"scene\":\"session\",\"userName\":\"gh_1\",\"path\":\"/p\",\"miniprogramType\":2,"
                + "\"thumbFile\":\"/no/thumb.png\"}", 26);
        SendMessageToWX.Req mini = (SendMessageToWX.Req) lastSent();
        assertEquals("gh_1", ((WXMiniProgramObject) mini.message.mediaObject).userName);
        assertEquals(2, ((WXMiniProgramObject) mini.message.mediaObject).miniprogramType);
        assertNull(mini.message.thumbData);

        // each new share released the handle of the one before
        for (int handle = 22; handle <= 25; handle++) {
            assertEquals(1, released(handle));
        }
    }

    @Test
    public void shareWithoutSceneOrWithAMissingImageSendsNothingAndKeepsTheHandleBefore() {
        weChatInstalled();
        // This share is sent and takes handle 27.
        WeixinUtils.shareText("{\"scene\":\"session\",\"text\":\"a\"}", 27);
        idle();
        // Without a scene key the text share is refused before any request is made.
        WeixinUtils.shareText("{\"text\":\"b\"}", 28);
        // A missing image file likewise sends nothing.
        WeixinUtils.shareImage("{\"scene\":\"session\",\"filepath\":\"/no/such.png\",\"scale\":0.5}", 29);
        idle();
        assertEquals(1, sent.size());
        assertEquals(0, released(27));
        // Handle 27 was never released and is still the share handle, so refused shares leave the
        // earlier handle in place.
        assertEquals(27, WeixinUtils.getInstance().shareCallback);
    }

    @Test
    public void shareResultWithAnUnknownCodeStillReachesLuaAndIsToldAsAnError() throws Exception {
        // shareCallback is set directly, as if a share were pending, with no request sent.
        WeixinUtils.getInstance().shareCallback = 30;
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        // -99 has no message of its own; it still reaches Lua, and the toast falls back to the
        // generic form with the code in brackets.
        resp.errCode = -99;
        weChatOpens(WXEntryActivity.class).onResp(resp);
        assertEquals(-99, new JSONObject(awaitLua(30, 5000)).optInt("errCode"));
        assertEquals("微信错误代码：[-99]", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void miniProgramAndSubscribeResultsReachTheHandleOrAreKeptForLua() throws Exception {
        weChatInstalled();
        WeixinUtils.launchMiniProgram("{\"userName\":\"gh_2\",\"path\":\"/q\",\"miniprogramType\":1}", 31);
        WXLaunchMiniProgram.Req launch = (WXLaunchMiniProgram.Req) lastSent();
        assertEquals("gh_2", launch.userName);
        assertEquals(1, launch.miniprogramType);
        WXLaunchMiniProgram.Resp launched = new WXLaunchMiniProgram.Resp();
        launched.extMsg = "from-mini";
        // errCode was never set on the response, so it is Java's default 0, which Lua receives
        // along with extMsg.
        weChatOpens(WXEntryActivity.class).onResp(launched);
        assertEquals("{\"errCode\":0,\"extMsg\":\"from-mini\"}", awaitLua(31, 5000));

        // with no handle waiting, the result is kept until Lua asks for it
        weChatOpens(WXEntryActivity.class).onResp(launched);
        // Asking with handle 32 hands the kept JSON to that handle.
        WeixinUtils.getLaunchMiniProgramJSON(32);
        assertEquals("{\"errCode\":0,\"extMsg\":\"from-mini\"}", awaitLua(32, 5000));
        // Cleaning drops the kept JSON and leaves the field null.
        WeixinUtils.cleanLaunchMiniProgramJSON();
        assertNull(WeixinUtils.getInstance().launchMiniProgramJSON);

        // scene 1000 reaches the request as a number, and templateId fills templateID.
        WeixinUtils.subscribe("{\"scene\":1000,\"templateId\":\"TPL\",\"reserved\":\"r\"}", 33);
        SubscribeMessage.Req subscribe = (SubscribeMessage.Req) lastSent();
        assertEquals("TPL", subscribe.templateID);
        assertEquals(1000, subscribe.scene);
        SubscribeMessage.Resp subscribed = new SubscribeMessage.Resp();
        subscribed.templateID = "TPL";
        subscribed.scene = 1000;
        subscribed.action = "confirm";
        // The subscribe answer carries action and scene back to handle 33.
        weChatOpens(WXEntryActivity.class).onResp(subscribed);
        JSONObject json = new JSONObject(awaitLua(33, 5000));
        assertEquals("confirm", json.getString("action"));
        assertEquals(1000, json.getInt("scene"));
    }

    @Test
    public void requestsFromWeChatAreKeptAsJsonForLua() throws Exception {
        // onReq is called straight on the activity, and each incoming request overwrites
        // fromWXReqJSON.
        WXEntryActivity entry = weChatOpens(WXEntryActivity.class);
        GetMessageFromWX.Req get = new GetMessageFromWX.Req();
        get.username = "friend";
        entry.onReq(get);
        assertEquals("friend", new JSONObject(WeixinUtils.getInstance().fromWXReqJSON).getString("username"));
        // The activity finishes after an incoming request, just as after an answer.
        assertTrue(entry.isFinishing());

        LaunchFromWX.Req launch = new LaunchFromWX.Req();
        launch.messageExt = "room=8";
        entry.onReq(launch);
        assertEquals("room=8", new JSONObject(WeixinUtils.getInstance().fromWXReqJSON).getString("messageExt"));

        ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
        WXAppExtendObject extend = new WXAppExtendObject();
        extend.extInfo = "room=9";
        // The media message is written as nested JSON; its mediaObject carries mediaType appextend
        // and extInfo.
        show.message = new WXMediaMessage(extend);
        entry.onReq(show);
        // The latest kept request, the show message, goes to handle 41.
        WeixinUtils.getFromWXReqJSON(41);
        JSONObject json = new JSONObject(awaitLua(41, 5000));
        assertEquals("ShowMessageFromWXReq", json.getString("type"));
        JSONObject media = json.getJSONObject("message").getJSONObject("mediaObject");
        assertEquals("appextend", media.getString("mediaType"));
        assertEquals("room=9", media.getString("extInfo"));

        WeixinUtils.cleanFromWXReqJSON();
        WeixinUtils.getFromWXReqJSON(42);
        // After cleaning, awaitLua on handle 42 gives null instead of request JSON.
        assertNull(awaitLua(42, 5000));
    }

    @Test
    public void registerMakesANewApiOnlyWhenTheAppIdChanges() {
        WeixinUtils weixin = WeixinUtils.getInstance();
        weixin.register("wxA");
        IWXAPI first = weixin.wxAPI;
        // Registering the same app id again keeps the existing API object.
        weixin.register("wxA");
        assertSame(first, weixin.wxAPI);
        weixin.register("wxB");
        assertNotSame(first, weixin.wxAPI);
        IWXAPI second = weixin.wxAPI;
        // An empty id differs from wxB, so it also builds a new API.
        weixin.register("");
        assertNotSame(second, weixin.wxAPI);
    }
}
