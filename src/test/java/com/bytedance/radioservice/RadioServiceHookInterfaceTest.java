/*
 * Tests RadioServiceHookInterface against the OemHookModem double. A registered callback hears the
 * channel connect and disconnect. Each command is checked by reading the last request the modem
 * recorded for that slot and request type. Setup resets the double, builds the hook and idles the
 * main looper so posted connection work runs; teardown destroys the hook.
 */
package com.bytedance.radioservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualcomm.qcrilhook.OemHookModem;
import com.qualcomm.qcrilhook.QcRilHook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceHookInterfaceTest {
    /**
     * Callback events in order: connect at index 0, disconnect at index 1.
     */
    private final List<String> mEvents = new ArrayList<>();
    private final RadioServiceHookInterface.RadioServiceOemHookCallback mCallback =
            new RadioServiceHookInterface.RadioServiceOemHookCallback() {
                @Override
                public String getCallBackName() {
                    return "test";
                }

                @Override
                public void onOemHookConnected() {
                    mEvents.add("connected");
                }

                @Override
                public void onOemHookDisconnected() {
                    mEvents.add("disconnected");
                }
            };
    private OemHookModem mModem;
    private RadioServiceHookInterface mHook;

    @Before
    public void setUp() {
        OemHookModem.reset();
        mModem = OemHookModem.get();
        mHook = RadioServiceHookInterface.make(RuntimeEnvironment.getApplication());
        idle();
    }

    @After
    public void tearDown() {
        RadioServiceHookInterface.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commandsReachTheModemAndCallbacksFollowTheChannel() {
        mHook.registerOemHookCallback(mCallback);
        // Registering while the channel is up reports connected once the looper runs.
        idle();
        assertEquals("connected", mEvents.get(0));

        // The last two arguments land in the request's integers 3 and 4, as 78 and 101.
        assertTrue(mHook.sendTxBoostRequest(0, true, 1, 2, 78, 101));
        OemHookModem.Request boost = mModem.getLastRequest(0, QcRilHook.REQUEST_TX_BOOST);
        assertEquals(78, boost.intAt(3));
        assertEquals(101, boost.intAt(4));
        assertTrue(mHook.setDepriNr5g(1, 1, 1));
        // setDepriNr5g on slot 1 is recorded with 1 as the request's first integer.
        assertEquals(1, mModem.getLastRequest(1, QcRilHook.REQUEST_SET_DEPRI_NR5G).intAt(0));

        // GPIO 12 set to level 1 reads back at index 4 of the array getGpioValue returns.
        mModem.setGpioLevel(12, 1);
        assertEquals(1, mHook.getGpioValue(12)[4]);
        // With the key from getTransmitPowerKey, level 3 goes out on slot 0 as the request's first
        // integer.
        mHook.setTransmitPower(3, mHook.getTransmitPowerKey());
        assertEquals(3, mModem.getLastRequest(0, QcRilHook.REQUEST_SET_TX_POWER).intAt(0));
        try {
            // The modem refuses a level with the wrong key; the caller sees it fail.
            mHook.setTransmitPower(2, mHook.getTransmitPowerKey() + 1);
            fail();
        } catch (IllegalStateException expected) {
        }

        // With the modem down, disconnect is reported, pulseTransmitPower returns false rather
        // than throwing, and isOemHookConnected turns false.
        mModem.setUp(false);
        idle();
        assertEquals("disconnected", mEvents.get(1));
        assertFalse(mHook.pulseTransmitPower(4));
        assertFalse(mHook.isOemHookConnected());
    }
}
