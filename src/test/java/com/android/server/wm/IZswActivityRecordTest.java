/*
 * Checks that IZswActivityRecord.noteAppNotifyActivityResumed forwards a resumed activity to the
 * scene-decision service. Three calls that the mock must never see come first: one with no service
 * registered, one with a null record and one with the manager's ENABLED flag off. A last call
 * meets every condition. The record is an inline mock carrying uid, component, user, pid, display,
 * root task and windowing mode. The single verify pins the order in which those values reach the
 * service.
 */
package com.android.server.wm;

import static com.android.server.wm.ZTEActivityEventsServiceTest.inline;
import static com.android.server.wm.ZTEActivityEventsServiceTest.set;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

import com.android.server.LocalServices;
import com.android.server.scene.ZteSceneDecisionInternal;
import com.zte.performance.scene.ZteSceneDecisionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IZswActivityRecordTest {

    @Test
    public void resumedActivityIsNotedWithTheSceneService() throws Exception {
        ActivityRecord record = inline(ActivityRecord.class);
        ActivityInfo info = new ActivityInfo();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.uid = 10123;
        set(record, ActivityRecord.class, "info", info);
        set(record, ActivityRecord.class, "mActivityComponent", new ComponentName("a.b", "a.b.Main"));
        set(record, ActivityRecord.class, "mUserId", 999);
        WindowProcessController app = inline(WindowProcessController.class);
        when(app.getPid()).thenReturn(4321);
        set(record, ActivityRecord.class, "app", app);
        // These three values come from methods and so are stubbed; the rest are fields set by
        // reflection. Windowing mode 5 is not among the forwarded arguments.
        when(record.getDisplayId()).thenReturn(2);
        when(record.getRootTaskId()).thenReturn(17);
        when(record.getWindowingMode()).thenReturn(5);
        ZteSceneDecisionInternal scene = mock(ZteSceneDecisionInternal.class);
        // Starting with no scene service registered lets the first call exercise the
        // missing-service path.
        LocalServices.removeServiceForTest(ZteSceneDecisionInternal.class);
        boolean enabled = ZteSceneDecisionManager.ENABLED;
        // The static flag and the process-wide registry are restored in finally, so later tests
        // see neither change even if a call throws.
        try {
            ZteSceneDecisionManager.ENABLED = true;
            // Enabled but with no service registered, the call must return without error.
            IZswActivityRecord.noteAppNotifyActivityResumed(record);
            LocalServices.addService(ZteSceneDecisionInternal.class, scene);
            // The service is present but the record is null.
            IZswActivityRecord.noteAppNotifyActivityResumed(null);
            ZteSceneDecisionManager.ENABLED = false;
            // Record and service are present but the flag is off.
            IZswActivityRecord.noteAppNotifyActivityResumed(record);
            // None of the three calls above may have reached the mock.
            verifyNoInteractions(scene);
            ZteSceneDecisionManager.ENABLED = true;
            // Only this call meets every condition; it is the single call verified after the
            // block, since verify expects exactly one.
            IZswActivityRecord.noteAppNotifyActivityResumed(record);
        } finally {
            ZteSceneDecisionManager.ENABLED = enabled;
            LocalServices.removeServiceForTest(ZteSceneDecisionInternal.class);
        }
        // stackId, uid, pid, package, class, userId, displayId
        verify(scene).noteAppNotifyActivityResumed(17, 10123, 4321, "a.b", "a.b.Main", 999, 2);
    }
}
