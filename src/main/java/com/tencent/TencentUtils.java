/*
 * Passes share requests from the Lua side of a Cocos2d-x app to the QQ SDK. Each share method
 * turns a JSON string into a share Bundle, stores the Lua callback handle on the singleton and has
 * doShareToQQ post shareToQQ to a handler. The singleton is also the IUiListener, so QQ's cancel,
 * complete and error results come back to it, show a toast, and reach the stored Lua function as a
 * JSON result string. Only one handle is held, so a share started before QQ answers the last one
 * replaces the pending handle.
 */
package com.tencent;

import android.os.Bundle;
import android.widget.Toast;

import com.dorrinex.App;
import com.dorrinex.utils.ToolUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TencentUtils implements IUiListener
{
	// APPID
	private final static String APPID = "YOUR_QQ_APP_ID";
	
	
	private static TencentUtils s_instance = null;
	
	private Cocos2dxActivity m_activity = null;

	private Tencent m_tencent = null;

	private int m_callback = 0;
	
	public static void init()
	{
		if (s_instance == null)
		{
			s_instance = new TencentUtils();
		}
		// Both fields are rebuilt only when either is null, so once set, the first activity and
		// Tencent instance are reused by every later share.
		if (s_instance.m_activity == null || s_instance.m_tencent == null)
		{
			s_instance.m_activity = App.getInstance().getContext();
			s_instance.m_tencent = Tencent.createInstance(APPID, s_instance.m_activity.getApplicationContext());
		}
	}
	
	public static TencentUtils getInstance()
	{
		init();
		return s_instance;
	}
	
	public static void shareImageText(String strJson, int _callback)
	{
		System.out.println("QQ 图文分享");
		
		Bundle params = new Bundle();
		
		JSONObject jObj = null;
		try
		{
			jObj = new JSONObject(strJson);
			// If strJson is not valid JSON, the constructor throws, the catch only prints, and an
			// empty Bundle is still stored with the callback and posted.
			params.putInt("req_type", 1);
			params.putString("title", jObj.optString("title", ""));
			params.putString("summary", jObj.optString("content", ""));
			params.putString("targetUrl", jObj.optString("target_url", ""));
			params.putString("imageUrl", jObj.optString("image_url", ""));
			params.putString("appName", jObj.optString("app_name", ""));
			// cflag is sent only when the key exists, and the default of 2 applies only when the
			// value there cannot be read as an int.
			if (jObj.has("flag_qzone")) {
				params.putInt("cflag", jObj.optInt("flag_qzone", 2));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		// The handle is stored before posting, so the listener methods find it when QQ answers.
		getInstance().m_callback = _callback;
		
		doShareToQQ(params);
	}
	
	public static void shareImage(String strJson, int _callback)
	{
		System.out.println("QQ 图片分享");
		
		Bundle params = new Bundle();
		
		JSONObject jObj = null;
		try
		{
			jObj = new JSONObject(strJson);
			params.putInt("req_type", 5);
			// optString without a default returns an empty string for a missing key, so in that
			// case imageLocalUrl is set to "".
			if (jObj.optString("image_url") != null) {
				params.putString("imageLocalUrl", jObj.optString("image_url"));
			}
			params.putString("appName", jObj.optString("app_name", ""));
			if (jObj.has("flag_qzone")) {
				params.putInt("cflag", jObj.optInt("flag_qzone", 2));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		getInstance().m_callback = _callback;
		
		doShareToQQ(params);
	}
	
	public static void shareMusic(String strJson, int _callback)
	{
		System.out.println("QQ 音乐分享");

		Bundle params = new Bundle();
		
		JSONObject jObj = null;
		try
		{
			jObj = new JSONObject(strJson);
			params.putInt("req_type", 2);
			params.putString("title", jObj.optString("title", ""));
			params.putString("summary", jObj.optString("content", ""));
			params.putString("targetUrl", jObj.optString("target_url", ""));
			params.putString("imageUrl", jObj.optString("image_url", ""));
			params.putString("audio_url", jObj.optString("audio_url", ""));
			params.putString("appName", jObj.optString("app_name", ""));
			if (jObj.has("flag_qzone")) {
				params.putInt("cflag", jObj.optInt("flag_qzone", 2));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		getInstance().m_callback = _callback;
		
		doShareToQQ(params);
	}

	public static void shareApp(String strJson, int _callback)
	{
		System.out.println("QQ 应用分享");
		
		Bundle params = new Bundle();
		
		JSONObject jObj = null;
		try
		{
			jObj = new JSONObject(strJson);
			params.putInt("req_type", 6);
			params.putString("title", jObj.optString("title", ""));
			params.putString("summary", jObj.optString("content", ""));
			params.putString("imageUrl", jObj.optString("image_url", ""));
			params.putString("appName", jObj.optString("app_name", ""));
			if (jObj.has("flag_qzone")) {
				params.putInt("cflag", jObj.optInt("flag_qzone", 2));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		getInstance().m_callback = _callback;
		
		doShareToQQ(params);
	}
	
	public static void shareQzone(String strJson, int _callback)
	{
		System.out.println("QQ 空间分享");
		
		Bundle params = new Bundle();
		
		JSONObject jObj = null;
		try
		{
			jObj = new JSONObject(strJson);
			
			params.putInt("req_type", 1);
			params.putString("title", jObj.optString("title", ""));
			params.putString("summary", jObj.optString("content", ""));
			params.putString("targetUrl", jObj.optString("target_url", ""));
			// Here image_url must be a JSON array; a plain string makes optJSONArray return null,
			// and an empty list is sent.
			JSONArray imageUrls = jObj.optJSONArray("image_url");
			ArrayList<String> imageUrlList = new ArrayList<String>();
			if (imageUrls != null) {
				for(int i = 0 ; i < imageUrls.length(); i++){
					imageUrlList.add(imageUrls.getString(i));
				}
			}
			// This method sends imageUrl as a string list, while the other share methods send a
			// single string.
			params.putStringArrayList("imageUrl", imageUrlList);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		getInstance().m_callback = _callback;
		
		doShareToQQ(params);
	}
	
	private static void doShareToQQ(final Bundle params)
	{
		// init runs again so the Tencent instance exists even when no share method ran getInstance
		// first.
		init();
		// The share runs later on the handler from ThreadManager.getMainHandler, so this method
		// returns before QQ is opened.
		ThreadManager.getMainHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				// When no Tencent instance exists, nothing is shared and the stored callback is
				// never run.
				if (s_instance.m_tencent != null)
				{
					// s_instance is passed as the listener, so QQ's result calls onCancel,
					// onComplete or onError on it.
					s_instance.m_tencent.shareToQQ(s_instance.m_activity, params, s_instance);
				}
			}
		});
	}

	/**
	 * A handle of 0 means no callback is pending. The Lua function is called on the GL thread and
	 * then released, and the handle cleared, so it runs at most once.
	 */
	public void runLuaCallback(String strJson)
	{
		System.out.println("==>> runLuaCallback, m_callback = " + m_callback);
		if (m_callback != 0)
		{
			ToolUtils.getInstance().runLuaFunc(m_callback, strJson);
			m_callback = 0;
		}
	}
	
	@Override
	public void onCancel()
	{
		Toast.makeText(m_activity, "取消分享", Toast.LENGTH_SHORT).show();
		// The Lua side reads result "1" as cancelled and "0" as success; an error sends QQ's code.
		runLuaCallback("{\"result\":\"1\", \"errorDescription\":\"取消分享\"}");
	}

	@Override
	public void onComplete(Object response)
	{
		Toast.makeText(m_activity, "分享成功", Toast.LENGTH_SHORT).show();
		// The response object is not read; success is reported only as result "0".
		runLuaCallback("{\"result\":\"0\"}");
	}

	@Override
	public void onError(UiError e)
	{
		Toast.makeText(m_activity, e.errorDetail, Toast.LENGTH_SHORT).show();
		// JSONObject.quote turns errorDetail into a quoted, escaped JSON string, while errorCode
		// is put inside quotes as text; code -6 with detail bad gives {"result":"-6",
		// "errorDescription":"bad"}.
		runLuaCallback("{\"result\":\"" + e.errorCode + "\", \"errorDescription\":" + JSONObject.quote(e.errorDetail) + "}");
	}

}
