/*
 * Stand-in for the Meizu push SDK's UnRegisterStatus (not served). Plain: the receiver ignores it.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus {
}
