/*
 * Main Cocos2d-x activity: onCreate sets the static instance, then brings up the payment, network,
 * display, push, photo and ad helpers in a fixed order. Later lifecycle, activity-result and
 * permission callbacks are passed on to those same helpers. The native library is loaded by the
 * static initializer before any OpensdkGameWrapper is built. The network-state receiver is
 * registered in onResume and unregistered in onPause, so each resume is paired with one pause.
 * SDKCallback reaches this activity through the PackageInfoProvider methods.
 */
package com.dorrinex.ddz;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.WindowManager;

import com.alipay.sdk.pay.AlipayUtils;
import com.dorrinex.App;
import com.dorrinex.SDKCallback;
import com.dorrinex.utils.AdaptiveUtils;
import com.dorrinex.utils.NetWorkStateReceiver;
import com.dorrinex.utils.NetWorkUtils;
import com.dorrinex.utils.PhotoUpload;
import com.dorrinex.utils.ToolUtils;
import com.dorrinex.utils.permission.PermissionUtils;
import com.tencent.TencentUtils;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.av.channel.AVChannelManager;
import com.tencent.av.wrapper.OpensdkGameWrapper;
import com.tencent.tauth.Tencent;
import com.toutiao.ToutiaoUtils;
import com.toutiao.config.TTAdManagerHolder;

import java.security.Security;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.utils.PSNative;
import org.cocos2dx.utils.PSNetwork;

public class Glzp extends Cocos2dxActivity implements SDKCallback.PackageInfoProvider {

    public static Glzp instance = null;
    static OpensdkGameWrapper gameWrapper;

    static {
        // Runs once, when the class is first initialised, so the library is loaded before onCreate
        // constructs the wrapper.
        OpensdkGameWrapper.loadSdkLibrary();
    }

    @Override
    public Cocos2dxActivity getMainActivity() {
        // Returns null until onCreate has assigned instance.
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("Glzp", "====>>>>>>>>>> onCreate");
        super.onCreate(savedInstanceState);
        // Assigned before the SDK setup below and before the provider is registered, so any later
        // getMainActivity call returns this activity.
        instance = this;
        App.getInstance().init(this, getApplication().getString(R.string.app_name));
        ToolUtils.getInstance().init(this);

        // A TTL of 0 stops the JVM from caching successful DNS lookups, and the next line does the
        // same for failed ones, so every connection resolves the host again.
        Security.setProperty("networkaddress.cache.ttl", "0");
        Security.setProperty("networkaddress.cache.negative.ttl", "0");

        // The channel type is set before the wrapper is constructed and initialised.
        AVChannelManager.setIMChannelType(1);
        gameWrapper = new OpensdkGameWrapper(this);

        // Only initOpensdk is queued onto the GL thread; it runs later than the synchronous setup
        // that follows.
        this.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                gameWrapper.initOpensdk();
            }
        });
        ToolUtils.getInstance().initBattery();   //获取电池信息
        AlipayUtils.init();
        NetWorkUtils.getInstance().init();
        PSNative.init(this);
        PSNetwork.init(this);
        AdaptiveUtils.getInstance().init(this);
        // The check follows AdaptiveUtils.init; the same guard re-hides the menu whenever focus
        // returns, in onWindowFocusChanged.
        if (null != AdaptiveUtils.getInstance().getMainActivity()) {
            AdaptiveUtils.getInstance().hideBottomUIMenu();
        }

        SDKCallback.setPkgInfoProvider(this);

        // Keeps the display awake while this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PhotoUpload.init();

        TTAdManagerHolder.get().requestPermissionIfNecessary(this);
        ToutiaoUtils.getInstance();
    }

    @Override
    protected void onResume() {
        ToolUtils.getInstance().getUri();
        // Undone in onPause, so the receiver is never registered twice.
        NetWorkStateReceiver.register(this);  //网络状态监听
        super.onResume();

        XGPushManager.onActivityStarted(this); // TPush SDK统计数据
        NetWorkUtils.getInstance().onResume();
    }


    @Override
    protected void onPause() {
        NetWorkStateReceiver.unregister(this);
        super.onPause();
        XGPushManager.onActivityStoped(this); // TPush SDK统计数据
        NetWorkUtils.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // Any exception is swallowed so that super.onDestroy still runs.
            ToolUtils.getInstance().stopBattery();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see the newest launch intent rather
        // than the first one.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both Tencent (with TencentUtils as listener) and PhotoUpload,
        // whatever the request code.
        Tencent.onActivityResultData(requestCode, resultCode, data, TencentUtils.getInstance());
        PhotoUpload.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than landscape, including undefined, is reported as
        // "ORIENTATION_PORTRAIT".
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i("Glzp", "==>> change orientation to ORIENTATION_LANDSCAPE");
            ToolUtils.getInstance().doOrientationChangeCallback("ORIENTATION_LANDSCAPE");
        } else {
            Log.i("Glzp", "==>> change orientation to ORIENTATION_PORTRAIT");
            ToolUtils.getInstance().doOrientationChangeCallback("ORIENTATION_PORTRAIT");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (null != AdaptiveUtils.getInstance().getMainActivity()) {
            AdaptiveUtils.getInstance().hideBottomUIMenu();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        Log.i("glzp", "onRequestPermissionsResult === glzp >>>> ");
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Both handlers receive the same arrays after the superclass has handled them.
        PermissionUtils.onRequestPermissionsResult(requestCode,permissions,grantResults);
        PhotoUpload.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public String getUniqueIds() {
        return "";
    }

}
