/*
 * Handles WeChat Pay results. Each incoming intent, including one delivered to an existing
 * instance, goes to this activity's own API object, and onResp forwards the payment error code to
 * WeixinUtils as a small JSON string before showing a toast and closing.
 */
package com.dorrinex.ddz.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dorrinex.utils.wx.WeixinUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private IWXAPI api;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	// Builds its own IWXAPI from WX_APP_ID instead of using the shared WeixinUtils instance.
    	api = WXAPIFactory.createWXAPI(this, WeixinUtils.WX_APP_ID,false);
    	api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent keeps getIntent in step with the intent being handled.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		
		PayResp payResp = (PayResp)resp;
		Log.i("WXPayEntryActivity", "====>>>> 1");
	    if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
	    	
	    	Log.i("WXPayEntryActivity", "====>>>> 2");
	    	
	    	// The JSON is built by hand, e.g. errCode -2 gives {"errCode":-2}.
	    	String ret = "{\"errCode\":" + payResp.errCode + "}";
	    	// The callback runs before the toast and for every pay result, whether it succeeded or
	    	// not.
	    	WeixinUtils.getInstance().runPayCallback(ret);
	    	String tips = "微信：" + payResp.errCode + ",";
	    	
	    	if (payResp.errCode == BaseResp.ErrCode.ERR_OK) {
	    		Toast.makeText(this,"支付成功", Toast.LENGTH_SHORT).show();
	    	}
	    	else if (payResp.errCode == BaseResp.ErrCode.ERR_COMM) {
	    		Toast.makeText(this,tips + "一般错误", Toast.LENGTH_SHORT).show();
	    	}
	    	else if (payResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
	    		Toast.makeText(this,"支付取消", Toast.LENGTH_SHORT).show();
	    	}
	    	else if (payResp.errCode == BaseResp.ErrCode.ERR_SENT_FAILED) {
	    		Toast.makeText(this,tips + "支付发送失败", Toast.LENGTH_SHORT).show();
	    	}
	    	else if (payResp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
	    		Toast.makeText(this,tips + "认证被否决", Toast.LENGTH_SHORT).show();
	    	}
	    	else if (payResp.errCode == BaseResp.ErrCode.ERR_UNSUPPORT) {
	    		Toast.makeText(this,tips + "不支持错误", Toast.LENGTH_SHORT).show();
	    	}
	    	else {
	    		Toast.makeText(this,"微信支付出错，错误代码：["+payResp.errCode+"]", Toast.LENGTH_LONG).show();
	    	}
	    }
		
		// Runs for every response, including types other than payment, which get neither a
		// callback nor a toast.
		finish();
	}
}
