/*
 * Connects a Cocos2d-x Lua game to the Alipay payment, authorization and share SDKs through a
 * lazily created singleton that holds the game activity. Payment and authorization run the
 * blocking SDK call on a new worker thread. They then post the result map to a Handler, which
 * forwards it to the Lua function id saved beforehand and shows a toast. Each share method moves
 * onto the UI thread, checks that the Alipay app is installed, builds a request from a JSON string
 * and sends it. The Lua id goes into one shared slot that runLuaCallback later fires and clears.
 */
package com.alipay.sdk.pay;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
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
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AlipayUtils {

    /**
     * Message code telling handleMessage that msg.obj holds a pay result map; SDK_AUTH_FLAG below
     * marks an auth result map.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    /**
     * Lua function ids waiting for the pay and auth results; -1 means none is pending. Each is one
     * static slot, so a second payV2 before the first result arrives replaces the id, and the
     * handler resets it to -1 after one call.
     */
    private static int s_payfuncId = -1;
    private static int s_authfuncId = -1;
    private static AlipayUtils instance = null;
    /**
     * App id handed to APAPIFactory.createZFBApi by every share method.
     */
    public static String APPID = "YOUR_ALIPAY_APP_ID";
    /**
     * Lua id for the pending share result, shared by all five share methods; -1 means none. A new
     * share releases the previous id through Cocos2dxLuaJavaBridge before storing its own.
     */
    private int shareCallback = -1;
    private Cocos2dxActivity gameContext = null;

    /**
     * Always goes through init, so the instance and its activity are set before being returned.
     */
    public static AlipayUtils getInstance() {
        init();
        return instance;
    }

    public static void init() {
        if (instance == null) {
            instance = new AlipayUtils();
        }
        // Checked apart from the instance, so a context that was null at first creation is fetched
        // again on the next call.
        if (instance.gameContext == null) {
            instance.gameContext = App.getInstance().getContext();
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the singleton, so
     * handleMessage runs there, not on the worker threads that post to it.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the map returned by PayTask.payV2 on the worker thread.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Lua receives only the status, wrapped as a small JSON string; for example,
                    // status 6001 becomes {"resultStatus":"6001"}. The slot is then cleared to -1.
                    ToolUtils.getInstance().runLuaFunc(s_payfuncId, "{\"resultStatus\":\"" + resultStatus + "\"}");
                    s_payfuncId = -1;

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(instance.gameContext, "支付成功", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        // "8000"代表支付结果还在等待确认
                        Toast.makeText(instance.gameContext, "支付宝：" + resultStatus + "," +
                                "支付结果确认中", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "4000")) {
                        // "4000"代表订单支付失败
                        Toast.makeText(instance.gameContext, "支付宝：" + resultStatus + "," +
                                "订单支付失败", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        // "6001"代表用户中途取消
                        Toast.makeText(instance.gameContext, "支付取消", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "6002")) {
                        // "6002"代表网络连接出错
                        Toast.makeText(instance.gameContext, "支付宝：" + resultStatus + "," +
                                "网络连接出错", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "6004")) {
                        // "6004"代表支付结果未知
                        Toast.makeText(instance.gameContext, "支付宝：" + resultStatus + "," +
                                "支付结果未知，如已付款但未收到金币，请联系客服查询", Toast.LENGTH_LONG).show();
                    } else {
                        // 其他值为支付出错
                        Toast.makeText(instance.gameContext, "支付宝支付出错，" +
                                "错误代码：[" + resultStatus + "]，请联系支付宝查询", Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    ToolUtils.getInstance().runLuaFunc(s_authfuncId, authResult.toString());
                    s_authfuncId = -1;
                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(instance.gameContext, "授权成功", Toast.LENGTH_SHORT).show();
                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(instance.gameContext, "授权失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                // Messages with any other what value are ignored.
                default:
                    break;
            }
        }
    };

    /**
     * 支付宝支付业务
     */
    public static void payV2(final String orderInfo, int funcId) {
        // Stored before the thread starts, so the id is in place when the handler receives the
        // result.
        s_payfuncId = funcId;
        // PayTask.payV2 blocks until the Alipay flow finishes, so it runs on a new thread and
        // hands its result map back through mHandler as an SDK_PAY_FLAG message.
        Runnable payRunnable = new Runnable() {
            public void run() {
                PayTask alipay = new PayTask(getInstance().gameContext);
                Map<String, String> result = alipay.payV2(orderInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                getInstance().mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 支付宝账户授权业务
     */
    public static void authV2(final String authInfo, int funcId) {
        // Same pattern as payV2: the id is stored first, AuthTask.authV2 runs on a new thread, and
        // the result is posted as an SDK_AUTH_FLAG message.
        s_authfuncId = funcId;
        Runnable authRunnable = new Runnable() {
            public void run() {
                AuthTask authTask = new AuthTask(getInstance().gameContext);
                Map<String, String> result = authTask.authV2(authInfo, true);
                Message msg = new Message();
                msg.what = SDK_AUTH_FLAG;
                msg.obj = result;
                getInstance().mHandler.sendMessage(msg);
            }
        };
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    /**
     * Fires the stored share callback at most once: it is called on the GL thread, released, then
     * cleared to -1.
     * With no pending callback this does nothing.
     */
    public void runLuaCallback(String strJson) {

        if (shareCallback != -1) {
            ToolUtils.getInstance().runLuaFunc(shareCallback, strJson);
            // Cleared after the call, so a later share call finds -1 and does not pass this id to
            // releaseLuaFunction.
            shareCallback = -1;
        }
    }

    /**
     * Shares a web page whose thumbnail is given by URL. info is a JSON string read with
     * optString, so missing keys become empty strings. The keys used are wepageUrl, title, desc,
     * thumbUrl and scene.
     */
    public static void sendWebByUrl(final String info, final int funcId) {
        System.out.println("alipayUtils sendWebByUrl");
        // All SDK work is posted to the activity's UI thread, so this method returns before the
        // request is built.
        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPApi api = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
                // Without the Alipay app, the method only shows a toast and returns. Any previous
                // shareCallback stays untouched and funcId is never stored.
                if (!api.isZFBAppInstalled()) {
                    Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject obj = null;
                try {
                    obj = new JSONObject(info);
                    APWebPageObject webPageObject = new APWebPageObject();
                    webPageObject.webpageUrl = obj.optString("wepageUrl");
                    APMediaMessage webMessage = new APMediaMessage();
                    webMessage.mediaObject = webPageObject;
                    webMessage.title = obj.optString("title");
                    webMessage.description = obj.optString("desc");

                    webMessage.thumbUrl = obj.optString("thumbUrl");

                    SendMessageToZFB.Req webReq = new SendMessageToZFB.Req();
                    webReq.message = webMessage;
                    // The transaction tag is the prefix followed by the current millisecond count.
                    webReq.transaction = "WebShare" + System.currentTimeMillis();
                    // optInt yields 0 for a missing or non-numeric scene, and only exactly 1
                    // selects scene 1; for example, scene 2 and an absent scene both send 0.
                    if (obj.optInt("scene") == 1) {
                        webReq.scene = 1;
                    } else {
                        webReq.scene = 0;
                    }
                    // The earlier pending id is released before it is overwritten, so only one Lua
                    // function is held at a time.
                    if (instance.shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(instance.shareCallback);
                        instance.shareCallback = -1;
                    }
                    instance.shareCallback = funcId;
                    // funcId is stored before sendReq, so the slot already holds it when a result
                    // reaches runLuaCallback.
                    api.sendReq(webReq);

                } catch (JSONException e) {
                    // A malformed info string only prints the trace. No request is sent, and
                    // funcId is neither stored nor released.
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Same flow as sendWebByUrl, but the thumbnail is decoded from the local file named by
     * thumbFile.
     */
    public static void sendWebByData(final String info, final int funcId) {
        System.out.println("alipayUtils sendWebByData");
        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPApi api = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
                if (!api.isZFBAppInstalled()) {
                    Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject obj = null;
                try {
                    obj = new JSONObject(info);
                    APWebPageObject webPageObject = new APWebPageObject();
                    webPageObject.webpageUrl = obj.optString("wepageUrl");
                    APMediaMessage webMessage = new APMediaMessage();
                    webMessage.mediaObject = webPageObject;
                    webMessage.title = obj.optString("title");
                    webMessage.description = obj.optString("desc");
                    // decodeFile returns null when the path is empty, missing or not a decodable
                    // image, and that null is passed to setThumbImage as is.
                    Bitmap thumb = BitmapFactory.decodeFile(obj.optString("thumbFile"));
                    webMessage.setThumbImage(thumb);

                    SendMessageToZFB.Req webReq = new SendMessageToZFB.Req();
                    webReq.message = webMessage;
                    webReq.transaction = "WebShare" + System.currentTimeMillis();
                    if (obj.optInt("scene") == 1) {
                        webReq.scene = 1;
                    } else {
                        webReq.scene = 0;
                    }
                    if (instance.shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(instance.shareCallback);
                        instance.shareCallback = -1;
                    }
                    instance.shareCallback = funcId;
                    api.sendReq(webReq);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Shares plain text from the text key. The scene is fixed at 0 and no transaction tag is set.
     */
    public static void sendText(final String info, final int funcId) {
        System.out.println("alipayUtils sendText");
        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same guard as the other share methods: no Alipay app means a toast and an early
                // return.
                IAPApi api = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
                if (!api.isZFBAppInstalled()) {
                    Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject obj = null;
                try {
                    obj = new JSONObject(info);
                    APTextObject textObject = new APTextObject();
                    textObject.text = obj.optString("text");

                    APMediaMessage mediaMessage = new APMediaMessage();
                    mediaMessage.mediaObject = textObject;

                    SendMessageToZFB.Req req = new SendMessageToZFB.Req();
                    req.message = mediaMessage;
                    req.scene = 0;
                    if (instance.shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(instance.shareCallback);
                        instance.shareCallback = -1;
                    }
                    instance.shareCallback = funcId;
                    api.sendReq(req);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Shares a local image whose path comes from the filepath key.
     */
    public static void sendPhotoByData(final String info, final int funcId) {
        System.out.println("alipayUtils sendPhotoByData");
        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPApi api = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
                if (!api.isZFBAppInstalled()) {
                    Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject obj = null;
                try {
                    obj = new JSONObject(info);
                    String path = obj.optString("filepath");
                    File file = new File(path);
                    // A missing file shows a toast and returns before the callback slot is
                    // touched, so funcId is never stored. An absent key gives an empty path, which
                    // also fails this check.
                    if (!file.exists()) {
                        Toast.makeText(instance.gameContext, "图片不存在", Toast.LENGTH_LONG).show();
                        return;
                    }
                    APImageObject imageObject = new APImageObject();
                    // The image is passed by path, so the file must still exist when the SDK reads
                    // it.
                    imageObject.setImagePath(path);

                    APMediaMessage mediaMessage = new APMediaMessage();
                    mediaMessage.mediaObject = imageObject;

                    SendMessageToZFB.Req req = new SendMessageToZFB.Req();
                    req.message = mediaMessage;
                    req.transaction = "ImageShare" + System.currentTimeMillis();
                    if (instance.shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(instance.shareCallback);
                        instance.shareCallback = -1;
                    }
                    instance.shareCallback = funcId;
                    api.sendReq(req);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Shares an image by URL from the imageUrl key. No scene is set on this request and no
     * existence check is made.
     */
    public static void sendPhotoByUrl(final String info, final int funcId) {
        System.out.println("alipayUtils sendPhotoByUrl");
        getInstance().gameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPApi api = APAPIFactory.createZFBApi(instance.gameContext, APPID, false);
                if (!api.isZFBAppInstalled()) {
                    Toast.makeText(instance.gameContext, "请先安装支付宝！", Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject obj = null;
                try {
                    obj = new JSONObject(info);
                    String imageUrl = obj.optString("imageUrl");
                    APImageObject imageObject = new APImageObject();
                    // An absent imageUrl key leaves an empty string here, which is sent as is.
                    imageObject.imageUrl = imageUrl;

                    APMediaMessage mediaMessage = new APMediaMessage();
                    mediaMessage.mediaObject = imageObject;

                    SendMessageToZFB.Req req = new SendMessageToZFB.Req();
                    req.message = mediaMessage;
                    req.transaction = "ImageShare" + System.currentTimeMillis();
                    if (instance.shareCallback != -1) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(instance.shareCallback);
                        instance.shareCallback = -1;
                    }
                    // Same single-slot rule as the other shares: the old id is released above and
                    // this one replaces it before sendReq.
                    instance.shareCallback = funcId;
                    api.sendReq(req);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }


}
