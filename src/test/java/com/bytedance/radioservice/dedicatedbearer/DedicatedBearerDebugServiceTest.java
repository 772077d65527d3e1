/*
 * Starts the debug service on a debuggable build, with a package installed under uid 10123 and one
 * active subscription (id 11, slot 0) that is also the default data subscription, while
 * RadioService is already running. Every call then goes through a Remote wrapper, so each one is
 * marshalled into a Parcel. A registered callback collects JSON payloads, and the test polls the
 * main looper until the asynchronous socket_info and ip_info events have both arrived. After the
 * callback is unregistered, a further trigger must not grow its list, while getRecentEvents still
 * ends with a qoe_bad_injection event.
 */
package com.bytedance.radioservice.dedicatedbearer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.bytedance.radioservice.RadioService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DedicatedBearerConstants.DEBUG is read once, when the class loads. Naming it as instrumented
 * gives this test a sandbox of its own, where it loads after the build is made debuggable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bytedance.radioservice.dedicatedbearer.DedicatedBearerConstants")
public class DedicatedBearerDebugServiceTest {
    /**
     * Installed below with uid 10123; the refreshAppConnections call and the uid check on
     * socket_info both depend on this name.
     */
    private static final String APP = "com.ss.android.ugc.aweme";

    /**
     * tearDown destroys both controllers without a null check, so every test must assign both of
     * them.
     */
    private ServiceController<DedicatedBearerDebugService> mController;
    private ServiceController<RadioService> mRadio;

    /** The service's binder as the debug tool's process sees it: every call is marshalled. */
    private static final class Remote extends Binder {
        /**
         * The stub returned by onBind. Its transact unmarshals the Parcel in its own onTransact.
         */
        private final Binder mTarget;

        Remote(Binder target) {
            mTarget = target;
        }

        /**
         * Because this returns null, Stub.asInterface falls back to the proxy, which writes each
         * call into a Parcel instead of invoking the local stub directly.
         */
        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Hands the already marshalled request to the real stub and returns its handled flag
            // unchanged; the reply Parcel is filled in place.
            return mTarget.transact(code, data, reply, flags);
        }
    }

    /** The first event of the type, or null. */
    private static JSONObject event(List<String> events, String type) throws Exception {
        // Scans in arrival order, so a repeated type yields its earliest event. A payload that is
        // not JSON or has no "type" throws JSONException and fails the test.
        for (String payload : events) {
            JSONObject event = new JSONObject(payload);
            if (type.equals(event.getString("type"))) {
                return event;
            }
        }
        // Callers call getInt or getString on the result directly, so a missing event fails with a
        // NullPointerException.
        return null;
    }

    @After
    public void tearDown() {
        mController.destroy();
        mRadio.destroy();
    }

    @Test
    public void answersThroughItsBinderAndSendsEventsToTheCallback() throws Exception {
        // Set before the service classes are touched in this sandbox, so the constant sees a
        // debuggable build.
        ShadowBuild.setDebuggable(true);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = APP;
        info.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(info);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // Subscription 11 resolves to the default TelephonyManager, so per-subscription lookups by
        // the service get a working manager.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(11, tm);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(11).setSimSlotIndex(0).buildSubscriptionInfo());
        // Subscription 11 sits in slot 0 and is the default data one, which is why getDdsSlotId
        // returns 0 and both events carry slotId 0.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(11);
        // The app runs, so the manager the service drives finds the brain.
        mRadio = Robolectric.buildService(RadioService.class).create().startCommand(0, 1);
        // Runs whatever startCommand posted to the main looper before the debug service is
        // created.
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = new Intent(app, DedicatedBearerDebugService.class);
        // Only created; onBind is invoked directly below, without going through bindService.
        mController = Robolectric.buildService(DedicatedBearerDebugService.class, intent).create();
        IDedicatedBearerDebugService service = IDedicatedBearerDebugService.Stub.asInterface(
                new Remote((Binder) mController.get().onBind(intent)));
        // The list is synchronized because onDebugEvent may add to it from another thread while
        // the loop below reads it.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        IDedicatedBearerDebugCallback callback = new IDedicatedBearerDebugCallback.Stub() {
            @Override
            public void onDebugEvent(String payload) {
                events.add(payload);
            }
        };
        // Registered before the calls so that their events are delivered to this callback.
        service.registerCallback(callback);

        assertEquals(0, service.getDdsSlotId());
        // No listed app in the foreground: refused with cause 1 by the manager the call creates.
        assertEquals(1, service.applyDedicatedBearer(600L));
        service.refreshAppConnections(0, APP);
        service.refreshIpInfo(0);
        service.triggerQoeBadAfterDelay();
        // Up to 500 rounds of idle plus a 10 ms sleep, about 5 s in all. The loop stops as soon as
        // socket_info and ip_info are both present. If time runs out it simply ends, and the
        // getInt calls below then fail on null.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (event(events, "socket_info") != null && event(events, "ip_info") != null) {
                break;
            }
            Thread.sleep(10);
        }
        assertEquals(10123, event(events, "socket_info").getInt("uid"));
        assertEquals(0, event(events, "socket_info").getInt("slotId"));
        assertEquals(0, event(events, "ip_info").getInt("slotId"));
        // qoe_bad_injection is not waited for; the test relies on its SCHEDULED_10S event having
        // arrived by the time the other two have.
        assertEquals("SCHEDULED_10S", event(events, "qoe_bad_injection").getString("phase"));

        // Count taken before unregistering. The second trigger below must leave it unchanged.
        int delivered = events.size();
        service.unregisterCallback(callback);
        service.triggerQoeBadAfterDelay();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(delivered, events.size());
        // getRecentEvents returns a JSON array string with the newest event last. It still holds
        // the injection even though no callback received it.
        JSONArray recent = new JSONArray(service.getRecentEvents());
        assertEquals("qoe_bad_injection", recent.getJSONObject(recent.length() - 1).getString("type"));
    }
}
