/*
 * Immutable value for one reported TGPA change: the package, the key and its string value. The two
 * constants are the keys GameState subscribes to.
 */
package com.bytedance.radioservice.listener;

public final class GameTGPAInfo {
    public static final int KEY_SCENE = 4;
    public static final int KEY_NETWORK_LATENCY = 12;

    public final String packageName;
    public final int key;
    public final String value;

    public GameTGPAInfo(String packageName, int key, String value) {
        this.packageName = packageName;
        this.key = key;
        this.value = value;
    }
}
