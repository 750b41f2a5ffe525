/*
 * Stand-in for the Alipay share SDK's APImageObject (not served): a shared image, by local path
 * or by URL.
 */
package com.alipay.share.sdk.openapi;

import android.os.Bundle;

public class APImageObject implements APMediaMessage.IMediaObject {

    public String imagePath;
    public String imageUrl;

    public void setImagePath(String path) {
        imagePath = path;
    }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("imagePath", imagePath);
        bundle.putString("imageUrl", imageUrl);
    }
}
