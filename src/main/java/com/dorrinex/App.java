package com.dorrinex;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Holds the game activity and the app name that Glzp hands over in onCreate. The helpers read the
 * activity through getContext.
 */
public class App {

    private static App s_instance = null;

    private Cocos2dxActivity m_context = null;
    private String m_appName = null;

    public static App getInstance() {
        if (s_instance == null) {
            s_instance = new App();
        }
        return s_instance;
    }

    public void init(Cocos2dxActivity activity, String appName) {
        m_context = activity;
        m_appName = appName;
    }

    public Cocos2dxActivity getContext() {
        return m_context;
    }
}
