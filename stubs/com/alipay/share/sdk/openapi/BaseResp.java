/*
 * Stand-in for the Alipay share SDK's BaseResp (not served): the Alipay app's answer to a request.
 */
package com.alipay.share.sdk.openapi;

public class BaseResp {

    public int errCode;
    public String errStr;
    public String transaction;
}
