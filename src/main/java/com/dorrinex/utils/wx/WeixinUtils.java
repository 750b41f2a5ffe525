/*
 * Connects a Cocos2d-x game's Lua scripts to the WeChat open SDK for login, payment, content
 * sharing, mini program launch and one-time subscription messages. A singleton, created lazily,
 * holds the Android activity, the current IWXAPI and the app id it was registered with.
 * getInstance runs init on every call, so a context and an API exist before any request when App
 * supplies a context. Each request is parsed from a JSON string and sent with wxAPI.sendReq on the
 * UI thread, with the Lua handler stored in payCallback or shareCallback. runPayCallback and
 * runLuaCallback pass a result string to that stored handler once and then reset it to -1.
 */
package com.dorrinex.utils.wx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.dorrinex.App;
import com.dorrinex.utils.ToolUtils;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class WeixinUtils {

    /**
     * Default app id. register falls back to it for a null or empty id, and shareMiniProgram,
     * launchMiniProgram and subscribe register it again before each request, so any newAppId
     * applied by an earlier payload is replaced. It is public and not final, so a value set before
     * the first init is the one init registers.
     */
    public static String WX_APP_ID = "YOUR_WX_APP_ID";

    private static WeixinUtils instance = null;
    /**
     * Created by register whenever the app id changes, so it is rebuilt on every switch and is
     * null until the first registration. Each static entry point reaches it through getInstance().
     */
    public IWXAPI wxAPI = null;
    /**
     * Public JSON string that Lua reads through getFromWXReqJSON and that cleanFromWXReqJSON sets
     * back to null.
     */
    public String fromWXReqJSON = null;
    public String launchMiniProgramJSON = null;
    /**
     * Lua function handle for the pending share, launch or subscribe request, or -1 when there is
     * none. Each new request releases the stored handle before it stores its own, so only the most
     * recent request's handler is kept.
     */
    public int shareCallback = -1;

    /**
     * App id that wxAPI was last created for. register compares against it so that it skips
     * rebuilding the API when the id is unchanged.
     */
    private String m_currentAppId = null;

    /**
     * Runs init on every call, so any static entry point also retries setting the context and
     * registering while gameContext is still null.
     */
    public static WeixinUtils getInstance() {
        init();
        return instance;
    }


    /**
     * Activity used to create the API, post work to the UI thread and show toasts. A non-null
     * value is what tells init that registration is done.
     */
    private Cocos2dxActivity gameContext = null;

    /**
     * Registration happens only while gameContext is null, and makes a new API with the context. If
     * App returns no context, the next call tries again.
     */
    public static void init () {
        System.out.println("微信sdk初始化");
        if(instance == null) {
            instance = new WeixinUtils();
        }

        if(WeixinUtils.instance.gameContext == null) {
            WeixinUtils.instance.gameContext = App.getInstance().getContext();

            // If an earlier init got a null context, register has already recorded WX_APP_ID with
            // that null context. Clearing the id forces register to build a new API with the
            // context just obtained.
            WeixinUtils.instance.m_currentAppId = null;
            WeixinUtils.instance.register(WX_APP_ID);
        }
    }

    /**
     * Rebuilds and registers wxAPI only when the resolved id differs from m_currentAppId. For
     * example, with "A" current, register("B") creates a new API for "B", a second register("B")
     * only logs reuse, and register("") falls back to WX_APP_ID and switches again if that differs
     * from "B". The API is created with gameContext, so this must follow init.
     */
    public void register (String appId) {

        Log.i("WeixinUtils", "=> appId = " +appId);
        if (appId == null || appId.isEmpty()) {
            appId = WX_APP_ID;
        }
        boolean isRegister = false;
        if (m_currentAppId == null) {
            m_currentAppId = appId;
            isRegister = true;
        } else {
            if (!m_currentAppId.equals(appId)) {
                m_currentAppId = appId;
                isRegister = true;
            }
        }
        if (isRegister) {
            Log.i("WeixinUtils", "=> register new appId = " +m_currentAppId);
            wxAPI = WXAPIFactory.createWXAPI(gameContext, m_currentAppId);
            // 将该app注册到微信
            wxAPI.registerApp(m_currentAppId);
        } else {
            Log.i("WeixinUtils", "=> use old appId = " +m_currentAppId);
        }
        
    }

    /**
     * Posts to the UI thread only when both the context and the API exist; otherwise it logs and
     * does nothing. When WeChat is not installed it shows a toast and sends nothing, and
     * lua_callback is never stored or run.
     */
    public static void authWithAppId (final int lua_callback, final String appId) {
        System.out.println("=> authWithAppId:appId = " + appId);
        if(WeixinUtils.getInstance().gameContext != null && WeixinUtils.getInstance().wxAPI != null) {
            getInstance().gameContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!WeixinUtils.getInstance().wxAPI.isWXAppInstalled()) {
                        Toast.makeText(WeixinUtils.getInstance().gameContext, "请先安装微信！", Toast.LENGTH_LONG).show();
                    } else {
                        // Registration happens inside the runnable after the install check, so the
                        // sendReq below uses the API for appId even when that differs from the
                        // previous one.
                        WeixinUtils.getInstance().register(appId);
                        try {
                            SendAuth.Req req = new SendAuth.Req();
                            JSONObject json = new JSONObject();
                            // The Lua handle travels in the request's state string instead of in a
                            // field of this class. For example, handle 12 gives the state
                            // {"callback":12}.
                            json.put("callback", lua_callback);
                            req.scope = "snsapi_userinfo";//根据scope信息向用户获取授权
                            req.state = json.toString();
                            System.out.println("调起微信登录");
                            WeixinUtils.getInstance().wxAPI.sendReq(req);
                        } catch (Exception e) {
                            System.out.println("微信验证异常：" + e.toString());
                        }

                    }
                }
            });
        } else {
            System.out.println("未初始化微信sdk");
        }
    }

    /**
     * Same as authWithAppId, with the default WX_APP_ID.
     */
    public static void auth (final int lua_callback) {
        authWithAppId(lua_callback, WX_APP_ID);
    }

    /**
     * Stores funcId as the pay handler before posting, even if WeChat later proves not to be
     * installed. That handler then stays until runPayCallback or another setPayCallback replaces
     * it. info must be JSON with the keys appid, partnerid, prepayid, noncestr, timestamp, package
     * and sign. getString throws on any missing key, so the error is logged and no request is
     * sent.
     */
    public static void pay(final String info, int funcId) {
        if(WeixinUtils.getInstance().gameContext != null && WeixinUtils.getInstance().wxAPI != null) {
            WeixinUtils.getInstance().setPayCallback(funcId);
            getInstance().gameContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!WeixinUtils.getInstance().wxAPI.isWXAppInstalled()) {
                        Toast.makeText(WeixinUtils.getInstance().gameContext, "请先安装微信！", Toast.LENGTH_LONG).show();
                    } else {
                        System.out.println("微信支付json：" + info);
                        try {
                            JSONObject obj = new JSONObject(info);
                            PayReq req = new PayReq();

                            // An optional newAppId switches the registered API before the request
                            // is built. The request's own appId still comes from the appid key.
                            if (obj.has("newAppId")) {
                                WeixinUtils.getInstance().register(obj.getString("newAppId"));
                            }
                            req.appId = obj.getString("appid");
                            req.partnerId = obj.getString("partnerid");
                            req.prepayId = obj.getString("prepayid");
                            req.nonceStr = obj.getString("noncestr");
                            req.timeStamp = obj.getString("timestamp");
                            req.packageValue = obj.getString("package");
                            req.sign = obj.getString("sign");
                            // A fixed marker string carried with every pay request built here.
                            req.extData = "FastPay";

                            //调起微信支付
                            WeixinUtils.getInstance().wxAPI.sendReq(req);
                        } catch (Exception e) {
                            System.out.println("微信支付异常：" + e.toString());
                        }

                    }
                }
            });
        } else {
            System.out.println("未初始化微信sdk");
        }
    }

    /**
     * Lets Lua set the pay handler without sending a request. The previous positive handle is
     * released by setPayCallback.
     */
    public static void addPayCallback(int funcId) {
        WeixinUtils.getInstance().setPayCallback(funcId);
    }

    /**
     * Reads webpageUrl, title, description, thumbFile and scene from the JSON. optString yields an
     * empty string for missing keys, but scene is read with getString, so a payload without it
     * throws, is logged, and sends nothing. Unlike auth and pay, this does not check the context,
     * the API or whether WeChat is installed.
     */
    public static void shareWeb(final String info, final int funcId) {
        System.out.println("微信网站分享");

        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(info);
                    if (obj.has("newAppId")) {
                        WeixinUtils.getInstance().register(obj.getString("newAppId"));
                    }
                    //初始化一个WXWebpageObject对象
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = obj.optString("webpageUrl");
                    //用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = obj.optString("title");
                    msg.description = obj.optString("description");

                    // BitmapFactory.decodeFile returns null when the path is empty or cannot be
                    // decoded. That null is passed straight on as the thumbnail.
                    Bitmap thumb = BitmapFactory.decodeFile(obj.optString("thumbFile"));
                    msg.thumbData = Util.bmpToByteArray(thumb, true);

                    //构造一个Req
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The transaction is the type prefix followed by the current millisecond
                    // count. Two requests of the same type in the same millisecond therefore get
                    // the same string.
                    req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
                    req.message = msg;
                    // Matching ignores case. "Timeline" selects the timeline and "SESSION" selects
                    // a chat session. Any other value, including an empty string, falls through to
                    // favorites.
                    String scene = obj.getString("scene");
                    if (scene.equalsIgnoreCase("timeline")) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline; // WXSceneSession是分享到好友会话；WXSceneTimeline是分享到朋友圈; WXSceneFavorite是收藏
                    } else  if (scene.equalsIgnoreCase("session")) {
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    } else {
                        req.scene = SendMessageToWX.Req.WXSceneFavorite;
                    }

                    // The old handle is released only after the message and scene are built. A
                    // parse failure earlier in the try therefore leaves the previous handler
                    // stored and unreleased.
                    if (WeixinUtils.getInstance().shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(WeixinUtils.getInstance().shareCallback);
                        WeixinUtils.getInstance().shareCallback = -1;
                    }

                    WeixinUtils.getInstance().shareCallback = funcId;

                    WeixinUtils.getInstance().wxAPI.sendReq(req);
                } catch (Exception e) {
                    System.out.println("微信网站分享异常: " + e.toString());
                }

            }
        });

    }

    /**
     * Reads text and scene. The same text fills both the text object and the message description.
     */
    public static void shareText(final String info, final int funcId) {
        System.out.println("微信文本分享");

        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(info);
                    if (obj.has("newAppId")) {
                        WeixinUtils.getInstance().register(obj.getString("newAppId"));
                    }

                    //初始化一个WXTextObject对象
                    WXTextObject textObj = new WXTextObject();
                    // A missing text key gives an empty string rather than an exception.
                    textObj.text = obj.optString("text");
                    //用 WXTextObject 对象初始化一个 WXMediaMessage 对象
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = textObj;
                    msg.description = textObj.text;
                    //构造一个Req
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
                    req.message = msg;
                    String scene = obj.getString("scene");
                    if (scene.equalsIgnoreCase("timeline")) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline; // WXSceneSession是分享到好友会话；WXSceneTimeline是分享到朋友圈; WXSceneFavorite是收藏
                    } else  if (scene.equalsIgnoreCase("session")) {
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    } else {
                        req.scene = SendMessageToWX.Req.WXSceneFavorite;
                    }

                    if (WeixinUtils.getInstance().shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(WeixinUtils.getInstance().shareCallback);
                        WeixinUtils.getInstance().shareCallback = -1;
                    }

                    WeixinUtils.getInstance().shareCallback = funcId;

                    WeixinUtils.getInstance().wxAPI.sendReq(req);
                } catch (Exception e) {
                    System.out.println("微信文本分享异常: " + e.toString());
                }

            }
        });
    }

    /**
     * Loads the full image from filepath and sends it as the image object. It also makes a
     * thumbnail by multiplying both sides by the required scale key. For example, scale 0.1 on a
     * 1080×1920 image gives 108×192, and the (int) cast truncates, so 0.15 × 333 becomes 49. The
     * scaled copy is then JPEG-compressed by compressImage.
     */
    public static void shareImage (final String info, final int funcId) {
        System.out.println("微信图片分享");
        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(info);
                    if (obj.has("newAppId")) {
                        WeixinUtils.getInstance().register(obj.getString("newAppId"));
                    }

                    // A missing or empty filepath makes FileInputStream throw. The error is caught
                    // below and nothing is sent.
                    FileInputStream fis = new FileInputStream(obj.optString("filepath"));
                    Bitmap bm  = BitmapFactory.decodeStream(fis);
                    fis.close();
                    WXImageObject imgObj  = new WXImageObject(bm);

                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = imgObj;

                    double scale = obj.getDouble("scale");
                    int width = (int) (scale * bm.getWidth());
                    int height = (int) (scale * bm.getHeight());
                    Bitmap thumbBmp = compressImage(Bitmap.createScaledBitmap(bm, width, height, false));
                    // The source bitmap is recycled only after both the image object and the
                    // scaled copy have been made from it.
                    bm.recycle();
                    msg.thumbData = Util.bmpToByteArray(thumbBmp, true);  // 图片压缩到32K以下

                    //构造一个Req
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("img"); // transaction字段用于唯一标识一个请求
                    req.message = msg;
                    String scene = obj.getString("scene");
                    if (scene.equalsIgnoreCase("timeline")) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline; // WXSceneSession是分享到好友会话；WXSceneTimeline是分享到朋友圈; WXSceneFavorite是收藏
                    } else  if (scene.equalsIgnoreCase("session")) {
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    } else {
                        req.scene = SendMessageToWX.Req.WXSceneFavorite;
                    }

                    // Same release-then-store order as the other share methods, so this image
                    // request's handler replaces any pending one.
                    if (WeixinUtils.getInstance().shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(WeixinUtils.getInstance().shareCallback);
                        WeixinUtils.getInstance().shareCallback = -1;
                    }

                    WeixinUtils.getInstance().shareCallback = funcId;

                    WeixinUtils.getInstance().wxAPI.sendReq(req);
                } catch (Exception e) {
                    System.out.println("微信图片分享异常: " + e.toString());
                }
            }
        });
    }

    /**
     * Reads musicUrl, title, description, thumbFile and scene. It follows the same parse,
     * scene-mapping and handler-replacement steps as shareWeb.
     */
    public static void shareMusic(final String info, final int funcId) {
        System.out.println("微信音乐分享");
        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(info);
                    if (obj.has("newAppId")) {
                        WeixinUtils.getInstance().register(obj.getString("newAppId"));
                    }
                    //初始化一个WXMusicObject对象
                    WXMusicObject music = new WXMusicObject();
                    music.musicUrl = obj.optString("musicUrl");
                    //用 WXMusicObject 对象初始化一个 WXMediaMessage 对象
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = music;
                    msg.title = obj.optString("title");
                    msg.description = obj.optString("description");

                    // As in shareWeb, an undecodable thumbFile yields a null bitmap that is passed
                    // on unchanged.
                    Bitmap thumb = BitmapFactory.decodeFile(obj.optString("thumbFile"));
                    msg.thumbData = Util.bmpToByteArray(thumb, true);

                    //构造一个Req
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("music"); // transaction字段用于唯一标识一个请求
                    req.message = msg;
                    String scene = obj.getString("scene");
                    if (scene.equalsIgnoreCase("timeline")) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline; // WXSceneSession是分享到好友会话；WXSceneTimeline是分享到朋友圈; WXSceneFavorite是收藏
                    } else  if (scene.equalsIgnoreCase("session")) {
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    } else {
                        req.scene = SendMessageToWX.Req.WXSceneFavorite;
                    }
                    if (WeixinUtils.getInstance().shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(WeixinUtils.getInstance().shareCallback);
                        WeixinUtils.getInstance().shareCallback = -1;
                    }
                    WeixinUtils.getInstance().shareCallback = funcId;
                    WeixinUtils.getInstance().wxAPI.sendReq(req);
                } catch (Exception e) {
                    System.out.println("微信音乐分享异常: " + e.toString());
                }
            }
        });
    }

    /**
     * Reads videoUrl, title, description, thumbFile and scene. Apart from the media object, it
     * follows the same steps as shareWeb.
     */
    public static void shareVideo(final String info, final int funcId) {
        System.out.println("微信视频分享");
        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(info);
                    if (obj.has("newAppId")) {
                        WeixinUtils.getInstance().register(obj.getString("newAppId"));
                    }
                    //初始化一个WXVideoObject对象
                    WXVideoObject video = new WXVideoObject();
                    video.videoUrl = obj.optString("videoUrl");
                    //用 WXVideoObject 对象初始化一个 WXMediaMessage 对象
                    WXMediaMessage msg = new WXMediaMessage(video);
                    msg.title = obj.optString("title");
                    msg.description = obj.optString("description");

                    Bitmap thumb = BitmapFactory.decodeFile(obj.optString("thumbFile"));
                    msg.thumbData = Util.bmpToByteArray(thumb, true);

                    //构造一个Req
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("video"); // transaction字段用于唯一标识一个请求
                    req.message = msg;
                    String scene = obj.getString("scene");
                    if (scene.equalsIgnoreCase("timeline")) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline; // WXSceneSession是分享到好友会话；WXSceneTimeline是分享到朋友圈; WXSceneFavorite是收藏
                    } else  if (scene.equalsIgnoreCase("session")) {
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    } else {
                        req.scene = SendMessageToWX.Req.WXSceneFavorite;
                    }
                    if (WeixinUtils.getInstance().shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(WeixinUtils.getInstance().shareCallback);
                        WeixinUtils.getInstance().shareCallback = -1;
                    }

                    WeixinUtils.getInstance().shareCallback = funcId;

                    WeixinUtils.getInstance().wxAPI.sendReq(req);
                } catch (Exception e) {
                    System.out.println("微信视频分享异常: " + e.toString());
                }
            }
        });
    }

    /**
     * Always registers WX_APP_ID first and never reads newAppId. A mini program share therefore
     * uses the default app even if an earlier payload switched away from it.
     */
    public static void shareMiniProgram(final String info, final int funcId) {
        System.out.println("微信分享小程序");
        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WeixinUtils.getInstance().register(WX_APP_ID);
                try {
                    JSONObject obj = new JSONObject(info);
                    WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
                    miniProgramObj.webpageUrl = obj.optString("webpageUrl");
                    miniProgramObj.userName = obj.optString("userName");     // 小程序原始id
                    miniProgramObj.path = obj.optString("path");            //小程序页面路径
                    // A missing miniprogramType gives optInt 0, which selects the release type.
                    // Values other than 0, 1 and 2 leave the object's own default.
                    switch (obj.optInt("miniprogramType")) {
                        case 0:
                            miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 可选 0-正式版 1-测试版 2-体验版
                            break;
                        case 1:
                            miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_TEST;// 可选 0-正式版 1-测试版 2-体验版
                            break;
                        case 2:
                            miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW;// 可选 0-正式版 1-测试版 2-体验版
                            break;
                        default:
                            break;
                    }

                    WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
                    msg.title = obj.optString("title");// 小程序消息title
                    msg.description = obj.optString("description");// 小程序消息desc

                    Bitmap thumb = null;
                    // The thumbnail is optional here. Without a thumbFile key, thumbData is never
                    // set.
                    if (obj.has("thumbFile")) {
                        thumb = BitmapFactory.decodeFile(obj.optString("thumbFile"));
                        msg.thumbData = Util.bmpToByteArray(thumb, true);
                    }

                    //构造一个Req
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("miniProgram"); // transaction字段用于唯一标识一个请求
                    req.message = msg;
                    String scene = obj.getString("scene");
                    if (scene.equalsIgnoreCase("timeline")) {
                        req.scene = SendMessageToWX.Req.WXSceneTimeline; // WXSceneSession是分享到好友会话；WXSceneTimeline是分享到朋友圈; WXSceneFavorite是收藏
                    } else  if (scene.equalsIgnoreCase("session")) {
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                    } else {
                        req.scene = SendMessageToWX.Req.WXSceneFavorite;
                    }

                    if (WeixinUtils.getInstance().shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(WeixinUtils.getInstance().shareCallback);
                        WeixinUtils.getInstance().shareCallback = -1;
                    }
                    WeixinUtils.getInstance().shareCallback = funcId;
                    WeixinUtils.getInstance().wxAPI.sendReq(req);
                } catch (JSONException e) {
                    System.out.println("微信分享小程序异常: " + e.toString());
                }
            }
        });
    }

    /**
     * Registers WX_APP_ID, then builds a launch request from userName, path and miniprogramType,
     * with the same 0/1/2 mapping as shareMiniProgram.
     */
    public static void launchMiniProgram(final String info, final int funcId) {
        System.out.println("微信拉起小程序");
        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WeixinUtils.getInstance().register(WX_APP_ID);
                try {
                    JSONObject obj = new JSONObject(info);
                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                    req.userName = obj.optString("userName"); // 填小程序原始id
                    req.path = obj.optString("path");                  //拉起小程序页面的可带参路径
                    switch (obj.optInt("miniprogramType")) {
                        case 0:
                            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开开发版，体验版和正式版
                            break;
                        case 1:
                            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
                            break;
                        case 2:
                            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
                            break;
                        default:
                            break;
                    }

                    // Launching shares the shareCallback slot with sharing and subscribing.
                    // Starting a launch releases any pending share or subscribe handler and takes
                    // its place.
                    if (WeixinUtils.getInstance().shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(WeixinUtils.getInstance().shareCallback);
                        WeixinUtils.getInstance().shareCallback = -1;
                    }
                    WeixinUtils.getInstance().shareCallback = funcId;
                    WeixinUtils.getInstance().wxAPI.sendReq(req);
                } catch (Exception e) {
                    System.out.println("微信拉起小程序异常: " + e.toString());
                }
            }
        });
    }

    /**
     * Builds a one-time subscribe request from scene, templateId and reserved. Missing keys give 0
     * or an empty string instead of errors.
     */
    public static void subscribe(final String info, final int funcId) {
        System.out.println("一次性订阅消息");
        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WeixinUtils.getInstance().register(WX_APP_ID);
                try {
                    JSONObject obj = new JSONObject(info);
                    final SubscribeMessage.Req subscribeMsg = new SubscribeMessage.Req();
                    subscribeMsg.scene = obj.optInt("scene");
                    subscribeMsg.templateID = obj.optString("templateId");
                    subscribeMsg.reserved = obj.optString("reserved");

                    // Same single slot as the share and launch methods, so this subscribe
                    // request's handler replaces whatever was pending.
                    if (WeixinUtils.getInstance().shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(WeixinUtils.getInstance().shareCallback);
                        WeixinUtils.getInstance().shareCallback = -1;
                    }

                    WeixinUtils.getInstance().shareCallback = funcId;
                    WeixinUtils.getInstance().wxAPI.sendReq(subscribeMsg);
                } catch (Exception e) {
                    System.out.println("微信一次性订阅异常: " + e.toString());
                }
            }
        });
    }

    /**
     * Passes the current value, which may be null, to the Lua function without clearing it. A
     * second call returns the same string until cleanFromWXReqJSON runs.
     */
    public static void getFromWXReqJSON(int callback) {
        ToolUtils.getInstance().runLuaFunc(callback, getInstance().fromWXReqJSON);
    }

    public static void cleanFromWXReqJSON() {
        getInstance().fromWXReqJSON = null;
    }

    /**
     * Like getFromWXReqJSON, it reads launchMiniProgramJSON without clearing it.
     * cleanLaunchMiniProgramJSON does the reset.
     */
    public static void getLaunchMiniProgramJSON(int callback) {
        ToolUtils.getInstance().runLuaFunc(callback, getInstance().launchMiniProgramJSON);
    }

    public static void cleanLaunchMiniProgramJSON() {
        getInstance().launchMiniProgramJSON = null;
    }

    private static String buildTransaction(final String type) {
        // A null type yields only the millisecond count, with no prefix.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    // Lowers JPEG quality step by step until the image is at most 32 KB
    private static Bitmap compressImage(Bitmap image) {

        // Quality starts at 100 and falls by 10 on each pass. The size test uses integer division,
        // so up to 33,791 bytes still passes as 32: 33,791 / 1024 truncates to 32. The encoded
        // bytes are decoded back into a new bitmap, so the caller receives pixels with JPEG
        // artifacts, not the compressed bytes.
        int options = 100;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        while ( baos.toByteArray().length / 1024 > 32) {
            options -= 10;
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }

        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(isBm, null, null);
    }


    /**
     * Lua handle for the pending payment result, or -1 when there is none.
     */
    private int payCallback = -1;
    public void setPayCallback(int value)
    {
        // Only positive handles are released. A stored 0 or negative value is overwritten without
        // a release call.
        if(payCallback > 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(payCallback);
            payCallback = -1;
        }
        payCallback = value;
    }

    public int getPayCallback() {
        return payCallback;
    }

    /**
     * Passes ret to the stored handler once and then resets it to -1. A later result that arrives
     * with no new handler set goes to runLuaFunc with -1.
     */
    public void runPayCallback(String ret)
    {

        Log.i("WeixinUtils", "payCallback = " + payCallback);
        ToolUtils.getInstance().runLuaFunc(payCallback, ret);
        payCallback = -1;
    }

    /**
     * Delivers a result to the single handler shared by share, launch and subscribe requests. It
     * then clears the slot so that the next request stores its own handler without releasing this
     * one.
     */
    public void runLuaCallback(String strJson){
        ToolUtils.getInstance().runLuaFunc(shareCallback, strJson);
        shareCallback = -1;
    }
}
