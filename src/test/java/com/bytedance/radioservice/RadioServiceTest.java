/*
 * Starts RadioService under Robolectric with faked telephony, subscriptions, binder services and
 * modem hooks, then drives it through broadcasts, Settings.Global values, diag frames, sensor
 * events and binder calls. Results are checked on what reaches the fakes: OemHookModem requests,
 * ExtTelephonyManager commands, EventsUtils records, broadcast intents and client callbacks. setUp
 * builds a one-SIM device whose subscription 11 in slot 0 is the data SIM, publishes the fake QoE
 * and sensor HAL binders, clears the static fakes and only then starts the service; tearDown
 * destroys whatever instance is current. Tests that change the environment after setUp destroy and
 * restart the service so that startup reads the new state. Most waits poll in real time through
 * await, idling the main looper between checks, because the service works on its own threads and
 * posts back to the main thread.
 */
package com.bytedance.radioservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.AccessNetworkConstants;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.CellIdentityLte;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.util.EventsUtils;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.Surface;

import com.bytedance.phoneinfoservice.phoneinfoproto;
import com.bytedance.radioservice.SmartHardware.RadioSarHandler;
import com.bytedance.radioservice.cellpoi.CellPoiServiceManager;
import com.bytedance.radioservice.cellpoi.ICellPoiCallback;
import com.bytedance.radioservice.cellpoi.ICellPoiService;
import com.bytedance.radioservice.cellpoi.IHighConfidenceCellPoiCallback;
import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigContract;
import com.bytedance.radioservice.db.RadioServiceDatabaseManager;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.modemrecord.IModemInfoRecordService;
import com.bytedance.radioservice.modemrecord.ModemInfoRecordServiceManager;
import com.bytedance.radioservice.repository.SubwayRepository;
import com.bytedance.radioservice.scenario.hst.HstScenarioServiceManager;
import com.bytedance.radioservice.scenario.hst.IHstScenarioCallback;
import com.bytedance.radioservice.scenario.hst.IHstScenarioService;
import com.bytedance.radioservice.sns.DualSimCellStateTracker;
import com.bytedance.radioservice.sns.NetworkBrainCenter;
import com.bytedance.radioservice.sns.RadioServiceContextManager;
import com.bytedance.radioservice.sns.hst.HstManager;
import com.bytedance.radioservice.sns.hst.HstMetricsCollector;
import com.bytedance.radioservice.sns.cellularrate.CellularRatePredictionServiceManager;
import com.bytedance.radioservice.sns.cellularrate.ICellularRatePredictionCallback;
import com.bytedance.radioservice.sns.cellularrate.ICellularRatePredictionService;

import com.android.internal.telephony.ITelephony;
import com.obderel.cae.libs.l4NetStatus.IQoeStatusReportManager;
import com.obderel.cae.libs.l4NetStatus.QoeStatus;
import com.obderel.cae.libs.location.IStarLocationService;
import com.obderel.cae.libs.location.poi.AoiBoard;
import com.obderel.cae.libs.location.poi.IStarAoiBoardCallback;
import com.obderel.cae.libs.location.poi.IStarAoiBoardManager;
import com.obderel.memorydata.sdk.MemoryResponse;
import com.obderel.memorydata.sdk.awareness.IContextAwarenessService;
import com.qualcomm.qcrilhook.OemHookModem;
import com.qualcomm.qcrilhook.QcRilHook;
import com.qti.extphone.BdDiagInfo;
import com.qti.extphone.ExtTelephonyManager;
import com.qti.extphone.BdDiagProto;

import cloudcontrol.CellPoiCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import vendor.bytedance.wwansensor.ISensorNotify;
import vendor.bytedance.wwansensor.SensorNotifyHal;

/** The app as Android starts it: RadioService made, its binders published, then destroyed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PublishingServiceManager.class)
public class RadioServiceTest {
    /**
     * The Robolectric application, used for system services, Settings.Global, broadcasts,
     * permissions and the files directory.
     */
    private Application mApp;
    /**
     * The current service instance; tests that restart the service replace it, and a test that
     * destroys it itself sets it to null so that tearDown does not destroy it twice.
     */
    private ServiceController<RadioService> mService;
    /**
     * Published as the "cae_qoe_report" binder; a test waits until its listener field is set,
     * which shows that the service has registered for QoE reports, and then feeds samples through
     * that listener.
     */
    private final FakeQoeService mQoe = new FakeQoeService();
    /**
     * Published as the wwansensor HAL binder; tests read its client count and DB updates and push
     * cell POI reports through it.
     */
    private final SensorNotifyHal mSensorHal = new SensorNotifyHal();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        TelephonyManager tm = mApp.getSystemService(TelephonyManager.class);
        // Maps subscription 11 to the default TelephonyManager, so per-subscription lookups for
        // the data SIM reach the same shadow whose service state the tests set.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(11, tm);
        // One active subscription, 11, in slot 0; the dual-SIM test later replaces this list with
        // two entries.
        shadowOf(mApp.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(11).setSimSlotIndex(0).buildSubscriptionInfo());
        // The active and the default data subscription are both 11, which makes slot 0 the data
        // SIM for every test.
        ShadowSubscriptionManager.setActiveDataSubscriptionId(11);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(11);
        // Both fakes are published before the service starts, so the service finds them while it
        // is being created.
        ShadowServiceManager.addBinderService("cae_qoe_report", IQoeStatusReportManager.class, mQoe);
        ShadowServiceManager.addBinderService("vendor.bytedance.wwansensor.ISensorNotify/default",
                ISensorNotify.class, mSensorHal);
        // These fakes hold static state, so clearing them keeps one test's events, requests and
        // commands from satisfying the next test's waits.
        EventsUtils.clear();
        OemHookModem.reset();
        ExtTelephonyManager.reset();
        // A product for the domestic market: the SAR handler reads this once, when it loads.
        SystemProperties.set("ro.product.locale", "zh-CN");
        // Started last, so the service sees the subscriptions, binders and system property set
        // above.
        mService = startRadioService();
    }

    @After
    public void tearDown() {
        // Null when the test has already destroyed the service itself and checked the cleanup.
        if (mService != null) {
            mService.destroy();
        }
    }

    /** Starts the service as Android does and lets its main-thread work run. */
    static ServiceController<RadioService> startRadioService() {
        ServiceController<RadioService> service = Robolectric.buildService(RadioService.class);
        // Create comes before startCommand (flags 0, start id 1), the order Android uses.
        service.create().startCommand(0, 1);
        // Runs what create and onStartCommand posted to the main looper, so every test begins
        // after that posted work has run.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void startsPublishesItsFourBindersAndStopsCleanly() throws Exception {
        // The no-argument getInstance is non-null only while the service is running; the end of
        // the test checks the reverse.
        assertNotNull(NetworkBrainCenter.getInstance());
        IHstScenarioService hst = HstScenarioServiceManager.getService();
        // A fresh start reports 2, the same value the fast-train test sees once the user has left
        // the train.
        assertEquals(2, hst.getCurrentHstState());
        ICellPoiService cellPoi = CellPoiServiceManager.getService();
        // The service returns null for a cell it holds no POI data for.
        assertNull(cellPoi.getCellPoiName(1, 1, 4401, 12345L));
        IModemInfoRecordService records = ModemInfoRecordServiceManager.getService();
        // The record list is non-null even before any record has been written.
        assertNotNull(records.getCellRecordList());

        // A client's prediction, and a new client's after the last one stopped.
        assertTrue(aClientsRatePredictionIsValid());
        assertTrue(aClientsRatePredictionIsValid());

        // Destroyed here so the cleanup can be checked; mService is set to null so that tearDown
        // skips it.
        mService.destroy();
        mService = null;
        // Destroy clears the listener singleton, and the brain center is not recreated even when
        // getInstance is given a context.
        assertNull(RadioServiceListener.getInstance());
        assertNull(NetworkBrainCenter.getInstance(mApp));
    }

    /**
     * A client registers, starts a rate prediction on one n78 frame (RSRP -85, SINR 20, 100 MHz),
     * stops it and unregisters: whether the first result is valid.
     */
    private static boolean aClientsRatePredictionIsValid() throws Exception {
        ICellularRatePredictionService rate = CellularRatePredictionServiceManager.getService();
        // Copy-on-write because the callback runs on a binder or service thread while the test
        // thread polls the list.
        List<Boolean> valid = new CopyOnWriteArrayList<>();
        // The id returned here is what startPrediction, stopPrediction and unregisterCallback
        // take.
        int id = rate.registerCallback(new ICellularRatePredictionCallback.Stub() {
            @Override
            public void onPredictionResult(long dlKbps, long ulKbps, float dlConfidence,
                    float ulConfidence, String dlScenario, String ulScenario, boolean isValid) {
                valid.add(isValid);
            }
        });
        // The test requires 1 as the return value of a start that succeeds.
        assertEquals(1, rate.startPrediction(id));
        // One frame on slot 0, the data SIM: an n78 cell with one NR carrier 100 MHz wide in both
        // directions, which is enough input for a prediction.
        RadioServiceListener.getInstance().notifyDiagInfoChanged(new BdDiagInfo(
                BdDiagProto.diagLogInfo.newBuilder().setSlotId(0).setRf(BdDiagProto.rfInfo
                        .newBuilder().setCellInfo(BdDiagProto.cellInfo.newBuilder().setBand("n78")
                                .setGlobalCellId(4401).setPhyCellId(7).addRsrp(-85f).addSinr(20f)
                                .addNr5GCcInfo(BdDiagProto.nr5gCcInfo.newBuilder().setCcId(0)
                                        .setPci(7).setBand(78).setDlBandwidth(100)
                                        .setUlBandwidth(100))))
                        .build()));
        // Waits for at least one result, but only the first one is returned.
        await(() -> !valid.isEmpty());
        // Stop and unregister come before returning, so a later call starts with no clients left.
        rate.stopPrediction(id);
        rate.unregisterCallback(id);
        return valid.get(0);
    }

    @Test
    public void badCellQoeStartsANetworkSelectionRecoveryAtTheModemAndGoodQoeStopsIt()
            throws Exception {
        // QoE is judged on a known serving cell, so slot 0 is first put in service on cell 4401.
        servingCell(4401, "B3");
        // The service registers its QoE listener on its own thread; feeding samples before this
        // would throw on a null listener.
        await(() -> mQoe.listener != null);
        // Three bad samples in a row, each with an average RTT of 1200.
        for (int i = 0; i < 3; i++) {
            mQoe.listener.onQoeStatusChanged(sample(1200));
        }
        // The first strategy, NR de-prioritisation, goes to the modem on the data slot.
        await(() -> nrDepriority(1) != null);
        // Three good samples with an RTT of 50 end the recovery.
        for (int i = 0; i < 3; i++) {
            mQoe.listener.onQoeStatusChanged(sample(50));
        }
        // Ended when slot 0's last NR de-prioritisation request carries 0 instead of 1.
        await(() -> nrDepriority(0) != null);
    }

    @Test
    public void aDdsCellChangeWritesTheByteCellCollection() {
        // The first cell only sets the starting point; the move to 4402 on the data slot is the
        // change.
        servingCell(4401, "B3");
        servingCell(4402, "B3");
        // The wait succeeds once exactly one record with id 121 is in the log.
        await(() -> EventsUtils.readEvents(121).size() == 1);
    }

    @Test
    public void theRearCameraOnAnAbnormalDeviceOnN78PulsesTheCoexistenceDsi() {
        // The device is marked abnormal and put on N78 before the rear camera opens, so the camera
        // change is what triggers the pulse.
        Settings.Global.putInt(mApp.getContentResolver(), "modem_coex_camera_abnormal_device", 1);
        servingCell(4401, "N78");
        Settings.Global.putInt(mApp.getContentResolver(), "modem_coex_camera_rear_open_state", 1);
        // Satisfied by any pulse TX power request recorded for slot 0.
        await(() -> OemHookModem.get().getLastRequest(0, QcRilHook.REQUEST_PULSE_TX_POWER) != null);
    }

    @Test
    public void diagFramesOnTheDataSimBecomeAPowerPredictionReport() throws Exception {
        // Two frames on n78, then the band changes: the n78 segment is reported.
        for (String band : new String[] {"n78", "n78", "n41"}) {
            // Each frame carries two RSRP and two SINR samples, throughput in both directions, a
            // PUSCH slot count and a PUSCH power, which are the inputs of a power report.
            RadioServiceListener.getInstance().notifyDiagInfoChanged(new BdDiagInfo(
                    BdDiagProto.diagLogInfo.newBuilder().setSlotId(0)
                            .setRf(BdDiagProto.rfInfo.newBuilder()
                                    .setCellInfo(BdDiagProto.cellInfo.newBuilder().setBand(band)
                                            .setGlobalCellId(4401).setPhyCellId(7)
                                            .addRsrp(-90f).addRsrp(-96f).addSinr(12f).addSinr(8f))
                                    .setTputInfo(BdDiagProto.tputInfo.newBuilder()
                                            .setDlTputPdschKbps(50000f).setUlTputPuschKbps(5000f)
                                            .setPuschSlotNum(100)))
                            .setPower(BdDiagProto.powerInfo.newBuilder().setPowerinfo(
                                    BdDiagProto.powerChannelInfo.newBuilder().setPuschPower(100)))
                            .build()));
            // SystemClock.sleep advances the app's clock by 200 ms, so the frames arrive at
            // different times in the app.
            SystemClock.sleep(200);
        }
        // Passes once any record with id 92 holds a power info entry.
        await(() -> powerReports() > 0);
    }

    private static int powerReports() {
        // Sums the power info entries of every record with id 92; a payload that fails to parse
        // fails the test instead of being skipped.
        int n = 0;
        for (EventsUtils.Event e : EventsUtils.readEvents(92)) {
            try {
                n += phoneinfoproto.PhoneInfoList.parseFrom(e.payload).getPowerInfoCount();
            } catch (java.io.IOException ex) {
                throw new AssertionError(ex);
            }
        }
        return n;
    }

    @Test
    public void twoServingCellsOfASubwayStationEnterItsFence() {
        // The station's cells, as the cloud sync stores them once the repository is ready.
        await(() -> RadioServiceDatabaseManager.getInstance().isSubwayRepositoryReady());
        // The keys name tracking area 7 with cells 1001 and 1002, the same cells the loop below
        // serves through lteDataService(ci, 7).
        RadioServiceDatabaseManager.getInstance().getSubwayRepository().bulkUpsertLines(
                "[{\"oucid\":\"lte:7:1001\",\"line_numbers\":\"2\",\"fence_name\":\"East\"},"
                        + "{\"oucid\":\"lte:7:1002\",\"line_numbers\":\"2\",\"fence_name\":\"East\"}]");
        List<RadioServiceListener.FenceInfo> fences = new ArrayList<>();
        // The bus holds its registrants' handlers weakly: the test keeps its own to the end.
        Handler fenceHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The bus wraps the FenceInfo in an AsyncResult carried in msg.obj.
                fences.add((RadioServiceListener.FenceInfo) ((AsyncResult) msg.obj).result);
            }
        };
        // Registered with what = 1 and no user object; the handler reads only msg.obj.
        RadioServiceListener.getInstance().registerForFenceChanged(fenceHandler, 1, null);
        for (int ci : new int[] {1001, 1002}) {
            // Each cell becomes slot 0's LTE data service in turn, which makes it a new serving
            // cell.
            shadowOf(mApp.getSystemService(TelephonyManager.class))
                    .setServiceState(lteDataService(ci, 7));
            // Delivers the service-state callback on the main looper before the clock moves.
            shadowOf(Looper.getMainLooper()).idle();
            // Advances the app's clock by 100 ms, so the two cells are served at different times.
            SystemClock.sleep(100);
        }
        await(() -> !fences.isEmpty());
        // Unregistered before the asserts, so no further fence messages can reach the list.
        RadioServiceListener.getInstance().unregisterForFenceChanged(fenceHandler);
        // The first event the bus delivered has type 1 and names the East fence from the upserted
        // lines.
        assertEquals(1, fences.get(0).type);
        assertEquals("East", fences.get(0).fenceName);
    }

    @Test
    public void aSimulatedHstStateReachesTheRunSceneWhoseStrategyHoldsTheServingFrequency() {
        // No residence wait (an HST debug setting, seen by the config's observer on the main
        // thread).
        Settings.Global.putString(mApp.getContentResolver(),
                "radio_hst_debug_freq_hold_residence_ms", "0");
        // The setting is only seen through the config's observer on the main thread, so the test
        // waits until HstConfig reports 0.
        await(() -> HstConfig.getLong(HstConfigContract.FREQ_HOLD_RESIDENCE) == 0);
        servingCell(4401, "B3");
        // The app sends the simulation broadcast itself and is given the simulation permission
        // first.
        shadowOf(mApp).grantPermissions("com.bytedance.radioservice.permission.SCENARIO_SIMULATE");
        // Simulates HST state 1, the state the run scene is checked under below.
        mApp.sendBroadcast(new Intent("com.bytedance.radioservice.SIMULATE_HST_STATE")
                .putExtra("hst_state", 1));
        HstManager hst = NetworkBrainCenter.getInstance().getHstManagerForDiagnostics();
        // The state has to change first; the scene check that follows depends on it.
        await(() -> hst.getCurrentHstState() == 1);
        await(() -> hst.getCurrentSceneForDiagnostics().startsWith("HstRunScene=RUN"));
        // On the next cell of the frequency, once the HST context holds it and its live
        // evaluation (other threads) is stored, the context manager's debug entry makes the
        // service good: the retention strategy holds the serving frequency.
        servingCell(4402, "B3");
        RadioServiceContextManager contexts = RadioServiceContextManager.getInstance(mApp);
        // Waits until the HST context (entry 105) and the cell snapshot (entry 1) both hold cell
        // 4402, and the stored evaluation (entry 103) is no older than that snapshot.
        await(() -> {
            RadioServiceContextManager.ContextInfo hst105 = contexts.getLatestInfo("hst", 105, 0);
            RadioServiceContextManager.ContextInfo cell = contexts.getLatestInfo("hst", 1, 0);
            RadioServiceContextManager.ContextInfo result = contexts.getLatestInfo("hst", 103, 0);
            RadioServiceContextManager.HstContext.PcellInfo pcell = hst105 == null ? null
                    : ((RadioServiceContextManager.HstContext) hst105.payload).getPcellInfo();
            DualSimCellStateTracker.CellSnapshot snapshot = cell == null ? null
                    : (DualSimCellStateTracker.CellSnapshot) cell.payload;
            return pcell != null && pcell.cellId == 4402 && snapshot.cellInfo != null
                    && snapshot.cellInfo.getCellId() == 4402 && result != null
                    && result.timestampMillis >= cell.timestampMillis;
        });
        // Called only after that wait, so the forced evaluation comes after the live evaluation of
        // the new cell and is not overwritten by it.
        contexts.updateForcedServiceEvaluation(1, 1, 1, 0, "test");
        await(() -> ExtTelephonyManager.getInstance(mApp).getCommands()
                .contains("setPreferredCellList(0)"));
    }

    @Test
    public void theModemsHstCellsOnAFastTrainEnterHstUntilTheUserLeavesItAtAStation()
            throws Exception {
        // The settings are written before the restart, so the restarted service reads them while
        // it starts.
        fastTrainHstSettings();
        // The location service that reports train stations, bound as HST recognition starts.
        FakeAoiService aoi = new FakeAoiService();
        ComponentName location = new ComponentName("com.obderel.cae",
                "com.obderel.cae.location.StarLocationService");
        // Binding to the location service's action, with its package and component set, yields the
        // fake, so the service receives the fake's AOI board manager.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.obderel.cae.libs.location.IStarLocationService")
                        .setPackage("com.obderel.cae").setComponent(location), location, aoi);
        // Restarted so that HST recognition starts again and binds to the location service that
        // was just registered.
        mService.destroy();
        mService = startRadioService();
        // The callback is set when the service registers with the fake's board manager.
        await(() -> aoi.callback != null);
        List<Integer> states = rideAFastTrainUntilTheModemHoldsTheFrequency();
        // At a station the user gets off: the phone moves between two of its cells.
        aoi.callback.onAoiBoardBreachReport(new AoiBoard(AoiBoard.Type.TRAIN_STATION),
                new Location("fused"), 1);
        // Alternates between two non-HST cells; each modemCell call waits until the HST context
        // holds that cell before the next one is sent.
        for (int pci : new int[] {20, 21, 20, 21, 20}) {
            modemCell(pci, false);
        }
        // The client heard 2 before the ride, then 1 on the train, then 2 after leaving at the
        // station.
        await(() -> states.size() == 3);
        assertEquals(java.util.Arrays.asList(2, 1, 2), states);
        assertEquals(2, HstScenarioServiceManager.getService().getCurrentHstState());
        // The session's record: entered by the modem's HST cells.
        await(() -> hstSession() != null);
        // The enter source mask equals the direct-modem source alone, with no other source bits
        // set.
        assertEquals(HstMetricsCollector.SOURCE_DIRECT_MODEM, hstSession().getEnterSourceMask());
    }

    @Test
    public void aStopAndAStartInOneProcessSetUpRatePredictionTheAlarmLogAndHstAfresh()
            throws Exception {
        fastTrainHstSettings();
        rideAFastTrainUntilTheModemHoldsTheFrequency();
        // Android destroys and makes the service again while its process lives.
        mService.destroy();
        mService = startRadioService();
        // The modem-alarm log's receiver is registered again, with its alarm trigger.
        long alarmReceivers = shadowOf(mApp).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction(
                        "com.bytedance.radioservice.ACTION_REPORT_MODEM_ALARM"))
                .count();
        assertEquals(1, alarmReceivers);
        // Rate prediction works again on the new instance.
        assertTrue(aClientsRatePredictionIsValid());
        // A second ride on the new instance reaches the frequency hold again.
        rideAFastTrainUntilTheModemHoldsTheFrequency();
    }

    /**
     * HST debug settings: cells a few milliseconds apart count as fast, a motion neither
     * stationary nor fast is OTHER at once, no residence wait for the frequency hold; no cell
     * counts as stable, nor any stay as long enough to judge the timing advance.
     */
    private void fastTrainHstSettings() {
        // Each key gets the "radio_hst_debug_" prefix, the same prefix used by the residence
        // setting in the run-scene test.
        for (String key : new String[] {"motion_short_cell_residence_ms", "motion_other_confirm_ms",
                "freq_hold_residence_ms"}) {
            Settings.Global.putString(mApp.getContentResolver(), "radio_hst_debug_" + key, "0");
        }
        for (String key : new String[] {"motion_stable_cell_ms", "motion_running_ta_residence_ms"}) {
            // 86400000 ms is 24 hours, which no cell or stay in a test can reach.
            Settings.Global.putString(mApp.getContentResolver(), "radio_hst_debug_" + key,
                    "86400000");
        }
    }

    /**
     * Along the line the modem marks each new cell an HST cell, and a new HST client hears 1.
     * Once the run scene's first evaluation is stored, the context manager's debug entry makes the
     * service good: the retention strategy holds the serving frequency at the modem. Returns the
     * states the client heard.
     */
    private List<Integer> rideAFastTrainUntilTheModemHoldsTheFrequency() throws Exception {
        // The config reads the debug settings through its observer; waiting for the day value
        // shows they have taken effect before the ride.
        await(() -> HstConfig.getLong(HstConfigContract.MOTION_STABLE_CELL_DURATION) == 86400000L);
        IHstScenarioService hst = HstScenarioServiceManager.getService();
        List<Integer> states = new CopyOnWriteArrayList<>();
        hst.registerCallback(new IHstScenarioCallback.Stub() {
            @Override
            public void onHstStateChanged(int clientId, int state) {
                states.add(state);
            }

            @Override
            public void onHstSceneChanged(int clientId, int scene) {
            }
        });
        // Wall-clock start of this ride; evaluations stored before it, such as those from an
        // earlier ride in the same process, do not count.
        long rideStart = System.currentTimeMillis();
        // Counts the commands already sent, so a command from an earlier ride cannot satisfy the
        // wait below.
        int sent = ExtTelephonyManager.getInstance(mApp).getCommands().size();
        // The data slot is given a serving cell on B3 before the modem's HST cells arrive.
        servingCell(4400, "B3");
        // Nine HST cells with PCIs 1 to 9, whose global ids are 5001 to 5009.
        for (int pci = 1; pci <= 9; pci++) {
            modemCell(pci, true);
        }
        await(() -> states.contains(1));
        assertEquals(1, hst.getCurrentHstState());
        RadioServiceContextManager contexts = RadioServiceContextManager.getInstance(mApp);
        // Waits for a stored evaluation at or after the ride's start, meaning the run scene has
        // evaluated this ride.
        await(() -> {
            RadioServiceContextManager.ContextInfo result = contexts.getLatestInfo("hst", 103, 0);
            return result != null && result.timestampMillis >= rideStart;
        });
        // Called after that wait, so the forced entry is newer than the run scene's first
        // evaluation.
        contexts.updateForcedServiceEvaluation(1, 1, 1, 0, "test");
        await(() -> {
            List<String> commands = ExtTelephonyManager.getInstance(mApp).getCommands();
            // Only the commands sent since this ride began are searched.
            return commands.subList(sent, commands.size()).contains("setPreferredCellList(0)");
        });
        return states;
    }

    /** The HST part of the first HST session record in the event log, or null. */
    private static phoneinfoproto.HSTInfo hstSession() {
        // Scans records with id 92 in log order and returns the first smart scenario entry that
        // has HST info.
        for (EventsUtils.Event e : EventsUtils.readEvents(92)) {
            try {
                for (phoneinfoproto.SmartScenarioInfo info : phoneinfoproto.PhoneInfoList
                        .parseFrom(e.payload).getSmartScenarioInfoList()) {
                    if (info.hasHstInfo()) {
                        return info.getHstInfo();
                    }
                }
            } catch (java.io.IOException ex) {
                throw new AssertionError(ex);
            }
        }
        return null;
    }

    /** The modem stand-in reports slot 0's serving cell, which the HST context then holds. */
    private void modemCell(int pci, boolean hst) {
        // Injected as if from the modem on slot 0: a B3 cell on channel 1850 whose global id is
        // 5000 plus the PCI, so PCI 20 gives 5020; hst sets its HST mode flag.
        ExtTelephonyManager.getInstance(mApp).injectDiagInfo(0, new BdDiagInfo(
                BdDiagProto.diagLogInfo.newBuilder().setSlotId(0).setRf(BdDiagProto.rfInfo
                        .newBuilder().setCellInfo(BdDiagProto.cellInfo.newBuilder().setBand("B3")
                                .setPhyCellId(pci).setGlobalCellId(5000 + pci).setChannel(1850)
                                .addRsrp(-95f).addSinr(10f).setHstMode(hst)))
                        .build()));
        // Residences count in wall-clock milliseconds: the cell stays at least one.
        RadioServiceContextManager contexts = RadioServiceContextManager.getInstance(mApp);
        // The PCI is matched, not the global id: the HST context's primary cell records it.
        await(() -> {
            RadioServiceContextManager.ContextInfo info = contexts.getLatestInfo("hst", 105, 0);
            RadioServiceContextManager.HstContext context = info == null ? null
                    : (RadioServiceContextManager.HstContext) info.payload;
            return context != null && context.getPcellInfo() != null
                    && context.getPcellInfo().pci == pci
                    && context.getCurrentCellResidenceMillis(System.currentTimeMillis()) > 0;
        });
    }

    @Test
    public void thePrimaryOutOfServiceForLongMovesDataToTheGoodBackupByTheOverrideBroadcast() {
        // Two SIMs of different operators; the backup (slot 1) is on good LTE with data on.
        TelephonyManager tm = mApp.getSystemService(TelephonyManager.class);
        // A second TelephonyManager serves subscription 12, so the backup SIM's state is kept
        // apart from the primary's.
        TelephonyManager backup = new TelephonyManager(mApp);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(12, backup);
        // Two SIMs now: 11 in slot 0, still the data SIM, and 12 in slot 1.
        shadowOf(mApp.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(11).setSimSlotIndex(0).buildSubscriptionInfo(),
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(12).setSimSlotIndex(1).buildSubscriptionInfo());
        // The backup's data domain is registered at home on LTE over WWAN.
        ServiceState lte = new ServiceState();
        lte.setDataRegState(ServiceState.STATE_IN_SERVICE);
        lte.addNetworkRegistrationInfo(new NetworkRegistrationInfo.Builder()
                .setDomain(NetworkRegistrationInfo.DOMAIN_PS)
                .setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
                .setRegistrationState(NetworkRegistrationInfo.REGISTRATION_STATE_HOME)
                .setAccessNetworkTechnology(TelephonyManager.NETWORK_TYPE_LTE).build());
        shadowOf(backup).setServiceState(lte);
        // Only the LTE part has readings; the other technologies get their default, empty values.
        shadowOf(backup).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(),
                new CellSignalStrengthGsm(), new CellSignalStrengthWcdma(),
                new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(-60, -80, -8, 200, 10, 0),
                new CellSignalStrengthNr()));
        // Two different operator codes, which the switch requires.
        shadowOf(tm).setSimOperator("46000");
        shadowOf(backup).setSimOperator("46001");
        // Data is on both in general and for the user reason, on both SIMs.
        for (TelephonyManager t : new TelephonyManager[] {tm, backup}) {
            shadowOf(t).setDataEnabled(true);
            shadowOf(t).setDataEnabledForReason(TelephonyManager.DATA_ENABLED_REASON_USER, true);
        }
        // The user turned the switch on; the primary (slot 0) has no data service.
        Settings.Global.putInt(mApp.getContentResolver(), "radio_smart_data_switch_enable", 1);
        // A default ServiceState is out of service, which leaves the primary without data service.
        shadowOf(tm).setServiceState(new ServiceState());
        // Restarted so that the switch setting, both SIMs and their states are read at startup.
        mService.destroy();
        mService = startRadioService();
        // The carrier's reply: the backup SIM has data left.
        mApp.sendBroadcast(new Intent("com.android.internal.telephony.sms.TRAFFIC_QUERY_RESPONSE")
                .putExtra("subId", 12).putExtra("usedTraffic", "1G")
                .putExtra("remainingTraffic", "10G"));
        // Delivers the reply to the service's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Advances the app's clock by 16 s, so the primary's outage lasts long.
        SystemClock.sleep(16_000);
        // The switch thread may still be sending: the list is read by index, not iterated.
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        await(() -> {
            for (int n = 0; n < sent.size(); n++) {
                Intent i = sent.get(n);
                // Looks for the override with command 1 sent to the phone package for phone id 1,
                // the backup's slot.
                if ("com.bytedance.radioservice.action.SMART_DDS_OVERRIDE".equals(i.getAction())
                        && "com.android.phone".equals(i.getPackage())
                        && i.getIntExtra("cmd", 0) == 1 && i.getIntExtra("phone_id", -1) == 1) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aBodyNearTheTopSarSensorBacksOffTheTransmitPowerUntilItLeaves()
            throws InterruptedException {
        SensorManager sensors = mApp.getSystemService(SensorManager.class);
        // Two sensors of vendor type numbers, one for each SAR sensor the handler listens to.
        Sensor primary = ShadowSensor.newInstance(33171005);
        Sensor secondary = ShadowSensor.newInstance(33173010);
        shadowOf(sensors).addSensor(primary);
        shadowOf(sensors).addSensor(secondary);
        // Data is switched on and the sensors are added before the restart, so the SAR handler
        // finds both when it loads.
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setDataEnabled(true);
        mService.destroy();
        mService = startRadioService();
        // The screen-on broadcast starts the sensor listening.
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // One registered listener, and the default level 2 sent to the modem.
        await(() -> shadowOf(sensors).getListeners().size() == 1 && txPower() == 2);
        // The primary sensor's top channel reads near, the secondary's all far.
        float[] topNear = new float[12];
        // Twelve channels; only channel 8 reads 1.
        topNear[8] = 1f;
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(primary, topNear).build());
        // Eight zero channels: nothing near the secondary sensor.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(secondary, new float[8]).build());
        // Waits for level 8, the back-off; the clock is kept still so the samples stay fresh.
        awaitWithTheClockStanding(() -> txPower() == 8);
        // All twelve channels read 0 again, so the body has left and level 2 returns.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(primary, new float[12]).build());
        awaitWithTheClockStanding(() -> txPower() == 2);
    }

    /** The product area is read when the SAR handler loads: a sandbox of its own loads it anew. */
    @Test
    @Config(instrumentedPackages = "com.bytedance.radioservice.util.RadioConstants")
    public void aRightHandGripTurnedTo270AndBackToPortraitIsARightHandGripAgain()
            throws Exception {
        // The memory app's awareness service reports a right-hand grip (2).
        IContextAwarenessService awareness = mock(IContextAwarenessService.class);
        when(awareness.getFeature("ohr_hand")).thenReturn(new MemoryResponse<>(0, "ok", 2));
        // queryLocalInterface on this binder returns the mock, so the service calls it directly.
        Binder binder = new Binder();
        binder.attachInterface(awareness, IContextAwarenessService.class.getName());
        Intent bind = new Intent("com.obderel.memorydata.awareness.CONTEXT_AWARENESS_SERVICE")
                .setPackage("com.larus.nova");
        ComponentName nova = new ComponentName("com.larus.nova", "com.larus.nova.Awareness");
        // The package manager resolves the bind action to this component, and the bind returns the
        // binder.
        shadowOf(mApp.getPackageManager()).addServiceIfNotPresent(nova);
        shadowOf(mApp.getPackageManager()).addIntentFilterForService(nova,
                new IntentFilter(bind.getAction()));
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind, nova, binder);
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setDataEnabled(true);
        mService.destroy();
        // Restarted so the service binds to the awareness service and reads the grip.
        mService = startRadioService();
        // On a weak cell the grip sets the level: right hand 14, landscape top single 18.
        servingCell(4401, "B3", -115f);
        await(() -> txPower() == 14);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        await(() -> txPower() == 18);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        // Waits until the level leaves 18 after the return to portrait, then requires that it is
        // 14 again, not some other value.
        await(() -> txPower() != 18);
        assertEquals(14, txPower());
    }

    @Test
    public void aBoardLevelSarGpioReadWhenTheOemHookConnectsKeepsTheDefaultPower()
            throws Exception {
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setDataEnabled(true);
        mService.destroy();
        mService = startRadioService();
        // The default level 2 is sent before the GPIO is read.
        await(() -> txPower() == 2);
        // A device whose SAR detect GPIO (id 12, set as its config would) reads board level.
        Field gpioId = RadioSarHandler.class.getDeclaredField("SAR_DETECT_GPIO_ID");
        gpioId.setAccessible(true);
        gpioId.setInt(null, 12);
        // GPIO 12 reads level 1.
        OemHookModem.get().setGpioLevel(12, 1);
        // Disconnecting and reconnecting the hook makes the handler read the GPIO on connect.
        OemHookModem.get().setUp(false);
        OemHookModem.get().setUp(true);
        // Level 0 is sent at the board-level reading.
        await(() -> txPower() == 0);
    }

    @Test
    public void aSensorHalPoiStatusReachesTheCallbacksAndEnteringTheSubwayReportsTheStation()
            throws Exception {
        // The stations' cells in the app's cell file, read at start.
        String cells = "[{\"oucid\":\"lte:4660:1001\",\"fense_type\":1,\"station_name\":\"East\"},"
                + "{\"oucid\":\"lte:4660:1002\",\"fense_type\":1,\"station_name\":\"West\"}]";
        // The file is a JSON object whose "data" field holds the cell array as a string.
        String file = new org.json.JSONObject().put("data", cells).toString();
        Files.write(new File(mApp.getFilesDir(), "cellinfo.json").toPath(),
                file.getBytes(StandardCharsets.UTF_8));
        // The running service is a sensor HAL client; destroying it releases the client, and the
        // restart reads the new file and connects again.
        await(() -> mSensorHal.getClientCount() == 1);
        mService.destroy();
        await(() -> mSensorHal.getClientCount() == 0);
        mService = startRadioService();
        await(() -> mSensorHal.getClientCount() == 1);
        List<String> raw = new CopyOnWriteArrayList<>();
        List<String> stations = new CopyOnWriteArrayList<>();
        ICellPoiService cellPoi = CellPoiServiceManager.getService();
        cellPoi.registerCallback(new ICellPoiCallback.Stub() {
            @Override
            public void onCellPoiStatusChange(int callbackId, int status, int mcc, int mnc,
                    long cellId, int confidence, String poiName) {
                raw.add(poiName);
            }
        });
        cellPoi.registerHighConfidenceCallback(new IHighConfidenceCellPoiCallback.Stub() {
            @Override
            public void onCellPoiStatusChange(int callbackId, int status, String poiName) {
                stations.add(poiName);
            }
        });
        // Reports cell 1001 of area 4660, the file's East entry.
        mSensorHal.reportCellPoiStatus(1, 3, 4660, 1001, 7);
        await(() -> raw.size() == 1);
        assertEquals("East", raw.get(0));
        // Entering the subway reports the latest station; once it is left, stations are not.
        shadowOf(mApp).grantPermissions("com.bytedance.radioservice.permission.SCENARIO_SIMULATE");
        // Subway state 1 enters the subway, and the latest station, East, is reported to the
        // high-confidence callback.
        mApp.sendBroadcast(new Intent("com.bytedance.radioservice.SIMULATE_SUBWAY_MODE")
                .putExtra("subway_state", 1));
        await(() -> stations.size() == 1);
        assertEquals("East", stations.get(0));
        // State 2 leaves the subway; idling delivers it before the next reports.
        mApp.sendBroadcast(new Intent("com.bytedance.radioservice.SIMULATE_SUBWAY_MODE")
                .putExtra("subway_state", 2));
        shadowOf(Looper.getMainLooper()).idle();
        // West comes in outside the subway, so only the raw callback should hear it.
        mSensorHal.reportCellPoiStatus(1, 3, 4660, 1002, 8);
        await(() -> raw.size() == 2);
        mSensorHal.reportCellPoiStatus(1, 3, 4660, 1001, 7);
        // The callbacks are called in order: a station sent for West would be here by now.
        await(() -> raw.size() == 3);
        // The raw callback heard all three reports in order, while the station callback heard only
        // the one sent on entering.
        assertEquals(Arrays.asList("East", "West", "East"), raw);
        assertEquals(Arrays.asList("East"), stations);
    }

    @Test
    public void aCloudSyncFillsTheSubwayDbAndTheNextRequestSendsItsVersionAndChangesNothing()
            throws Exception {
        ContentResolver resolver = mApp.getContentResolver();
        // A local server serves the sample file and records each request; try-with-resources
        // closes it.
        try (CellPoiCloudServer cloud =
                new CellPoiCloudServer(new File("stubs/cloudcontrol/subway_sample.json"))) {
            // The debug URL points the sync at the local server; the device counts as provisioned.
            Settings.Global.putString(resolver, "radio_bytecell_debug_cloud_url", cloud.getUrl());
            Settings.Global.putInt(resolver, Settings.Global.DEVICE_PROVISIONED, 1);
            // A China Mobile SIM in slot 0, as the phone process reports it.
            ITelephony phone = mock(ITelephony.class);
            when(phone.hasIccCardUsingSlotIndex(0)).thenReturn(true);
            TelephonyManager.setupITelephonyForTest(phone);
            SystemProperties.set("gsm.sim.operator.numeric", "46000");
            await(() -> RadioServiceDatabaseManager.getInstance().isSubwayRepositoryReady());
            // Screen on and an LTE data cell, 1001 in area 4660, come after the repository is
            // ready.
            mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            shadowOf(mApp.getSystemService(TelephonyManager.class))
                    .setServiceState(lteDataService(1001, 4660));
            SubwayRepository subway =
                    RadioServiceDatabaseManager.getInstance().getSubwayRepository();
            // Done once the stored version equals the server's.
            await(() -> cloud.getVersion().equals(subway.getCurrentVersion()));
            // The first request sends "0", since nothing had been stored yet.
            assertEquals("0", cloud.getRequests().get(0).get("current_version"));
            // Entries from the sample file: 1002 is in the East fence, and 1004 is on lines
            // "2,10".
            assertEquals("East", subway.matchLineInfo("lte:4660:1002").mFenceName);
            assertEquals("2,10", subway.matchLineInfo("lte:4660:1004").mLineNumber);
            // Another operator's SIM on Wi-Fi asks again, with the stored version.
            SystemProperties.set("gsm.sim.operator.numeric", "46001");
            ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
            SharedPreferences prefs = mApp.getSharedPreferences("bytecell_cloud", 0);
            // The stored operator combination reaching 2 shows that the second request has been
            // handled.
            await(() -> prefs.getInt("last_operator_combo", -1) == 2);
            // Two requests in total; the second carries the stored version, and the stored data is
            // unchanged.
            assertEquals(2, cloud.getRequests().size());
            assertEquals(cloud.getVersion(), cloud.getRequests().get(1).get("current_version"));
            assertEquals(cloud.getVersion(), subway.getCurrentVersion());
            assertEquals("2,10", subway.matchLineInfo("lte:4660:1004").mLineNumber);
        } finally {
            // Restores the default ITelephony even when an assert fails.
            TelephonyManager.setupITelephonyForTest(null);
        }
    }

    @Test
    public void labModeHandsThePrebuiltSubwayBinToTheSensorHalAndLeavingItReleasesIt()
            throws Exception {
        // At start the sensor HAL got a client and the ready subway DB.
        await(() -> mSensorHal.getClientCount() == 1 && mSensorHal.getDbUpdates().size() == 1);
        // The subway bin of an earlier sync; the subway test tool on, read when the AI-lab
        // provider tells of a change.
        Files.write(new File(mApp.getFilesDir(), "subway_cellid.bin").toPath(), new byte[4]);
        Uri labProvider = Uri.parse(
                "content://com.obderel.memorydata.memory.ailabprovider/ai_proactive_agent");
        // The setting is read when the lab provider reports a change, so each write is followed by
        // notifyChange.
        Settings.Global.putString(mApp.getContentResolver(), "cae_subway_test_tool_enable", "1");
        mApp.getContentResolver().notifyChange(labProvider, null);
        // Lab mode sends a second DB update, the prebuilt bin.
        await(() -> mSensorHal.getDbUpdates().size() == 2);
        Settings.Global.putString(mApp.getContentResolver(), "cae_subway_test_tool_enable", "0");
        mApp.getContentResolver().notifyChange(labProvider, null);
        // Leaving lab mode releases the sensor HAL client.
        await(() -> mSensorHal.getClientCount() == 0);
    }

    @Test
    public void qualifiedCrcsOnN78FromTheCoexAntennasMarkTheDeviceAbnormal() throws Exception {
        ContentResolver resolver = mApp.getContentResolver();
        // The rear camera is open before any frame, so the frames count.
        Settings.Global.putInt(resolver, "modem_coex_camera_rear_open_state", 1);
        // Frames of the data SIM sending on N78 at 20 dBm from antenna 9, then 11, and so on, each
        // followed by a CRC that the manager's thread clears, until it marks the device: two CRCs
        // after such frames in its 5 s window (the app's clock stands still here). A CRC it reads
        // before its session, or before it has the first frame, does not count.
        long deadline = System.currentTimeMillis() + 20000;
        // Alternates the transmit antenna: 20 - 9 = 11 and 20 - 11 = 9, so frames come from
        // antennas 9, 11, 9, and so on, until the setting reads 1.
        for (int txAnt = 9;
                Settings.Global.getInt(resolver, "modem_coex_camera_abnormal_device", 0) != 1;
                txAnt = 20 - txAnt) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            RadioServiceListener.getInstance().notifyDiagInfoChanged(new BdDiagInfo(
                    BdDiagProto.diagLogInfo.newBuilder().setSlotId(0)
                            .setRf(BdDiagProto.rfInfo.newBuilder().setCellInfo(
                                    BdDiagProto.cellInfo.newBuilder().setBand("n78")
                                            .setGlobalCellId(4401).setPhyCellId(7).setTxAnt(txAnt)))
                            .setPower(BdDiagProto.powerInfo.newBuilder().setPowerinfo(
                                    BdDiagProto.powerChannelInfo.newBuilder()
                                            .setPuschActualPower(200)))
                            .build()));
            // Raises a CRC after each frame, then waits until the manager's thread clears it, so
            // one CRC is handled at a time.
            Settings.Global.putInt(resolver, "modem_coex_camera_crc_error", 1);
            while (Settings.Global.getInt(resolver, "modem_coex_camera_crc_error", 1) != 0) {
                assertTrue("timed out", System.currentTimeMillis() < deadline);
                Thread.sleep(10);
            }
        }
    }

    /** Data in service, at home, on the LTE cell {@code ci} of tracking area {@code tac}. */
    private static ServiceState lteDataService(int ci, int tac) {
        // The cell identity has PCI 10, channel 1850, 20000 kHz bandwidth and MCC "460" MNC "00";
        // only ci and tac differ between calls.
        ServiceState state = new ServiceState();
        state.setDataRegState(ServiceState.STATE_IN_SERVICE);
        state.addNetworkRegistrationInfo(new NetworkRegistrationInfo.Builder()
                .setDomain(NetworkRegistrationInfo.DOMAIN_PS)
                .setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
                .setRegistrationState(NetworkRegistrationInfo.REGISTRATION_STATE_HOME)
                .setCellIdentity(new CellIdentityLte(ci, 10, tac, 1850, new int[0], 20000,
                        "460", "00", null, null, java.util.Collections.emptyList(), null))
                .build());
        return state;
    }

    /** The last transmit-power level the modem got, or -1. */
    private static int txPower() {
        OemHookModem.Request request =
                OemHookModem.get().getLastRequest(0, QcRilHook.REQUEST_SET_TX_POWER);
        // The level is the request's first int.
        return request == null ? -1 : request.intAt(0);
    }

    /** The last NR de-prioritisation request of slot 0 if it has {@code enable}, else null. */
    private static OemHookModem.Request nrDepriority(int enable) {
        OemHookModem.Request request =
                OemHookModem.get().getLastRequest(0, QcRilHook.REQUEST_SET_DEPRI_NR5G);
        // A last request with the other value counts as no match, so the caller keeps waiting.
        return request != null && request.intAt(0) == enable ? request : null;
    }

    /** Slot 0, the data SIM, comes into service on an LTE cell that the modem reports. */
    private void servingCell(long cellId, String band) {
        // -95 is the usual RSRP; the grip test passes -115 for a weak cell.
        servingCell(cellId, band, -95f);
    }

    /** As {@link #servingCell(long, String)}, the modem reporting RSRP {@code rsrp}. */
    private void servingCell(long cellId, String band, float rsrp) {
        // SIM loaded, then its application ready, both for slot 0, before the service state
        // changes.
        mApp.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra("ss", "LOADED").putExtra(SubscriptionManager.EXTRA_SLOT_INDEX, 0));
        mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_SIM_APPLICATION_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_SIM_STATE, TelephonyManager.SIM_STATE_READY)
                .putExtra(SubscriptionManager.EXTRA_SLOT_INDEX, 0));
        // In service, set on the default TelephonyManager, which subscription 11 maps to.
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setServiceState(inService);
        // Delivers the broadcasts and the service-state callback before the modem frame.
        shadowOf(Looper.getMainLooper()).idle();
        // A frame on slot 0 with PCI 77, channel 1850, the given RSRP, RSSI -70 and SINR 10.
        RadioServiceListener.getInstance().notifyDiagInfoChanged(new BdDiagInfo(
                BdDiagProto.diagLogInfo.newBuilder().setSlotId(0).setRf(BdDiagProto.rfInfo
                        .newBuilder().setCellInfo(BdDiagProto.cellInfo.newBuilder().setBand(band)
                                .setPhyCellId(77).setGlobalCellId(cellId).setChannel(1850)
                                .addRsrp(rsrp).addRssi(-70f).addSinr(10f)))
                        .build()));
        NetworkBrainCenter brain = NetworkBrainCenter.getInstance();
        // Returns once the brain center's serving cell is this one; a cell from an earlier call
        // does not match.
        await(() -> brain.getServingCellInfo() != null
                && brain.getServingCellInfo().getCellId() == cellId);
    }

    private static QoeStatus sample(int rtt) {
        // 20 packets each way, so the samples differ only in RTT.
        QoeStatus status = new QoeStatus();
        status.ifName = "rmnet_data0";
        status.rttAve = rtt;
        status.sendPackets = 20;
        status.recvPackets = 20;
        return status;
    }

    private static void await(BooleanSupplier condition) {
        // Real time: the app's own threads work on; a loaded machine needs the room.
        long deadline = System.currentTimeMillis() + 20000;
        // SystemClock.sleep also moves the app's clock 10 ms per poll, so the app's own timers
        // advance with the wait.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            SystemClock.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * As {@link #await}, but the clock stands while the app's threads work: the SAR decision takes
     * only sensor samples at most 400 ms old.
     */
    private static void awaitWithTheClockStanding(BooleanSupplier condition)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // Thread.sleep lets real time pass while the app's clock stays still: with
        // SystemClock.sleep, 40 polls would move it 400 ms and age the samples out.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Stands in for the CAE location service: keeps the AOI board callback it is given. */
    private static final class FakeAoiService extends IStarLocationService.Stub {
        /**
         * Volatile, because a binder thread sets it while the test thread polls it.
         */
        volatile IStarAoiBoardCallback callback;

        @Override
        public IStarAoiBoardManager getStarAoiBoardManager() {
            // Each call returns a new manager, and every manager writes the same field, so the
            // latest registration is the one kept.
            return new IStarAoiBoardManager.Stub() {
                @Override
                public void registerAoiBoardCallback(IStarAoiBoardCallback c) {
                    callback = c;
                }

                @Override
                public void unregisterAoiBoardCallback() {
                    // Unregistering clears the field, so the test waits again until the next
                    // registration.
                    callback = null;
                }
            };
        }
    }
}
