/*
 * Stand-in for the Cocos2d-x engine's Lua bridge (the engine and the Lua scripts are not served).
 * It plays the Lua side: every value handed to a Lua function handle is printed and kept in CALLS,
 * and every released handle is kept in RELEASED, so a run or a test can read them.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Cocos2dxLuaJavaBridge {

    /** One value handed to a Lua function, with the thread that handed it. */
    public static final class LuaCall {
        public final int handle;
        public final String value;
        public final String thread;

        LuaCall(int handle, String value, String thread) {
            this.handle = handle;
            this.value = value;
            this.thread = thread;
        }
    }

    public static final List<LuaCall> CALLS = Collections.synchronizedList(new ArrayList<LuaCall>());
    public static final List<Integer> RELEASED = Collections.synchronizedList(new ArrayList<Integer>());

    private Cocos2dxLuaJavaBridge() {
    }

    public static int callLuaFunctionWithString(int handle, String value) {
        System.out.println("[Lua] function " + handle + " <- " + value);
        CALLS.add(new LuaCall(handle, value, Thread.currentThread().getName()));
        return 0;
    }

    public static int releaseLuaFunction(int handle) {
        System.out.println("[Lua] release function " + handle);
        RELEASED.add(handle);
        return 0;
    }
}
