package com.dorrinex.utils.permission;

import android.content.pm.PackageManager;
import android.os.Build;

import com.dorrinex.App;
import com.dorrinex.utils.ToolUtils;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runtime permissions for Lua. The answer is one JSON object that maps each asked permission to
 * its grant, e.g. {"android.permission.CAMERA":true,"android.permission.RECORD_AUDIO":false}.
 */
public class PermissionUtils {

    public static final int REQUEST_PERMISSIONS = 0x5201;

    private static int s_funcId = -1;
    private static JSONObject s_grants = null;

    /**
     * Lua: info is {"permissions":["android.permission.CAMERA", ...]}. When all of them are
     * granted already the handle is answered at once; otherwise the missing ones are requested and
     * onRequestPermissionsResult answers. A request still pending is dropped and its handle
     * released.
     */
    public static void requestPermissions(final String info, final int funcId) {
        final Cocos2dxActivity activity = App.getInstance().getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray names = new JSONObject(info).getJSONArray("permissions");
                    JSONObject grants = new JSONObject();
                    List<String> missing = new ArrayList<String>();
                    for (int i = 0; i < names.length(); i++) {
                        String name = names.getString(i);
                        boolean granted = Build.VERSION.SDK_INT < 23
                                || activity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
                        // A missing one counts as refused until the answer says otherwise.
                        grants.put(name, granted);
                        if (!granted) {
                            missing.add(name);
                        }
                    }
                    if (missing.isEmpty()) {
                        ToolUtils.getInstance().runLuaFunc(funcId, grants.toString());
                        return;
                    }
                    if (s_funcId > 0) {
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(s_funcId);
                    }
                    s_funcId = funcId;
                    s_grants = grants;
                    activity.requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS || s_grants == null) {
            return;
        }
        try {
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                s_grants.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ToolUtils.getInstance().runLuaFunc(s_funcId, s_grants.toString());
        s_funcId = -1;
        s_grants = null;
    }
}
