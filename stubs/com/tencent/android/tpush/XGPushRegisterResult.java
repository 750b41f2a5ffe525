/*
 * Stand-in for the Tencent push SDK's XGPushRegisterResult (not served): a registration result
 * read from the push broadcast's extras.
 */
package com.tencent.android.tpush;

import android.os.Bundle;

public class XGPushRegisterResult {

    private final Bundle extras;

    XGPushRegisterResult(Bundle extras) {
        this.extras = extras;
    }

    public String getToken() {
        return extras.getString("token");
    }

    public long getAccessId() {
        return extras.getLong("accessId");
    }

    public String getAccount() {
        return extras.getString("account");
    }

    public String getTicket() {
        return extras.getString("ticket");
    }

    public int getTicketType() {
        return extras.getInt("ticketType");
    }
}
