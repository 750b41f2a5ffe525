/*
 * Runs a photo pick in steps that span several Android callbacks. pickPhoto stores the Lua handle
 * in the singleton and, on the UI thread, either requests the read permission or opens the picker.
 * onRequestPermissionsResult then opens the picker or answers, and onActivityResult decodes the
 * picked image, rewrites it as a JPEG and answers. Both result methods must be fed from the
 * activity's own callbacks. Every answer goes through answer, which hands the handle to ToolUtils
 * and clears it to -1.
 */
package com.dorrinex.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore;

import com.dorrinex.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the player pick a photo for upload. The picked image is saved as a JPEG file in the app's
 * own storage and its path goes to the Lua handle as {"result":"success","path":...}; a refused
 * permission gives {"result":"denied"}, a cancelled pick {"result":"cancel"} and an image that
 * cannot be read {"result":"failed"}. The upload itself is done by the Lua side.
 */
public class PhotoUpload {

    /**
     * The result methods ignore any other request code, so these two must differ from the codes
     * other helpers pass through the same activity.
     */
    public static final int REQUEST_READ_PERMISSION = 0x5101;
    public static final int REQUEST_PICK_PHOTO = 0x5102;
    /**
     * Each pick overwrites this one file in getFilesDir, so a path handed to Lua earlier then
     * points at the newer image.
     */
    private static final String PHOTO_FILE = "upload_photo.jpg";

    private static PhotoUpload s_instance = null;

    /**
     * Handle of the pick in progress, or -1 when none is held; ToolUtils.runLuaFunc calls nothing
     * for a negative handle.
     */
    private int m_funcId = -1;

    public static void init() {
        getInstance();
    }

    public static PhotoUpload getInstance() {
        if (s_instance == null) {
            s_instance = new PhotoUpload();
        }
        return s_instance;
    }

    /**
     * Lua: asks for the read permission when it is missing, then opens the system picker. A pick
     * still pending is dropped and its handle released.
     */
    public static void pickPhoto(final int funcId) {
        final Cocos2dxActivity activity = App.getInstance().getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PhotoUpload self = getInstance();
                // The replaced handle is released unanswered, so the bridge does not keep it.
                if (self.m_funcId > 0) {
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(self.m_funcId);
                }
                self.m_funcId = funcId;
                String permission = readPermission();
                // Below API 23 permissions are granted at install, and checkSelfPermission and
                // requestPermissions exist only from API 23, so that path goes straight to the
                // picker.
                if (Build.VERSION.SDK_INT >= 23
                        && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(new String[]{permission}, REQUEST_READ_PERMISSION);
                } else {
                    openPicker(activity);
                }
            }
        });
    }

    private static String readPermission() {
        // From API 33 images are read under READ_MEDIA_IMAGES instead of the storage permission;
        // for example, on API 34 the request names READ_MEDIA_IMAGES.
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private static void openPicker(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Limits the picker to images in shared media; the chosen item comes back as the result
        // intent's data.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, REQUEST_PICK_PHOTO);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_READ_PERMISSION) {
            return;
        }
        // An empty grantResults, which Android gives when the request is interrupted, counts as a
        // refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openPicker(App.getInstance().getContext());
        } else {
            answer("denied", null);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_PHOTO) {
            return;
        }
        // Pressing back gives RESULT_CANCELED; a result without data or a Uri is answered the same
        // way.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            answer("cancel", null);
            return;
        }
        Activity activity = App.getInstance().getContext();
        try {
            InputStream in = activity.getContentResolver().openInputStream(data.getData());
            Bitmap bitmap;
            // The stream is closed even when decoding throws; decodeStream returns null for bytes
            // that are not an image, which is handled below.
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (bitmap == null) {
                answer("failed", null);
                return;
            }
            File file = new File(activity.getFilesDir(), PHOTO_FILE);
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Quality 90 of 100 with the size unchanged; for example, a 64×48 PNG comes out as
                // a 64×48 JPEG.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            // Frees the pixels now, since only the file is used from here on.
            bitmap.recycle();
            answer("success", file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            answer("failed", null);
        }
    }

    private void answer(String result, String path) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", result);
            // org.json removes a key whose put value is null, so every answer but success carries
            // only result, e.g. {"result":"cancel"}.
            json.put("path", path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ToolUtils.getInstance().runLuaFunc(m_funcId, json.toString());
        // runLuaFunc has already taken over releasing the handle, so the field is reset so that
        // pickPhoto does not release it a second time.
        m_funcId = -1;
    }
}
