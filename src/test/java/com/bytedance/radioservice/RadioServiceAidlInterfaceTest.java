/*
 * Drives RadioServiceAidlInterface against the ExtTelephonyManager test double. Commands that
 * HstDataStallController sends reach the modem double. The modem's acknowledgements come back as
 * CommandAckInfo on the RadioServiceListener bus, where a main-looper handler records each one and
 * passes it to the controller. Each step is followed by idling the main looper so queued
 * deliveries run before the checks. Setup resets the double and creates the bus, registers the
 * handler, then creates the interface; teardown destroys the interface and the bus.
 */
package com.bytedance.radioservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bytedance.radioservice.listener.CommandAckInfo;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.scenario.hst.observer.QcHstModelObserver;
import com.bytedance.radioservice.sns.common.HstControlOwner;
import com.bytedance.radioservice.sns.common.HstDataStallController;
import com.qti.extphone.CellInfo;
import com.qti.extphone.ExtTelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceAidlInterfaceTest {
    /**
     * Acknowledgements in arrival order; the first test clears the list before the reconnect.
     */
    private final List<CommandAckInfo> mAcks = new ArrayList<>();
    private ExtTelephonyManager mModem;
    private RadioServiceListener mBus;

    /** Plays HstScenarioBinderService: hands each ACK on the bus to HstDataStallController. */
    private final Handler mAckHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The bus wraps each acknowledgement in an AsyncResult carried as msg.obj.
            CommandAckInfo info = (CommandAckInfo) ((AsyncResult) msg.obj).result;
            mAcks.add(info);
            HstDataStallController.getInstance().onCommandAck(info);
        }
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // reset clears state the double kept from an earlier test.
        ExtTelephonyManager.reset();
        mModem = ExtTelephonyManager.getInstance(app);
        mBus = RadioServiceListener.make(app);
        mBus.registerForCommandAck(mAckHandler, 1, null);
        RadioServiceAidlInterface.make(app);
        idle();
    }

    @After
    public void tearDown() {
        RadioServiceAidlInterface.destroy();
        RadioServiceListener.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dataStallCommandsReachTheModemAndTheirAcksComeBackOnTheBus() {
        HstDataStallController controller = HstDataStallController.getInstance();
        CellInfo cell = new CellInfo(460, 0, false, 3, 3, 1850, 101, 12345L, 8, 15);
        // apply on slot 1 with one cell in the first list and an empty second list reports
        // success.
        assertEquals(HstDataStallController.RESULT_SUCCESS, controller.apply(
                HstControlOwner.create("test"), 1, Collections.singletonList(cell),
                Collections.<CellInfo>emptyList()));
        idle();

        // The modem double now holds the cell for slot 1, and its data-stall state reads 1, 4, 1;
        // after recovery the last entry reads 0.
        assertEquals(Collections.singletonList(cell), mModem.getLteDubiousCells(1));
        assertArrayEquals(new int[] {1, 4, 1}, mModem.getDataStall(1));
        // Three commands were acknowledged, the LTE dubious-cell set first and the data-stall set
        // last. Each was on slot 1 and succeeded.
        assertEquals(3, mAcks.size());
        assertEquals(CommandAckInfo.SET_LTE_DUBIOUS, mAcks.get(0).command);
        assertEquals(CommandAckInfo.SET_DATA_STALL, mAcks.get(2).command);
        for (CommandAckInfo ack : mAcks) {
            assertEquals(1, ack.slotId);
            assertTrue(ack.success);
        }

        // The service dies: the controller drops its state, and a submit fails with -1.
        mModem.setServiceUp(false);
        idle();
        assertFalse(controller.isHstRecoveryComplete());
        assertFalse(RadioServiceAidlInterface.getInstance().isExtTelephonyReadyForDiagnostics());
        assertEquals(RadioServiceAidlInterface.INVALID_TOKEN,
                RadioServiceAidlInterface.getInstance().setDataStall(0, 1, 4, false));

        // It comes back: both slots are cleared, the modem refusing the first clear once.
        mModem.failNextCommand("setNrDubiousCells");
        // Old acknowledgements are cleared so the index below counts only commands sent after the
        // reconnect.
        mAcks.clear();
        mModem.setServiceUp(true);
        idle();
        // The refused command shows up as the second acknowledgement, index 1.
        assertFalse(mAcks.get(1).success);
        // Advancing the looper clock by two seconds runs delayed work. Only after that does
        // recovery report complete, with slot 1's cells and stall flag cleared.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(controller.isHstRecoveryComplete());
        assertTrue(mModem.getLteDubiousCells(1).isEmpty());
        assertArrayEquals(new int[] {1, 4, 0}, mModem.getDataStall(1));
    }

    @Test
    public void qcHstModelObserverFollowsTheModemsHstReports() {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> states = new ArrayList<>();
        // Starting the observer and idling makes the modem double report HST reporting as enabled.
        QcHstModelObserver observer = new QcHstModelObserver(app);
        observer.setCallback(states::add);
        observer.start();
        idle();
        assertTrue(mModem.isHstReportEnabled());

        // An injected state of 1 reaches the callback exactly once, and isHstModelByQc turns true.
        mModem.injectHstState(1);
        idle();
        assertEquals(Collections.singletonList(1), states);
        assertTrue(observer.isHstModelByQc());

        // When the service goes down, the observer's state falls back to 0.
        mModem.setServiceUp(false);
        idle();
        assertEquals(0, observer.getQcHstState());
        // Destroyed here because tearDown handles only the interface and the bus.
        observer.destroy();
    }
}
