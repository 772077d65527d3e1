/*
 * Tests UserAwareAdapter under Robolectric against UserAwareService, a stub that records each call
 * it gets as a short string. The stub is wrapped by remote() so that the adapter talks to it only
 * through parcels, as it would across processes. The first test maps the action, restricted to the
 * host package, onto the stub. It then drains the main looper so the bind callback runs, checks
 * that the adapter's calls arrive in order, and checks that release unbinds and clears the
 * singleton. The second test maps only an intent naming a component in the test's own package,
 * then drops the connection and checks that later calls are not forwarded.
 */
package com.obderel.cae.libs.useraware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.obderel.cae.libs.bluetooth.ISmartBluetoothEventCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserAwareAdapterTest {
    private static final String ACTION = "com.obderel.cae.libs.useraware.ICaeUserAware";
    private static final String LOCAL_SERVICE = "com.obderel.cae.userAware.UserAwareService";

    /** The CAE side: records each call it receives. */
    static class UserAwareService extends ICaeUserAware.Stub {
        /**
         * Calls are recorded in arrival order, and the tests compare the whole list, so a missing,
         * extra or reordered call fails them.
         */
        final List<String> calls = new ArrayList<>();

        public void addBssidsToAvoidRomingScan(List<String> b) { calls.add("avoid " + b); }
        public void addHomeWifiBssids(List<String> b) { calls.add("home " + b); }
        public void clearHomeWifiBssids() { calls.add("clear"); }
        public void notifyGeofenceChanged(int e) { calls.add("geofence " + e); }
        /**
         * Records only whether the parcelable came through non-null, not its contents.
         */
        public void notifyHarEvent(HarEventData d) { calls.add("har " + (d != null)); }
        public void notifyLearningSuccess(boolean s) { calls.add("learned " + s); }
        public void notifyRoomChangedPredicted(int e) { calls.add("room " + e); }
        public void registerCallback(ICaeUserAwareCallback c) { calls.add("callback " + (c != null)); }
        public void unregisterCallback(ICaeUserAwareCallback c) { calls.add("no callback"); }
        public void registerSmartBluetoothEvent(ISmartBluetoothEventCallback c) { calls.add("bt " + (c != null)); }
        public void unregisterSmartBluetoothEvent(ISmartBluetoothEventCallback c) { calls.add("no bt"); }
        public void setHarMonitorParams(HarMonitorParams p) { calls.add("params"); }
        public void setHarState(int s, long t, int h) { calls.add("state " + s + " " + t + " " + h); }
        public void setLevel2DataCollection(List<HarLevel2DataReq> r, int t, HarLevel2DataResp p) {
            // Records the request list's size and whether the response object arrived, so "level2
            // 1 60 true" means one request, 60, and a non-null response.
            calls.add("level2 " + r.size() + " " + t + " " + (p != null));
        }
    }

    /** A binder with no local interface, so the adapter talks to the service through parcels. */
    static IBinder remote(IBinder target) {
        // A Binder with no attached interface returns null from queryLocalInterface, so the
        // generated asInterface builds a proxy that writes the arguments into a Parcel.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Hands the raw transaction code and parcels to the stub, whose generated
                // onTransact reads the arguments back and calls the matching method.
                return target.transact(code, data, reply, flags);
            }
        };
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final UserAwareService service = new UserAwareService();
    /**
     * Listener callbacks in the order they fired.
     */
    private final List<String> events = new ArrayList<>();
    private final UserAwareAdapter.ServiceConnectionListener listener =
            new UserAwareAdapter.ServiceConnectionListener() {
                public void onServiceConnected(UserAwareAdapter adapter) { events.add("connected"); }
                public void onServiceDisconnected() { events.add("disconnected"); }
            };

    @Before
    public void reset() {
        // getInstance hands back this static singleton when it is set, so clearing it stops one
        // test's adapter and binding from carrying into the next.
        UserAwareAdapter.instance = null;
    }

    @Test
    public void bindsTheHostServiceForwardsCallsAndReleases() {
        ComponentName host = new ComponentName("com.obderel.cae", LOCAL_SERVICE);
        // The component, an intent filter for the action, and a mapping from the
        // package-restricted intent to the wrapped stub are all needed before bindService can hand
        // the adapter a binder.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(host);
        shadowOf(app.getPackageManager()).addIntentFilterForService(host, new IntentFilter(ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage("com.obderel.cae"), host, remote(service));

        UserAwareAdapter adapter = UserAwareAdapter.getInstance(app, listener);
        // Robolectric posts the ServiceConnection callback to the main looper, so "connected" and
        // the service reference only appear after it is drained.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("connected"), events);
        assertTrue(adapter.isServiceConnected());

        adapter.addHomeWifiBssids(Arrays.asList("aa:bb", "cc:dd"));
        adapter.setHarState(2, 1000L, 3);
        adapter.notifyHarEvent(new HarEventData());
        adapter.registerSmartBluetoothEvent(new ISmartBluetoothEventCallback.Stub() { });
        adapter.setLevel2DataCollection(Arrays.asList(new HarLevel2DataReq()), 60, new HarLevel2DataResp());
        // The recorded value shows that PREDICTED_EXIT_ROOM_EVENT crosses the binder as 2.
        adapter.notifyRoomChangedPredicted(UserAwareAdapter.PREDICTED_EXIT_ROOM_EVENT);
        // The list matches the call order above, so each adapter call has already reached the stub
        // by the time it returns.
        assertEquals(Arrays.asList("home [aa:bb, cc:dd]", "state 2 1000 3", "har true", "bt true",
                "level2 1 60 true", "room 2"), service.calls);

        // The connection is taken before release so that the exact same object can be looked for
        // among the unbound connections.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        adapter.release();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
        // Release drops both the service reference and the static singleton, so the next
        // getInstance starts a fresh bind.
        assertNull(adapter.caeService);
        assertNull(UserAwareAdapter.instance);
    }

    @Test
    public void fallsBackToOwnServiceAndTellsListenersOfDisconnect() {
        ComponentName own = new ComponentName(app.getPackageName(), LOCAL_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setComponent(own), own, remote(service));

        // The listener is added after getInstance, but it still sees "connected" because the bind
        // callback only runs when the looper is idled below.
        UserAwareAdapter adapter = UserAwareAdapter.getInstance(app);
        adapter.registerConnectionListener(listener);
        shadowOf(Looper.getMainLooper()).idle();
        // ENTER_HOME_GEOFENCE_EVENT is recorded as 1.
        adapter.notifyGeofenceChanged(UserAwareAdapter.ENTER_HOME_GEOFENCE_EVENT);
        assertEquals(Arrays.asList("geofence 1"), service.calls);

        // Calls onServiceDisconnected directly, as the system would when the service process goes
        // away.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(own);
        assertNull(adapter.caeService);
        // With caeService cleared, this call is dropped instead of throwing, and the stub's list
        // stays at its one geofence entry.
        adapter.notifyRoomChangedPredicted(UserAwareAdapter.PREDICTED_ENTER_ROOM_EVENT);
        assertEquals(Arrays.asList("connected", "disconnected"), events);
        assertEquals(1, service.calls.size());
    }
}
