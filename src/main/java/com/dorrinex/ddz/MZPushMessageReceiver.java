/*
 * Receives Meizu push callbacks. Of these, only onRegisterStatus acts: it logs the status, stores
 * the push id in the static s_token, and then calls registerToTIM. All the other overrides leave
 * the events unhandled.
 */
package com.dorrinex.ddz;

import android.content.Context;
import android.util.Log;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public class MZPushMessageReceiver extends MzPushMessageReceiver {
    /**
     * Static, so all receiver instances share it. It is null until the first registration status
     * arrives, and each later status overwrites it.
     */
    private static String s_token = null;

    @Override
    public void onMessage(Context context, String s) {
        // 调用PushManager.registerPush(context, appId, appKey)后，PUSH消息透传回调方法；
    }

    @Override
    public void onRegister(Context context, String s) {
        // 调用PushManager.register(context)接口后的返回结果回调；
        // 当调用成功时，s值为有效值，后续可以向pushid向该设备推送通知和消息；否则s值为null。

    }

    @Override
    public void onUnRegister(Context context, boolean b) {
        // 调用PushManager.unregister(context)接口后的返回结果回调
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
        // 检查通知栏和透传消息开关状态回调
    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        // Logs the push id, expiry time and full status string on one line, separated by "|".
        Log.i("MzPushMessageReceiver", "pushId: " + registerStatus.getPushId() + "|Expiretime: " + registerStatus.getExpireTime() + "|str: " + registerStatus.toString());
        // The token is stored before registerToTIM is called, so the new id is already in s_token
        // when that method runs.
        s_token = registerStatus.getPushId();
        registerToTIM();
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {
    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
    }

    public static void registerToTIM() {
    }

}
