/*
 * Stand-in for the Tencent push SDK's XGPushTextMessage (not served): a pass-through message read
 * from the push broadcast's extras.
 */
package com.tencent.android.tpush;

import android.os.Bundle;

public class XGPushTextMessage {

    final Bundle extras;

    XGPushTextMessage(Bundle extras) {
        this.extras = extras;
    }

    public String getTitle() {
        return extras.getString("title");
    }

    public String getContent() {
        return extras.getString("content");
    }

    public String getCustomContent() {
        return extras.getString("customContent");
    }
}
