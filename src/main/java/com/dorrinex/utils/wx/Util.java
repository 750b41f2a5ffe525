package com.dorrinex.utils.wx;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

    /**
     * The bitmap's bytes as a JPEG of quality 90, as WeChat takes them for a thumbnail; a bitmap
     * that was already cut down to a smaller JPEG does not grow much. With needRecycle the bitmap
     * is recycled once the bytes are taken.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
