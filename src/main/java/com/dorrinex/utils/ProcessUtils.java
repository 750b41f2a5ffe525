/*
 * Reads memory figures from /proc/meminfo and from ActivityManager and reports them in bytes.
 * getTotalMemSize parses the first line of meminfo and getAviableMemSize the second. Both take the
 * text between the colon and the first 'k' as a kilobyte count and multiply it by 1024, returning
 * 0 if the file cannot be read. getAppProcessInfo finds the process whose name matches the package
 * name and returns its memory totals as a JSONObject, or null when no process matches.
 */
package com.dorrinex.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.cocos2dx.utils.PSNative;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进程控制类
 *
 */

public final class ProcessUtils {

	public static long getTotalMemSize() {
		/*
		 * /proc/meminfo中第一行一般是: MemTotal: 372636 kB
		 */
		long size = 0;
		File file = new File("/proc/meminfo");
		try {
			BufferedReader buffer = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));
			String memInfo = buffer.readLine();
			int startIdx = memInfo.indexOf(":");
			// For example, "MemTotal: 372636 kB" leaves " 372636 " between the colon and the 'k'.
			// That trims to 372636, which is 381579264 bytes.
			int endIdx = memInfo.indexOf("k");
			memInfo = memInfo.substring(startIdx + 1, endIdx).trim();
			size = Long.parseLong(memInfo);
			// The multiplication is done in long, so large totals do not overflow int.
			size = size * 1024; // 转为byte
			buffer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return size;
	}

	/**
	 * 获得可用内存
	 * 
	 * @return
	 */
	public static long getAviableMemSize() {
		/*
		 * 读取 /proc/meminfo 的第二行
		 */
		long size = 0;
		File file = new File("/proc/meminfo");
		BufferedReader buffer;
		try {
			buffer = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));
			String memInfo = null;
			String line;
			int i =0;
			// Counts lines and stops at the second. A file with fewer than two lines leaves
			// memInfo null and returns 0.
			while ((line = buffer.readLine()) != null) {
				i ++;
				if(i==2){
					memInfo = line;
					break;
				}
			}
			if(memInfo !=null){
				int startIdx = memInfo.indexOf(":");
				int endIdx = memInfo.indexOf("k");
				memInfo = memInfo.substring(startIdx + 1, endIdx).trim();
				size = Long.parseLong(memInfo);
				size = size * 1024; // byte
				buffer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return size;
	}

	/**
	 * 获得本应用进程的内存信息
	 * 
	 * @return
	 * @throws JSONException
	 */
	@SuppressLint("NewApi")
	public static JSONObject getAppProcessInfo() throws JSONException {
		ActivityManager am = (ActivityManager) ToolUtils.getInstance()
				.getMainActivity().getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> lists = am.getRunningAppProcesses();
		for (RunningAppProcessInfo info : lists) {
			// Only a process whose name equals the package name, ignoring case, matches. Secondary
			// processes, whose names add a suffix, do not match.
			if (PSNative.getPackageName().equalsIgnoreCase(info.processName)) {
				JSONObject obj = new JSONObject();
				obj.put("processName", info.processName);
				obj.put("pid", info.pid);
				obj.put("uid", info.uid);
				Debug.MemoryInfo[] memoryInfos = am
						.getProcessMemoryInfo(new int[] { info.pid });
				Debug.MemoryInfo memoryInfo = memoryInfos[0];

				// Debug.MemoryInfo totals are in kilobytes. Multiplying by 1024 gives bytes, the
				// same unit as the meminfo methods.
				obj.put("totalPss", memoryInfo.getTotalPss() * 1024);
				obj.put("totalSwappablePss",
						memoryInfo.getTotalSwappablePss() * 1024);
				obj.put("totalPrivateDirty",
						memoryInfo.getTotalPrivateDirty() * 1024);
				obj.put("totalSharedDirty",
						memoryInfo.getTotalSharedDirty() * 1024);
				obj.put("totalPrivateClean",
						memoryInfo.getTotalPrivateClean() * 1024);
				obj.put("totalSharedClean",
						memoryInfo.getTotalSharedClean() * 1024);

				return obj;
			}
		}
		// Callers must handle null when no running process matches the package name.
		return null;
	}

	/**
	 * TaskBean is a non-static inner class, so creating one requires an enclosing ProcessUtils
	 * instance.
	 */
	public final class TaskBean {
		public String name;
		public String packageName;
		public long memorySize;
		public boolean isUserProcess;
		public Drawable icon;
	}
}
