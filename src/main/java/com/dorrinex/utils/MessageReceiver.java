/*
 * Converts each push-service callback into a JSON string and stores it in the static field
 * PushManager.s_customJson, where the rest of the program can read it. Every object starts with a
 * "receiverType" key that names the callback, so a reader can tell the events apart, and the
 * callback's own fields follow. Callbacks that carry only an error code and a tag name build the
 * text with String.format. Callbacks that get a result object build it with JSONObject.
 */
package com.dorrinex.utils;

import android.content.Context;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver {
	/**
	 * Every callback in this receiver overwrites PushManager.s_customJson, so only the most recent
	 * push event is kept until something reads it. Here the tag name is quoted into the JSON text.
	 */
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		PushManager.s_customJson = String.format("{ \"receiverType\": \"onDeleteTagResult\", \"errorCode\": %d, \"tagName\": %s }", errorCode, JSONObject.quote(tagName));
    }

	@Override
	public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
		// In org.json on Android, put with a null value removes the key. A getter that returns
		// null therefore leaves its field out rather than writing null.
		JSONObject json = new JSONObject();
		try {
			json.put("receiverType", "onNotifactionClickedResult");
			json.put("activityName", message.getActivityName());
			json.put("actionType", message.getActionType());
			json.put("content", message.getContent());
			json.put("customContent", message.getCustomContent());
			json.put("msgId", message.getMsgId());
			json.put("notificationActionType", message.getNotificationActionType());
			json.put("title", message.getTitle());
			// The field is assigned only after every put has succeeded, so a JSONException leaves
			// the previous event in place.
			PushManager.s_customJson = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {
		JSONObject json = new JSONObject();
		try {
			json.put("receiverType", "onNotifactionShowedResult");
			json.put("activity", notifiShowedRlt.getActivity());
			json.put("content", notifiShowedRlt.getContent());
			json.put("customContent", notifiShowedRlt.getCustomContent());
			json.put("msgId", notifiShowedRlt.getMsgId());
			// The JSON key is spelled "notificationId", while the getter is getNotifactionId.
			// Readers must use the key as written here.
			json.put("notificationId", notifiShowedRlt.getNotifactionId());
			json.put("notificationActionType", notifiShowedRlt.getNotificationActionType());
			json.put("title", notifiShowedRlt.getTitle());
			PushManager.s_customJson = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult registerMessage) {
		JSONObject json = new JSONObject();
		try {
			json.put("receiverType", "onRegisterResult");
			json.put("errorCode", errorCode);
			// Fields of the registration result. errorCode comes from the callback argument, not
			// from registerMessage.
			json.put("token", registerMessage.getToken());
			json.put("accessId", registerMessage.getAccessId());
			json.put("account", registerMessage.getAccount());
			json.put("ticket", registerMessage.getTicket());
			json.put("ticketType", registerMessage.getTicketType());
			PushManager.s_customJson = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		// JSONObject.quote adds the surrounding quotes and escapes special characters, so a tag
		// containing a double quote still yields valid JSON.
		PushManager.s_customJson = String.format("{ \"receiverType\": \"onSetTagResult\", \"errorCode\": %d, \"tagName\": %s }", errorCode, JSONObject.quote(tagName));
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		JSONObject json = new JSONObject();
		try {
			json.put("receiverType", "onTextMessage");
			json.put("content", message.getContent());
			json.put("customContent", message.getCustomContent());
			json.put("title", message.getTitle());
			PushManager.s_customJson = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		// Only an integer is inserted, so no quoting is needed. For example, errorCode 0 gives {
		// "receiverType": "onUnregisterResult", "errorCode": 0 }.
		PushManager.s_customJson = String.format("{ \"receiverType\": \"onUnregisterResult\", \"errorCode\": %d }", errorCode);
	}

}
