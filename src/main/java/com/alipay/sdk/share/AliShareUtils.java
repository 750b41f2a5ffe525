/*
 * Bridges share requests coming from Lua to the Alipay share SDK. Each public static send method
 * takes a JSON string plus a Lua function id. It calls init to set up the shared singleton and its
 * activity, then posts its work to the UI thread. There it checks that Alipay is installed, builds
 * an APMediaMessage around one media object, swaps the stored Lua callback for the new id and
 * sends the request. A later result goes back to Lua through runLuaCallback, which consumes that
 * one stored id; the singleton's callback slot and activity are the only state the methods share.
 */
package com.alipay.sdk.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.alipay.share.sdk.openapi.APAPIFactory;
import com.alipay.share.sdk.openapi.APImageObject;
import com.alipay.share.sdk.openapi.APMediaMessage;
import com.alipay.share.sdk.openapi.APTextObject;
import com.alipay.share.sdk.openapi.APWebPageObject;
import com.alipay.share.sdk.openapi.IAPApi;
import com.alipay.share.sdk.openapi.SendMessageToZFB;
import com.dorrinex.App;
import com.dorrinex.utils.ToolUtils;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AliShareUtils {

    /**
     * Created lazily by init; every entry point reaches it through init first, so the static send
     * methods never see it null.
     */
    private static AliShareUtils instance = null;

    /**
     * Passed as the app id to every createZFBApi call. Because it is a mutable static, any
     * assignment must happen before a send runs to take effect.
     */
    public static String APPID = "YOUR_ALIPAY_APP_ID";

    // lua回调函数
    private int shareCallback = -1;
    /**
     * Delivers a share result to Lua on the GL thread at most once: the function is released and
     * the slot reset to -1, so any later result is dropped until a new share stores another funcId.
     */
    public void runLuaCallback(String strJson) {
        // The send methods store a funcId only after the install check and JSON parsing succeed. A
        // failed send therefore leaves whatever id was stored before.
        if (shareCallback != -1) {
            ToolUtils.getInstance().runLuaFunc(shareCallback, strJson);
            shareCallback = -1;
        }
    }

    /**
     * Calls init on every access, so a context that was unavailable at first is picked up on a
     * later call, and the same instance is always returned.
     */
    public static AliShareUtils getInstance() {
        init();
        return instance;
    }

    private Cocos2dxActivity gameContext = null;
    /**
     * The two checks are independent: the instance is created once, but gameContext is retried on
     * each call while it is still null.
     */
    private static void init() {
        if (instance == null){
            instance = new AliShareUtils();
        }
        if (instance.gameContext == null){
            instance.gameContext = App.getInstance().getContext();
        }
    }

    // 分享网页链接
    public static void sendWebByUrl(final String info, int funcId){
        // Must run before instance.gameContext is dereferenced below, since the first call to any
        // send method may be the one that creates the singleton.
        init();
        System.out.println("AliShareUtils sendWebByUrl");
        // The SDK calls and Toast run on the UI thread, so everything inside, including the
        // callback swap, is ordered with the other send methods' runnables.
        instance.gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPApi api = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
                boolean isZFBAppInstalled = api.isZFBAppInstalled();
                // Returning here happens before the callback swap, so this funcId is never stored
                // or called, and any earlier pending id stays in place.
                if (!isZFBAppInstalled){
                    Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    // Only malformed JSON throws; optString returns an empty string and optInt
                    // returns 0 for missing keys, so absent fields still produce a request.
                    JSONObject obj = new JSONObject(info);
                    APWebPageObject webPageObject = new APWebPageObject();
                    // The key is read as "wepageUrl" exactly, so the caller's JSON must use that
                    // spelling.
                    webPageObject.webpageUrl = obj.optString("wepageUrl");

                    APMediaMessage webMessage = new APMediaMessage();
                    webMessage.mediaObject = webPageObject;
                    webMessage.title = obj.optString("title");
                    webMessage.description = obj.optString("desc");
                    webMessage.thumbUrl = obj.optString("thumbUrl");

                    SendMessageToZFB.Req webReq = new SendMessageToZFB.Req();
                    webReq.message = webMessage;
                    // The transaction is "WebShare" followed by the current millisecond count,
                    // which gives each request a distinct tag.
                    webReq.transaction = "WebShare" + System.currentTimeMillis();

                    // Only a scene value of exactly 1 selects scene 1; a missing, non-numeric or
                    // other value such as 2 falls to 0.
                    if (obj.optInt("scene") == 1){
                        webReq.scene = 1;
                    }else{
                        webReq.scene = 0;
                    }
                    //先删除之前的回调
                    if (instance.shareCallback != -1) {
                        // The old function is released before the slot is overwritten, so the
                        // Lua-side reference it held is not left behind when a new share starts.
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(instance.shareCallback);
                        instance.shareCallback = -1;
                    }
                    //保存新的回调
                    instance.shareCallback = funcId;
                    api.sendReq(webReq);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    //分享网站封面
    public static void sendWebByData(final String info, int funcId){
        init();
        System.out.println("AliShareUtils sendWebByData");
        instance.gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPApi api = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
                boolean isZFBAppInstalled = api.isZFBAppInstalled();
                if (!isZFBAppInstalled){
                    Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    JSONObject obj = new JSONObject(info);
                    APWebPageObject webPageObject = new APWebPageObject();
                    webPageObject.webpageUrl = obj.optString("wepageUrl");

                    APMediaMessage webMessage = new APMediaMessage();
                    webMessage.mediaObject = webPageObject;
                    webMessage.title = obj.optString("title");
                    webMessage.description = obj.optString("desc");
                    // Unlike sendWebByUrl, the thumbnail comes from a local file path decoded into
                    // a Bitmap here, not from a URL handed to the SDK.
                    Bitmap thumb = BitmapFactory.decodeFile(obj.optString("thumbFile"));
                    webMessage.setThumbImage(thumb);

                    SendMessageToZFB.Req webReq = new SendMessageToZFB.Req();
                    webReq.message = webMessage;
                    webReq.transaction = "WebShare" + System.currentTimeMillis();

                    if (obj.optInt("scene") == 1){
                        webReq.scene = 1;
                    }else{
                        webReq.scene = 0;
                    }
                    //先删除之前的回调
                    if (instance.shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(instance.shareCallback);
                        instance.shareCallback = -1;
                    }
                    //保存新的回调
                    instance.shareCallback = funcId;
                    api.sendReq(webReq);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    //分享文字
    public static void sendText(final String info, int funcId){
        init();
        System.out.println("AliShareUtils sendText");
        instance.gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPApi api = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
                boolean isZFBAppInstalled = api.isZFBAppInstalled();
                if (!isZFBAppInstalled){
                    Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    JSONObject obj = new JSONObject(info);
                    APTextObject textObject = new APTextObject();
                    textObject.text = obj.optString("text");

                    APMediaMessage mediaMessage = new APMediaMessage();
                    mediaMessage.mediaObject = textObject;

                    SendMessageToZFB.Req req = new SendMessageToZFB.Req();

                    req.message = mediaMessage;

                    // Text shares always use scene 0 and set no transaction, unlike the other send
                    // methods.
                    req.scene = 0;

                    //先删除之前的回调
                    if (instance.shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(instance.shareCallback);
                        instance.shareCallback = -1;
                    }
                    //保存新的回调
                    instance.shareCallback = funcId;

                    api.sendReq(req);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    //分享图片
    public static void sendPhotoByData(final String info, int funcId){
        init();
        System.out.println("AliShareUtils sendPhotoByData");
        instance.gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPApi api = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
                boolean isZFBAppInstalled = api.isZFBAppInstalled();
                if (!isZFBAppInstalled){
                    Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    JSONObject obj = new JSONObject(info);
                    String path = obj.optString("filepath");
                    File file = new File(path);
                    // The file check comes before the callback swap, so a missing image toasts and
                    // returns without keeping this funcId.
                    if (!file.exists()) {
                        Toast.makeText(instance.gameContext, "图片不存在", Toast.LENGTH_LONG).show();
                        return;
                    }
                    APImageObject imageObject = new APImageObject();
                    // The image is referenced by its local path; sendPhotoByUrl instead sets
                    // imageUrl and does no existence check.
                    imageObject.setImagePath(path);
                    APMediaMessage mediaMessage = new APMediaMessage();
                    mediaMessage.mediaObject = imageObject;



                    SendMessageToZFB.Req req = new SendMessageToZFB.Req();
                    req.message = mediaMessage;
                    // Image shares use the "ImageShare" prefix, which separates their transactions
                    // from the "WebShare" requests above.
                    req.transaction = "ImageShare" + System.currentTimeMillis();

                    //先删除之前的回调
                    if (instance.shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(instance.shareCallback);
                        instance.shareCallback = -1;
                    }
                    //保存新的回调
                    instance.shareCallback = funcId;

                    api.sendReq(req);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    //分享网络图片
    public static void sendPhotoByUrl(final String info, int funcId){
        init();
        System.out.println("AliShareUtils sendPhotoByUrl");
        instance.gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPApi api = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
                boolean isZFBAppInstalled = api.isZFBAppInstalled();
                if (!isZFBAppInstalled){
                    Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    JSONObject obj = new JSONObject(info);
                    String imageUrl = obj.optString("imageUrl");
                    APImageObject imageObject = new APImageObject();
                    // Any string, including the empty string from a missing "imageUrl" key, is
                    // passed to the SDK unchecked.
                    imageObject.imageUrl = imageUrl;
                    APMediaMessage mediaMessage = new APMediaMessage();
                    mediaMessage.mediaObject = imageObject;

                    SendMessageToZFB.Req req = new SendMessageToZFB.Req();
                    req.message = mediaMessage;
                    req.transaction = "ImageShare" + System.currentTimeMillis();

                    //先删除之前的回调
                    if (instance.shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(instance.shareCallback);
                        instance.shareCallback = -1;
                    }
                    //保存新的回调
                    instance.shareCallback = funcId;
                    api.sendReq(req);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
