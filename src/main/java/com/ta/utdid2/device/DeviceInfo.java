/*
 * Plain holder of one device's identity values: imei, imsi, deviceId, utdid, a creation timestamp
 * and a checksum, each set one by one through its setter.
 */
package com.ta.utdid2.device;

/**
 * The device's identity as DeviceIdentity builds it.
 */
public class DeviceInfo {

    private String imei;
    private String imsi;
    private String deviceId;
    private String utdid;
    private long createTimestamp;
    /**
     * Only setChecksum touches this field; this class has no getter for it.
     */
    private long checksum;

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUtdid() {
        return utdid;
    }

    public void setUtdid(String utdid) {
        this.utdid = utdid;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public void setChecksum(long checksum) {
        this.checksum = checksum;
    }
}
