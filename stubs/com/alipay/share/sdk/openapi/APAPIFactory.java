/*
 * Stand-in for the Alipay share SDK's APAPIFactory (not served). The API it makes asks the package
 * manager whether the Alipay app is installed, hands a request to that app as an intent's extras,
 * and reads the app's answer ("errCode", "errStr", "transaction") from an intent for the handler.
 */
package com.alipay.share.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class APAPIFactory {

    public static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";
    public static final String ACTION_SHARE = "com.alipay.share.sdk.action.SHARE";

    private APAPIFactory() {
    }

    /**
     * The checkSignature argument is ignored in this stub, and it never checks the Alipay app's
     * signature. The share SDK checks that signature when the flag is true.
     */
    public static IAPApi createZFBApi(Context context, String appId, boolean checkSignature) {
        return new ZFBApi(context, appId);
    }

    private static final class ZFBApi implements IAPApi {

        private final Context context;
        private final String appId;

        ZFBApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean isZFBAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(ALIPAY_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            Bundle extras = new Bundle();
            req.toBundle(extras);
            extras.putString("appId", appId);
            extras.putString("callerPackage", context.getPackageName());
            Intent intent = new Intent(ACTION_SHARE);
            intent.setPackage(ALIPAY_PACKAGE);
            intent.putExtras(extras);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IAPAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra("errCode")) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.errCode = intent.getIntExtra("errCode", 0);
            resp.errStr = intent.getStringExtra("errStr");
            resp.transaction = intent.getStringExtra("transaction");
            handler.onResp(resp);
            return true;
        }
    }
}
