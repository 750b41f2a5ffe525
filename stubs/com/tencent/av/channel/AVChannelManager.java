/*
 * Stand-in for the Tencent voice SDK's AVChannelManager (not served). Plain: no voice channel.
 */
package com.tencent.av.channel;

public final class AVChannelManager {

    private AVChannelManager() {
    }

    public static void setIMChannelType(int type) {
    }
}
