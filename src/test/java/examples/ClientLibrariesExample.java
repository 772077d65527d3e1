/*
 * Connects the CAE NFC and user-awareness client libraries and the memory-data SDK's
 * ContextAwareness to services published in Robolectric, then prints what each call returns. The
 * NFC adapter's binder is added to ServiceManager under CaeNfcConstants.SERVICE_NAME_NFC. The
 * user-awareness and awareness services are bound services that offer registers for an action
 * intent. Each bound section builds its service, connects the client, idles the main looper so the
 * connection arrives, makes calls, fires a callback from the service side and then releases the
 * client. print tags every line with [app].
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.obderel.cae.libs.bluetooth.ISmartBluetoothEventCallback;
import com.obderel.cae.libs.nfc.CaeNfcAdapter;
import com.obderel.cae.libs.nfc.CaeNfcConstants;
import com.obderel.cae.libs.nfc.CaeNfcEventManager;
import com.obderel.cae.libs.nfc.ICaeNfcAdapter;
import com.obderel.cae.libs.nfc.ICaeNfcCloudConfigCallback;
import com.obderel.cae.libs.nfc.ICaeNfcDndConfigCallback;
import com.obderel.cae.libs.nfc.ICaeNfcEventManager;
import com.obderel.cae.libs.nfc.ICaeNfcForceFwEventCallback;
import com.obderel.cae.libs.nfc.ICaeNfcOmapiExecutor;
import com.obderel.cae.libs.nfc.ICaeNfcPaymentChangeCallback;
import com.obderel.cae.libs.nfc.ICaeNfcTransitEventCallback;
import com.obderel.cae.libs.nfc.ICaeNfcVendorNciEventCallback;
import com.obderel.cae.libs.useraware.HarEventData;
import com.obderel.cae.libs.useraware.HarLevel2DataReq;
import com.obderel.cae.libs.useraware.HarLevel2DataResp;
import com.obderel.cae.libs.useraware.HarMonitorParams;
import com.obderel.cae.libs.useraware.ICaeUserAware;
import com.obderel.cae.libs.useraware.ICaeUserAwareCallback;
import com.obderel.cae.libs.useraware.UserAwareAdapter;
import com.obderel.memorydata.sdk.MemoryResponse;
import com.obderel.memorydata.sdk.awareness.ContextAwareness;
import com.obderel.memorydata.sdk.awareness.IContextAwarenessService;
import com.obderel.memorydata.sdk.awareness.IEventChangeListener;
import com.obderel.memorydata.sdk.awareness.IFeatureChangeListener;
import com.obderel.memorydata.sdk.awareness.IFeatureDurationListener;
import com.obderel.memorydata.sdk.awareness.LocationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An app that links the CAE client libraries and the memory-data SDK, run against stand-in
 * services that the example publishes; prints the answers. Not a test: run it with
 * -Dtest=ClientLibrariesExample (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class ClientLibrariesExample {

    /**
     * Writes to standard output, which is the only result this example produces.
     */
    static void print(String what, Object value) {
        System.out.println("[app] " + what + " -> " + value);
    }

    /** Stand-in "cae_nfc" event service: keeps the payment callbacks and tells them of changes. */
    static class NfcEvents extends ICaeNfcEventManager.Stub {
        /**
         * Holds payment callbacks handed to the service. run later walks this list to push a
         * change from the service side.
         */
        final List<ICaeNfcPaymentChangeCallback> payment = new ArrayList<>();

        public void registerPaymentChangeCallback(ICaeNfcPaymentChangeCallback cb) { payment.add(cb); }
        public void unregisterPaymentChangeCallback(ICaeNfcPaymentChangeCallback cb) { payment.remove(cb); }
        public void registerCloudConfigCallback(ICaeNfcCloudConfigCallback cb) { }
        public void unregisterCloudConfigCallback(ICaeNfcCloudConfigCallback cb) { }
        public void registerDndConfigCallback(ICaeNfcDndConfigCallback cb) { }
        public void unregisterDndConfigCallback(ICaeNfcDndConfigCallback cb) { }
        public void registerForceFwEventCallback(ICaeNfcForceFwEventCallback cb) { }
        public void unregisterForceFwEventCallback(ICaeNfcForceFwEventCallback cb) { }
        public void registerTransitEventCallback(ICaeNfcTransitEventCallback cb) { }
        public void unregisterTransitEventCallback(ICaeNfcTransitEventCallback cb) { }
        public void registerVendorNciEventCallback(ICaeNfcVendorNciEventCallback cb) { }
        public void unregisterVendorNciEventCallback(ICaeNfcVendorNciEventCallback cb) { }
    }

    /** Stand-in user-awareness service: keeps the home Wi-Fi list and the last geofence event. */
    static class UserAware extends ICaeUserAware.Stub {
        /**
         * Accumulates every BSSID list added until clearHomeWifiBssids. geofence keeps only the
         * latest event value.
         */
        final List<String> homeBssids = new ArrayList<>();
        int geofence;

        public void addHomeWifiBssids(List<String> b) { homeBssids.addAll(b); }
        public void clearHomeWifiBssids() { homeBssids.clear(); }
        public void notifyGeofenceChanged(int e) { geofence = e; }
        public void addBssidsToAvoidRomingScan(List<String> b) { }
        public void notifyHarEvent(HarEventData d) { }
        public void notifyLearningSuccess(boolean s) { }
        public void notifyRoomChangedPredicted(int e) { }
        public void registerCallback(ICaeUserAwareCallback c) { }
        public void unregisterCallback(ICaeUserAwareCallback c) { }
        public void registerSmartBluetoothEvent(ISmartBluetoothEventCallback c) { }
        public void unregisterSmartBluetoothEvent(ISmartBluetoothEventCallback c) { }
        public void setHarMonitorParams(HarMonitorParams p) { }
        public void setHarState(int s, long t, int h) { }
        public void setLevel2DataCollection(List<HarLevel2DataReq> r, int t, HarLevel2DataResp p) { }
    }

    /** Stand-in awareness service of the memory app: keeps features, their listeners and places. */
    static class Awareness extends IContextAwarenessService.Stub {
        /**
         * Feature values keyed by id. An id with no entry makes getFeature answer code 404.
         */
        final Map<String, Object> features = new HashMap<>();
        final Map<String, IFeatureChangeListener> listeners = new HashMap<>();
        final Map<String, Location> places = new HashMap<>();

        /**
         * Null data becomes code 404 with the message not known, and any other value becomes code
         * 0 with ok. Every method of this service therefore reports a missing value through the
         * code rather than by throwing.
         */
        static MemoryResponse<Object> answer(Object data) {
            return data == null ? new MemoryResponse<>(404, "not known", null)
                    : new MemoryResponse<>(0, "ok", data);
        }

        public MemoryResponse getFeature(String id) { return answer(features.get(id)); }
        /**
         * Keeps one listener per feature id, so a second registration for the same id replaces the
         * first. unregister removes by id whichever listener is passed.
         */
        public MemoryResponse registerFeature(String id, IFeatureChangeListener l) { listeners.put(id, l); return answer(id); }
        public MemoryResponse unregisterFeature(String id, IFeatureChangeListener l) { listeners.remove(id); return answer(id); }
        public MemoryResponse getLocation(String type) { return answer(places.get(type)); }
        public MemoryResponse setLocation(String type, double longitude, double latitude, String name, String detail) {
            // The place name becomes the Location's provider string. The detail argument is not
            // stored.
            Location place = new Location(name);
            place.setLongitude(longitude);
            place.setLatitude(latitude);
            places.put(type, place);
            return answer(type);
        }
        /**
         * These calls always answer 404, because answer(null) is the not-known case.
         */
        public MemoryResponse getGeoFenceStatus(String id) { return answer(null); }
        public MemoryResponse registerEvent(String id, IEventChangeListener l) { return answer(null); }
        public MemoryResponse registerFeatureDuration(String id, String v, long s, boolean o, IFeatureDurationListener l) { return answer(null); }
        public MemoryResponse unregisterFeatureDuration(String id, String v, long s, boolean o, IFeatureDurationListener l) { return answer(null); }
    }

    /**
     * Makes a service bindable in three steps. It adds the component to the package manager, lets
     * the component resolve the action, and maps the explicit action intent for its package to the
     * given binder, so bindService connects to that binder.
     */
    static void offer(Application app, String action, ComponentName service, IBinder binder) {
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(service.getPackageName()), service, binder);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // NFC: the "cae_nfc" system service.
        NfcEvents nfcEvents = new NfcEvents();
        ICaeNfcOmapiExecutor omapi = new ICaeNfcOmapiExecutor.Stub() {
            public String getEseId() { return "eSE1"; }
        };
        // Registered by name as a system service, so CaeNfcAdapter.getDefaultAdapter can look it
        // up. Its two methods hand back the event-manager and OMAPI stubs built above.
        ShadowServiceManager.addBinderService(CaeNfcConstants.SERVICE_NAME_NFC, ICaeNfcAdapter.class,
                new ICaeNfcAdapter.Stub() {
                    public ICaeNfcEventManager getEventManager() { return nfcEvents; }
                    public ICaeNfcOmapiExecutor getOmapiExecutor() { return omapi; }
                });
        CaeNfcAdapter nfc = CaeNfcAdapter.getDefaultAdapter(app);
        // Prints the fixed eSE id that the OMAPI stub returns, read back through the adapter.
        print("CaeNfcAdapter eSE id", nfc.getOmapiExecutor().getEseId());
        CaeNfcEventManager nfcManager = nfc.getEventManager();
        // Prints the value registerPaymentChangeCallback returns. Whatever callback the manager
        // passes on ends up in nfcEvents.payment.
        print("CaeNfcEventManager registerPaymentChangeCallback", nfcManager.registerPaymentChangeCallback(
                type -> print("NFC payment changed", type)));
        // Tells each stored callback of a payment change for the wallet package, which the lambda
        // prints if the manager relays it.
        for (ICaeNfcPaymentChangeCallback cb : nfcEvents.payment) {
            cb.onPaymentChanged("com.example.wallet");
        }

        // User awareness: the CAE app's bound service.
        UserAware userAware = new UserAware();
        // Offers the service under the interface's fully qualified class name as the action,
        // inside the CAE package.
        offer(app, ICaeUserAware.class.getName(), new ComponentName("com.obderel.cae",
                "com.obderel.cae.userAware.UserAwareService"), userAware);
        UserAwareAdapter adapter = UserAwareAdapter.getInstance(app,
                new UserAwareAdapter.ServiceConnectionListener() {
                    public void onServiceConnected(UserAwareAdapter a) { print("UserAwareAdapter", "connected"); }
                    public void onServiceDisconnected() { print("UserAwareAdapter", "disconnected"); }
                });
        // Idling delivers the bound connection, so onServiceConnected prints before the adapter
        // calls below run.
        shadowOf(Looper.getMainLooper()).idle();
        adapter.addHomeWifiBssids(List.of("aa:bb:cc:dd:ee:01"));
        adapter.notifyGeofenceChanged(UserAwareAdapter.ENTER_HOME_GEOFENCE_EVENT);
        // Reads the stub's fields directly to show the adapter's calls arrived: one BSSID and the
        // geofence event constant's value.
        print("user-awareness service home Wi-Fi", userAware.homeBssids);
        print("user-awareness service geofence event", userAware.geofence);
        adapter.release();

        // Context awareness: the memory app's awareness service.
        Awareness awareness = new Awareness();
        // Seeds ohr_hand with 1, so the first getFeature has data to return.
        awareness.features.put("ohr_hand", 1);
        offer(app, "com.obderel.memorydata.awareness.CONTEXT_AWARENESS_SERVICE",
                new ComponentName("com.larus.nova", "com.larus.nova.AwarenessService"), awareness);
        ContextAwareness ca = ContextAwareness.INSTANCE;
        ca.init(app, (code, msg, ok) -> print("ContextAwareness init", code + " " + msg + " " + ok));
        // This idle delivers the awareness connection that init started, so init's callback prints
        // and the calls below reach the bound service.
        shadowOf(Looper.getMainLooper()).idle();
        MemoryResponse<Integer> hand = ca.getFeature("ohr_hand");
        // The service answers code 0 with the integer 1, printed as 0 1.
        print("ContextAwareness getFeature(ohr_hand)", hand.getCode() + " " + hand.getData());
        print("ContextAwareness registerFeature(ohr_hand)", ca.registerFeature("ohr_hand",
                (name, oldValue, newValue, extras) -> print("feature changed",
                        name + " " + oldValue + " -> " + newValue)).getCode());
        Bundle change = new Bundle();
        change.putString("feature_name", "ohr_hand");
        change.putInt("old_value", 1);
        change.putInt("new_value", 0);
        // Fires the listener the SDK registered, passing a bundle with feature_name, old_value and
        // new_value. The lambda above prints the name and values the SDK takes from it.
        awareness.listeners.get("ohr_hand").onFeatureChanged(change);
        // Stores the given coordinates under HOME's value string. The code printed is 0, because
        // answer receives the type back.
        print("ContextAwareness setLocation(HOME)", ca.setLocation(LocationType.HOME.getValue(),
                116.3, 39.9, "home", "building 1").getCode());
        // Takes the LocationType itself and returns the stored Location. With no HOME entry the
        // data would be null.
        Location home = ca.getLocation(LocationType.HOME).getData();
        print("ContextAwareness getLocation(HOME)", home.getLongitude() + "," + home.getLatitude());
        // Nothing was stored for COMPANY, so the printed code is 404.
        print("ContextAwareness getLocation(COMPANY)", ca.getLocation(LocationType.COMPANY).getCode());
        // Releases the ContextAwareness singleton at the end of the run.
        ca.release();
    }
}
