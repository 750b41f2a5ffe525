package com.alipay.sdk.pay;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The result map of an Alipay sign-in. Besides resultStatus, result and memo it reads the fields
 * inside result, which has the form "success=true&result_code=200&auth_code=...". With
 * removeBrackets, a value in double quotes is read without them.
 */
public class AuthResult extends PayResult {

    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        super(rawResult);
        if (result == null) {
            return;
        }
        for (String pair : result.split("&")) {
            int equals = pair.indexOf('=');
            if (equals <= 0) {
                continue;
            }
            String value = pair.substring(equals + 1);
            if (removeBrackets && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            fields.put(pair.substring(0, equals), value);
        }
    }

    /** "200" when the sign-in succeeded. */
    public String getResultCode() {
        return fields.get("result_code");
    }

    /**
     * A JSON object with resultStatus, memo, result and each field inside result, such as
     * result_code and auth_code.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("resultStatus", resultStatus);
            json.put("memo", memo);
            json.put("result", result);
            for (Map.Entry<String, String> field : fields.entrySet()) {
                json.put(field.getKey(), field.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
