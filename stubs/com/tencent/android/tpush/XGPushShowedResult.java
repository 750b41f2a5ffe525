/*
 * Stand-in for the Tencent push SDK's XGPushShowedResult (not served): a shown notification read
 * from the push broadcast's extras.
 */
package com.tencent.android.tpush;

import android.os.Bundle;

public class XGPushShowedResult extends XGPushTextMessage {

    XGPushShowedResult(Bundle extras) {
        super(extras);
    }

    public long getMsgId() {
        return extras.getLong("msgId");
    }

    public String getActivity() {
        return extras.getString("activity");
    }

    public int getNotifactionId() {
        return extras.getInt("notificationId");
    }

    public int getNotificationActionType() {
        return extras.getInt("notificationActionType");
    }
}
