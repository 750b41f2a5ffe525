/*
 * Test harness for the game. start clears the static fields the game's helpers keep, empties the
 * recording Lua bridge and runs Glzp through its Robolectric start. Lua calls then reach the
 * bridge in two hops: helpers post work to the main looper, which idle drains, and runLuaFunc
 * posts to the GL thread, which lua waits on. awaitLua and released read the bridge's CALLS and
 * RELEASED lists.
 */
package com.dorrinex.ddz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alipay.sdk.pay.AlipayUtils;
import com.alipay.sdk.share.AliShareUtils;
import com.dorrinex.utils.AdaptiveUtils;
import com.dorrinex.utils.AmapManager;
import com.dorrinex.utils.CallPhoneUtils;
import com.dorrinex.utils.NetWorkStateReceiver;
import com.dorrinex.utils.NetWorkUtils;
import com.dorrinex.utils.PhotoUpload;
import com.dorrinex.utils.PushManager;
import com.dorrinex.utils.ToolUtils;
import com.dorrinex.utils.permission.PermissionUtils;
import com.dorrinex.utils.wx.WeixinUtils;
import com.ta.utdid2.device.DeviceIdentity;
import com.tencent.TencentUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge.LuaCall;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game the way the launcher does, and reads what reaches the Lua bridge. The game's
 * singletons live as long as the process; each test starts as a new process would, with them
 * cleared.
 */
public final class GameHost {

    private GameHost() {
    }

    public static ActivityController<Glzp> start() {
        return start(null);
    }

    /** Starts the game from this launch intent (null: the launcher's). */
    public static ActivityController<Glzp> start(Intent intent) {
        set(WeixinUtils.class, "instance", null);
        set(AlipayUtils.class, "instance", null);
        set(AlipayUtils.class, "s_payfuncId", -1);
        set(AlipayUtils.class, "s_authfuncId", -1);
        set(AliShareUtils.class, "instance", null);
        set(TencentUtils.class, "s_instance", null);
        set(AmapManager.class, "instance", null);
        set(NetWorkUtils.class, "instance", null);
        set(NetWorkUtils.class, "s_funcId", -1);
        set(NetWorkUtils.class, "nowLevel", -1);
        set(CallPhoneUtils.class, "s_instance", null);
        set(CallPhoneUtils.class, "s_funcId", -1);
        set(NetWorkStateReceiver.class, "s_funcId", -1);
        set(AdaptiveUtils.class, "_funcId", -1);
        set(ToolUtils.class, "s_instance", null);
        set(PhotoUpload.class, "s_instance", null);
        set(PermissionUtils.class, "s_grants", null);
        set(MZPushMessageReceiver.class, "s_token", null);
        // These two fields are public, so they are cleared directly instead of through set.
        DeviceIdentity.cachedInfo = null;
        PushManager.s_customJson = null;
        // Empties the bridge's records so that lua and released see only this test's calls.
        Cocos2dxLuaJavaBridge.CALLS.clear();
        Cocos2dxLuaJavaBridge.RELEASED.clear();
        // setup drives the activity through create, start and resume, so Glzp's onCreate has
        // joined the helpers before the test runs.
        return Robolectric.buildActivity(Glzp.class, intent).setup();
    }

    public static void idle() {
        // Runs every task queued on the main looper, such as the runOnUiThread work of pickPhoto
        // and requestPermissions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The values handed to this Lua handle so far, after the GL thread has caught up. */
    public static List<String> lua(int handle) {
        idle();
        // The marker task is posted after any runLuaFunc work already queued. The await returns
        // once it has run or after 5 seconds, and a timeout is not reported; the list is simply
        // read as it stands.
        CountDownLatch glThreadDone = new CountDownLatch(1);
        Glzp.instance.runOnGLThread(glThreadDone::countDown);
        try {
            glThreadDone.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        List<String> values = new ArrayList<>();
        // The list is read under its lock because the GL thread adds to it.
        synchronized (Cocos2dxLuaJavaBridge.CALLS) {
            for (LuaCall call : Cocos2dxLuaJavaBridge.CALLS) {
                if (call.handle == handle) {
                    values.add(call.value);
                }
            }
        }
        return values;
    }

    /** The first value handed to this Lua handle, waiting up to the timeout for it. */
    public static String awaitLua(int handle, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // do-while checks at least once even for a timeout of 0; each pass also waits on the GL
        // thread through lua.
        do {
            List<String> values = lua(handle);
            if (!values.isEmpty()) {
                return values.get(0);
            }
        } while (System.currentTimeMillis() < end);
        // fail throws an AssertionError, so the return after it is never reached.
        fail("nothing reached Lua handle " + handle);
        return null;
    }

    /**
     * Counts releases of one handle; runLuaFunc releases once after its call, so a single answered
     * call gives 1.
     */
    public static int released(int handle) {
        int count = 0;
        synchronized (Cocos2dxLuaJavaBridge.RELEASED) {
            for (int released : Cocos2dxLuaJavaBridge.RELEASED) {
                count += released == handle ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * Sets a static field, private ones included, because the target object is null. A boxed -1 is
     * unboxed for an int field. A renamed field fails the test with an AssertionError.
     */
    private static void set(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
