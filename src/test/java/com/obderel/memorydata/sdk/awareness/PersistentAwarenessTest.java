/*
 * Tests the persistent paths of ContextAwareness. Subscriptions, geofences and event reports go by
 * call() to a ContentProvider at the awareness authority and need no bound service, so setUp only
 * sets the app context. FakeAwarenessProvider answers with "result_code" and "result_message"
 * bundles and returns null for unknown methods. The second test creates a
 * BaseAwarenessCallbackProvider subclass under the app's own awareness authority. It checks
 * dispatch by target type, the 405 refusals for unknown shapes or methods, and the 402 refusal
 * when the calling uid belongs to another package.
 */
package com.obderel.memorydata.sdk.awareness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Persistent subscriptions and geofences over the awareness provider, and the callback provider. */
@RunWith(RobolectricTestRunner.class)
public class PersistentAwarenessTest {
    /**
     * Shared singleton, released after each test.
     */
    private final ContextAwareness ca = ContextAwareness.INSTANCE;
    private Application app;

    /** The awareness app's provider: keeps subscriptions, fences and reported events. */
    public static class FakeAwarenessProvider extends ContentProvider {
        /**
         * Keyed by subscription id, so registering an id again replaces the earlier request.
         */
        final Map<String, PersistentAwarenessRegisterRequest> subscriptions = new HashMap<>();
        final Map<String, GeoFenceRequest> fences = new HashMap<>();
        final List<AwarenessEventData> events = new ArrayList<>();

        /**
         * The SDK reads the code from "result_code"; the message is only text.
         */
        private static Bundle result(int code, String message) {
            Bundle b = new Bundle();
            b.putInt("result_code", code);
            b.putString("result_message", message);
            return b;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Both register methods share one branch, and what tells them apart is the target type
            // inside the request.
            switch (method) {
                case "register_persistent_feature_event":
                case "register_persistent_context_event": {
                    PersistentAwarenessRegisterRequest r = extras.getParcelable("register_request", PersistentAwarenessRegisterRequest.class);
                    subscriptions.put(r.getSubscriptionId(), r);
                    return result(0, "registered");
                }
                case "unregister_persistent_subscription":
                    // A missing id gives 404, so unregistering the same id twice answers 0 then
                    // 404.
                    return subscriptions.remove(extras.getString("subscription_id")) != null
                            ? result(0, "removed") : result(404, "no subscription");
                case "clear_all_persistent_subscriptions":
                    subscriptions.clear();
                    return result(0, "cleared");
                case "add_geofence": {
                    GeoFenceRequest g = extras.getParcelable("geofence_request", GeoFenceRequest.class);
                    fences.put(g.getFenceId(), g);
                    return result(0, "added");
                }
                case "remove_geofence":
                    // Removing an unknown fence gives 404, in the same way as for subscriptions.
                    return fences.remove(extras.getString("fence_id")) != null ? result(0, "removed") : result(404, "no fence");
                case "report_awareness_event":
                    // Reported events are appended in arrival order.
                    events.add(extras.getParcelable("awareness_event", AwarenessEventData.class));
                    return result(0, "reported");
                default:
                    // Any other method gets no reply bundle.
                    return null;
            }
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The client app's callback provider. */
    public static class RecordingCallbackProvider extends BaseAwarenessCallbackProvider {
        /**
         * Each dispatched callback as a line of text, in arrival order.
         */
        final List<String> seen = new ArrayList<>();

        @Override
        public void onFeatureEvent(String subscriptionId, String featureName, Object oldValue, Object newValue, Bundle extras) {
            // Records the subscription, feature, old and new values, and the "why" key from the
            // delivered extras.
            seen.add(subscriptionId + " " + featureName + " " + oldValue + "->" + newValue + " " + extras.getString("why"));
        }

        @Override
        public void onContextEvent(String subscriptionId, String eventName, Bundle extras) {
            seen.add(subscriptionId + " " + eventName);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only the context is set, with no init or service bind, which is all the provider paths
        // need.
        ca.setAppContext(app);
    }

    @After
    public void tearDown() {
        ca.release();
    }

    @Test
    public void subscriptionsGeofencesAndEventsGoToTheProvider() {
        // With no provider at the authority yet, the SDK answers 400.
        assertEquals(400, ca.registerPersistentFeatureEvent("s0", "ohr_hand", AwarenessConditionConfig.Companion.always()).getCode());

        // Creating the fake under this authority is what makes the SDK's calls resolve.
        FakeAwarenessProvider p = Robolectric.buildContentProvider(FakeAwarenessProvider.class)
                .create("com.obderel.memorydata.awareness.provider").get();
        assertEquals(0, ca.registerPersistentFeatureEvent("s1", "ohr_hand", AwarenessConditionConfig.Companion.intEq(1)).getCode());
        assertEquals(0, ca.registerPersistentContextEvent("s2", "arrive_home", AwarenessConditionConfig.Companion.always()).getCode());
        // A feature subscription reaches the provider with target type "feature" and the feature
        // name.
        assertEquals("feature/ohr_hand", p.subscriptions.get("s1").getTarget().getTargetType() + "/" + p.subscriptions.get("s1").getTarget().getTargetName());
        // A context subscription is sent with target type "event".
        assertEquals("event", p.subscriptions.get("s2").getTarget().getTargetType());
        assertEquals(0, ca.unregisterPersistentSubscription("s1").getCode());
        // The second unregister finds nothing, so the provider's 404 is passed through.
        assertEquals(404, ca.unregisterPersistentSubscription("s1").getCode());
        assertEquals(0, ca.clearAllPersistentSubscriptions().getCode());
        assertTrue(p.subscriptions.isEmpty());

        assertEquals(0, ca.addGeoFence("office", 116.3, 39.9, 200).getCode());
        // The radius reaches the provider unchanged.
        assertEquals(200, p.fences.get("office").getRadius());
        assertEquals(0, ca.removeGeoFence("office").getCode());
        assertEquals(404, ca.removeGeoFence("office").getCode());

        ca.release(); // reporting needs no init
        // reportAwarenessEvent takes its own context, so it still reaches the provider after
        // release.
        assertEquals(0, ca.reportAwarenessEvent(app, new AwarenessEventData("wifi", "home", 5L, Bundle.EMPTY)).getCode());
        assertEquals("home", p.events.get(0).getValue());
        // After release, addGeoFence answers 404, a code the fake never gives for add_geofence, so
        // it comes from the SDK.
        assertEquals(404, ca.addGeoFence("gym", 0, 0, 1).getCode());
    }

    @Test
    public void callbackProviderDispatchesAndRefusesStrangers() {
        RecordingCallbackProvider p = Robolectric.buildContentProvider(RecordingCallbackProvider.class)
                .create(app.getPackageName() + ".awareness.provider").get();
        // Maps the test's own uid to the app's package so that the caller check passes.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());

        Bundle payload = new Bundle();
        payload.putInt("old_value", 0);
        payload.putInt("new_value", 1);
        Bundle why = new Bundle();
        why.putString("why", "grip");
        // The feature payload carries the old and new values and a nested "extras" bundle, which
        // the callback receives as its extras.
        payload.putBundle("extras", why);
        // Target type "feature" goes to onFeatureEvent, "event" to onContextEvent, and "place" to
        // neither.
        Bundle feature = callback(new PersistentAwarenessCallback("s1", new AwarenessTarget("feature", "ohr_hand"), payload));
        Bundle event = callback(new PersistentAwarenessCallback("s2", new AwarenessTarget("event", "arrive_home"), new Bundle()));
        Bundle other = callback(new PersistentAwarenessCallback("s3", new AwarenessTarget("place", "x"), new Bundle()));

        assertEquals(0, p.call("persistent_awareness_callback", null, feature).getInt("result_code"));
        assertEquals(0, p.call("persistent_awareness_callback", null, event).getInt("result_code"));
        assertEquals(List.of("s1 ohr_hand 0->1 grip", "s2 arrive_home"), p.seen);
        // An unknown target type, a missing callback parcel and an unknown method each answer 405
        // without dispatching.
        assertEquals(405, p.call("persistent_awareness_callback", null, other).getInt("result_code"));
        assertEquals(405, p.call("persistent_awareness_callback", null, new Bundle()).getInt("result_code"));
        assertEquals(405, p.call("something_else", null, feature).getInt("result_code"));

        // The provider now sees a caller uid whose only package is a foreign one, so it refuses
        // with 402.
        ShadowBinder.setCallingUid(12345);
        shadowOf(app.getPackageManager()).setPackagesForUid(12345, "com.example.stranger");
        assertEquals(402, p.call("persistent_awareness_callback", null, feature).getInt("result_code"));
        // The refused call did not dispatch, so only the two earlier callbacks are recorded.
        assertEquals(2, p.seen.size());
    }

    /**
     * The callback provider reads its PersistentAwarenessCallback from the "callback" key.
     */
    private static Bundle callback(PersistentAwarenessCallback cb) {
        Bundle b = new Bundle();
        b.putParcelable("callback", cb);
        return b;
    }
}
