/*
 * Checks that starting Glzp joins App and Glzp.instance to the same activity and that a Lua call
 * made through ToolUtils reaches its handle on the GL thread, is released once and lets the game
 * shut down.
 */
package com.dorrinex.ddz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dorrinex.App;
import com.dorrinex.utils.ToolUtils;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starting the game: the launcher brings Glzp up, and its parts are joined. Also the README's run. */
@RunWith(RobolectricTestRunner.class)
public class GlzpStartTest {

    @Test
    public void gameStartsWithItsPartsJoinedAndStopsCleanly() {
        ActivityController<Glzp> game = GameHost.start();
        Glzp glzp = game.get();
        assertSame(glzp, App.getInstance().getContext());
        assertSame(glzp, Glzp.instance.getMainActivity());

        ToolUtils.getInstance().runLuaFunc(7, "{\"hello\":\"lua\"}");
        // lua waits for the GL thread, and the list's toString wraps the single value in brackets.
        assertEquals("[{\"hello\":\"lua\"}]", GameHost.lua(7).toString());
        assertEquals(1, GameHost.released(7));
        // The bridge records the name of the thread each call ran on.
        assertEquals("GLThread", Cocos2dxLuaJavaBridge.CALLS.get(0).thread);

        game.pause().stop().destroy();
    }
}
