/*
 * Checks AdaptiveUtils' safe-area answer for each display rotation, its rotation listener handle
 * and the game's immersive bars. The game activity is driven through the ActivityController
 * returned by GameHost.start. Display size and rotation are set on the shadow default display
 * before each safe-area query, and orientation changes are sent as configuration changes through
 * the controller.
 */
package com.dorrinex.utils;

import static com.dorrinex.ddz.GameHost.awaitLua;
import static com.dorrinex.ddz.GameHost.lua;
import static com.dorrinex.ddz.GameHost.released;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.Surface;
import android.view.View;

import com.dorrinex.ddz.GameHost;
import com.dorrinex.ddz.Glzp;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

/** Safe area, rotation and bars. */
@RunWith(RobolectricTestRunner.class)
public class AdaptiveUtilsTest {

    /**
     * Controller of the game activity, used to rotate it and to change its window focus.
     */
    private ActivityController<Glzp> game;

    @Before
    public void startGame() {
        game = GameHost.start();
    }

    private void rotate(int orientation) {
        // The current configuration is copied, so the change differs only in orientation.
        Configuration config = new Configuration(game.get().getResources().getConfiguration());
        config.orientation = orientation;
        game.configurationChange(config);
    }

    @Test
    public void safeAreaFollowsTheRotationOfALongScreen() {
        ShadowDisplay display = org.robolectric.Shadows.shadowOf(ShadowDisplay.getDefaultDisplay());
        // On the wide 2340x1080 display, a 44 inset appears; the 1080x2340 display set below gets
        // none.
        display.setWidth(2340);
        display.setHeight(1080);
        int[][] cases = {
                {Surface.ROTATION_0, 93}, {Surface.ROTATION_90, 94}, {Surface.ROTATION_180, 95}, {Surface.ROTATION_270, 96}};
        // The 44 inset follows the rotation: top at 0, both sides at 90 and 270, and bottom at
        // 180.
        String[] expected = {
                "{\"left\":0,\"right\":0,\"top\":44,\"bottom\":0}",
                "{\"left\":44,\"right\":44,\"top\":0,\"bottom\":0}",
                "{\"left\":0,\"right\":0,\"top\":0,\"bottom\":44}",
                "{\"left\":44,\"right\":44,\"top\":0,\"bottom\":0}"};
        for (int i = 0; i < cases.length; i++) {
            display.setRotation(cases[i][0]);
            AdaptiveUtils.getScreenSafeArea(cases[i][1]);
            assertEquals(expected[i], awaitLua(cases[i][1], 5000));
            // Each safe-area handle is answered once and released once.
            assertEquals(1, released(cases[i][1]));
        }

        display.setWidth(1080);
        display.setHeight(2340);
        display.setRotation(Surface.ROTATION_0);
        AdaptiveUtils.getScreenSafeArea(97);
        assertEquals("{\"left\":0,\"right\":0,\"top\":0,\"bottom\":0}", awaitLua(97, 5000));
        AdaptiveUtils.getScreenSafeArea(-1);
        // Handle -1 gets no Lua call.
        assertTrue(lua(-1).isEmpty());
    }

    @Test
    public void orientationNamesReachTheRegisteredHandleWhichStaysRegistered() {
        rotate(Configuration.ORIENTATION_PORTRAIT);
        // Registration happens in portrait, so only the two later rotations reach Lua, as
        // orientation names.
        AdaptiveUtils.registerScreenRotation(91);
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        rotate(Configuration.ORIENTATION_PORTRAIT);
        assertEquals(Arrays.asList("ORIENTATION_LANDSCAPE", "ORIENTATION_PORTRAIT"), lua(91));
        // The rotation handle is not released after a call; it stays until it is replaced or
        // unregistered.
        assertEquals(0, released(91));

        AdaptiveUtils.registerScreenRotation(92);
        // Registering 92 releases 91.
        assertEquals(1, released(91));
        AdaptiveUtils.unregisterScreenRotation();
        assertEquals(1, released(92));
        // After unregistering, a rotation reaches neither handle.
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(2, lua(91).size());
        assertTrue(lua(92).isEmpty());
    }

    @Test
    public void bottomBarsAreHiddenWhenTheGameStartsAndRegainsFocus() {
        View decor = game.get().getWindow().getDecorView();
        // Both flags must be set on the decor view, and the mask ignores every other bit.
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        // The flags are cleared, and giving focus back must set them again.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        game.windowFocusChanged(true);
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
    }
}
