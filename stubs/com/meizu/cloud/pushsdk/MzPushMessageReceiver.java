/*
 * Stand-in for the Meizu push SDK's MzPushMessageReceiver (not served). It turns a push broadcast
 * into the matching callback, named by the broadcast's "method" extra: "message", "register",
 * "unregister" or "registerStatus" (with "pushId" and "expireTime").
 */
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_MESSAGE = "com.meizu.flyme.push.intent.MESSAGE";

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!ACTION_MESSAGE.equals(intent.getAction())) {
            return;
        }
        // This stub only ever calls onMessage, onRegister, onUnRegister and onRegisterStatus, so
        // onPushStatus, onUnRegisterStatus, onSubTagsStatus and onSubAliasStatus are never reached
        // here, whereas the Meizu SDK also delivers push-switch, unregister, tag and alias
        // statuses to its receiver.
        String method = intent.getStringExtra("method");
        if ("message".equals(method)) {
            onMessage(context, intent.getStringExtra("message"));
        } else if ("register".equals(method)) {
            onRegister(context, intent.getStringExtra("pushId"));
        } else if ("unregister".equals(method)) {
            onUnRegister(context, intent.getBooleanExtra("success", false));
        } else if ("registerStatus".equals(method)) {
            onRegisterStatus(context, new RegisterStatus(intent.getStringExtra("pushId"),
                    intent.getIntExtra("expireTime", 0)));
        }
    }

    public abstract void onMessage(Context context, String message);

    public abstract void onRegister(Context context, String pushId);

    public abstract void onUnRegister(Context context, boolean success);

    public abstract void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus);

    public abstract void onRegisterStatus(Context context, RegisterStatus registerStatus);

    public abstract void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus);

    public abstract void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus);

    public abstract void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus);
}
