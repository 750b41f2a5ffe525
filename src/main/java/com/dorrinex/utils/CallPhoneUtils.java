/*
 * Reports phone call states to a Lua callback. register creates the single receiver on first use
 * and registers it for phone-state and outgoing-call broadcasts. An outgoing-call broadcast is
 * reported directly as DIALING. Any other broadcast attaches stateListener to TelephonyManager,
 * which then reports ringing, off-hook and idle. These reports go to the Lua id in s_funcId
 * through runLuaFuncNoRemove, while phoneCallState answers a one-off query through runLuaFunc.
 * Static fields hold the receiver, activity and id, so register must run before delCallback or
 * callPhone.
 */
package com.dorrinex.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dorrinex.App;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class CallPhoneUtils extends BroadcastReceiver
{
    private static String TAG = "CallPhoneUtils";
    private static CallPhoneUtils s_instance = null;
    private static Activity s_activity = null;
    /**
     * Lua function id for call events; -1 means none, and only values above 0 are released.
     */
    private static int         s_funcId = -1;

    /**
     * Listener codes are 2 INCOMING, 3 CONNECTED and 4 DISCONNECTED, and the receiver adds 1
     * DIALING.
     */
    PhoneStateListener stateListener = new PhoneStateListener(){
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            JSONObject jsonData = new JSONObject();
            switch (state) {

                //电话等待接听
                case TelephonyManager.CALL_STATE_RINGING:
                    try{
                        System.out.println(TAG + "INCOMING :" + incomingNumber);
                        jsonData.put("call", "INCOMING");
                        jsonData.put("state", 2);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
                //电话接听
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    try{
                        System.out.println(TAG + "CONNECTED :" + incomingNumber);
                        jsonData.put("call", "CONNECTED");
                        jsonData.put("state", 3);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
                //电话挂机
                case TelephonyManager.CALL_STATE_IDLE:
                    try{
                        System.out.println(TAG + "DISCONNECTED :" + incomingNumber);
                        jsonData.put("call", "DISCONNECTED");
                        jsonData.put("state", 4);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
            }
            // Sent even when the state matched no case, in which case the payload is the empty
            // object {}.
            ToolUtils.getInstance().runLuaFuncNoRemove(s_funcId, jsonData.toString());
        }
    };

    //获取出去电话状态
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the outgoing-call action is reported here; every other action, such as PHONE_STATE,
        // falls to the else branch.
        if(intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")){
            String phoneNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
            System.out.println(TAG + "call OUT:" + phoneNumber);
            JSONObject jsonData = new JSONObject();
            try{
                jsonData.put("call", "DIALING");
                jsonData.put("state", 1);
                ToolUtils.getInstance().runLuaFuncNoRemove(s_funcId, jsonData.toString());
            }catch (JSONException e){
                e.printStackTrace();
            }
        }else{
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // The listener is attached from inside the first phone-state broadcast, and it is the
            // listener that then sends the ringing, off-hook and idle reports.
            manager.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    //注册来电回调
    public static void addCallback(int funcId){
        Log.i("callPhone","==>> change CallPhoneUtils.register");
        // Registers the receiver on every call, before the new id is stored.
        register(App.getInstance().getContext());
        // The earlier Lua function is released before storing the new id, so only one is held at a
        // time.
        if(s_funcId > 0){
            Cocos2dxLuaJavaBridge.releaseLuaFunction(s_funcId);
            s_funcId = -1;
        }
        s_funcId = funcId;
    }

    //删除来电回调
    public static void delCallback(){
        if(s_funcId > 0){
            Cocos2dxLuaJavaBridge.releaseLuaFunction(s_funcId);
            s_funcId = -1;
        }
        // Uses s_activity and s_instance as set by register, so calling this before register
        // dereferences null.
        unregister(s_activity);
        ((TelephonyManager) s_activity.getSystemService(Context.TELEPHONY_SERVICE)).listen(s_instance.stateListener, PhoneStateListener.LISTEN_NONE);
    }

    //拨打电话
    public static void callPhone(String phoneNum){
        Intent intent = new Intent(Intent.ACTION_CALL);
        // ACTION_CALL places the call directly, without a dialer confirmation, and needs the
        // CALL_PHONE permission.
        intent.setData(Uri.parse("tel:" + phoneNum));
        s_activity.startActivity(intent);
    }

    //查询电话状态
    public static void phoneCallState(int func_id){
        TelephonyManager manager = (TelephonyManager) App.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
        int state = manager.getCallState();
        JSONObject jsonData = new JSONObject();
        // In this query, idle is reported as "NULL" with state 0, unlike the listener's
        // DISCONNECTED with 4; any other state sends {}.
        switch (state) {

            //电话等待接听
            case TelephonyManager.CALL_STATE_RINGING:
                try{
                    System.out.println(TAG + "查询电话状："+" CALL_STATE_RINGING（来电） :");
                    jsonData.put("call", "INCOMING");
                    jsonData.put("state", 2);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                break;
            //电话接听
            case TelephonyManager.CALL_STATE_OFFHOOK:
                try{
                    System.out.println(TAG + "查询电话状："+" CALL_STATE_OFFHOOK（接通） :");
                    jsonData.put("call", "CONNECTED");
                    jsonData.put("state", 3);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                break;
            //电话挂机
            case TelephonyManager.CALL_STATE_IDLE:
                try{
                    System.out.println(TAG + "查询电话状："+" CALL_STATE_IDLE（无状态） :");
                    jsonData.put("call", "NULL");
                    jsonData.put("state", 0);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                break;
        }
        ToolUtils.getInstance().runLuaFunc(func_id, jsonData.toString());
    }

    //注册事件
    public static void register(Activity activity) {
        Log.i(TAG, "注册 CallPhoneUtils");
        // On the first call the activity argument is replaced by the App context; later calls use
        // the argument as given.
        if(s_instance == null){
            s_instance = new CallPhoneUtils();
            activity = App.getInstance().getContext();
        }
        // 记住注册所用的 Activity，供拨号和注销使用
        s_activity = activity;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction("android.intent.action.NEW_OUTGOING_CALL");//拨打电话事件
        activity.registerReceiver(s_instance, filter);
    }

    //取消事件
    public static void unregister(Activity activity) {
        // Must receive the same activity that registered s_instance; delCallback passes s_activity
        // for that reason.
        activity.unregisterReceiver(s_instance);
    }

}
