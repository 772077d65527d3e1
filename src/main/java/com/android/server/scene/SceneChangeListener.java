/*
 * Callback through which SceneDetector hands a scene-change Bundle to each registered listener.
 */
package com.android.server.scene;

import android.os.Bundle;

public interface SceneChangeListener {
    void notifySceneChanged(Bundle bundle);
}
