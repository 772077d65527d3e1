/*
 * Checks that the security service passes its start and boot-phase calls on: after onStart and
 * onBootPhase, the static fields of ObderelSecurityServiceImpl hold the same context and exactly
 * the one phase sent.
 */
package com.android.server.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.android.server.SystemService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObderelSecurityServiceTest {

    @Test
    public void startAndBootPhasesReachTheLoadedImplementation() {
        Context context = RuntimeEnvironment.getApplication();
        // The phase list is static, so it is emptied first so that it holds only this test's
        // phases.
        ObderelSecurityServiceImpl.sPhases.clear();
        ObderelSecurityService service = new ObderelSecurityService(context);
        service.onStart();
        service.onBootPhase(SystemService.PHASE_BOOT_COMPLETED);
        assertSame(context, ObderelSecurityServiceImpl.sStarted);
        assertEquals(List.of(SystemService.PHASE_BOOT_COMPLETED),
                ObderelSecurityServiceImpl.sPhases);
    }
}
