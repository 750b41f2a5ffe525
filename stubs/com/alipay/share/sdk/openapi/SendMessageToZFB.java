/*
 * Stand-in for the Alipay share SDK's SendMessageToZFB (not served): the share request.
 */
package com.alipay.share.sdk.openapi;

import android.os.Bundle;

public final class SendMessageToZFB {

    private SendMessageToZFB() {
    }

    public static class Req extends BaseReq {

        public APMediaMessage message;
        public int scene;

        @Override
        void toBundle(Bundle bundle) {
            bundle.putString("transaction", transaction);
            bundle.putInt("scene", scene);
            bundle.putString("title", message.title);
            bundle.putString("description", message.description);
            bundle.putString("thumbUrl", message.thumbUrl);
            bundle.putByteArray("thumbData", message.thumbData);
            message.mediaObject.toBundle(bundle);
        }
    }
}
