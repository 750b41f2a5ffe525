/*
 * Stand-in for the Tencent push SDK's XGPushClickedResult (not served): a notification click read
 * from the push broadcast's extras.
 */
package com.tencent.android.tpush;

import android.os.Bundle;

public class XGPushClickedResult extends XGPushTextMessage {

    XGPushClickedResult(Bundle extras) {
        super(extras);
    }

    public long getMsgId() {
        return extras.getLong("msgId");
    }

    public String getActivityName() {
        return extras.getString("activityName");
    }

    public long getActionType() {
        return extras.getLong("actionType");
    }

    public int getNotificationActionType() {
        return extras.getInt("notificationActionType");
    }
}
