/*
 * Writes a generated PNG of the given size into the test application's cache folder and returns
 * its absolute path, so a test can hand a real image file to code that reads one.
 */
package com.dorrinex.ddz;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

/** Image files that the tests hand to the game, as Lua would name them. */
public final class Files {

    private Files() {
    }

    public static String png(String name, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Index i runs row by row; for example, with width 64, i = 130 gives x = 2 and y = 2,
            // so that pixel is rgb(14, 26, 4).
            int x = i % width;
            int y = i / width;
            pixels[i] = Color.rgb(x * 7 % 256, y * 13 % 256, (x * y) % 256);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect on the pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A failed write stops the test with an AssertionError, so the method needs no checked
            // exception.
            throw new AssertionError(e);
        }
        return file.getAbsolutePath();
    }
}
