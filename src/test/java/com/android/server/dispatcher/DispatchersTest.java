/*
 * Exercises the process-wide singleton event dispatchers by registering a recording observer,
 * firing notify calls and checking which callbacks arrive, in what order, on which thread and with
 * what payload. Each test unregisters in a finally block so that later tests using the same
 * singletons do not reach the observer. The tests show that exact repeats are dropped for
 * keyguard, wakefulness and global wakefulness but not for volume. They also cover delivery
 * through an optional Handler, the one-shot system-ready event, actions routed by observer class,
 * windows tracked by title, and game activity records with their token and task hash.
 */
package com.android.server.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.withSettings;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockMakers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DispatchersTest {

    /** One observer of every kind; each callback is written down with the thread it ran on. */
    static class Rec implements ActionObserver, AppDiedObserver, KeyguardStateObserver,
            SystemReadyObserver, SystemVolumeUpdateObserver, SystemWakefulnessObserver,
            SystemWindowObserver, GameActivityStateObserver {
        /**
         * events and args are parallel lists: args.get(i) is the object passed with events.get(i),
         * so tests cast args by event position.
         */
        final List<String> events = new ArrayList<>();
        final List<Object> args = new ArrayList<>();
        /**
         * Overwritten on each callback, so it only holds the thread of the latest one.
         */
        Thread thread;

        void add(String e, Object arg) {
            events.add(e);
            args.add(arg);
            thread = Thread.currentThread();
        }

        public void onAction(String action, Bundle b) { add("action:" + action, b); }
        public void onAppDied(String pkg) { add("died:" + pkg, null); }
        public void onKeyguardStateChanged(int d, KeyguardStateDispatcher.KeyguardState s) {
            // Display id and both flags go into the string, so states that differ only in the AOD
            // flag show up as separate entries.
            add("keyguard:" + d + ":" + s.mIsKeyguardShowing + ":" + s.mIsAodShowing, s);
        }
        public void onSystemReady(Context c) { add("ready", c); }
        public void onVolumeUpdated(int s, int i, int m, String p) { add("volume:" + s + ":" + i, p); }
        public void onUpdateGlobalWakefulness(SystemWakefulnessEventDispatcher.GlobalWakefulness w) {
            add("global:" + w.newWakefulness, w);
        }
        public void onWakefulnessChanged(SystemWakefulnessEventDispatcher.Wakefulness w) {
            add("wake:" + w.mGroupId + ":" + w.mWakefulness + ":" + w.mIsDozing, w);
        }
        public void onSystemWindowChanged(boolean add, SystemWindowManagerEventDispatcher.SystemWindow w) {
            add("window:" + add + ":" + w.mTitle, w);
        }
        public void onFocuesWindowChanged(SystemWindowManagerEventDispatcher.FocuesWindow w) {
            // Stores the visible rect rather than the window, so the window test can check that
            // the rect seen here kept its value after the caller changed its own Rect.
            add("focus:" + w.getPackageName(), w.getVisRect());
        }
        public void onFullActivityFirstCreate(GameActivityStateEventDispatcher.RecordActivity a) {
            add("create", a);
        }
        public void onActivityResumed(GameActivityStateEventDispatcher.RecordActivity a) {
            add("resumed", a);
        }
    }

    @Test
    public void observersGetEventsInlineAndRepeatsAreDropped() {
        Rec rec = new Rec();
        AppDiedDispatcher died = AppDiedDispatcher.getInstance();
        KeyguardStateDispatcher keyguard = KeyguardStateDispatcher.getInstance();
        SystemVolumeUpdateDispatcher volume = SystemVolumeUpdateDispatcher.getInstance();
        SystemWakefulnessEventDispatcher wake = SystemWakefulnessEventDispatcher.getInstance();
        died.registerObserver(rec);
        // Registering the same observer twice still gives one delivery per event: "died:a.b"
        // appears once in the expected list.
        died.registerObserver(rec);
        keyguard.registerObserver(rec);
        volume.registerObserver(rec);
        wake.registerObserver(rec);
        try {
            died.notifyAppDied("a.b");
            keyguard.notifyKeyguardState(7, true, false);
            // This exact repeat of (7, true, false) is dropped, while a change of only the AOD
            // flag or only the display id counts as a new state.
            keyguard.notifyKeyguardState(7, true, false);
            keyguard.notifyKeyguardState(7, true, true);
            keyguard.notifyKeyguardState(8, true, true);
            volume.notifyVolumeUpdated(3, 5, 15, "a.b");
            // Volume updates are not filtered: both identical calls appear as "volume:3:5".
            volume.notifyVolumeUpdated(3, 5, 15, "a.b");
            wake.notifyWakefulnessChanged(0, SystemWakefulnessEventDispatcher.WAKEFULNESS_DOZING);
            // The repeated dozing change is dropped, and the single entry "wake:0:3:true" shows
            // WAKEFULNESS_DOZING recorded as 3 with mIsDozing set.
            wake.notifyWakefulnessChanged(0, SystemWakefulnessEventDispatcher.WAKEFULNESS_DOZING);
            wake.notifyGlobalWakefulnessChanged(1, 100L, 1000, 2, "x", "p");
            // The exact repeat is dropped, but the next call differs only in its second argument
            // (100L to 200L) and is delivered, so that value takes part in the comparison.
            wake.notifyGlobalWakefulnessChanged(1, 100L, 1000, 2, "x", "p");
            wake.notifyGlobalWakefulnessChanged(1, 200L, 1000, 2, "x", "p");
        } finally {
            died.unregisterObserver(rec);
            keyguard.unregisterObserver(rec);
            volume.unregisterObserver(rec);
            wake.unregisterObserver(rec);
        }
        assertEquals(List.of("died:a.b", "keyguard:7:true:false", "keyguard:7:true:true",
                "keyguard:8:true:true", "volume:3:5", "volume:3:5", "wake:0:3:true",
                "global:1", "global:1"), rec.events);
        // Index 3 is the fourth event, the state for display 8, and toBundle exposes it under
        // "displayId" and "aodShowing".
        Bundle state = ((KeyguardStateDispatcher.KeyguardState) rec.args.get(3)).toBundle();
        assertEquals(8, state.getInt("displayId"));
        assertTrue(state.getBoolean("aodShowing"));
        // No handler was set, so every callback ran synchronously on the calling thread.
        assertSame(Thread.currentThread(), rec.thread);
    }

    @Test
    public void withAHandlerObserversRunOnItsThread() {
        HandlerThread thread = new HandlerThread("dispatch");
        thread.start();
        Rec rec = new Rec();
        SystemVolumeUpdateDispatcher volume = SystemVolumeUpdateDispatcher.getInstance();
        volume.registerObserver(rec);
        // With a handler set, notifications are posted to that handler's looper instead of being
        // delivered inline.
        volume.setHandler(new Handler(thread.getLooper()));
        try {
            volume.notifyVolumeUpdated(3, 4, 15, "a.b");
            // Draining the background looper makes sure the posted delivery has run before the
            // asserts.
            shadowOf(thread.getLooper()).idle();
        } finally {
            // Clearing the handler restores inline delivery for the other tests that share this
            // singleton.
            volume.setHandler(null);
            volume.unregisterObserver(rec);
            thread.quit();
        }
        assertEquals(List.of("volume:3:4"), rec.events);
        assertSame(thread, rec.thread);
    }

    @Test
    public void systemReadyIsOneShot() {
        Context context = RuntimeEnvironment.getApplication();
        SystemReadyDispatcher ready = SystemReadyDispatcher.getInstance();
        Rec early = new Rec();
        Rec late = new Rec();
        ready.registerObserver(early);
        ready.notifySystemReady(context);
        // The second notify adds nothing for early, yet late, registered in between, ends with
        // exactly one "ready" carrying the same context.
        ready.registerObserver(late);
        ready.notifySystemReady(context);
        assertEquals(List.of("ready"), early.events);
        assertEquals(List.of("ready"), late.events);
        assertSame(context, late.args.get(0));
    }

    @Test
    public void actionsGoToTheObserverOfTheirClass() {
        ActionDispatcher actions = ActionDispatcher.getInstance();
        Rec first = new Rec();
        Rec second = new Rec();
        // Both observers are of class Rec, and only second receives "go", so a later registration
        // for a class replaces the earlier one.
        actions.registerObserver(first);
        actions.registerObserver(second);
        try {
            actions.notifyAction(Rec.class, "go");
            // No observer is keyed by String, so "lost" reaches nobody and does not throw.
            actions.notifyAction(String.class, "lost");
        } finally {
            // Unregistering takes the class rather than the instance, and afterwards "after"
            // reaches neither Rec.
            actions.unregisterObserver(Rec.class);
        }
        actions.notifyAction(Rec.class, "after");
        assertTrue(first.events.isEmpty());
        assertEquals(List.of("action:go"), second.events);
        // A notify with only a class and an action name passes an empty Bundle, not null.
        assertTrue(((Bundle) second.args.get(0)).isEmpty());
    }

    @Test
    public void systemWindowsAreTrackedByTitle() {
        SystemWindowManagerEventDispatcher windows = SystemWindowManagerEventDispatcher.getInstance();
        Rec rec = new Rec();
        windows.registerObserver(rec);
        WindowManager.LayoutParams attrs = new WindowManager.LayoutParams();
        Rect rect = new Rect(0, 0, 10, 20);
        try {
            attrs.setTitle("Float");
            windows.notifySystemWindowChanged(true, 2038, "a.b", attrs, 1);
            // The same title added again with a different last argument gives no second
            // "window:true:Float", so adds are keyed by title.
            windows.notifySystemWindowChanged(true, 2038, "a.b", attrs, 2);
            assertTrue(windows.hasSystemWindow("Float"));
            // The same title under another type value gives no event.
            windows.notifySystemWindowChanged(true, 2000, "a.b", attrs, 1);
            attrs.setTitle("MyToast");
            // A different title under the first type value gives no event either.
            windows.notifySystemWindowChanged(true, 2038, "a.b", attrs, 1);
            // The first removal by title is reported even though the package differs from the one
            // used to add it, and the repeated removal is dropped.
            windows.notifySystemWindowChanged(false, "Float", "c.d", 3);
            windows.notifySystemWindowChanged(false, "Float", "c.d", 3);
            windows.notifyFocuesWindowChanged("a.b", 1, rect);
            // Changing the caller's rect after the notify leaves the observer's value at (0, 0,
            // 10, 20), as the last assertion checks.
            rect.set(1, 1, 2, 2);
        } finally {
            windows.unregisterObserver(rec);
        }
        assertFalse(windows.hasSystemWindow("Float"));
        assertEquals(List.of("window:true:Float", "window:false:Float", "focus:a.b"), rec.events);
        assertEquals(new Rect(0, 0, 10, 20), rec.args.get(2));
    }

    @Test
    public void gameActivityEventsCarryTheRecordsToken() throws Exception {
        // ActivityRecord is loaded by name and mocked with the inline mock maker, which builds the
        // object without running its constructor.
        Class<?> recordClass = Class.forName("com.android.server.wm.ActivityRecord");
        Object record = mock(recordClass, withSettings().mockMaker(MockMakers.INLINE));
        IBinder token = new Binder();
        Field field = Class.forName("com.android.server.wm.WindowToken").getDeclaredField("token");
        field.setAccessible(true);
        // The field is declared on WindowToken, and setting it on the record only works because
        // ActivityRecord inherits it.
        field.set(record, token);
        GameActivityStateEventDispatcher game = GameActivityStateEventDispatcher.getInstance();
        Rec rec = new Rec();
        game.registerObserver(rec);
        // mm is the one package whose task hash survives a resume, and other stands for any other
        // package.
        ComponentName mm = new ComponentName("com.tencent.mm", "A");
        ComponentName other = new ComponentName("x.y", "B");
        try {
            // The created RecordActivity is kept by the dispatcher and returned by
            // getCreateFullActivity, and its bundle carries the record's token under "token" and
            // the last argument, 77, under "task_hash_code".
            game.notifyGameFullActivityFirstCreate(0, null, 4, 100, 1, 1, record, other, 0, 77);
            game.notifyGameActivityResumed(0, null, 4, 100, 1, 1, record, other, 0, 77);
            // A null record with the mm component gives a resumed record that has task hash 77 but
            // no token, and it becomes getResumedActivity.
            game.notifyGameActivityResumed(0, null, 4, 100, 1, 1, null, mm, 0, 77);
        } finally {
            game.unregisterObserver(rec);
        }
        assertEquals(List.of("create", "resumed", "resumed"), rec.events);
        GameActivityStateEventDispatcher.RecordActivity created =
                (GameActivityStateEventDispatcher.RecordActivity) rec.args.get(0);
        assertSame(created, game.getCreateFullActivity());
        Bundle bundle = created.toBundle();
        assertSame(token, bundle.getBinder("token"));
        assertEquals(77, bundle.getInt("task_hash_code"));
        // Only the one package keeps its task hash on resume; a null record gives no token.
        assertEquals(0, ((GameActivityStateEventDispatcher.RecordActivity) rec.args.get(1)).mTaskHashcode);
        GameActivityStateEventDispatcher.RecordActivity resumed =
                (GameActivityStateEventDispatcher.RecordActivity) rec.args.get(2);
        assertEquals(77, resumed.mTaskHashcode);
        assertNull(resumed.mToken);
        assertSame(resumed, game.getResumedActivity());
    }
}
