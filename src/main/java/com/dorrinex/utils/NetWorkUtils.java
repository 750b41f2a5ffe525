/*
 * Watches cellular signal strength and sends it to one Lua callback as JSON each time the signal
 * moves into a different 10 dBm band. init lazily creates the singleton, takes the
 * Cocos2dxActivity from App and starts a PhoneStateListener on the TelephonyManager. getInstance
 * calls init every time, so the listener is always set up before use. onPause and onResume stop
 * and restart that listener. On each reading, the listener converts the GSM value to dBm, buckets
 * it with transformLevel and compares the bucket with nowLevel. When the bucket changes, it adds
 * the network kind from getNetworkState and the SIM operator name before calling Lua.
 */
package com.dorrinex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.dorrinex.App;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class NetWorkUtils {

	/**
	 * Codes returned by getNetworkState and matched by the listener's switch.
	 */
	public static final int NETWORK_NONE = 0;// 没有网络
	public static final int NETWORK_WIFI = 1;// wifi网络
	public static final int NETWORK_2G = 2;// "2G网络"
	public static final int NETWORK_3G = 3;// "3G网络"
	public static final int NETWORK_4G = 4;// "4G网络"
	public static final int NETWORK_MOBILE = 5;// "手机流量"
	/**
	 * Static and set once in init. They are null until init has run, and onResume and onPause
	 * depend on them.
	 */
	public static TelephonyManager mTelephonyManager;
	public static PhoneStateListener mListener;


    private static NetWorkUtils instance = null;
    private static String TAG = "NetWorkUtils";
    /**
     * Lua function handle. -1 means none is set, and a value above zero is released before it is
     * replaced.
     */
    private static int s_funcId = -1;
    /**
     * The last reported 10 dBm band, or -1 before anything has been reported.
     */
    private static int nowLevel = -1;

	public static NetWorkUtils getInstance() {
		// After the first call, init only prints, because instance and gameContext are already
		// set.
		init();
		return instance;
	}
    private Cocos2dxActivity gameContext = null;

	public static void init() {
		System.out.println("NetWorkUtils 初始化");

		if (instance == null) {
			instance = new NetWorkUtils();
		}

		// gameContext is set first inside this block, so the telephony listener is created and
		// started only once.
		if (instance.gameContext == null) {
			instance.gameContext = App.getInstance().getContext();
			// 1.创建TelephonyManager
			mTelephonyManager = (TelephonyManager) instance.gameContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			// 2.创建一个监听对象，监听SignalStrength
			mListener = getListener();
			// 3.开始监听
			mTelephonyManager.listen(mListener,
					PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

		}

	}

    public static void addCallback(int funcId) {
        if (s_funcId > 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(s_funcId);
            s_funcId = -1;
        }
        s_funcId = funcId;
    }

    public static void delCallback() {
        if (s_funcId > 0) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(s_funcId);
            s_funcId = -1;
        }
    }

	// 在onresume()中注册
	public void onResume() {
		// Listening for LISTEN_SIGNAL_STRENGTHS again resumes the callbacks that onPause stopped.
		mTelephonyManager.listen(mListener,
				PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

	}

	// 将其取消监听
	public void onPause() {
		// LISTEN_NONE stops all callbacks for this listener until onResume.
		mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);

	}

	private static PhoneStateListener getListener() {
		return new PhoneStateListener() {
			/**
			 * 当信号发生改变的时候调用的方法
			 */
			@Override
			public void onSignalStrengthsChanged(
					SignalStrength signalStrength) {
				super.onSignalStrengthsChanged(signalStrength);

				// SignalStrength.getLevel exists only from API 23 (M), hence the version guard.
				// Its value is only printed.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int level = signalStrength.getLevel();
					System.out.println("level====" + level);
				}
				// The CDMA and EVDO values do not affect the band; they are only printed and
				// copied into the JSON.
				int cdmaDbm = signalStrength.getCdmaDbm();// 3gcdma的信号强度
				int evdoDbm = signalStrength.getEvdoDbm();
				System.out.println("cdmaDbm=====" + cdmaDbm);
				System.out.println("evdoDbm=====" + evdoDbm);

				//获取gsm信号强度（0-31---99）
				int gsmSignalStrength = signalStrength.getGsmSignalStrength();
				// 99 is unknown (no GSM signal, as on LTE or CDMA): there is no dBm to report.
				if (gsmSignalStrength == 99) {
					return;
				}
				// For example, gsmSignalStrength 14 gives 14*2-113 = -85 dBm, and 31 gives -51.
				int dbm = gsmSignalStrength * 2 - 113;
				int sigLevel = transformLevel(dbm);
				System.out.println("dbm ====" + dbm);
				System.out.println("转换后的等级====" + sigLevel);
                // Lua is only notified when the 10 dBm bucket changes. Since nowLevel starts at -1
                // and GSM input gives buckets -11 to -5, the first event always notifies.
                if (sigLevel != nowLevel) {
                    nowLevel = sigLevel;
                    // 调用LUA方法
                    {
                        JSONObject strjson = new JSONObject();
                        try {
                            strjson.put("dbm", dbm);
                            strjson.put("evdoDbm", evdoDbm);
                            strjson.put("cdmaDbm", cdmaDbm);
                            strjson.put("sigLevel", sigLevel);
                            strjson.put("gsmSignalStrength", gsmSignalStrength);

                            // Reads instance.gameContext, which init sets before it creates this
                            // listener.
                            int netWorkType = NetWorkUtils.getNetworkState(NetWorkUtils.instance.gameContext);
                            // The NONE case and the -1 case add no "name" key, so the Lua side
                            // must handle a missing name.
                            switch (netWorkType) {
                                case NETWORK_NONE:
                                    System.out.println("当前没有网络,信号强度为：" + dbm);
                                    break;
                                case NETWORK_WIFI:
                                    strjson.put("name", "WIFI");
                                    System.out.println("当前网络为wifi,信号强度为：" + dbm);
                                    break;
                                case NETWORK_2G:
                                    // The SIM operator name is prefixed directly to the label,
                                    // with no separator.
                                    strjson.put("name", getOperatorName() + "2G网络");
                                    System.out.println("当前网络为:" + getOperatorName() + " 2G网络,信号强度为：" + dbm);
                                    break;
                                case NETWORK_3G:
                                    strjson.put("name", getOperatorName() + "3G网络");
                                    System.out.println("当前网络为:" + getOperatorName() + " 3G网络,信号强度为：" + dbm);
                                    break;
                                case NETWORK_4G:
                                    strjson.put("name", getOperatorName() + "4G网络");
                                    System.out.println("当前网络为:" + getOperatorName() + " 4G网络,信号强度为：" + dbm);
                                    break;
                                case NETWORK_MOBILE:
                                    strjson.put("name", getOperatorName() + "手机流量");
                                    System.out.println("当前网络为:" + getOperatorName() + " 手机流量,信号强度为：" + dbm);
                                    break;
                                case -1:
                                    System.out.println("当前网络错误,信号强度为：" + dbm);
                                    break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Sent even if a put threw, carrying whichever keys were added before the
                        // failure.
                        ToolUtils.getInstance().runLuaFuncNoRemove(s_funcId, strjson.toString());
                    }
                }
			}

		};
	}

	// 信号等级按每 10 dBm 划分
	private static int transformLevel(int dbm) {
		// Integer division truncates toward zero, so -85 gives -8, -113 gives -11 and -51 gives -5.
		return dbm / 10;
	}

    public static String getOperatorName() {
        // Relies on instance and gameContext having been set by init.
        TelephonyManager telephonyManager = (TelephonyManager) instance.gameContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimOperatorName();
    }

	public static int getNetworkState(Context context) {
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service is treated as no network.
		if (connManager == null) {
			return NETWORK_NONE;
		}
		// 获取NetworkInfo对象
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

		// Wi-Fi or mobile is reported only when an active network exists and is available;
		// otherwise the result is NETWORK_NONE.
		if (networkInfo != null && networkInfo.isAvailable()) {

			// 获取代表Wi-Fi的state
			NetworkInfo wifiInfo = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiInfo != null) {
				NetworkInfo.State wifiState = wifiInfo.getState();
				if (wifiState != null) {
					// 判断是否正在使用Wi-Fi网络
					if (NetworkInfo.State.CONNECTED == wifiState
							|| NetworkInfo.State.CONNECTING == wifiState) {
						return NETWORK_WIFI;
					}
				}
			}

			return NETWORK_MOBILE;
		} else {
			return NETWORK_NONE;

		}
	}

}
