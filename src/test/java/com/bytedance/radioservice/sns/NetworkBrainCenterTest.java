/*
 * Drives NetworkBrainCenter through the inputs it listens to: shadowed telephony state for two
 * subscriptions, SIM broadcasts, modem diagnostic cell reports, the default network callback, QoE
 * samples from the service bound as "cae_qoe_report", and notifications on the
 * RadioServiceListener bus. Results come from the brain's getters and from callbacks recorded as
 * strings. await polls for them while idling the main looper, because the brain handles input on
 * its own looper. setUp makes the database and bus before a test makes the brain, and tearDown
 * releases them after destroying it.
 */
package com.bytedance.radioservice.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.EventsUtils;

import com.bytedance.phoneinfoservice.phoneinfoproto;
import com.bytedance.radioservice.FakeQoeService;
import com.bytedance.radioservice.listener.AppTypeInfo;
import com.bytedance.radioservice.db.RadioServiceDatabaseManager;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.sns.qoe.CellQoeBucket;
import com.bytedance.radioservice.sns.qoe.RadioQoeInfo;
import com.obderel.cae.libs.l4NetStatus.IQoeStatusReportManager;
import com.obderel.cae.libs.l4NetStatus.QoeStatus;
import com.qti.extphone.BdDiagInfo;
import com.qti.extphone.BdDiagProto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NetworkBrainCenterTest {
    /**
     * The global cell id the diagnostic report gives the serving cell; the QoE bucket is looked up
     * under the same key.
     */
    private static final long CELL_ID = 4401;

    private Application mApp;
    /**
     * Telephony view of subscription 11, which sits in slot 0 and starts as the data subscription;
     * tests set its cell list, display info and service state.
     */
    private TelephonyManager mSub11;
    private final FakeQoeService mQoe = new FakeQoeService();
    /**
     * Callbacks may append from the brain's thread while the test thread reads, hence the
     * synchronized lists.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<>());
    private final List<RadioQoeInfo> mQoeInfos = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager tm = mApp.getSystemService(TelephonyManager.class);
        mSub11 = Shadow.newInstanceOf(TelephonyManager.class);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(11, mSub11);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(12, Shadow.newInstanceOf(TelephonyManager.class));
        // Subscription 11 sits in slot 0 and 12 in slot 1; 11 is the active data subscription.
        shadowOf(mApp.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                subscription(11, 0), subscription(12, 1));
        ShadowSubscriptionManager.setActiveDataSubscriptionId(11);
        // The brain gets its QoE listener from this binder; mQoe.listener is set once the brain
        // has registered.
        ShadowServiceManager.addBinderService("cae_qoe_report", IQoeStatusReportManager.class, mQoe);
        RadioServiceDatabaseManager.make(mApp);
        RadioServiceListener.make(mApp);
    }

    @After
    public void tearDown() {
        // The brain is destroyed first, then the tracker if one was created, then the bus and
        // database made in setUp.
        NetworkBrainCenter.destroy();
        DualSimCellStateTracker tracker = DualSimCellStateTracker.getInstance();
        if (tracker != null) {
            tracker.destroy();
        }
        RadioServiceListener.destroy();
        RadioServiceDatabaseManager.getInstance().close();
    }

    @Test
    public void servingCellNeighboursDdsAndConnectivityReachTheGettersAndCallbacks() throws Exception {
        // Before make, getInstance with a context returns null and the no-argument form throws
        // IllegalStateException.
        assertNull(NetworkBrainCenter.getInstance(mApp));
        try {
            NetworkBrainCenter.getInstance();
            fail("the brain is not made yet");
        } catch (IllegalStateException expected) {
        }
        // The registered cell (pci 77) is the serving one, and only the unregistered cell (pci
        // 300) is counted as a neighbour.
        shadowOf(mSub11).setAllCellInfo(Arrays.asList(lteCell(true, 77), lteCell(false, 300)));
        NetworkBrainCenter brain = NetworkBrainCenter.make(mApp);
        assertSame(brain, NetworkBrainCenter.getInstance());
        brain.registerNetworkStateCallback(recorder());

        // Slot 0 (the DDS) comes into service; the modem reports its cell, an HST cell.
        servingCell(true);
        RadioCellInfo serving = brain.getServingCellInfo();
        assertEquals(CELL_ID, serving.getCellId());
        assertTrue(serving.getIsHstCell());
        assertFalse(serving.getIsInBlackList());
        assertEquals(1, brain.getNeigCellInfo().length);
        assertEquals(300, brain.getNeigCellInfo()[0].getPci());

        shadowOf(mSub11).setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_LTE,
                TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO));
        // An LTE display with the LTE Advanced Pro override yields an NR icon type of 2.
        await(() -> brain.getDdsNrIconType() == 2);

        // The default network: validated cellular, then gone.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The brain's default network callback is picked out by its enclosing class, since other
        // callbacks may be registered too.
        ConnectivityManager.NetworkCallback network = shadowOf(
                mApp.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().stream()
                .filter(cb -> cb.getClass().getEnclosingClass() == NetworkBrainCenter.class)
                .findFirst().get();
        // Events are recorded as "connectivity subId hasInternet isMobile"; validated cellular on
        // sub 11 gives true true and a data path of 1.
        network.onCapabilitiesChanged(null, caps);
        await(() -> mEvents.contains("connectivity 11 true true"));
        assertEquals(1, brain.getDataPath());
        network.onLost(null);
        await(() -> mEvents.contains("connectivity 11 false false"));

        // The data SIM moves to slot 1, which has no cell yet.
        activeDataSubscriptionListener().onActiveDataSubscriptionIdChanged(12);
        // The switch re-reports connectivity for the new data subscription, with neither internet
        // nor mobile.
        await(() -> mEvents.contains("connectivity 12 false false"));
        assertEquals(1, brain.getDdsSlotId());
        assertEquals(12, brain.getDDSSubId());
        assertNull(brain.getServingCellInfo());

        // Clearing the log makes the first event read back the daily RF report. It is read without
        // waiting, so the report is written on the calling thread.
        EventsUtils.clear();
        brain.reportRfDailyInfo(phoneinfoproto.RfDailyInfo.newBuilder().setCameraCoexInfo(
                phoneinfoproto.CameraCoexInfo.newBuilder().setEventTime(5)));
        assertEquals(5, phoneinfoproto.PhoneInfoList.parseFrom(EventsUtils.readEvents(92).get(0).payload)
                .getRfDailyInfo(0).getCameraCoexInfo().getEventTime());
    }

    @Test
    public void qoeReportsBecomeCellQoeAndMoveTheCellQoeStatus() throws Exception {
        NetworkBrainCenter brain = NetworkBrainCenter.make(mApp);
        brain.registerCellQosStatusCallback(status -> mEvents.add("cellQoe " + status));
        brain.registerNetworkStateCallback(recorder());
        servingCell(false);
        // The QoE listener is registered with the service only after make, so the samples wait for
        // it.
        await(() -> mQoe.listener != null);

        // Three samples with a 1.2 s RTT: each scores 450 (bad, cause unknown), and the cell's
        // score falls to 700: bad enough, and the cell is blacklisted.
        for (int i = 0; i < 3; i++) {
            mQoe.listener.onQoeStatusChanged(sample("rmnet_data0", 1200));
        }
        // Each sample also reaches onQoeInfoChanged, so three recorded infos mean all three have
        // been handled.
        await(() -> mQoeInfos.size() == 3);
        RadioQoeInfo bad = brain.getQoeInfo();
        assertEquals(450, bad.score);
        assertEquals(1, bad.cellBadType);
        assertEquals(700, bad.cellQoeGlobalScore);
        // The cell QoE status callback fires once, with 1, when the score falls.
        assertEquals(Collections.singletonList("cellQoe 1"), mEvents);
        assertTrue(brain.getServingCellInfo().getIsInBlackList());

        // Three good samples bring the cell back to 1000: good enough.
        for (int i = 0; i < 3; i++) {
            mQoe.listener.onQoeStatusChanged(sample("rmnet_data0", 50));
        }
        // Wi-Fi traffic is QoE news, but not the cell's.
        mQoe.listener.onQoeStatusChanged(sample("wlan0", 1200));
        // Seven infos count the Wi-Fi sample too, yet the status moves only once more, to 2.
        await(() -> mQoeInfos.size() == 7);
        assertEquals(Arrays.asList("cellQoe 1", "cellQoe 2"), mEvents);
        assertFalse(brain.getServingCellInfo().getIsInBlackList());
        CellQoeBucket bucket = brain.getCellQoeRepository().getCellQoeMap().get(CELL_ID);
        // The bucket holds the six cellular samples but not the wlan0 one, while getQoeInfo
        // reports the newest sample of any interface.
        assertEquals(6, bucket.getQoeHistory().size());
        assertEquals(1000, bucket.getQoeHistory().peekLast().cellQoeGlobalScore);
        assertEquals("wlan0", brain.getQoeInfo().ifName);
    }

    @Test
    public void foregroundAppScenarioAndAirplaneModeReachTheBrain() {
        NetworkBrainCenter brain = NetworkBrainCenter.make(mApp);
        // Foreground changes are recorded as "app pkg gaming" and scenario changes as "scenario
        // n".
        brain.registerForegroundAppCallback((pkg, gaming) -> mEvents.add("app " + pkg + " " + gaming));
        brain.registerBrainStateCallback(scenario -> mEvents.add("scenario " + scenario));
        RadioServiceListener.phoneListenerCallback bus =
                RadioServiceListener.getInstance().getListenerCallback();

        bus.notifyAppTypeChanged(appScene("com.example.game", AppTypeInfo.SCENE_GAMEPLAY,
                AppTypeInfo.STATUS_ENTER));
        // Entering gameplay makes the app foreground; only its own later exit clears it.
        await(() -> brain.isAppForeground());
        assertEquals("com.example.game", brain.getForegroundProcessName());
        // The exit of another app's scene leaves the foreground app as it is.
        bus.notifyAppTypeChanged(appScene("com.example.other", AppTypeInfo.SCENE_SHORT_VIDEO,
                AppTypeInfo.STATUS_EXIT));
        bus.notifyAppTypeChanged(appScene("com.example.game", AppTypeInfo.SCENE_GAMEPLAY,
                AppTypeInfo.STATUS_EXIT));
        await(() -> !brain.isAppForeground());

        // Subway, then an elevator inside it; leaving the elevator returns to the subway.
        bus.notifySensorStateChanged(1);
        bus.notifyElevatorSensorStateChanged(1);
        bus.notifyElevatorSensorStateChanged(2);
        bus.notifySensorStateChanged(2);
        // Six events: the app's two foreground changes, then scenarios 4, 5, 4 and 0 for the four
        // sensor notifications in order.
        await(() -> mEvents.size() == 6);
        assertEquals(Arrays.asList("app com.example.game true", "app com.example.game false",
                "scenario 4", "scenario 5", "scenario 4", "scenario 0"), mEvents);

        // The airplane-mode broadcast with state true sets the smart data switch's airplane flag.
        mApp.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        await(brain::isSmartDataSwitchAirplaneModeOn);
    }

    @Test
    public void hstEntryEntersAndLeavesHstThroughHstManager() throws Exception {
        NetworkBrainCenter brain = NetworkBrainCenter.make(mApp);
        brain.registerBrainStateCallback(scenario -> mEvents.add("scenario " + scenario));
        brain.getHstEntry().setEnabled(true);
        RadioServiceListener.phoneListenerCallback bus =
                RadioServiceListener.getInstance().getListenerCallback();

        // HST state 1 from the bus moves the HST manager to 1, as the entry's debug snapshot also
        // shows, and brings scenario 7. State 2 moves the manager to 2 and the scenario back to 0.
        bus.notifyHstStateChanged(1);
        await(() -> brain.getHstManagerForDiagnostics().getCurrentHstState() == 1);
        assertEquals(1, brain.getHstEntryDebugSnapshot().getInt("state"));
        bus.notifyHstStateChanged(2);
        await(() -> brain.getHstManagerForDiagnostics().getCurrentHstState() == 2);
        await(() -> mEvents.size() == 2);
        assertEquals(Arrays.asList("scenario 7", "scenario 0"), mEvents);
    }

    @Test
    public void theStopTearsDownOnlyAfterTheMessageTheBrainIsHandling() throws Exception {
        NetworkBrainCenter brain = NetworkBrainCenter.make(mApp);
        // destroy runs on its own thread so the test can watch it from a message on the brain's
        // looper.
        Thread stopper = new Thread(NetworkBrainCenter::destroy);
        CountDownLatch handled = new CountDownLatch(1);
        AtomicBoolean tornDownMeanwhile = new AtomicBoolean();
        // A message the brain is handling when the stop comes: it runs on until the stop has
        // ended or waits for it, and the teardown must not have run meanwhile.
        new Handler(brain.getLooper()).post(() -> {
            long deadline = System.currentTimeMillis() + 10000;
            try {
                // Spins until the stopper has finished or is blocked waiting, or ten seconds pass;
                // a destroy that tore down at once would finish first, and the flag read below
                // would be true.
                while (stopper.getState() != Thread.State.TERMINATED
                        && stopper.getState() != Thread.State.WAITING
                        && System.currentTimeMillis() < deadline) {
                    Thread.sleep(5);
                }
                // The debug snapshot exposes whether the HST entry has been destroyed.
                tornDownMeanwhile.set(brain.getHstEntryDebugSnapshot().getBoolean("destroyed"));
            } catch (InterruptedException | org.json.JSONException e) {
                throw new AssertionError(e);
            }
            handled.countDown();
        });
        stopper.start();
        // Joining the stopper and then the latch shows destroy returned and the message completed;
        // the teardown must come after the message.
        stopper.join();
        handled.await();
        assertFalse(tornDownMeanwhile.get());
        assertTrue(brain.getHstEntryDebugSnapshot().getBoolean("destroyed"));
    }

    /** Slot 0 ready and in service; the modem's diagnostic cell gives its identity. */
    private void servingCell(boolean hstCell) {
        // The SIM loaded and application ready broadcasts for slot 0 come first, each step idled
        // through the main looper before the next.
        mApp.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra("ss", "LOADED").putExtra(SubscriptionManager.EXTRA_SLOT_INDEX, 0));
        mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_SIM_APPLICATION_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_SIM_STATE, TelephonyManager.SIM_STATE_READY)
                .putExtra(SubscriptionManager.EXTRA_SLOT_INDEX, 0));
        idleMain();
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        // In-service state is set on subscription 11's shadow, which backs slot 0.
        shadowOf(mSub11).setServiceState(inService);
        idleMain();
        // The diagnostic report carries the cell's global id, band B3, pci 77, channel 1850, the
        // HST flag and one RSRP and SINR sample.
        RadioServiceListener.getInstance().notifyDiagInfoChanged(new BdDiagInfo(
                BdDiagProto.diagLogInfo.newBuilder().setSlotId(0).setRf(BdDiagProto.rfInfo.newBuilder()
                        .setCellInfo(BdDiagProto.cellInfo.newBuilder().setBand("B3").setPhyCellId(77)
                                .setGlobalCellId(CELL_ID).setChannel(1850).setHstMode(hstCell)
                                .addRsrp(-95f).addSinr(10f)))
                        .build()));
        NetworkBrainCenter brain = NetworkBrainCenter.getInstance();
        // Waits for the brain to show exactly this cell id and HST flag, not just any serving
        // cell.
        await(() -> brain.getServingCellInfo() != null
                && brain.getServingCellInfo().getCellId() == CELL_ID
                && brain.getServingCellInfo().getIsHstCell() == hstCell);
    }

    /**
     * Records connectivity changes as strings in mEvents and QoE infos in mQoeInfos, for await
     * conditions and final asserts.
     */
    private NetworkBrainCenter.NetworkStateCallback recorder() {
        return new NetworkBrainCenter.NetworkStateCallback() {
            @Override
            public void onConnectivityChanged(int subId, boolean hasInternet, boolean isMobile) {
                mEvents.add("connectivity " + subId + " " + hasInternet + " " + isMobile);
            }

            @Override
            public void onQoeInfoChanged(RadioQoeInfo qoeInfo) {
                mQoeInfos.add(qoeInfo);
            }
        };
    }

    /**
     * A QoE sample with equal sent and received packet counts; only the interface and average RTT
     * vary between calls.
     */
    private static QoeStatus sample(String ifName, int rtt) {
        QoeStatus status = new QoeStatus();
        status.ifName = ifName;
        status.rttAve = rtt;
        status.sendPackets = 20;
        status.recvPackets = 20;
        return status;
    }

    /**
     * App scene notifications use an unknown window type, two null arguments and the current time.
     */
    private static AppTypeInfo appScene(String pkg, int scene, int status) {
        return new AppTypeInfo(pkg, scene, status, AppTypeInfo.WINDOWS_UNKNOWN, null, null,
                System.currentTimeMillis());
    }

    /**
     * The cell id is derived as pci × 10, so pci 300 gives 3000, with a fixed tac of 7 and earfcn
     * of 1850.
     */
    private static CellInfo lteCell(boolean registered, int pci) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(pci * 10).setPci(pci)
                        .setTac(7).setEarfcn(1850).build())
                .build();
    }

    /**
     * Reads the shadow's private telephonyCallbackRegistrations by reflection to reach the brain's
     * active data subscription listener; it scans a copy of the list and fails if none is
     * registered.
     */
    private TelephonyCallback.ActiveDataSubscriptionIdListener activeDataSubscriptionListener()
            throws ReflectiveOperationException {
        ShadowTelephonyManager shadow = shadowOf(mApp.getSystemService(TelephonyManager.class));
        java.lang.reflect.Field field = ShadowTelephonyManager.class
                .getDeclaredField("telephonyCallbackRegistrations");
        field.setAccessible(true);
        for (Object cb : new ArrayList<>((List<?>) field.get(shadow))) {
            if (cb instanceof TelephonyCallback.ActiveDataSubscriptionIdListener) {
                return (TelephonyCallback.ActiveDataSubscriptionIdListener) cb;
            }
        }
        throw new AssertionError("no active data subscription listener");
    }

    private static SubscriptionInfo subscription(int subId, int slot) {
        return ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(subId).setSimSlotIndex(slot).buildSubscriptionInfo();
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 10 ms for up to five seconds, idling the main looper each round so broadcasts
     * and posted work can run; the assert fails with "timed out" once the deadline passes.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            SystemClock.sleep(10);
            idleMain();
        }
    }
}
