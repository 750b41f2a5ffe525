/*
 * Builds a DeviceInfo record from a stored utdid, the phone's IMEI and IMSI and the creation time,
 * and stamps it with an Adler32 checksum of those fields. getDeviceInfo caches the first record
 * built by createDeviceInfo, and createDeviceInfo returns null when no utdid is stored.
 */
package com.ta.utdid2.device;

import android.content.Context;

import com.ta.utdid2.common.util.PhoneInfoUtils;
import com.ta.utdid2.common.util.StringUtils;

import java.util.zip.Adler32;

public class DeviceIdentity {
	public static final Object lock = new Object();
	
	/**
	 * Set by getDeviceInfo and shared across calls; it stays null while no utdid is stored, so
	 * later calls try to build it again.
	 */
	public static DeviceInfo cachedInfo = null;
	
	// Adler32 over the concatenated identity fields; 0 when there is nothing to hash
	public static long checksum(DeviceInfo info) {
		if (info != null) {
			String content = String.format("%s%s%s%s%s",
					info.getImei(),
					info.getDeviceId(),
					info.getCreateTimestamp(),
					info.getImsi(),
					info.getUtdid());
			if (!StringUtils.isEmpty(content)) {
				Adler32 cks = new Adler32();
				cks.reset();
				cks.update(content.getBytes());
				return cks.getValue();
			}
		}
		return 0L;
	}
	
	public static DeviceInfo getDeviceInfo(Context context) {
		// This locks the class monitor and createDeviceInfo locks lock, so a direct
		// createDeviceInfo call does not wait for a caller of this method.
		synchronized (DeviceIdentity.class) {
			if (cachedInfo != null)
				return cachedInfo;
			DeviceInfo info = null;
			if (context != null) {
				info = createDeviceInfo(context);
				cachedInfo = info;
			}
			return info;
		}
	}

	public static DeviceInfo createDeviceInfo(Context context) {
		DeviceInfo deviceInfo = null;
		if (context != null)
			synchronized (lock) {
				String utdid = UtdidStore.getInstance(context).getValue();
				if (!StringUtils.isEmpty(utdid)) {
					// Only one trailing newline is removed, so "abc\n\n" becomes "abc\n".
					if (utdid.endsWith("\n"))
						utdid = utdid.substring(0, utdid.length() - 1);
					deviceInfo = new DeviceInfo();
					long timestamp = System.currentTimeMillis();
					String imei = PhoneInfoUtils.getImei(context);
					String imsi = PhoneInfoUtils.getImsi(context);
					deviceInfo.setImei(imei);
					// The device id is filled with the same IMEI value.
					deviceInfo.setDeviceId(imei);
					deviceInfo.setCreateTimestamp(timestamp);
					deviceInfo.setImsi(imsi);
					deviceInfo.setUtdid(utdid);
					// The checksum is taken after every field is set, so it covers the final
					// values; setting a field later would leave it stale.
					deviceInfo.setChecksum(checksum(deviceInfo));
				}
			}
		return deviceInfo;
	}
}
