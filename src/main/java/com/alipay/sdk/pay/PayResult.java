package com.alipay.sdk.pay;

import java.util.Map;

/**
 * The result map of the Alipay SDK: resultStatus (9000 paid, 8000 pending, 6001 cancelled and so
 * on), result (the signed answer of the server) and memo. A missing key reads as null.
 */
public class PayResult {

    protected String resultStatus;
    protected String result;
    protected String memo;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
