/*
 * Tests that ZteFingerprintProviderImpl passes test commands to the fingerprint HAL's extension,
 * which it reaches through the HAL binder's getExtension. It also turns touch-panel uevents into
 * touch commands for the under-display sensor. A shadow of UEventObserver records each observer
 * with its match string, and send delivers a NUL-joined message to every observer whose match
 * appears in it. setUp gives a mocked provider one UDFPS sensor whose mocked scheduler decides
 * whether a client is current, and it registers the sensor-icon host whose flag the test flips.
 * Commands are read back from the fake daemon in groups of three values.
 */
package com.android.server.biometrics.sensors.fingerprint.aidl;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.IActivityManager;
import android.app.SynchronousUserSwitchObserver;
import android.content.Context;
import android.hardware.biometrics.fingerprint.IFingerprint;
import android.hardware.fingerprint.FingerprintSensorPropertiesInternal;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.UEventObserver;

import com.android.server.LocalServices;
import com.android.server.SysOptBridge;
import com.android.server.biometrics.sensors.BiometricScheduler;
import com.android.server.biometrics.sensors.SensorList;
import com.android.server.wm.IZteWindowManagerInternal;
import com.android.server.wm.SensorIconWindowHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import vendor.zte.fingerprint.ztecmdaidl.ZtecmdDaemon;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZteFingerprintProviderImplTest.ShadowTouchPanelUEvents.class)
public class ZteFingerprintProviderImplTest {

    /** Plays the kernel's uevent socket: delivers a message to the observers whose match it has. */
    @Implements(UEventObserver.class)
    public static class ShadowTouchPanelUEvents {
        /**
         * Parallel lists: the observer at index i listens for the match at index i. Both are
         * static, so setUp clears them.
         */
        static final List<UEventObserver> sObservers = new ArrayList<>();
        static final List<String> sMatches = new ArrayList<>();
        @RealObject UEventObserver mObserver;

        @Implementation
        protected void startObserving(String match) {
            sObservers.add(mObserver);
            sMatches.add(match);
        }

        static void send(String... pairs) {
            // Pairs are joined with NUL and the message ends with one, the key=value layout UEvent
            // parses. An observer matches when its string appears anywhere in the message.
            String message = String.join("\0", pairs) + "\0";
            for (int i = 0; i < sObservers.size(); i++) {
                if (message.contains(sMatches.get(i))) {
                    sObservers.get(i).onUEvent(new UEventObserver.UEvent(message));
                }
            }
        }
    }

    private final ZtecmdDaemon mHal = new ZtecmdDaemon();
    private final FingerprintProvider mProvider = mock(FingerprintProvider.class);
    private final BiometricScheduler mScheduler = mock(BiometricScheduler.class);
    private final IFingerprint mFingerprintHal = mock(IFingerprint.class);
    private AtomicBoolean mIconShowing;
    private ZteFingerprintProviderImpl mImpl;

    @Before
    public void setUp() throws Exception {
        ShadowTouchPanelUEvents.sObservers.clear();
        ShadowTouchPanelUEvents.sMatches.clear();
        // Clears any window-manager service left by an earlier test before the icon host
        // registers; the flag it returns is what the test sets to show or hide the sensor icon.
        LocalServices.removeServiceForTest(IZteWindowManagerInternal.class);
        mIconShowing = SensorIconWindowHost.register();

        // The binder mock hands back the fake daemon as its extension, which is the only path from
        // the impl to the daemon.
        IBinder halBinder = mock(IBinder.class);
        when(mFingerprintHal.asBinder()).thenReturn(halBinder);
        when(halBinder.getExtension()).thenReturn(mHal);
        when(mProvider.getHalInstance()).thenReturn(mFingerprintHal);
        Sensor sensor = mock(Sensor.class);
        FingerprintSensorPropertiesInternal props = mock(FingerprintSensorPropertiesInternal.class);
        when(props.isAnyUdfpsType()).thenReturn(true);
        when(sensor.getSensorProperties()).thenReturn(props);
        when(sensor.getScheduler()).thenReturn(mScheduler);
        // One sensor under id 3 is written into the provider's private mFingerprintSensors by
        // reflection, since a mock carries no real field values.
        SensorList<Sensor> sensors = new SensorList<>(mock(IActivityManager.class));
        sensors.addSensor(3, sensor, 0, mock(SynchronousUserSwitchObserver.class));
        Field field = FingerprintProvider.class.getDeclaredField("mFingerprintSensors");
        field.setAccessible(true);
        field.set(mProvider, sensors);

        mImpl = new ZteFingerprintProviderImpl(RuntimeEnvironment.getApplication(), mProvider,
                "FingerprintProviderTest");
    }

    private String commands() {
        return mHal.getCommands().toString();
    }

    @Test
    public void testCommandsReachTheHalExtension() {
        // The command succeeds with 1 and is recorded as its two arguments plus a third value, 0
        // here. The first command also registers the notify callback once.
        assertEquals(1, mImpl.setFpTestCmd(7, 2));
        assertEquals("[7,2,0]", commands());
        assertEquals(1, mHal.getNotifyRegistrations());

        // A touch-down command tells the HAL whether an app (not keyguard) is authenticating.
        when(mScheduler.getCurrentClient()).thenReturn(mock(FingerprintAuthenticationClient.class));
        mImpl.setFpTestCmd(10, 1);
        when(mScheduler.getCurrentClient()).thenReturn(null);
        mImpl.setFpTestCmd(10, 1);
        assertEquals("[7,2,0, 10,1,1, 10,1,0]", commands());
        // The count of notify registrations stays at one, so the extension fetched for the first
        // command is reused.
        assertEquals(1, mHal.getNotifyRegistrations());

        // After the HAL died the extension is looked up again, or the command fails without it.
        mImpl.binderDiedForZteCmd();
        // After a death the next command fetches the extension again, which registers notify a
        // second time.
        assertEquals(1, mImpl.setFpTestCmd(1, 0));
        assertEquals(2, mHal.getNotifyRegistrations());
        mImpl.binderDiedForZteCmd();
        when(mProvider.getHalInstance()).thenReturn(null);
        // With no HAL instance the command returns -1 and records nothing, leaving four commands:
        // 7, the two 10s and 1.
        assertEquals(-1, mImpl.setFpTestCmd(1, 0));
        assertEquals(4, mHal.getCommands().size());
    }

    @Test
    public void touchPanelEventsDriveTheUnderDisplaySensor() {
        SysOptBridge.BoostFrameworkService boost =
                SysOptBridge.getFactory().getBoostFrameworkService();
        // The count is taken first, so the test measures just the one lock a sensor down adds and
        // the up releases.
        int locksBefore = boost.getActiveLocks().size();
        // Observers match on the touch driver's modalias, so every message carries it.
        String touch = "MODALIAS=platform:zte_touch";
        // No client on the sensor: touches are ignored.
        ShadowTouchPanelUEvents.send(touch, "areameet_down=true");
        when(mScheduler.getCurrentClient()).thenReturn(mock(FingerprintAuthenticationClient.class));
        // Screen on and the sensor icon hidden: a down is not meant for the sensor.
        ShadowTouchPanelUEvents.send(touch, "areameet_down=true");
        ShadowTouchPanelUEvents.send(touch, "areameet_up=true");
        // Neither the ignored down nor the up sent anything to the HAL.
        assertEquals("[]", commands());

        mIconShowing.set(true);
        ShadowTouchPanelUEvents.send(touch, "areameet_down=true");
        // With the icon showing, the down sends 10,1,1 and takes a boost lock. The up sends 10,0,0
        // and releases the lock, and a second up sends nothing more.
        assertEquals(locksBefore + 1, boost.getActiveLocks().size());
        ShadowTouchPanelUEvents.send(touch, "areameet_up=true");
        assertEquals(locksBefore, boost.getActiveLocks().size());
        ShadowTouchPanelUEvents.send(touch, "areameet_up=true");
        assertEquals("[10,1,1, 10,0,0]", commands());

        // Downs in AOD are always taken; the power status tells AOD from screen off. The other
        // touch driver's events arrive the same way.
        mIconShowing.set(false);
        // Trace: TP_POWER_STATUS 3 gives 10,2,0 and status 1 gives 10,3,0. Both carry 0 as their
        // third value even though an authentication client is current.
        ShadowTouchPanelUEvents.send(touch, "aod_areameet_down=true", "TP_POWER_STATUS=3");
        ShadowTouchPanelUEvents.send("MODALIAS=platform:synaptics_tcm", "aod_areameet_down=true",
                "TP_POWER_STATUS=1");
        // Screen off: an ordinary down is taken without the icon.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class))
                .setIsInteractive(false);
        // With the screen off, the plain down sends 10,1,1 although the icon is hidden.
        ShadowTouchPanelUEvents.send(touch, "areameet_down=true");
        assertEquals("[10,1,1, 10,0,0, 10,2,0, 10,3,0, 10,1,1]", commands());
    }
}
