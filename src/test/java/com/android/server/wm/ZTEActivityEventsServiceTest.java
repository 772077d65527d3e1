/*
 * Tests the activity-events service through its binder and through the internal interface it
 * registers in LocalServices. It also holds the inline-mock and reflection helpers that the other
 * window-manager tests import. The first test registers an inner callback and an app callback with
 * event masks, fires events through both paths, and drains the main looper before comparing what
 * each callback recorded. The second test feeds a fake display's activities to
 * getVisiblePackageDates and checks the order and contents of the bundles it returns.
 */
package com.android.server.wm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.android.server.LocalServices;
import com.zte.activityevent.IActivityEventsCallback;
import com.zte.activityevent.IActivityEventsInnerCallback;
import com.zte.activityevent.IActivityEventsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockMakers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ZTEActivityEventsServiceTest {

    /**
     * The inline mock maker lets Mockito stub final classes and final methods.
     */
    static <T> T inline(Class<T> type) {
        return mock(type, withSettings().mockMaker(MockMakers.INLINE));
    }

    /**
     * The field is looked up on owner rather than on the target's runtime class, so a field
     * declared on a superclass can be reached. A misspelt name throws NoSuchFieldException.
     */
    static void set(Object target, Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static ActivityRecord activity(String pkg, String cls, int userId, int mode) throws Exception {
        ActivityRecord r = inline(ActivityRecord.class);
        set(r, ActivityRecord.class, "mActivityComponent", new ComponentName(pkg, cls));
        set(r, ActivityRecord.class, "mUserId", userId);
        when(r.getWindowingMode()).thenReturn(mode);
        when(r.getActivityType()).thenReturn(1);
        // The root task id is 40 plus the mode, so mode 1 gives 41 and mode 5 gives 45, letting
        // assertions tell the activities apart.
        when(r.getRootTaskId()).thenReturn(40 + mode);
        return r;
    }

    @Before
    public void setUp() {
        // The service's clients are privileged apps, which hold REAL_GET_TASKS.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.REAL_GET_TASKS);
    }

    @Test
    public void callbacksAddedThroughTheBinderGetReportedEvents() throws Exception {
        // The internal interface is fetched from LocalServices after construction, and
        // LocalServices refuses a type that is already present, so any earlier registration is
        // cleared first.
        LocalServices.removeServiceForTest(ZTEActivityEventsInternal.class);
        ZTEActivityEventsService service = new ZTEActivityEventsService(
                RuntimeEnvironment.getApplication(), inline(WindowManagerService.class));
        IActivityEventsServer server = IActivityEventsServer.Stub.asInterface(service.asBinder());
        List<String> inner = new ArrayList<>();
        List<String> app = new ArrayList<>();
        IActivityEventsInnerCallback.Stub innerCb = new IActivityEventsInnerCallback.Stub() {
            @Override
            public void onNotifyActivityEvent(int id, String pkg, String act, String reserved,
                    int mode, int type, int rootTaskId) {
                // Each inner event is recorded as hex id, package, activity, reserved, mode and
                // root task; the type argument is not kept.
                inner.add(Integer.toHexString(id) + ":" + pkg + ":" + act + ":" + reserved + ":"
                        + mode + ":" + rootTaskId);
            }
        };
        IActivityEventsCallback.Stub appCb = new IActivityEventsCallback.Stub() {
            @Override
            public void notifiyActivityEvent(int id, String pkg, String act, String reserved) {
                app.add(Integer.toHexString(id) + ":" + pkg);
            }
        };
        // The mask subscribes to 0x1 and to 0x200000, the number other-user events are given.
        // Registering the same name and callback again is refused.
        assertTrue(server.addInnerCallBack("sys", innerCb, 0x1 | 0x200000));
        assertFalse(server.addInnerCallBack("sys", innerCb, 0x1));
        // A registration with a null callback is refused.
        assertFalse(server.addCallBack("nobinder", null, 0x1));
        assertTrue(server.addCallBack("app", appCb, 0x1 | 0x80));

        ZTEActivityEventsInternal internal = LocalServices.getService(ZTEActivityEventsInternal.class);
        ActivityRecord r = activity("a.b", "a.b.Main", 0, 1);
        // Traced against the expected record: the 0 is the user, the 7 lands in reserved as "7",
        // and the root task 3 replaces the activity's own 41.
        internal.notifyActivityEvent(0x1, 0, 7, r, 3);
        // With a null activity the app callback still gets the event as 80:null. The inner
        // callback does not, because its mask lacks 0x80.
        internal.notifyActivityEvent(0x80, 0, 7, null, 3);
        // Another user: 0x80 becomes 0x200000, 0x2 is dropped.
        internal.notifyActivityEvent(0x80, 10, 7, r, 3);
        internal.notifyActivityEvent(0x2, 10, 7, r, 3);
        // Event 0x1 from the binder carries package c.d, reserved "r", mode 5, type 1 and root
        // task 9. The title appears in neither callback's record.
        server.collectActivityEventDetail(0x1, "c.d", "c.d.A", "r", 5, 1, 9, "title");
        // Nothing is checked until the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle();

        // The inner callback gets 0x1, the renumbered other-user event and the detail. The app
        // callback gets 0x1, the null-activity 0x80 and the detail, but not 0x200000, which its
        // mask lacks.
        assertEquals(List.of("1:a.b:a.b.Main:7:1:3", "200000:a.b:a.b.Main:7:1:3",
                "1:c.d:c.d.A:r:5:9"), inner);
        assertEquals(List.of("1:a.b", "80:null", "1:c.d"), app);

        // Deleting a name succeeds once; a second delete of the same name returns false.
        assertTrue(server.delCallBack("app"));
        assertFalse(server.delCallBack("app"));
        // After the delete, a new 0x1 event reaches only the inner callback: app stays at 3
        // entries while inner grows from 3 to 4.
        internal.notifyActivityEvent(0x1, 0, 7, r, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, app.size());
        assertEquals(4, inner.size());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void visiblePackagesAreSortedByWindowingMode() throws Exception {
        // The service walks the default display of the root set in mRoot, and a plain Object
        // stands in for the window-manager lock.
        WindowManagerService wms = inline(WindowManagerService.class);
        RootWindowContainer root = inline(RootWindowContainer.class);
        DisplayContent display = inline(DisplayContent.class);
        set(wms, WindowManagerService.class, "mRoot", root);
        when(wms.getWindowManagerLock()).thenReturn(new Object());
        when(root.getDefaultDisplay()).thenReturn(display);
        ActivityRecord full = activity("full.app", "F", 0, 1);
        ActivityRecord full2 = activity("full.two", "F", 0, 1);
        // free is in user 10 with windowing mode 5 and reports multi-window and freeform. The two
        // full-screen activities are in user 0 with mode 1.
        ActivityRecord free = activity("free.app", "G", 10, 5);
        when(free.inMultiWindowMode()).thenReturn(true);
        when(free.inFreeformWindowingMode()).thenReturn(true);
        List<ActivityRecord> top = List.of(free, full, full2);
        // Offers free, full and full2 in that order and stops at the first one the predicate
        // accepts, returning true.
        doAnswer(inv -> {
            for (ActivityRecord a : top) {
                if (((Predicate<ActivityRecord>) inv.getArgument(0)).test(a)) {
                    return true;
                }
            }
            return false;
        }).when(display).forAllActivities(any(Predicate.class), anyBoolean());
        LocalServices.removeServiceForTest(ZTEActivityEventsInternal.class);
        ZTEActivityEventsService service =
                new ZTEActivityEventsService(RuntimeEnvironment.getApplication(), wms);

        // Three slots come back. The full-screen activity comes first with root task 41, then the
        // freeform one with its user 10 as reserved and mode 5, then a null slot; full2 never
        // appears.
        List<Bundle> dates = service.getVisiblePackageDates();
        assertEquals(3, dates.size());
        assertEquals("full.app", dates.get(0).getString("packageName"));
        assertEquals(41, dates.get(0).getInt("rootTaskId"));
        assertEquals("free.app", dates.get(1).getString("packageName"));
        assertEquals("10", dates.get(1).getString("reserved"));
        assertEquals(5, dates.get(1).getInt("windowMode"));
        assertNull(dates.get(2));
    }
}
