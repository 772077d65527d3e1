package com.bytedance.radioservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.bytedance.radioservice.cellpoi.CellPoiServiceManager;
import com.bytedance.radioservice.cellpoi.ICellPoiService;
import com.bytedance.radioservice.db.RadioServiceDatabaseManager;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.modemrecord.IModemInfoRecordService;
import com.bytedance.radioservice.modemrecord.ModemInfoRecordServiceManager;
import com.bytedance.radioservice.scenario.hst.HstScenarioServiceManager;
import com.bytedance.radioservice.scenario.hst.IHstScenarioService;
import com.bytedance.radioservice.sns.DualSimCellStateTracker;
import com.bytedance.radioservice.sns.NetworkBrainCenter;
import com.bytedance.radioservice.sns.cellularrate.CellularRateEstService;
import com.bytedance.radioservice.sns.cellularrate.CellularRatePredictionServiceManager;
import com.bytedance.radioservice.sns.cellularrate.ICellularRatePredictionCallback;
import com.bytedance.radioservice.sns.cellularrate.ICellularRatePredictionService;

import com.qti.extphone.BdDiagInfo;
import com.qti.extphone.BdDiagProto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The app as Android starts it: RadioService made, its binders published, then destroyed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PublishingServiceManager.class)
public class RadioServiceTest {
    private Application mApp;
    private ServiceController<RadioService> mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        TelephonyManager tm = mApp.getSystemService(TelephonyManager.class);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(11, tm);
        shadowOf(mApp.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(11).setSimSlotIndex(0).buildSubscriptionInfo());
        ShadowSubscriptionManager.setActiveDataSubscriptionId(11);
        mService = startRadioService();
    }

    @After
    public void tearDown() {
        if (mService != null) {
            mService.destroy();
        }
        resetStatics();
    }

    /** Starts the service as Android does and lets its main-thread work run. */
    static ServiceController<RadioService> startRadioService() {
        resetStatics();
        ServiceController<RadioService> service = Robolectric.buildService(RadioService.class);
        service.create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Singletons that outlive a test in Robolectric's shared class loader. */
    static void resetStatics() {
        ReflectionHelpers.setStaticField(RadioServiceDatabaseManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DualSimCellStateTracker.class, "sInstance", null);
        ReflectionHelpers.setStaticField(CellularRateEstService.class, "sInstance", null);
    }

    @Test
    public void startsPublishesItsFourBindersAndStopsCleanly() throws Exception {
        assertNotNull(NetworkBrainCenter.getInstance());
        IHstScenarioService hst = HstScenarioServiceManager.getService();
        assertEquals(2, hst.getCurrentHstState());
        ICellPoiService cellPoi = CellPoiServiceManager.getService();
        assertNull(cellPoi.getCellPoiName(1, 1, 4401, 12345L));
        IModemInfoRecordService records = ModemInfoRecordServiceManager.getService();
        assertTrue(records.getCellRecordList().isEmpty());

        ICellularRatePredictionService rate = CellularRatePredictionServiceManager.getService();
        List<Long> results = new ArrayList<>();
        int id = rate.registerCallback(new ICellularRatePredictionCallback.Stub() {
            @Override
            public void onPredictionResult(long dlKbps, long ulKbps, float dlConfidence,
                    float ulConfidence, String dlScenario, String ulScenario, boolean valid) {
                results.add(dlKbps);
            }
        });
        assertEquals(1, rate.startPrediction(id));
        RadioServiceListener.getInstance().notifyDiagInfoChanged(new BdDiagInfo(
                BdDiagProto.diagLogInfo.newBuilder().setSlotId(0)
                        .setRf(BdDiagProto.rfInfo.newBuilder().setCellInfo(
                                BdDiagProto.cellInfo.newBuilder().setBand("n78")
                                        .setGlobalCellId(4401).setPhyCellId(7)))
                        .build()));
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, results.size());
        rate.stopPrediction(id);

        mService.destroy();
        mService = null;
        assertNull(RadioServiceListener.getInstance());
        assertNull(NetworkBrainCenter.getInstance(mApp));
    }
}
