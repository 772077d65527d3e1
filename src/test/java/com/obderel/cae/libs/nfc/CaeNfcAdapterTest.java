/*
 * Checks CaeNfcAdapter and its CaeNfcEventManager against an ICaeNfcAdapter service published
 * through ShadowServiceManager, with every binder call forced through parcels by remote(). The
 * adapter's getters return null while the service is unavailable and recover once it is published,
 * and getDefaultAdapter then keeps returning the cached adapter. Client listeners register with
 * EventService, the service side, which keeps their binders per event type and calls them back
 * through proxies. The tests check delivery of each event's arguments, that a repeat registration
 * is stored once, and that unregistering stops every event.
 */
package com.obderel.cae.libs.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CaeNfcAdapterTest {

    /** A binder with no local interface: asInterface gives the Proxy, so calls go through parcels. */
    static IBinder remote(IBinder target) {
        // A Binder with no attachInterface leaves queryLocalInterface null, so a Stub's
        // asInterface returns its Proxy, whose calls marshal their arguments and land here.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Hands the raw parcels to the real stub, which unmarshals them and runs its
                // method; the reply comes back the same way.
                return target.transact(code, data, reply, flags);
            }
        };
    }

    /** The CAE side: keeps the registered callback binders and sends events to them. */
    static class EventService extends ICaeNfcEventManager.Stub {
        /**
         * Registered callback binders per event type; LinkedHashSet drops a repeat registration of
         * the same binder and keeps registration order for fire().
         */
        final Set<IBinder> cloud = new LinkedHashSet<>();
        final Set<IBinder> dnd = new LinkedHashSet<>();
        final Set<IBinder> fw = new LinkedHashSet<>();
        final Set<IBinder> pay = new LinkedHashSet<>();
        final Set<IBinder> transit = new LinkedHashSet<>();
        final Set<IBinder> nci = new LinkedHashSet<>();

        /**
         * Keys on cb.asBinder(), so an unregister removes an entry only when it carries the same
         * binder that was registered.
         */
        static void set(Set<IBinder> set, IInterface cb, boolean add) {
            if (add) set.add(cb.asBinder()); else set.remove(cb.asBinder());
        }

        public void registerCloudConfigCallback(ICaeNfcCloudConfigCallback cb) { set(cloud, cb, true); }
        public void unregisterCloudConfigCallback(ICaeNfcCloudConfigCallback cb) { set(cloud, cb, false); }
        public void registerDndConfigCallback(ICaeNfcDndConfigCallback cb) { set(dnd, cb, true); }
        public void unregisterDndConfigCallback(ICaeNfcDndConfigCallback cb) { set(dnd, cb, false); }
        public void registerForceFwEventCallback(ICaeNfcForceFwEventCallback cb) { set(fw, cb, true); }
        public void unregisterForceFwEventCallback(ICaeNfcForceFwEventCallback cb) { set(fw, cb, false); }
        public void registerPaymentChangeCallback(ICaeNfcPaymentChangeCallback cb) { set(pay, cb, true); }
        public void unregisterPaymentChangeCallback(ICaeNfcPaymentChangeCallback cb) { set(pay, cb, false); }
        public void registerTransitEventCallback(ICaeNfcTransitEventCallback cb) { set(transit, cb, true); }
        public void unregisterTransitEventCallback(ICaeNfcTransitEventCallback cb) { set(transit, cb, false); }
        public void registerVendorNciEventCallback(ICaeNfcVendorNciEventCallback cb) { set(nci, cb, true); }
        public void unregisterVendorNciEventCallback(ICaeNfcVendorNciEventCallback cb) { set(nci, cb, false); }

        /**
         * Calls every registered callback of five of the six types through remote(), in the order
         * dnd, force-FW, payment, transit, vendor NCI, which is the order the listener test
         * expects; cloud config callbacks are stored but never called.
         */
        void fire() throws RemoteException {
            Bundle card = new Bundle();
            card.putString("card", "metro");
            Bundle vendor = new Bundle();
            vendor.putInt(CaeNfcConstants.CAE_NFC_VENDOR_OID, 7);
            for (IBinder b : dnd) ICaeNfcDndConfigCallback.Stub.asInterface(remote(b)).onDndConfigChanged(true, 3);
            for (IBinder b : fw) ICaeNfcForceFwEventCallback.Stub.asInterface(remote(b)).onForceFwDownload();
            for (IBinder b : pay) ICaeNfcPaymentChangeCallback.Stub.asInterface(remote(b)).onPaymentChanged("wallet");
            for (IBinder b : transit) ICaeNfcTransitEventCallback.Stub.asInterface(remote(b)).onTransitEvent(card);
            for (IBinder b : nci) ICaeNfcVendorNciEventCallback.Stub.asInterface(remote(b)).onVendorNciEvent(vendor);
        }
    }

    /**
     * JUnit creates a new test instance for each method, so every test starts with empty callback
     * sets, and the published adapter stub shares this object.
     */
    private final EventService events = new EventService();

    @Before
    public void publishService() {
        // OMAPI executor whose eSE id the first test reads back through the adapter.
        ICaeNfcOmapiExecutor omapi = new ICaeNfcOmapiExecutor.Stub() {
            public String getEseId() { return "eSE1"; }
        };
        // Both getters wrap their result in remote(), so the adapter and event manager only ever
        // talk to proxies.
        ShadowServiceManager.addBinderService(CaeNfcConstants.SERVICE_NAME_NFC, ICaeNfcAdapter.class,
                new ICaeNfcAdapter.Stub() {
                    public ICaeNfcEventManager getEventManager() {
                        return ICaeNfcEventManager.Stub.asInterface(remote(events));
                    }

                    public ICaeNfcOmapiExecutor getOmapiExecutor() {
                        return ICaeNfcOmapiExecutor.Stub.asInterface(remote(omapi.asBinder()));
                    }
                });
        // Drops the cached adapter so that each test's getDefaultAdapter builds a new one against
        // this test's service.
        CaeNfcAdapter.defaultAdapter = null;
    }

    @Test
    public void adapterFindsTheServiceOnceItIsPublished() throws InterruptedException {
        // With the service unavailable, the adapter is still created but both getters return null.
        ShadowServiceManager.setServiceAvailability(CaeNfcConstants.SERVICE_NAME_NFC, false);
        CaeNfcAdapter adapter = CaeNfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        assertNull(adapter.getOmapiExecutor());
        assertNull(adapter.getEventManager());

        ShadowServiceManager.setServiceAvailability(CaeNfcConstants.SERVICE_NAME_NFC, true);
        // A retry thread whose lookup came before the service was published may still clear what
        // a getter found: ask again, for up to 5 s, until the adapter keeps it.
        CaeNfcOmapiExecutor omapi = adapter.getOmapiExecutor();
        for (int i = 0; i < 500 && omapi == null; i++) {
            Thread.sleep(10);
            omapi = adapter.getOmapiExecutor();
        }
        assertEquals("eSE1", omapi.getEseId());
        // A second getDefaultAdapter call returns the very same cached instance.
        assertTrue(adapter == CaeNfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void listenersGetRemoteEventsUntilUnregistered() throws Exception {
        CaeNfcEventManager manager =
                CaeNfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()).getEventManager();
        List<String> got = new ArrayList<>();
        // Client-side listeners record each call in got; the manager turns them into binder
        // callbacks that the service stores.
        CaeNfcDndConfigCallback dnd = (enabled, mask) -> got.add("dnd " + enabled + " " + mask);
        CaeNfcForceFwEventCallback fw = () -> got.add("fw");
        CaeNfcPaymentChangeCallback pay = type -> got.add("pay " + type);
        CaeNfcTransitEventCallback transit = data -> got.add("transit " + data.getString("card"));
        CaeNfcVendorNciEventCallback nci = data -> got.add("nci " + data.getInt(CaeNfcConstants.CAE_NFC_VENDOR_OID));
        // The cloud callback is a raw binder stub rather than a listener and needs no methods,
        // because fire() never calls it.
        ICaeNfcCloudConfigCallback cloud = new ICaeNfcCloudConfigCallback.Stub() { };

        assertTrue(manager.registerCloudConfigCallback(cloud));
        assertTrue(manager.registerDndConfigCallback(dnd));
        // A second registration of the same listener still returns true, but the service keeps one
        // binder for it, so it is notified once.
        assertTrue(manager.registerDndConfigCallback(dnd));
        assertTrue(manager.registerForceFwCallback(fw));
        assertTrue(manager.registerPaymentChangeCallback(pay));
        assertTrue(manager.registerTransitCallback(transit));
        assertTrue(manager.registerVendorNciCallback(nci));
        assertEquals(1, events.dnd.size());
        assertTrue(events.cloud.contains(cloud.asBinder()));
        events.fire();
        // Each event crosses the parcel path, so these strings show that the boolean, int, String
        // and both Bundle payloads survived marshalling.
        assertEquals(Arrays.asList("dnd true 3", "fw", "pay wallet", "transit metro", "nci 7"), got);

        assertTrue(manager.unregisterCloudConfigCallback(cloud));
        assertTrue(manager.unregisterDndConfigCallback(dnd));
        assertTrue(manager.unregisterForceFwCallback(fw));
        assertTrue(manager.unregisterPaymentChangeCallback(pay));
        assertTrue(manager.unregisterTransitCallback(transit));
        assertTrue(manager.unregisterVendorNciCallback(nci));
        // Unregistering a listener that is already removed returns false.
        assertFalse(manager.unregisterDndConfigCallback(dnd));
        got.clear();
        events.fire();
        // After unregistering, fire() reaches no listener, and the service's cloud set is empty
        // too.
        assertTrue(got.isEmpty());
        assertTrue(events.cloud.isEmpty());
    }
}
