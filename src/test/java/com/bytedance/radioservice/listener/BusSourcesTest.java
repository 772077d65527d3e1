/*
 * Drives RadioServiceListener from its sources and checks what reaches a Handler subscriber on the
 * main looper. The sources are per-subscription telephony callbacks, SIM and device broadcasts,
 * ExtTelephonyManager diag reports and command acks, a global setting, display rotation and
 * sensors. Each delivered Message carries an AsyncResult whose userObj is the object given at
 * registration and whose result is the payload. Helpers pick the last message per what and read
 * Robolectric's private telephony callback registrations so that listeners can be invoked by hand.
 * await polls for state that other threads set. Each test makes the bus with make, and tearDown
 * destroys it.
 */
package com.bytedance.radioservice.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncResult;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.view.Surface;

import com.bytedance.radioservice.RadioServiceAidlInterface;
import com.bytedance.radioservice.sns.DualSimCellStateTracker;
import com.bytedance.radioservice.sns.RadioOffTracker;
import com.bytedance.radioservice.sns.common.HstSafetyGuard;

import com.qti.extphone.BdDiagInfo;
import com.qti.extphone.BdDiagProto;
import com.qti.extphone.ExtTelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BusSourcesTest {
    private Application mApp;
    /**
     * Filled on the main looper by mSubscriber. It is only read after idleMain has run the queued
     * messages.
     */
    private final List<Message> mReceived = new ArrayList<>();
    private Handler mSubscriber;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Bound to the main looper, so nothing is delivered until a test idles that looper.
        mSubscriber = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copies the message because the looper recycles msg after handleMessage returns,
                // which would clear what and obj in a stored reference.
                mReceived.add(Message.obtain(msg));
            }
        };
    }

    @After
    public void tearDown() {
        // Releases the bus created by make in each test. Trackers and the modem interface are
        // destroyed inside the tests that start them.
        RadioServiceListener.destroy();
    }

    @Test
    public void telephonyStatePerSlotReachesTheBusAndTheTrackerSnapshots() {
        TelephonyManager tm = mApp.getSystemService(TelephonyManager.class);
        // Two separate managers, so each subscription's callbacks land on their own instance and
        // can be read back per subscription.
        TelephonyManager sub11 = Shadow.newInstanceOf(TelephonyManager.class);
        TelephonyManager sub12 = Shadow.newInstanceOf(TelephonyManager.class);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(11, sub11);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(12, sub12);
        // Subscription 11 is in slot 0 and subscription 12 in slot 1.
        shadowOf(mApp.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                subscription(11, 0), subscription(12, 1));
        // The active data subscription starts as 12, so the data-enabled listener is first found
        // on sub12.
        ShadowSubscriptionManager.setActiveDataSubscriptionId(12);
        RadioServiceListener bus = RadioServiceListener.make(mApp);
        DualSimCellStateTracker.init(mApp);
        // Slot registrations use whats 1 and 2 with userObjs "slot0" and "slot1"; the device-wide
        // events below use whats 3 to 5 with a null userObj.
        bus.registerForServiceStateChanged(mSubscriber, 1, "slot0", 0);
        bus.registerForServiceStateChanged(mSubscriber, 2, "slot1", 1);
        bus.registerForCallStateChanged(mSubscriber, 3, null);
        bus.registerForDataEnabledChanged(mSubscriber, 4, null);
        bus.registerForActiveDataSubscriptionIdChanged(mSubscriber, 5, null);

        // Slot 1 becomes ready through the SIM broadcasts, then its service state arrives.
        mApp.sendBroadcast(new Intent(TelephonyStateSource.ACTION_SIM_STATE_CHANGED)
                .putExtra(TelephonyStateSource.EXTRA_SIM_STATE, "LOADED")
                .putExtra(SubscriptionManager.EXTRA_SLOT_INDEX, 1));
        // Together with the LOADED broadcast above, this makes slot 1 ready. Slot 0 gets neither
        // broadcast.
        mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_SIM_APPLICATION_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_SIM_STATE, TelephonyManager.SIM_STATE_READY)
                .putExtra(SubscriptionManager.EXTRA_SLOT_INDEX, 1));
        // Lets the receivers run before the service state changes.
        idleMain();
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        // setServiceState notifies the callback registered on sub12, the manager for slot 1.
        shadowOf(sub12).setServiceState(inService);
        idleMain();
        // Exactly one message arrives, so registering for whats 3 to 5 delivered nothing by
        // itself, and slot 0 produced nothing.
        assertEquals(1, mReceived.size());
        assertEvent(mReceived.get(0), 2, "slot1", inService);
        DualSimCellStateTracker tracker = DualSimCellStateTracker.getInstance();
        // The snapshot is built off the main thread, so the test polls instead of asserting at
        // once.
        await(() -> tracker.getLatestSnapshot(1) != null
                && tracker.getLatestSnapshot(1).cellInfo.isInService());
        // Slot 0 never received a service state, so it has no snapshot.
        assertNull(tracker.getLatestSnapshot(0));
        // The modem's diagnostic cell of the slot is merged into the next snapshot.
        bus.notifyDiagInfoChanged(diag(1, 77));
        await(() -> tracker.getLatestSnapshot(1).cellInfo.getPci() == 77);

        // A call blocks new HST actions; data enabled follows the data subscription.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Asserted with no idleMain in between, so the guard changes inside the call-state
        // callback itself and not through a posted message.
        assertTrue(HstSafetyGuard.isNewActionBlocked());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(HstSafetyGuard.isNewActionBlocked());
        // The listener is taken from sub12's registrations and called by hand; false is the
        // payload expected on what 4.
        dataEnabledListener(sub12).onDataEnabledChanged(false, 0);
        idleMain();
        // OFFHOOK came first, so the latest what 3 message carries IDLE.
        assertEvent(last(3), 3, null, TelephonyManager.CALL_STATE_IDLE);
        assertEvent(last(4), 4, null, false);
        // Switches the active data subscription to 11 through the device-wide listener on the
        // default manager.
        deviceListener(tm).onActiveDataSubscriptionIdChanged(11);
        idleMain();
        assertEvent(last(5), 5, null, 11);
        // After the switch, the data-enabled listener has left sub12 and is registered on sub11.
        assertNull(dataEnabledListener(sub12));
        assertNotNull(dataEnabledListener(sub11));

        // The slot's callback leaves with its subscription.
        shadowOf(mApp.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                subscription(11, 0));
        // Lets the bus react to subscription 12 leaving the active list before the message list is
        // cleared.
        idleMain();
        mReceived.clear();
        // If slot 1's callback were still registered on sub12, this change would produce a what 2
        // message.
        shadowOf(sub12).setServiceState(new ServiceState());
        idleMain();
        assertTrue(mReceived.isEmpty());
        // The tracker's instance is not released by tearDown, so it is destroyed here.
        tracker.destroy();
    }

    @Test
    public void modemDiagReportAndCommandAckFromTheStandInReachTheBus() {
        // ExtTelephonyManager is reached through a static getInstance, so it is reset before
        // anything uses it in this test.
        ExtTelephonyManager.reset();
        RadioServiceListener bus = RadioServiceListener.make(mApp);
        RadioServiceAidlInterface modem = RadioServiceAidlInterface.make(mApp);
        // Runs whatever the two make calls posted to the main looper before the registrations.
        idleMain();
        bus.registerForDiagInfoChanged(mSubscriber, 1, "diag");
        bus.registerForCommandAck(mSubscriber, 2, "ack");
        BdDiagInfo report = diag(0, 12);
        // A slot 0 report with pci 12; the same object must come back as the what 1 payload.
        ExtTelephonyManager.getInstance(mApp).injectDiagInfo(0, report);
        // Makes the next setL2NrSelection fail, so its ack reports success as false.
        ExtTelephonyManager.getInstance(mApp).failNextCommand("setL2NrSelection");
        // The returned token identifies this request; the ack must carry the same value.
        int token = modem.setL2NrSelection(0);
        idleMain();
        // Destroyed before the assertions, which only read messages already copied into mReceived
        // by the idle above.
        RadioServiceAidlInterface.destroy();
        assertEvent(last(1), 1, "diag", report);
        CommandAckInfo ack = (CommandAckInfo) result(last(2));
        // The ack keeps the identical "ack" object given at registration.
        assertSame("ack", ((AsyncResult) last(2).obj).userObj);
        assertEquals(CommandAckInfo.SET_L2_NR_SELECTION, ack.command);
        assertEquals(token, ack.token);
        assertFalse(ack.success);
    }

    @Test
    public void deviceBroadcastsRotationSleepModeAndStepsReachTheBus() {
        // Creates the step counter and adds it to the SensorManager before the bus is made.
        Sensor steps = addSensor(Sensor.TYPE_STEP_COUNTER, "step counter");
        RadioServiceListener bus = RadioServiceListener.make(mApp);
        bus.registerForScreenStateChanged(mSubscriber, 1, null);
        bus.registerForAirplaneModeChanged(mSubscriber, 2, null);
        bus.registerForBatteryChanged(mSubscriber, 3, null);
        bus.registerForSleepModeChanged(mSubscriber, 4, null);
        bus.registerForScreenRotationChanged(mSubscriber, 5, null);
        bus.registerForSimStateChanged(mSubscriber, 6, "sim", 0);
        bus.registerForStepCountChanged(mSubscriber, 7, null);
        bus.registerForAbCellularSnsConfig(mSubscriber, 8, null);

        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        mApp.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        // Level 45 over scale 50 gives the payload 90 on what 3, since 45 * 100 / 50 = 90.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        mApp.sendBroadcast(new Intent(TelephonyStateSource.ACTION_SIM_STATE_CHANGED)
                .putExtra(TelephonyStateSource.EXTRA_SIM_STATE, "ABSENT")
                .putExtra(SubscriptionManager.EXTRA_SLOT_INDEX, 0));
        // The A/B config's sender may write the device config.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_DEVICE_CONFIG);
        // The bus passes the broadcast Intent itself as the payload, which is why the check below
        // reads its "feature" extra.
        Intent abConfig = new Intent(DeviceStateSource.ACTION_AB_CELLULAR_SNS_CONFIG)
                .putExtra("feature", "hst_global_config");
        mApp.sendBroadcast(abConfig);
        // A setting value of 1 becomes the payload true on what 4.
        Settings.Global.putInt(mApp.getContentResolver(), DeviceStateSource.GLOBAL_SLEEP_MODE_STATE, 1);
        // The payload on what 5 is the Surface constant ROTATION_90, not a value in degrees.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        SensorManager sm = mApp.getSystemService(SensorManager.class);
        // The float value 1234 arrives as the integer 1234 on what 7.
        shadowOf(sm).sendSensorEventToListeners(sensorEvent(steps, 1234));
        idleMain();

        // Screen off gives false on what 1.
        assertEvent(last(1), 1, null, false);
        assertEvent(last(2), 2, null, true);
        // Airplane mode also updates RadioOffTracker, whose snapshot reports enabled.
        assertTrue(RadioOffTracker.getInstance().getCurrentSnapshot().enabled);
        assertEvent(last(3), 3, null, 90);
        assertEvent(last(4), 4, null, true);
        assertEvent(last(5), 5, null, Surface.ROTATION_90);
        // The SIM state string reaches the slot 0 registration with its "sim" userObj.
        assertEvent(last(6), 6, "sim", "ABSENT");
        assertEquals("hst_global_config", ((Intent) result(last(8))).getStringExtra("feature"));
        assertEvent(last(7), 7, null, 1234);
    }

    @Test
    public void sceneSensorsReachTheCallbackAndAirportRegistrationsAreReported() {
        Sensor airport = addSensor(ScenarioState.TYPE_OEM_AIRPORT, "oem flight mode");
        // A second sensor with the type 33171099 and the name given here; its events must reach
        // notifySensorStateChanged.
        Sensor subway = addSensor(33171099, "vendor subway detect");
        RecordingCallback callback = new RecordingCallback();
        List<Integer> results = new ArrayList<>();
        // Built directly, without the bus. Each registration report is recorded as result * 100 +
        // detailCode. For example, 100 + DETAIL_OEM + DETAIL_REGISTERED means result 1 with detail
        // code DETAIL_OEM + DETAIL_REGISTERED.
        ScenarioState state = new ScenarioState(mApp, callback,
                result -> results.add(result.result * 100 + result.detailCode));
        SensorManager sm = mApp.getSystemService(SensorManager.class);

        state.startListenAirport();
        // No sensor was added for this path, so the second report is result 2 with
        // DETAIL_NO_SENSOR.
        state.startListenQcomAirport();
        assertEquals(List.of(100 + ScenarioState.DETAIL_OEM + ScenarioState.DETAIL_REGISTERED,
                200 + ScenarioState.DETAIL_QCOM + ScenarioState.DETAIL_NO_SENSOR), results);
        // The same value is sent twice. The first report is marked changed and the second is not,
        // which gives "airport 1 true" then "airport 1 false".
        shadowOf(sm).sendSensorEventToListeners(sensorEvent(airport, 1), airport);
        shadowOf(sm).sendSensorEventToListeners(sensorEvent(airport, 1), airport);
        assertEquals(List.of("airport 1 true", "airport 1 false"), callback.events);

        callback.events.clear();
        // The subway sensor's value 1 arrives through notifySensorStateChanged.
        shadowOf(sm).sendSensorEventToListeners(sensorEvent(subway, 1), subway);
        assertEquals(List.of("subway 1"), callback.events);

        // A refused registration is reported as a failure; after release nothing registers.
        state.stopListenAirport();
        // While this is set, registration fails and the start reports result 2 with
        // DETAIL_REFUSED. The flag is cleared right after, so the refusal after release comes from
        // release alone.
        shadowOf(sm).setForceListenersToFail(true);
        state.startListenAirport();
        shadowOf(sm).setForceListenersToFail(false);
        state.release();
        state.startListenAirport();
        // subList(2, 4) skips the two reports already checked above.
        assertEquals(List.of(200 + ScenarioState.DETAIL_OEM + ScenarioState.DETAIL_REFUSED,
                200 + ScenarioState.DETAIL_OEM + ScenarioState.DETAIL_RELEASED),
                results.subList(2, 4));
        // After release no listener is left on the SensorManager, not even the subway one.
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    private Sensor addSensor(int type, String name) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensor).setName(name);
        shadowOf(mApp.getSystemService(SensorManager.class)).addSensor(sensor);
        return sensor;
    }

    private static android.hardware.SensorEvent sensorEvent(Sensor sensor, float value) {
        return org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {value}).build();
    }

    /**
     * Only the slot and pci vary between tests. The band, global cell id and channel are fixed.
     */
    private static BdDiagInfo diag(int slot, int pci) {
        return new BdDiagInfo(BdDiagProto.diagLogInfo.newBuilder().setSlotId(slot)
                .setRf(BdDiagProto.rfInfo.newBuilder().setCellInfo(BdDiagProto.cellInfo.newBuilder()
                        .setBand("B3").setPhyCellId(pci).setGlobalCellId(4401).setChannel(1850)))
                .build());
    }

    private static SubscriptionInfo subscription(int subId, int slot) {
        return ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(subId).setSimSlotIndex(slot).buildSubscriptionInfo();
    }

    /**
     * Returns the last matching registration, so the most recent registration wins; it returns
     * null when none matches.
     */
    @SuppressWarnings("unchecked")
    private static <T> T callback(TelephonyManager tm, Class<T> type) {
        T found = null;
        for (Object cb : registeredCallbacks(tm)) {
            if (type.isInstance(cb)) {
                found = (T) cb;
            }
        }
        return found;
    }

    private static TelephonyCallback.DataEnabledListener dataEnabledListener(TelephonyManager tm) {
        return callback(tm, TelephonyCallback.DataEnabledListener.class);
    }

    private static TelephonyCallback.ActiveDataSubscriptionIdListener deviceListener(
            TelephonyManager tm) {
        return callback(tm, TelephonyCallback.ActiveDataSubscriptionIdListener.class);
    }

    /**
     * Reads the shadow's private registration list by reflection. It is copied into a new list so
     * that later registrations do not change what the caller iterates. A missing field fails the
     * test with an AssertionError.
     */
    private static List<Object> registeredCallbacks(TelephonyManager tm) {
        try {
            java.lang.reflect.Field field = shadowOf(tm).getClass()
                    .getDeclaredField("telephonyCallbackRegistrations");
            field.setAccessible(true);
            return new ArrayList<>((List<Object>) field.get(shadowOf(tm)));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The most recent message with this what, or null if none arrived.
     */
    private Message last(int what) {
        Message found = null;
        for (Message m : mReceived) {
            if (m.what == what) {
                found = m;
            }
        }
        return found;
    }

    private static Object result(Message msg) {
        return ((AsyncResult) msg.obj).result;
    }

    private static void assertEvent(Message msg, int what, Object userObj, Object payload) {
        // Checked first, so a missing event fails with a message naming its what instead of a
        // NullPointerException.
        assertNotNull("no event " + what, msg);
        assertEquals(what, msg.what);
        // userObj is compared by identity, so it must be the very object passed at registration.
        assertSame(userObj, ((AsyncResult) msg.obj).userObj);
        assertEquals(payload, result(msg));
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the condition before the first idle, then sleeps 10 ms and idles the main looper on
     * each round. It fails once 5 s have passed.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            SystemClock.sleep(10);
            idleMain();
        }
    }

    /** Records the scene reports that ScenarioState hands to the listener callback. */
    private static final class RecordingCallback implements RadioServiceListener.phoneListenerCallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void notifyAirportSensorStateChanged(
                com.bytedance.radioservice.sns.airport.AirportStatsUtils.SensorStateEvent event) {
            // Records state and changed flag, as in "airport 1 true". The other notifications
            // below that record nothing do not take part in these tests.
            events.add("airport " + event.state + " " + event.isStateChanged);
        }

        @Override
        public void notifySensorStateChanged(int modeState) {
            events.add("subway " + modeState);
        }

        @Override
        public void notifyElevatorSensorStateChanged(int state) {
            events.add("elevator " + state);
        }

        @Override
        public void notifyQcomAirportSensorStateChanged(
                com.bytedance.radioservice.sns.airport.AirportStatsUtils.SensorStateEvent event) {
            events.add("qcom " + event.state);
        }

        @Override public void notifyAppQoeEvent(AppQoeEvent event) { }
        @Override public void notifyAppQoeChanged(AppQoeInfo info) { }
        @Override public void notifyAppTypeChanged(AppTypeInfo info) { }
        @Override public void notifyHstAppTypeChanged(
                com.bytedance.radioservice.sns.RadioServiceContextManager.AppTypeInfo info) { }
        @Override public void notifyCellRelativeMobilityStateChanged(
                CellRelativeMobilityState.MobilityStateInfo info) { }
        @Override public void notifyGameTGPAInfoChanged(GameTGPAInfo info) { }
        @Override public void clearGameTGPAInfo() { }
        @Override public void notifyLocationChanged(android.location.Location location) { }
        @Override public void notifyOverdueStateChanged(int slotId, OverdueSimState.OverdueState state) { }
        @Override public void notifyHstStateChanged(int state) { }
        @Override public void notifyScenarioDebugPopupChanged(boolean visible) { }
        @Override public void notifyFenceChanged(int type) { }
        @Override public void notifyFenceChanged(int type, String oucid, String fenceName) { }
        @Override public void notifySimulatedAirportLocationChanged(android.os.Bundle data) { }
    }
}
