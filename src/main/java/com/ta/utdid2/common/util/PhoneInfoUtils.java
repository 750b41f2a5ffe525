package com.ta.utdid2.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The phone's IMEI and IMSI, or null when the phone does not give them (no telephony, or the
 * READ_PHONE_STATE permission refused).
 */
public class PhoneInfoUtils {

    public static String getImei(Context context) {
        try {
            return telephony(context).getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getImsi(Context context) {
        try {
            return telephony(context).getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
