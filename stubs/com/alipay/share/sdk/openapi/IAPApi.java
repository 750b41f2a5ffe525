/*
 * Stand-in for the Alipay share SDK's IAPApi (not served): the share API that APAPIFactory makes.
 */
package com.alipay.share.sdk.openapi;

import android.content.Intent;

public interface IAPApi {

    boolean isZFBAppInstalled();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IAPAPIEventHandler handler);
}
