/*
 * Stand-in for the Meizu push SDK's RegisterStatus (not served): a registration's push id and its
 * expiry time.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {

    private final String pushId;
    private final int expireTime;

    public RegisterStatus(String pushId, int expireTime) {
        this.pushId = pushId;
        this.expireTime = expireTime;
    }

    public String getPushId() {
        return pushId;
    }

    public int getExpireTime() {
        return expireTime;
    }

    @Override
    public String toString() {
        return "RegisterStatus{pushId='" + pushId + "', expireTime=" + expireTime + "}";
    }
}
