/*
 * Drives DataRecoveryManager with sticky network-valid-status broadcasts and fake-clock looper
 * time, and checks how its recovery escalates. Subscription 11 on slot 0 is the data subscription,
 * and a smart-switch bridge records each request and always refuses. The first test walks the
 * escalation from no action to re-attach, then the data toggle, then a radio restart, and checks
 * that a valid status stops the recovery. The second test checks that destroying the manager
 * during the data-off window still turns data back on. Every step is reached by advancing the main
 * looper by the manager's own delay constants.
 */
package com.bytedance.radioservice.datarecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataRecoveryManagerTest {
    private static final int DATA_SUB = 11;

    private Application mApp;
    private TelephonyManager mDataTm;
    private final List<Integer> mSwitchRequests = new ArrayList<>();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        SubscriptionManager sm = mApp.getSystemService(SubscriptionManager.class);
        // Two subscriptions on slots 0 and 1 let the test send a status for a phone that does not
        // carry data.
        shadowOf(sm).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(DATA_SUB).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).buildSubscriptionInfo());
        ShadowSubscriptionManager.setActiveDataSubscriptionId(DATA_SUB);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(DATA_SUB);
        // This TelephonyManager is bound to subscription 11, and the test reads its policy
        // data-enable state to see the toggle.
        mDataTm = new TelephonyManager(mApp, DATA_SUB);
        shadowOf(mApp.getSystemService(TelephonyManager.class))
                .setTelephonyManagerForSubscriptionId(DATA_SUB, mDataTm);
        shadowOf(mDataTm).setDataEnabled(true);
        // The smart data switch refuses, so the recovery goes on to the data toggle at once.
        DataRecoveryManager.setSmartSwitchRecoveryBridge((subId, callback) -> {
            // Requests are recorded before the refusal, so the test can assert exactly which
            // subscriptions were asked.
            mSwitchRequests.add(subId);
            callback.onRecoverySwitchResult(false);
        });
        DataRecoveryManager.init(mApp);
    }

    @After
    public void tearDown() {
        // The manager and the bridge are static, so both are cleared to keep one test's recovery
        // from running into the next.
        DataRecoveryManager.destroy();
        DataRecoveryManager.setSmartSwitchRecoveryBridge(null);
    }

    private void sendValidStatus(int status, int phoneId) {
        Intent intent = new Intent(DataRecoveryManager.ACTION_NETWORK_VALID_STATUS)
                .putExtra("valid", status).putExtra("phone_id", phoneId);
        // Sticky broadcasts are used, and idling the main looper delivers them before the caller
        // inspects the snapshot.
        mApp.sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(long ms) {
        // idleFor moves the fake clock and runs every main-looper task due within that many
        // milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void invalidNetworkEscalatesStepByStepUntilValid() {
        // Not the data SIM's phone: nothing starts.
        sendValidStatus(2, 1);
        assertFalse(DataRecoveryManager.getRecoverySnapshot().recoveryTriggered);

        sendValidStatus(2, 0);
        DataRecoveryManager.RecoverySnapshot s = DataRecoveryManager.getRecoverySnapshot();
        assertTrue(s.recoveryTriggered);
        // A recovery is marked as triggered at once, but no action runs until
        // RECOVERY_START_DELAY_MS has passed.
        assertEquals(DataRecoveryManager.ACTION_NONE, s.lastAction);
        assertEquals(DATA_SUB, s.activeDataSubId);
        assertFalse(DataRecoveryManager.getDncNetworkValidStatus());

        advance(DataRecoveryManager.RECOVERY_START_DELAY_MS);
        assertEquals(DataRecoveryManager.ACTION_REATTACH,
                DataRecoveryManager.getRecoverySnapshot().lastAction);
        assertFalse(DataRecoveryManager.getRecoverySnapshot().shouldTriggerRecoveryBackupSwitch());

        // Re-attach did not help: the smart switch is asked, refuses, and data is toggled.
        sendValidStatus(2, 0);
        advance(DataRecoveryManager.STEP_WAIT_MS);
        assertEquals(List.of(DATA_SUB), mSwitchRequests);
        s = DataRecoveryManager.getRecoverySnapshot();
        assertEquals(DataRecoveryManager.ACTION_DATA_CLEANUP, s.lastAction);
        // Two invalid reports have been counted for subscription 11 at this point.
        assertEquals(2, s.validationCount);
        assertTrue(s.shouldTriggerRecoveryBackupSwitch());
        // Data is switched off for the policy reason only, and is switched back on after
        // DATA_OFF_MS.
        assertFalse(mDataTm.isDataEnabledForReason(TelephonyManager.DATA_ENABLED_REASON_POLICY));
        advance(DataRecoveryManager.DATA_OFF_MS);
        assertTrue(mDataTm.isDataEnabledForReason(TelephonyManager.DATA_ENABLED_REASON_POLICY));

        advance(DataRecoveryManager.STEP_WAIT_MS);
        s = DataRecoveryManager.getRecoverySnapshot();
        assertEquals(DataRecoveryManager.ACTION_RADIO_RESTART, s.lastAction);
        // After the radio restart there is no further step, so the snapshot reports recovery as
        // exhausted while the network is still invalid.
        assertTrue(s.isRecoveryExhaustedAndNetworkInvalid());

        // Valid again: the recovery stops and keeps what it did.
        sendValidStatus(1, 0);
        s = DataRecoveryManager.getRecoverySnapshot();
        assertFalse(s.recoveryTriggered);
        assertFalse(s.isRecoveryExhaustedAndNetworkInvalid());
        // Stopping the recovery leaves the count of actions taken at 4 rather than resetting it.
        assertEquals(4, s.allRecoveryCount);
        assertTrue(DataRecoveryManager.getDncNetworkValidStatus());
    }

    @Test
    public void stoppingDuringTheDataToggleStillTurnsDataBackOn() {
        sendValidStatus(2, 0);
        // No second invalid broadcast is sent here, yet the sum of the two delays still reaches
        // the data toggle.
        advance(DataRecoveryManager.RECOVERY_START_DELAY_MS + DataRecoveryManager.STEP_WAIT_MS);
        assertEquals(DataRecoveryManager.ACTION_DATA_CLEANUP,
                DataRecoveryManager.getRecoverySnapshot().lastAction);
        assertFalse(mDataTm.isDataEnabledForReason(TelephonyManager.DATA_ENABLED_REASON_POLICY));

        DataRecoveryManager.destroy();
        // The re-enable scheduled for DATA_OFF_MS still runs after destroy, so data does not stay
        // off.
        advance(DataRecoveryManager.DATA_OFF_MS);
        assertTrue(mDataTm.isDataEnabledForReason(TelephonyManager.DATA_ENABLED_REASON_POLICY));
    }
}
