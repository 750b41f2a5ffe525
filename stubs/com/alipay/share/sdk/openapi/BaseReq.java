/*
 * Stand-in for the Alipay share SDK's BaseReq (not served): a request, tagged by its transaction.
 */
package com.alipay.share.sdk.openapi;

import android.os.Bundle;

public abstract class BaseReq {

    public String transaction;

    /** Writes the request into the extras handed to the Alipay app. */
    abstract void toBundle(Bundle bundle);
}
