package com.dorrinex.utils;

/**
 * Keeps the latest push event as JSON; the push receivers overwrite it.
 */
public class PushManager {

    public static String s_customJson = null;
}
