package com.dorrinex.utils.wx;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

    /**
     * The bitmap's bytes as a JPEG of quality 90, as WeChat takes them for a thumbnail; a bitmap
     * that was already cut down to a smaller JPEG does not grow much. With needRecycle the bitmap
     * is recycled once the bytes are taken. A null bitmap (a thumbnail file that could not be
     * decoded) gives no bytes, and the message goes without a thumbnail.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        if (bmp == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
