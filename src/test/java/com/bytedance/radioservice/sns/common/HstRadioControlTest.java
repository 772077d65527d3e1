/*
 * Checks that the HST strategies and the run scene take, share and release the modem's frequency
 * hold and RAT suppression through the singleton FrequencySwitchController and
 * RatSuppressionController. The results are read back from ExtTelephonyManager's recorded
 * preferred cells, system selection prefs and commands. Each test builds HstContext snapshots with
 * cell() and withNeighbor(), feeds them through dispatch(), then inspects strategy diagnostics and
 * controller state. Command ACKs come back over RadioServiceListener to mAckRoute on the main
 * looper, so they are delivered only when idle() runs the Robolectric looper, which is why many
 * steps call idle(Duration.ZERO) between dispatches. Because the controllers are singletons shared
 * by every test, tearDown releases whatever a test left held.
 */
package com.bytedance.radioservice.sns.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.bytedance.radioservice.RadioServiceAidlInterface;
import com.bytedance.radioservice.listener.CommandAckInfo;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.sns.RadioCellInfo;
import com.bytedance.radioservice.sns.RadioServiceContextManager;
import com.bytedance.radioservice.sns.RadioServiceContextManager.HstContext;
import com.bytedance.radioservice.sns.hst.scene.HstRunScene;
import com.bytedance.radioservice.sns.hst.schedule.HstSchedule;
import com.bytedance.radioservice.sns.hst.strategy.HighRatRetentionStrategy;
import com.bytedance.radioservice.sns.hst.strategy.HstNrFrequencySwitchCarrierPolicy;
import com.bytedance.radioservice.sns.hst.strategy.L2NrFastReturnStrategy;
import com.bytedance.radioservice.sns.hst.strategy.QoeDrivenHighRatEscapeStrategy;
import com.bytedance.radioservice.sns.hst.strategy.ServiceFrequencyRetentionStrategy;
import com.bytedance.radioservice.sns.hst.strategy.StationNonHstFrequencyEscapeStrategy;
import com.qti.extphone.ExtTelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HstRadioControlTest {
    /**
     * RAT codes as the strategies and HstContext take them; NR's 6 is also the first entry of each
     * NR preferred-cell array checked below.
     */
    private static final int LTE = 3;
    private static final int NR = 6;
    /**
     * Service evaluation levels passed to cell(), which forces all three evaluations to the same
     * value; GOOD lets the hold and retention strategies enter, BAD the escape and fast-return
     * strategies.
     */
    private static final int GOOD = 1;
    private static final int BAD = 3;

    /**
     * Singletons whose state outlives a single test, hence the releases in tearDown.
     */
    private final FrequencySwitchController mFrequency = FrequencySwitchController.getInstance();
    private final RatSuppressionController mRat = RatSuppressionController.getInstance();
    private RadioServiceContextManager mManager;
    /**
     * Taken right after ExtTelephonyManager.reset() in setUp, so each test reads a modem freshly
     * obtained after the reset.
     */
    private ExtTelephonyManager mModem;
    // Plays the host's route of command ACKs from the bus to the tracker.
    private final Handler mAckRoute = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Runs on the main looper, so an ACK reaches HstDataStallController only when idle()
            // advances it; msg.obj is the AsyncResult whose result carries the CommandAckInfo.
            HstDataStallController.getInstance()
                    .onCommandAck((CommandAckInfo) ((AsyncResult) msg.obj).result);
        }
    };

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Advances the main looper's clock by 20 minutes before any component is created.
        idle(Duration.ofMinutes(20));
        // One active subscription, id 1 in SIM slot 0, which is also the default data
        // subscription; the tests expect the controllers to act on slot 0 and address the modem by
        // slot 0.
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        // Operator 46000 matches the operator numeric that cell() writes into every serving cell,
        // and is one the carrier policy classifies as CARRIER_CMCC.
        shadowOf(telephony).setSimOperator("46000");
        // Makes createForSubscriptionId(1) return this same shadowed manager.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony);
        ExtTelephonyManager.reset();
        mModem = ExtTelephonyManager.getInstance(context);
        // ACKs arrive as message what 1 on mAckRoute; this is registered before any strategy sends
        // a command.
        RadioServiceListener.make(context).registerForCommandAck(mAckRoute, 1, null);
        RadioServiceAidlInterface.make(context);
        mManager = RadioServiceContextManager.getInstance(context);
        // Runs whatever the setup posted to the main looper before the tests start dispatching.
        idle(Duration.ZERO);
    }

    @After
    public void tearDown() {
        // Clears the static call flag that safetyBlockAndAckFailureEndTheHold sets, even when that
        // test fails midway, since @After always runs.
        HstSafetyGuard.setCallActive(false);
        // Returns both singleton controllers to idle and lifts the LTE suppression safety block
        // left by lteSuppressionSafetyReleaseFiresAfterGraceUnlessCancelled, so no hold or block
        // carries into the next test.
        mFrequency.releaseCurrentSwitch();
        mRat.releaseCurrentSuppression();
        mRat.allowLteSuppressionAfterNetworkRecovery("test");
        // Delivers the ACKs of those releases before the listener that routes them is destroyed.
        idle(Duration.ZERO);
        RadioServiceAidlInterface.destroy();
        RadioServiceListener.destroy();
    }

    @Test
    public void holdIsAppliedAcknowledgedAndReleasedAndANewHoldWaitsForTheClear() {
        ServiceFrequencyRetentionStrategy hold = new ServiceFrequencyRetentionStrategy(mManager);
        hold.start();
        // The first GOOD NR dispatch enters RUN at once: the hold is counted and the modem already
        // holds the preferred cell with NR and 504990 before any ACK has been delivered.
        hold.dispatch(event(cell(NR, 504990, GOOD)));
        assertEquals("RUN", hold.getDiagnostics().state);
        assertEquals(0, mFrequency.getActiveSlot());
        assertEquals(1, mFrequency.getHoldTargetCount());
        assertArrayEquals(new int[]{6, 504990, 460, 0}, mModem.getPreferredCells(0).get(0));

        // Delivers the apply ACK; a repeat dispatch on the same cell keeps RUN.
        idle(Duration.ZERO);
        hold.dispatch(event(cell(NR, 504990, GOOD)));
        assertEquals("RUN", hold.getDiagnostics().state);
        // stop() clears the slot and the modem list synchronously, but the clear's ACK is still
        // queued.
        hold.stop();
        assertEquals(-1, mFrequency.getActiveSlot());
        assertTrue(mModem.getPreferredCells(0).isEmpty());

        hold.start();
        // With that ACK undelivered the new hold is refused; once idle() delivers it, the same
        // dispatch enters RUN.
        hold.dispatch(event(cell(NR, 504990, GOOD)));
        assertEquals("waiting_for_hold_release", hold.getDiagnostics().notEnteredReason);
        idle(Duration.ZERO);
        hold.dispatch(event(cell(NR, 504990, GOOD)));
        assertEquals("RUN", hold.getDiagnostics().state);
    }

    @Test
    public void frequencySwapHoldsTheSlotUntilTheTargetIsReached() {
        StationNonHstFrequencyEscapeStrategy swap = new StationNonHstFrequencyEscapeStrategy(
                mManager, new HstNrFrequencySwitchCarrierPolicy(RuntimeEnvironment.getApplication()));
        swap.start();
        // A BAD NR serving cell on 504990 with a SIB neighbour on 627264: the strategy enters and
        // targets the neighbour frequency, and one NR cell is reported dubious to the modem.
        swap.dispatch(event(withNeighbor(cell(NR, 504990, BAD), 627264)));
        assertEquals("ENTER", swap.getDiagnostics().state);
        assertArrayEquals(new int[]{6, 627264, 460, 0}, mFrequency.getActiveTargets().get(0));
        assertArrayEquals(new int[]{6, 627264, 460, 0}, mModem.getPreferredCells(0).get(0));
        assertEquals(1, mModem.getNrDubiousCells(0).size());

        // A second owner is refused while the switch is held.
        ArrayList<int[]> other = new ArrayList<>();
        other.add(new int[]{6, 633984, 460, 0});
        // Another owner's direct request for slot 0 is answered with -6.
        assertEquals(-6, mFrequency.applyFrequencySwitch(HstControlOwner.create("other"), 0,
                other, 0));
        // A retention hold on the same slot is refused as well while the switch is held.
        ServiceFrequencyRetentionStrategy hold = new ServiceFrequencyRetentionStrategy(mManager);
        hold.start();
        hold.dispatch(event(cell(NR, 504990, GOOD)));
        assertEquals("waiting_for_hold_release", hold.getDiagnostics().notEnteredReason);

        // Once the ACK is in, a GOOD cell on the target frequency 627264 ends the escape with
        // station_datastall_closed, and both the slot and the modem's preferred cells are cleared.
        idle(Duration.ZERO);
        swap.dispatch(event(cell(NR, 627264, GOOD)));
        assertEquals("NONE", swap.getDiagnostics().state);
        assertEquals("station_datastall_closed", swap.getDiagnostics().exitReason);
        assertEquals(-1, mFrequency.getActiveSlot());
        assertTrue(mModem.getPreferredCells(0).isEmpty());

        // The next attempt switches NR through LTE; the direct NR list follows after its delay.
        swap.dispatch(event(withNeighbor(cell(NR, 504990, BAD), 627264)));
        assertEquals("ENTER", swap.getDiagnostics().state);
        // Counts the commands sent so far, so the assertion picks the first command issued during
        // the 3000 ms wait, which must be setPreferredCellList for slot 0.
        int sent = mModem.getCommands().size();
        idle(Duration.ofMillis(3000));
        assertEquals("setPreferredCellList(0)", mModem.getCommands().get(sent));
        assertArrayEquals(new int[]{6, 627264, 460, 0}, mModem.getPreferredCells(0).get(0));
    }

    @Test
    public void safetyBlockAndAckFailureEndTheHold() {
        ServiceFrequencyRetentionStrategy hold = new ServiceFrequencyRetentionStrategy(mManager);
        hold.start();
        HstSafetyGuard.setCallActive(true);
        // An active call makes the apply fail with safety_blocked, and nothing is held.
        hold.dispatch(event(cell(LTE, 1850, GOOD)));
        assertEquals("apply_failed:safety_blocked", hold.getDiagnostics().notEnteredReason);
        assertEquals(-1, mFrequency.getActiveSlot());

        HstSafetyGuard.setCallActive(false);
        // The next setPreferredCellList is made to fail in its ACK; the strategy still enters RUN
        // and counts the hold, because the failure only surfaces when idle() delivers the ACK.
        mModem.failNextCommand("setPreferredCellList");
        hold.dispatch(event(cell(LTE, 1850, GOOD)));
        assertEquals("RUN", hold.getDiagnostics().state);
        assertEquals(1, mFrequency.getHoldTargetCount());
        idle(Duration.ZERO);
        // The failed ACK is acted on at the next dispatch, which exits with
        // preferred_cell_ack_failed and frees the slot.
        hold.dispatch(event(cell(LTE, 1850, GOOD)));
        assertEquals("NONE", hold.getDiagnostics().state);
        assertEquals("preferred_cell_ack_failed", hold.getDiagnostics().exitReason);
        assertEquals(-1, mFrequency.getActiveSlot());
    }

    @Test
    public void ratSuppressionOfLteAndNrIsAppliedAndReleasedByItsOwner() {
        QoeDrivenHighRatEscapeStrategy escape = new QoeDrivenHighRatEscapeStrategy(mManager);
        escape.start();
        // BAD NR makes the escape suppress RAT 2, and the modem's slot 0 selection pref reads {2,
        // 1, 0}; its second entry drops to 0 when the escape stops below.
        escape.dispatch(event(cell(NR, 504990, BAD)));
        assertEquals(2, mRat.getSuppressedRat());
        assertArrayEquals(new int[]{2, 1, 0}, mModem.getSystemSelectionPref(0));
        idle(Duration.ZERO);

        HighRatRetentionStrategy retention = new HighRatRetentionStrategy(mManager);
        retention.start();
        // The ACK is already delivered, so the busy refusal comes only from the escape still
        // owning the suppression.
        retention.dispatch(event(cell(NR, 504990, GOOD)));
        assertEquals("apply_failed:busy", retention.getDiagnostics().notEnteredReason);

        // Stopping the owner frees the slot; unlike the frequency hold, the retention then enters
        // with no idle() in between, setting RAT 1 as {1, 1, 0} and clearing it to {1, 0, 0} on
        // stop.
        escape.stop();
        assertEquals(-1, mRat.getSuppressedSlot());
        assertArrayEquals(new int[]{2, 0, 0}, mModem.getSystemSelectionPref(0));
        retention.dispatch(event(cell(NR, 504990, GOOD)));
        assertEquals("RUN", retention.getDiagnostics().state);
        assertArrayEquals(new int[]{1, 1, 0}, mModem.getSystemSelectionPref(0));
        retention.stop();
        assertArrayEquals(new int[]{1, 0, 0}, mModem.getSystemSelectionPref(0));
    }

    @Test
    public void l2NrFastReturnWaitsForTheAckOfTheLastOne() {
        L2NrFastReturnStrategy first = new L2NrFastReturnStrategy(mManager, null);
        L2NrFastReturnStrategy second = new L2NrFastReturnStrategy(mManager, null);
        first.start();
        second.start();
        // Both strategies contend for the same modem slot: the first sends an L2 NR selection and
        // enters, while the second is busy and sends nothing, so the count stays at 1.
        first.dispatch(event(cell(LTE, 1850, BAD)));
        assertEquals("ENTER", first.getDiagnostics().state);
        second.dispatch(event(cell(LTE, 1850, BAD)));
        assertEquals("apply_failed:busy", second.getDiagnostics().notEnteredReason);
        assertEquals(1, mModem.getL2NrSelectionCount(0));

        // A busy answer leaves the attempt of this LTE stay unused.
        idle(Duration.ZERO);
        // After the first ACK is delivered, the second strategy enters on the same LTE cell and
        // sends its own selection.
        second.dispatch(event(cell(LTE, 1850, BAD)));
        assertEquals("ENTER", second.getDiagnostics().state);
        assertEquals(2, mModem.getL2NrSelectionCount(0));
    }

    @Test
    public void lteSuppressionSafetyReleaseFiresAfterGraceUnlessCancelled() {
        HighRatRetentionStrategy retention = new HighRatRetentionStrategy(mManager);
        retention.start();
        // Retention holds RAT 1, the LTE suppression that the safety release below drops, and its
        // ACK is delivered.
        retention.dispatch(event(cell(NR, 504990, GOOD)));
        idle(Duration.ZERO);

        // A safety release with a 3000 ms grace is cancelled before the grace runs out, so after
        // 3000 ms the suppression is still in place.
        mRat.scheduleLteSuppressionSafetyRelease("pcell_missing", 3000L);
        mRat.cancelLteSuppressionSafetyRelease("valid_pcell_restored");
        idle(Duration.ofMillis(3000));
        assertEquals(1, mRat.getSuppressedRat());

        retention.dispatch(event(cell(NR, 504990, GOOD)));
        // Left uncancelled, the release fires at 3000 ms: the suppression drops to 0, the modem
        // pref clears, the safety block is set and no release stays pending.
        mRat.scheduleLteSuppressionSafetyRelease("pcell_missing", 3000L);
        idle(Duration.ofMillis(3000));
        assertEquals(0, mRat.getSuppressedRat());
        assertArrayEquals(new int[]{1, 0, 0}, mModem.getSystemSelectionPref(0));
        assertTrue(mRat.isLteSuppressionSafetyBlockedForDiagnostics());
        assertFalse(mRat.isLteReleasePendingForDiagnostics());

        // While the block stands the retention cannot re-enter; after two dispatches it reports
        // the safety-or-recovery reason.
        retention.dispatch(event(cell(NR, 504990, GOOD)));
        retention.dispatch(event(cell(NR, 504990, GOOD)));
        assertEquals("lte_suppression_safety_or_recovery_pending",
                retention.getDiagnostics().notEnteredReason);
        // Network recovery lifts the block, and the next dispatch enters RUN again.
        mRat.allowLteSuppressionAfterNetworkRecovery("valid_pcell_restored");
        retention.dispatch(event(cell(NR, 504990, GOOD)));
        assertEquals("RUN", retention.getDiagnostics().state);
    }

    @Test
    public void runSceneHoldsFrequencyAndRatTogetherAndItsStopReleasesBoth() {
        HstRunScene scene = new HstRunScene(mManager);
        scene.start();
        // The HST start event goes in before the cell event; together they make the scene hold RAT
        // 1 and one frequency target at the same time.
        scene.dispatch(HstSchedule.Event.of(HstSchedule.EVENT_HST_START));
        scene.dispatch(event(cell(NR, 504990, GOOD)));
        assertEquals(1, mRat.getSuppressedRat());
        assertEquals(1, mFrequency.getHoldTargetCount());

        // stop() releases both at once with no idle() in between, leaving the modem pref at {1, 0,
        // 0} and no preferred cells.
        scene.stop();
        assertEquals(0, mRat.getSuppressedRat());
        assertEquals(-1, mFrequency.getActiveSlot());
        assertArrayEquals(new int[]{1, 0, 0}, mModem.getSystemSelectionPref(0));
        assertTrue(mModem.getPreferredCells(0).isEmpty());
    }

    /** A serving cell camped for ten minutes, with all three evaluations forced to level. */
    private static HstContext cell(int rat, int freq, int level) {
        HstContext context = new HstContext();
        // PCI 10, cell id 1234, RSRP -90 and SNR 10 are fixed; only RAT, frequency and level vary
        // between calls, and operator 46000 matches the SIM set up in setUp.
        RadioCellInfo info = new RadioCellInfo(null, null);
        info.setRatType(rat);
        info.setFreq(freq);
        info.setPci(10);
        info.setCellId(1234L);
        info.setRsrp(-90);
        info.setSnr(10);
        info.setOperatorNumeric("46000");
        long now = System.currentTimeMillis();
        context.updatePcell(info, now - 600_000L);
        context.updateForcedServiceEvaluation(level, level, level, now, "test");
        return context;
    }

    /**
     * Adds one SIB-sourced NR neighbour on freq with fixed measurements; the frequency escape
     * takes this frequency as its target.
     */
    private static HstContext withNeighbor(HstContext context, int freq) {
        context.updateNeighborFreq(new HstContext.NeighborFreqInfo(
                HstContext.NeighborFreqInfo.SOURCE_SIB, NR, freq, 20, false, -80, -10, 15,
                System.currentTimeMillis()));
        return context;
    }

    /**
     * Wraps a context in the schedule event with code 9, the one every strategy test dispatches.
     */
    private static HstSchedule.Event event(HstContext context) {
        return HstSchedule.Event.of(9, context, "test");
    }

    /**
     * Advances the paused main looper, running the messages due within duration: ZERO delivers
     * only what is already queued, such as command ACKs, while longer spans also fire delayed
     * commands and timers.
     */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
