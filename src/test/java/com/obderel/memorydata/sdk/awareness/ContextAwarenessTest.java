/*
 * Tests the ContextAwareness singleton bound to FakeService. installNova registers the nova
 * service and its intent filter, serve maps the package-restricted action onto a fresh fake, and
 * init calls init and drains the looper so the bind callback runs. The tests cover feature reads,
 * two local listeners sharing one remote registration, events, and duration listeners. They also
 * cover location and geofence reads, the 407 and 404 init failures, and re-registration after the
 * service dies. INSTANCE keeps its state between tests, so tearDown releases it and clears its
 * listener maps.
 */
package com.obderel.memorydata.sdk.awareness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.obderel.memorydata.sdk.MemoryResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** ContextAwareness against a fake awareness service of the nova app, bound through Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ContextAwarenessTest {
    /**
     * Action that ContextAwareness uses to find and bind the awareness service.
     */
    static final String ACTION = "com.obderel.memorydata.awareness.CONTEXT_AWARENESS_SERVICE";
    static final ComponentName NOVA = new ComponentName("com.larus.nova", "com.larus.nova.AwarenessService");
    /**
     * A process-wide singleton, so state left by one test would leak into the next without
     * tearDown.
     */
    private final ContextAwareness ca = ContextAwareness.INSTANCE;
    private Application app;
    /**
     * Each init result as "code:ok", in order.
     */
    private final List<String> initResults = new ArrayList<>();

    /** The remote awareness service: keeps features, listeners, locations and fence states. */
    static class FakeService extends IContextAwarenessService.Stub {
        final Map<String, Object> features = new HashMap<>();
        final Map<String, IFeatureChangeListener> featureListeners = new HashMap<>();
        final Map<String, IEventChangeListener> eventListeners = new HashMap<>();
        final Map<String, IFeatureDurationListener> durationListeners = new HashMap<>();
        final Map<String, Location> locations = new HashMap<>();
        /**
         * Each map is keyed by id, except that duration listeners are keyed "id=value", so put
         * replaces any earlier entry for the same key.
         */
        final Map<String, Integer> fences = new HashMap<>();
        /**
         * Kept so a test can call binderDied and simulate the service's death.
         */
        IBinder.DeathRecipient death;

        /**
         * Capturing the recipient here is what lets the test trigger the SDK's death handling.
         */
        @Override public void linkToDeath(IBinder.DeathRecipient recipient, int flags) { death = recipient; }
        @Override public boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags) { return true; }

        private static MemoryResponse<Object> ok(Object data) { return new MemoryResponse<>(0, "ok", data); }

        /**
         * Unknown ids give 404, which the SDK passes through.
         */
        @Override public MemoryResponse getFeature(String id) {
            return features.containsKey(id) ? ok(features.get(id)) : new MemoryResponse<>(404, "no feature " + id, null);
        }
        /**
         * Only one remote listener per feature is kept, so the test can check that the SDK
         * registers once per feature and unregisters when its last local listener goes.
         */
        @Override public MemoryResponse registerFeature(String id, IFeatureChangeListener l) { featureListeners.put(id, l); return ok(null); }
        @Override public MemoryResponse unregisterFeature(String id, IFeatureChangeListener l) { featureListeners.remove(id); return ok(null); }
        @Override public MemoryResponse getLocation(String id) {
            return locations.containsKey(id) ? ok(locations.get(id)) : new MemoryResponse<>(404, "no location", null);
        }
        @Override public MemoryResponse registerEvent(String id, IEventChangeListener l) { eventListeners.put(id, l); return ok(null); }
        @Override public MemoryResponse registerFeatureDuration(String id, String value, long sec, boolean oneShot, IFeatureDurationListener l) {
            // Keyed by feature and value only, so unregistering removes the pair whatever the
            // seconds or one-shot flag.
            durationListeners.put(id + "=" + value, l); return ok(null);
        }
        @Override public MemoryResponse unregisterFeatureDuration(String id, String value, long sec, boolean oneShot, IFeatureDurationListener l) {
            durationListeners.remove(id + "=" + value); return ok(null);
        }
        /** Honours the SDK's order: location type, longitude, latitude, name, detail. */
        @Override public MemoryResponse setLocation(String type, double longitude, double latitude, String name, String detail) {
            // The name becomes the Location's provider string; only longitude and latitude are
            // kept, and the detail is dropped.
            Location l = new Location(name);
            l.setLongitude(longitude);
            l.setLatitude(latitude);
            locations.put(type, l);
            return ok(null);
        }
        @Override public MemoryResponse getGeoFenceStatus(String id) {
            // A stored fence state is returned as a raw int, which the SDK maps to a
            // GeoFenceStatus.
            return fences.containsKey(id) ? ok(fences.get(id)) : new MemoryResponse<>(404, "unknown fence", null);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Release unbinds, and the cleared maps make the next test's first registration for a
        // feature reach its service again.
        ca.release();
        ca.getFeatureListeners().clear();
        ca.getRemoteListeners().clear();
        ca.getEventListeners().clear();
        ca.getRemoteEventListeners().clear();
    }

    private void installNova() {
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(NOVA);
        // Without the intent filter the package manager would not resolve the action to nova, and
        // init would report the service as missing.
        shadowOf(app.getPackageManager()).addIntentFilterForService(NOVA, new IntentFilter(ACTION));
    }

    private FakeService serve() {
        FakeService fake = new FakeService();
        // Only the intent restricted to the nova package is mapped, and calling serve again
        // replaces the mapping, so a later rebind gets the newer fake.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage("com.larus.nova"), NOVA, fake);
        return fake;
    }

    private void init() {
        ca.init(app, (code, msg, ok) -> initResults.add(code + ":" + ok));
        // The bind callback is posted to the main looper, so init's result is only recorded after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the change bundle the SDK listener reads: a feature name with int old and new values,
     * so only Integer arguments fit.
     */
    private static Bundle change(String name, Object oldValue, Object newValue) {
        Bundle b = new Bundle();
        b.putString("feature_name", name);
        b.putInt("old_value", (Integer) oldValue);
        b.putInt("new_value", (Integer) newValue);
        return b;
    }

    @Test
    public void initBindsAndServesFeaturesEventsAndDurations() throws Exception {
        installNova();
        FakeService fake = serve();
        fake.features.put("ohr_hand", 1);
        init();
        // A good bind reports code 0 with ok set.
        assertEquals(List.of("0:true"), initResults);

        MemoryResponse<Integer> hand = ca.getFeature("ohr_hand");
        assertEquals(Integer.valueOf(1), hand.getData());
        // The fake's 404 for an unknown feature reaches the caller unchanged.
        assertEquals(404, ca.getFeature("nope").getCode());

        // two local listeners share one remote registration; the remote one goes with the last
        List<String> seen = new ArrayList<>();
        FeatureChangeListener<Integer> a = (n, o, v, e) -> seen.add("a " + n + " " + o + "->" + v);
        FeatureChangeListener<Integer> b = (n, o, v, e) -> seen.add("b " + v);
        assertEquals(0, ca.registerFeature("ohr_hand", a).getCode());
        assertEquals(0, ca.registerFeature("ohr_hand", b).getCode());
        // One remote callback reaches both local listeners, in registration order.
        fake.featureListeners.get("ohr_hand").onFeatureChanged(change("ohr_hand", 1, 0));
        assertEquals(List.of("a ohr_hand 1->0", "b 0"), seen);
        ca.unregisterFeature("ohr_hand", a);
        // Removing a leaves b, so the remote registration stays.
        assertTrue(fake.featureListeners.containsKey("ohr_hand"));
        ca.unregisterFeature("ohr_hand", b);
        assertFalse(fake.featureListeners.containsKey("ohr_hand"));

        Bundle extras = new Bundle();
        extras.putString("place", "home");
        ca.registerEvent("arrive_home", (ev, x) -> seen.add(ev + " " + x.getString("place")));
        fake.eventListeners.get("arrive_home").onEventChanged("arrive_home", extras);
        // Third entry, after the two feature changes.
        assertEquals("arrive_home home", seen.get(2));

        FeatureDurationListener d = (f, v, s) -> seen.add(f + "=" + v + " " + s + "s");
        // FakeService always answers 0 for durations, so this 405 for zero seconds comes from the
        // SDK itself.
        assertEquals(405, ca.registerFeatureDuration("still", "on", 0, true, d).getCode());
        assertEquals(0, ca.registerFeatureDuration("still", "on", 30, true, d).getCode());
        // Taking the listener out of the fake's map means its return below can only come from a
        // new registration.
        IFeatureDurationListener remote = fake.durationListeners.remove("still=on");
        remote.onTriggered("still", "on", 30);
        // A one-shot registration is removed locally when it fires.
        assertEquals("still=on 30s", seen.get(3));
        // one-shot: gone locally after firing, so registering again reaches the service again
        ca.registerFeatureDuration("still", "on", 30, true, d);
        assertNotNull(fake.durationListeners.get("still=on"));
        ca.unregisterFeatureDuration("still", "on", 30, true, d);
        // Unregistering removes the "still=on" entry from the fake.
        assertNull(fake.durationListeners.get("still=on"));
    }

    @Test
    public void locationAndGeofenceStatus() {
        installNova();
        FakeService fake = serve();
        fake.fences.put("office", 1);
        init();

        // HOME's value is sent as the location type, with longitude 116.3 and latitude 39.9;
        // reading them back unswapped checks the argument order.
        assertEquals(0, ca.setLocation(LocationType.HOME.getValue(), 116.3, 39.9, "home", "building 1").getCode());
        Location home = ca.getLocation(LocationType.HOME).getData();
        assertEquals(116.3, home.getLongitude(), 1e-9);
        assertEquals(39.9, home.getLatitude(), 1e-9);
        assertEquals(404, ca.getLocation(LocationType.COMPANY).getCode());

        // The stored state 1 maps to INSIDE.
        assertEquals(GeoFenceStatus.INSIDE, ca.getGeoFenceStatus("office").getData());
        // The fake gives 404 for any unknown id, so the 405 for an id with a leading space is the
        // SDK's own.
        assertEquals(405, ca.getGeoFenceStatus(" office").getCode());
        assertEquals(404, ca.getGeoFenceStatus("gym").getCode());
    }

    @Test
    public void initReportsMissingDisabledAndUnbindableService() {
        // Nothing is installed, so init reports 407 with ok false, and calls made without a
        // binding also answer 407.
        init();
        assertEquals(List.of("407:false"), initResults);
        assertEquals(407, ca.getFeature("ohr_hand").getCode());

        installNova();
        // A disabled service also reports 407.
        app.getPackageManager().setComponentEnabledSetting(NOVA, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        init();
        app.getPackageManager().setComponentEnabledSetting(NOVA, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        // bindService now fails for this action, which init reports as 404.
        shadowOf(app).declareActionUnbindable(ACTION);
        init();
        assertEquals(List.of("407:false", "407:false", "404:false"), initResults);
    }

    @Test
    public void rebindsAfterServiceDiesAndRegistersAgain() throws Exception {
        installNova();
        FakeService first = serve();
        init();
        List<Object> seen = new ArrayList<>();
        ca.registerFeature("ohr_hand", (n, o, v, e) -> seen.add(v));

        // The second fake is mapped before the death, so the rebind reaches it instead of first.
        FakeService second = serve();
        // Simulates the service process dying.
        first.death.binderDied();
        // Registrations are not restored within binderDied itself.
        assertTrue(second.featureListeners.isEmpty());
        // Advances the main looper three seconds so that a delayed rebind posted by the death
        // handler runs, then idles again for the bind callback it triggers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(Looper.getMainLooper()).idle();

        second.features.put("ohr_hand", 0);
        assertEquals(Integer.valueOf(0), ca.<Integer>getFeature("ohr_hand").getData());
        // The restored remote registration delivers to the listener registered before the death.
        second.featureListeners.get("ohr_hand").onFeatureChanged(change("ohr_hand", 0, 1));
        assertEquals(List.of(1), seen);
    }
}
