/*
 * Alipay share entry point. onCreate and onNewIntent both pass their intent to the share API,
 * which reports the outcome through onResp. onResp shows a toast for the result code, sends a JSON
 * summary to the Lua callbacks and closes the activity. The app id is loaded from preferences
 * before the API object is created.
 */
package com.dorrinex.ddz.apshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.alipay.sdk.pay.AlipayUtils;
import com.alipay.sdk.share.AliShareUtils;
import com.alipay.share.sdk.openapi.APAPIFactory;
import com.alipay.share.sdk.openapi.BaseReq;
import com.alipay.share.sdk.openapi.BaseResp;
import com.alipay.share.sdk.openapi.IAPAPIEventHandler;
import com.alipay.share.sdk.openapi.IAPApi;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareEntryActivity extends Activity implements IAPAPIEventHandler {
    private IAPApi api;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must come before createZFBApi, which reads AliShareUtils.APPID.
        initAppId();
        api = APAPIFactory.createZFBApi(this, AliShareUtils.APPID, false);

        Intent intent = this.getIntent();
        api.handleIntent(intent, this);
    }

    // 从配置中读取保存的分享appId，没有则沿用当前值
    private void initAppId(){
        SharedPreferences sp = getSharedPreferences("share_config", Context.MODE_PRIVATE);
        // APPID is a static field, so the loaded value also replaces it for every other user of
        // AliShareUtils.
        AliShareUtils.APPID = sp.getString("appId", AliShareUtils.APPID);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        // Reuses the api from onCreate. setIntent runs first, so getIntent matches the intent
        // being handled.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        System.out.println("baseResp.errCode = " + baseResp.errCode);

        // org.json drops a key whose value is put as null, so a null errStr or transaction leaves
        // that key out of the JSON.
        JSONObject jsonData = new JSONObject();
        try{
            jsonData.put("errCode",baseResp.errCode);
            jsonData.put("errStr",baseResp.errStr);
            jsonData.put("transaction",baseResp.transaction);
            // 0 shows success and -2 shows cancelled; -3, -4 and every other code, such as 5, fall
            // through to the failure toast.
            switch (baseResp.errCode) {
                case 0:
                    //分享成功处理
                    Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
                    break;
                case -2:
                    //用户取消分享处理
                    Toast.makeText(this, "分享取消", Toast.LENGTH_LONG).show();
                    break;
                case -3:
                    //分享失败处理
                    Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
                    break;
                case -4:
                    //分享失败处理
                    Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
                    break;
            }

            // Lua receives the errCode, errStr and transaction as JSON, through whichever of the
            // two share classes holds a handle. It is skipped if building the JSON throws.
            AliShareUtils.getInstance().runLuaCallback(jsonData.toString());
            AlipayUtils.getInstance().runLuaCallback(jsonData.toString());

        }catch (JSONException e){
            e.printStackTrace();
        }
        // Sits outside the try, so it runs even when a JSONException skipped the Lua callbacks.
        this.finish();
    }

}
