/*
 * Checks SceneDetector's per-scene-type listener registry through a subclass that reports every
 * update at once. It also checks how SceneUtils names packages for user 999, and how its
 * policy-ready listeners run after a singleton is created from a context that has no wallpaper
 * service.
 */
package com.android.server.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SceneDetectorTest {

    /** A detector that reports each update to the listeners of its own scene type. */
    static class GameDetector extends SceneDetector {
        GameDetector(Context context) {
            super(context, SceneUtils.SCENE_TYPE_GAME);
        }

        /**
         * Forwards straight to reportData, which notifies the listeners registered for this
         * detector's own mSceneType.
         */
        @Override
        protected void updateData(Bundle bundle) {
            reportData(bundle);
        }

        @Override
        protected void reportData(Bundle bundle) {
            notifySceneChanged(mSceneType, bundle);
        }
    }

    @Test
    public void listenersHearTheirSceneType() {
        GameDetector detector = new GameDetector(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        SceneChangeListener game = b -> heard.add("game:" + b.getString(SceneUtils.KEY_PKGNAME));
        detector.registerSceneChangeListener(SceneUtils.SCENE_TYPE_GAME, game);
        // Registering the same listener twice keeps both entries, so the game listener hears the
        // update twice.
        detector.registerSceneChangeListener(SceneUtils.SCENE_TYPE_GAME, game);
        detector.registerSceneChangeListener(SceneUtils.SCENE_TYPE_VIDEO, b -> heard.add("video"));
        Bundle bundle = new Bundle();
        bundle.putString(SceneUtils.KEY_PKGNAME, "a.game");
        detector.updateData(bundle);
        // The video listener hears nothing, because the detector only reports its own type.
        assertEquals(List.of("game:a.game", "game:a.game"), heard);
        // A type with no registrations gives null rather than an empty result.
        assertNull(detector.getSceneChangListener(SceneUtils.SCENE_TYPE_AUDIO));
    }

    @Test
    public void doubleAppNamesAndPolicyReady() {
        // With 100000 uids per user, 99900010 falls in user 999, so "#999" is appended, and a name
        // that already has the suffix does not get it twice.
        assertEquals("a.b#999", SceneUtils.getPkgNameForDoublelay("t", "a.b", 99900010));
        assertEquals("a.b#999", SceneUtils.getPkgNameForDoublelay("t", "a.b#999", 99900010));
        // Uid 10010 falls in user 0, so the suffix is stripped.
        assertEquals("a.b", SceneUtils.getPkgNameForDoublelay("t", "a.b#999", 10010));
        // With the uid given as a String, and with no uid at all, the name comes back as passed,
        // suffix kept.
        assertEquals("a.b#999", SceneUtils.getPkgNameForDoublelay("t", "a.b#999", "10010"));
        assertEquals("a.b#999", SceneUtils.getPkgNameForDoublelay("t", "a.b#999"));
        // A null package name gives an empty string.
        assertEquals("", SceneUtils.getPkgNameForDoublelay("t", null, 10010));

        // The host stand-in cannot make a WallpaperManager at this SDK: the context has none.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Object getSystemService(String name) {
                // Only the wallpaper service is withheld; every other service comes from the
                // application.
                return WALLPAPER_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        // createInstance stores the instance that getInstance returns afterwards.
        SceneUtils utils = SceneUtils.createInstance(context);
        assertSame(utils, SceneUtils.getInstance());
        List<String> ready = new ArrayList<>();
        utils.registerPolicyReadyListener(() -> ready.add("first"));
        // The null listener is skipped when onPolicyReady runs, and the others run in registration
        // order.
        utils.registerPolicyReadyListener(null);
        utils.registerPolicyReadyListener(() -> ready.add("second"));
        utils.onPolicyReady();
        assertEquals(List.of("first", "second"), ready);
    }
}
