/*
 * Runs the photo pick and the permission requests end to end. Android's answers are fed back
 * through Robolectric's shadow of Glzp, so each answer reaches the helpers only through Glzp's own
 * result callbacks. Every check reads Lua answers through GameHost, which waits for both the main
 * looper and the GL thread.
 */
package com.dorrinex.ddz;

import static com.dorrinex.ddz.GameHost.awaitLua;
import static com.dorrinex.ddz.GameHost.idle;
import static com.dorrinex.ddz.GameHost.lua;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.dorrinex.utils.PhotoUpload;
import com.dorrinex.utils.permission.PermissionUtils;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A photo picked for upload, and runtime permissions, with their results handed on by Glzp. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAndPermissionTest {

    /**
     * readPermission picks this permission only on API 33 or later, so the cancel case depends on
     * running at that level.
     */
    private static final String READ_IMAGES = Manifest.permission.READ_MEDIA_IMAGES;
    private Glzp glzp;

    @Before
    public void startGame() {
        // Each test gets a freshly started game with the helpers' static state cleared.
        glzp = GameHost.start().get();
    }

    /** The system's permission screen answers Glzp's request, as Android hands it back. */
    private void systemAnswers(int grant) {
        idle();
        // Activity.requestPermissions starts the system's request screen for a result, so the
        // request shows up as the next started activity, with the names in its intent.
        ShadowActivity.IntentForResult request = shadowOf(glzp).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] grants = new int[names.length];
        // Every asked name gets the same grant code.
        java.util.Arrays.fill(grants, grant);
        // Delivering a result for the request intent makes Android call Glzp's
        // onRequestPermissionsResult with these names and codes.
        shadowOf(glzp).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
        idle();
    }

    /** The system picker closes with this result, which Android hands to Glzp. */
    private void pickerAnswers(int resultCode, Intent data) {
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(glzp).getNextStartedActivityForResult();
        // The picker must be the next started activity; this checks that it is the ACTION_PICK
        // intent from openPicker.
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(glzp).receiveResult(picker.intent, resultCode, data);
        idle();
    }

    @Test
    public void aPickedPhotoIsSavedAsJpegAndItsPathReachesLua() throws Exception {
        // Trace: the permission is missing, so the request is answered with a grant, openPicker
        // runs, and the picker returns the file Uri of a 64×48 PNG.
        PhotoUpload.pickPhoto(101);
        systemAnswers(PackageManager.PERMISSION_GRANTED);
        Uri picked = Uri.fromFile(new File(Files.png("picked.png", 64, 48)));
        pickerAnswers(Activity.RESULT_OK, new Intent().setData(picked));

        JSONObject answer = new JSONObject(awaitLua(101, 5000));
        assertEquals("success", answer.getString("result"));
        File saved = new File(answer.getString("path"));
        // The copy is written to the app's own files folder, not next to the picked file.
        assertTrue(saved.getPath().startsWith(glzp.getFilesDir().getPath()));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, which is enough for the type and size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), options);
        // The type is JPEG although a PNG was picked, so the image was re-encoded; the width stays
        // 64 because nothing scales it.
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(64, options.outWidth);
    }

    @Test
    public void aRefusedPermissionOrACancelledPickIsReportedToo() {
        PhotoUpload.pickPhoto(102);
        systemAnswers(PackageManager.PERMISSION_DENIED);
        // path was put as null, so its key is absent.
        assertEquals("{\"result\":\"denied\"}", awaitLua(102, 5000));

        // With the permission granted in advance, pickPhoto skips the request and opens the picker
        // at once, which pickerAnswers then finds.
        shadowOf(glzp.getApplication()).grantPermissions(READ_IMAGES);
        PhotoUpload.pickPhoto(103);
        pickerAnswers(Activity.RESULT_CANCELED, null);
        assertEquals("{\"result\":\"cancel\"}", awaitLua(103, 5000));
        // Exactly one answer reached handle 103.
        assertEquals(1, lua(103).size());
    }

    @Test
    public void eachPermissionsGrantReachesLuaThoseGrantedAtOnce() throws Exception {
        String phone = Manifest.permission.READ_PHONE_STATE;
        String location = Manifest.permission.ACCESS_FINE_LOCATION;
        // Already granted, so the list of missing names is empty and the answer comes without any
        // system screen.
        shadowOf(glzp.getApplication()).grantPermissions(phone);
        PermissionUtils.requestPermissions("{\"permissions\":[\"" + phone + "\"]}", 111);
        assertEquals("{\"" + phone + "\":true}", awaitLua(111, 5000));

        PermissionUtils.requestPermissions("{\"permissions\":[\"" + phone + "\",\"" + location + "\"]}", 112);
        idle();
        // Only the missing name is requested; the phone permission granted earlier is left out.
        assertArrayEquals(new String[]{location}, shadowOf(glzp).getLastRequestedPermission().requestedPermissions);
        systemAnswers(PackageManager.PERMISSION_DENIED);
        JSONObject grants = new JSONObject(awaitLua(112, 5000));
        // phone keeps true from the first check, while location takes false from the system's
        // answer.
        assertTrue(grants.getBoolean(phone));
        assertEquals(false, grants.getBoolean(location));

        PermissionUtils.requestPermissions("{\"permissions\":[\"" + location + "\"]}", 113);
        systemAnswers(PackageManager.PERMISSION_GRANTED);
        // This time the answer grants location, so it reaches Lua as true.
        assertEquals("{\"" + location + "\":true}", awaitLua(113, 5000));
    }
}
