/*
 * Receives WeChat callbacks delivered to the app through an intent, turns them into JSON strings,
 * hands them to the game side through WeixinUtils and ToolUtils, then closes itself. onCreate
 * passes the launch intent to the shared API, which calls back into onReq for requests sent from
 * WeChat or onResp for the results of share, login, mini program launch and subscribe calls.
 * Requests are only stored in a WeixinUtils field. Responses are sent to a Lua callback, except a
 * mini program launch with no share callback set, which is stored in another field. The private
 * converters flatten a shared media message into nested JSON and Base64-encode any byte arrays.
 */
package com.dorrinex.ddz.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.dorrinex.utils.ToolUtils;
import com.dorrinex.utils.wx.WeixinUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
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
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXLocationObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Short-lived activity with no state of its own: each instance handles one intent, and both onReq
 * and onResp call finish at their end.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// register runs before wxAPI is read, so handleIntent uses whatever API instance
		// WeixinUtils holds after registration; there is no onNewIntent here, so only the intent
		// that created the activity is processed.
		WeixinUtils.getInstance().register(null);
		WeixinUtils.getInstance().wxAPI.handleIntent(getIntent(), this);
	}

	/**
	 * Records an incoming request as JSON in fromWXReqJSON, then closes. Nothing is sent to Lua
	 * from here.
	 */
	@Override
	public void onReq(BaseReq req) {
		try {
	        // Starts empty and stays "{}" for any request type not listed below, so such a request
	        // still overwrites fromWXReqJSON.
	        JSONObject jsonObj = new JSONObject();
	         
	        int type = req.getType();
			switch (type) {
			case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
			{
				// The cast matches the type checked in the case label, and the same pairing holds
				// for the other two cases.
				GetMessageFromWX.Req mreq = (GetMessageFromWX.Req) req;
				jsonObj.put("type", "GetMessageFromWXReq");
				jsonObj.put("username", mreq.username);
				jsonObj.put("lang", mreq.lang);
				jsonObj.put("country", mreq.country);
			}
				break;
				
			case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX: 
			{
				ShowMessageFromWX.Req sreq = (ShowMessageFromWX.Req) req;
				jsonObj.put("type", "ShowMessageFromWXReq");
				jsonObj.put("country", sreq.country);
				jsonObj.put("lang", sreq.lang);
				// If message2JSONObject throws, nothing is stored and the catch below only prints,
				// so fromWXReqJSON keeps its previous value.
				jsonObj.put("message", message2JSONObject(sreq.message));
			}
				break;
				
			case ConstantsAPI.COMMAND_LAUNCH_BY_WX:
			{
				LaunchFromWX.Req lreq = (LaunchFromWX.Req) req;
				jsonObj.put("type", "LaunchFromWXReq");
				jsonObj.put("country", lreq.country);
				jsonObj.put("lang", lreq.lang);
				jsonObj.put("messageAction", lreq.messageAction);
				jsonObj.put("messageExt", lreq.messageExt);
			}
				break;
				
			default:
				break;
			}
			WeixinUtils.getInstance().fromWXReqJSON = jsonObj.toString();
		} catch (Exception e) {
			System.out.println("==>> onReq："+e.toString());
		}
		// Runs whether or not the conversion succeeded.
		finish();
	}

	/**
	 * Splits on the response type: share results, login codes, mini program launches and subscribe
	 * results each build their own JSON. A common switch on errCode then shows a toast for
	 * anything but success. Response types not listed still reach that switch, so a failure of any
	 * kind is reported to the user.
	 */
	@Override
	public void onResp(BaseResp resp) {
		// Prefix for the error toasts below that carries the raw code, e.g. errCode 5 gives
		// "微信：5," before the message.
		String tips = "微信：" + resp.errCode+",";
		if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
			SendMessageToWX.Resp sendResp = (SendMessageToWX.Resp)resp;
			
			JSONObject strjson=new JSONObject();
			try {
				strjson.put("errCode",sendResp.errCode);
				strjson.put("errStr", sendResp.errStr);
				strjson.put("openId", sendResp.openId);
				strjson.put("transaction", sendResp.transaction);
				// The callback runs for every share result, including failures and cancellations,
				// with errCode telling them apart; only success adds a toast here.
				WeixinUtils.getInstance().runLuaCallback(strjson.toString());
				if (resp.errCode == 0) {
					Toast.makeText(this,"分享成功", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				Toast.makeText(this,"分享异常", Toast.LENGTH_SHORT).show();
			}
		} 
		else if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
			// A failed login sends nothing to Lua; only the errCode toast further down is shown.
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				
				Toast.makeText(this,"微信验证成功", Toast.LENGTH_SHORT).show();
				SendAuth.Resp authResp = (SendAuth.Resp)resp;
				
				try {
					// The state string is expected to be JSON holding an integer "callback"
					// handle. If it is not, the parser or getInt throws, the exception is printed
					// and no Lua function runs, though the success toast has already been shown.
					JSONObject jsonstate = new JSONObject(authResp.state);
					int callback = jsonstate.getInt("callback");
					
					JSONObject strjson=new JSONObject();
					strjson.put("ErrCode", authResp.errCode);
					strjson.put("code", authResp.code);
					strjson.put("lang", authResp.lang);
					strjson.put("country", authResp.country);
					// Uses the handle read from state, unlike the other branches, which go through
					// WeixinUtils.runLuaCallback.
					ToolUtils.getInstance().runLuaFunc(callback, strjson.toString());
				}
				catch (Exception e) {
					System.out.println("微信验证异常："+e.toString());
				}
			}
		}
		else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
			
			WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) resp;
	        try {
	        	JSONObject jsonObj = new JSONObject();
				jsonObj.put("errCode", launchMiniProResp.errCode);
				
				// Optional fields are added only when non-null, so the JSON always has errCode and
				// may lack the rest.
				if (launchMiniProResp.errStr != null) {
					jsonObj.put("errStr", launchMiniProResp.errStr);
				}
				if (launchMiniProResp.extMsg != null) {
					jsonObj.put("extMsg", launchMiniProResp.extMsg);
				}
				// With a positive shareCallback the result goes straight to Lua; otherwise it is
				// kept in launchMiniProgramJSON, replacing any earlier value.
				if (WeixinUtils.getInstance().shareCallback > 0) {
					WeixinUtils.getInstance().runLuaCallback(jsonObj.toString());
				} else {
					WeixinUtils.getInstance().launchMiniProgramJSON = jsonObj.toString();
				}

			} catch (Exception e) {
				System.out.println("微信拉起小程序异常："+e.toString());
			}
		}
		else if (resp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE) {
			
			SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp) resp;
	        try {
	        	JSONObject jsonObj = new JSONObject();
	        	jsonObj.put("errCode", subscribeMsgResp.errCode);
	        	if (subscribeMsgResp.errStr != null) {
	        		jsonObj.put("errStr", subscribeMsgResp.errStr);
	        	}
	        	if (subscribeMsgResp.templateID != null) {
	        		jsonObj.put("templateId", subscribeMsgResp.templateID);
	        	}
	        	// Unlike the string fields around it, scene is written without a null check.
	        	jsonObj.put("scene", subscribeMsgResp.scene);
	        	if (subscribeMsgResp.action != null) {
	        		jsonObj.put("action", subscribeMsgResp.action);
	        	}
	        	if (subscribeMsgResp.reserved != null) {
	        		jsonObj.put("reserved", subscribeMsgResp.reserved);
	        	}
	        	if (subscribeMsgResp.openId != null) {
	        		jsonObj.put("openId", subscribeMsgResp.openId);
	        	}
	        	WeixinUtils.getInstance().runLuaCallback(jsonObj.toString());
				
				
			} catch (Exception e) {
				System.out.println("微信拉起小程序异常："+e.toString());
			}
		}
		// Runs for every response type after the branches above; ERR_OK is silent here because the
		// branches show their own success toasts where they have one.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Toast.makeText(this,"取消", Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_SENT_FAILED:
			Toast.makeText(this,tips+"发送失败", Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Toast.makeText(this,tips+"认证被否决", Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_UNSUPPORT:
			Toast.makeText(this,tips+"不支持错误", Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_COMM:
			Toast.makeText(this,tips+"一般错误", Toast.LENGTH_SHORT).show();
			break;
		default:
			// Codes outside the named constants show the raw number, e.g. errCode 7 gives a toast
			// ending in "[7]".
			Toast.makeText(this,"微信错误代码：["+resp.errCode+"]", Toast.LENGTH_SHORT).show();
			break;
			
		}
		finish();
	}
	 
	/**
	 * Every media converter starts from this object, so each nested mediaObject carries a
	 * mediaType tag naming its kind.
	 */
	private JSONObject createJSONObject(String mediaType)
            throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mediaType", mediaType);
        return jsonObject;
    }
    
    private JSONObject image2JSONObject(WXImageObject imageObject)throws JSONException {
        JSONObject jsonObject = createJSONObject("image");
        // 将byte[] 转为 String
        jsonObject.put("imageData", imageObject.imageData == null ? null : Base64.encodeToString(imageObject.imageData, Base64.NO_WRAP));
        return jsonObject;
    }
    
    private JSONObject music2JSONObject(WXMusicObject musicObject)throws JSONException {
        JSONObject jsonObject = createJSONObject("music");
        jsonObject.put("musicUrl", musicObject.musicUrl);
        jsonObject.put("musicLowBandUrl", musicObject.musicLowBandUrl);
        jsonObject.put("musicDataUrl", musicObject.musicDataUrl);
        jsonObject.put("musicLowBandDataUrl", musicObject.musicLowBandDataUrl);
        return jsonObject;
    }
    
    private JSONObject video2JSONObject(WXVideoObject videoObject)throws JSONException {
        JSONObject jsonObject = createJSONObject("video");
        jsonObject.put("videoUrl", videoObject.videoUrl);
        jsonObject.put("videoLowBandUrl", videoObject.videoLowBandUrl);
        return jsonObject;
    }
    
    private JSONObject webpage2JSONObject(WXWebpageObject webpageObject)throws JSONException {
    	
        JSONObject jsonObject = createJSONObject("webpage");
        jsonObject.put("webpageUrl", webpageObject.webpageUrl);
        return jsonObject;
    }
    
    private JSONObject appextend2JSONObject (WXAppExtendObject object) throws JSONException {
    	JSONObject jsonObject = createJSONObject("appextend");
    	// The value of filePath is stored under the key "url".
    	jsonObject.put("url", object.filePath);
    	jsonObject.put("extInfo", object.extInfo);
        jsonObject.put("fileData", object.fileData == null ? null : Base64.encodeToString(object.fileData, Base64.NO_WRAP));
    	return jsonObject;
    }
    
    private JSONObject emoji2JSONObject(WXEmojiObject emojiObject)throws JSONException {
        JSONObject jsonObject = createJSONObject("emoticon");
        
        // Emoji data goes out with mediaType "emoticon" under the key "emoticonData".
        jsonObject.put("emoticonData", emojiObject.emojiData == null ? null : Base64.encodeToString(emojiObject.emojiData, Base64.NO_WRAP));
    	
        return jsonObject;
    }
    

    private JSONObject file2JSONObject(WXFileObject fileObject)throws JSONException {
    	
        JSONObject jsonObject = createJSONObject("file");
        
        jsonObject.put("fileData", fileObject.fileData == null ? null : Base64.encodeToString(fileObject.fileData, Base64.NO_WRAP));
        
        return jsonObject;
    }
    
    private JSONObject location2JSONObject(WXLocationObject locationObject)throws JSONException {
        JSONObject jsonObject = createJSONObject("location");
        // org.json rejects NaN or infinite doubles with a JSONException, which propagates through
        // message2JSONObject to the catch in onReq.
        jsonObject.put("lng", locationObject.lng);
        jsonObject.put("lat", locationObject.lat);
        return jsonObject;
    }
    
    private JSONObject text2JSONObject(WXTextObject textObject)throws JSONException {
        JSONObject jsonObject = createJSONObject("text");
        jsonObject.put("contentText", textObject.text);
        return jsonObject;
    }
    
    private JSONObject miniProgram2JSONObject(WXMiniProgramObject programObject)throws JSONException {
        JSONObject jsonObject = createJSONObject("miniProgram");
        jsonObject.put("webpageUrl", programObject.webpageUrl);
        jsonObject.put("userName", programObject.userName);
        jsonObject.put("path", programObject.path);
        jsonObject.put("withShareTicket", programObject.withShareTicket);
        // The source field miniprogramType is written under the key "miniProgramType".
        jsonObject.put("miniProgramType", programObject.miniprogramType);
        return jsonObject;
    }
    
    
    /**
     * Converts a WXMediaMessage and its media object to JSON.
     */
    private JSONObject message2JSONObject(WXMediaMessage message)throws JSONException {
        // Fields that are null on the message are omitted, since put removes the key for a null
        // value.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("title", message.title);
        jsonObject.put("description", message.description);
        // 将byte[] 转为 String
        jsonObject.put("thumbData", message.thumbData == null ? null : Base64.encodeToString(message.thumbData, Base64.NO_WRAP));
        jsonObject.put("mediaTagName", message.mediaTagName);
        jsonObject.put("messageExt", message.messageExt);
        jsonObject.put("messageAction", message.messageAction);
        
        // The checks run in a fixed order and the first match wins; a null or unlisted media
        // object leaves the "mediaObject" key out entirely.
        if (message.mediaObject instanceof WXImageObject) {
            jsonObject.put("mediaObject", image2JSONObject((WXImageObject) message.mediaObject));
        }
        else if (message.mediaObject instanceof WXMusicObject) {
        	jsonObject.put("mediaObject", music2JSONObject((WXMusicObject) message.mediaObject));
        }
        else if (message.mediaObject instanceof WXVideoObject) {
        	jsonObject.put("mediaObject", video2JSONObject((WXVideoObject) message.mediaObject));
        }
        else if (message.mediaObject instanceof WXWebpageObject) {
        	jsonObject.put("mediaObject", webpage2JSONObject((WXWebpageObject) message.mediaObject));
        }else if (message.mediaObject instanceof WXAppExtendObject) {
        	jsonObject.put("mediaObject", appextend2JSONObject((WXAppExtendObject) message.mediaObject));
        }else if (message.mediaObject instanceof WXEmojiObject) {
        	jsonObject.put("mediaObject", emoji2JSONObject((WXEmojiObject) message.mediaObject));
        }else if (message.mediaObject instanceof WXFileObject) {
        	jsonObject.put("mediaObject", file2JSONObject((WXFileObject) message.mediaObject));
        }else if (message.mediaObject instanceof WXLocationObject) {
        	jsonObject.put("mediaObject", location2JSONObject((WXLocationObject) message.mediaObject));
        }else if (message.mediaObject instanceof WXTextObject) {
        	jsonObject.put("mediaObject", text2JSONObject((WXTextObject) message.mediaObject));
        }else if (message.mediaObject instanceof WXMiniProgramObject) {
        	jsonObject.put("mediaObject", miniProgram2JSONObject((WXMiniProgramObject) message.mediaObject));
        }
        return jsonObject;
    }
    
}
