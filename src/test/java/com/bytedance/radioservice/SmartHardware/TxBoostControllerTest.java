/*
 * Checks that a TX boost feature indication from the modem changes what TxBoostController sends to
 * the modem on release. A diag sample for slot 0 is injected first, so that slot is current. An
 * envelope with nonzero flags must leave release with no TX boost request. A well-formed envelope
 * reporting boost as effective must make release send a request that switches it off. The helper
 * idle() drains both the main looper and the controller's own looper between steps, because
 * indications and diag samples are handled asynchronously.
 */
package com.bytedance.radioservice.SmartHardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bytedance.radioservice.RadioServiceAidlInterface;
import com.bytedance.radioservice.RadioServiceHookInterface;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.qti.extphone.BdDiagInfo;
import com.qti.extphone.BdDiagProto;
import com.qti.extphone.ExtTelephonyManager;
import com.qualcomm.qcrilhook.OemHookModem;
import com.qualcomm.qcrilhook.QcRilHook;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class TxBoostControllerTest {

    @After
    public void tearDown() {
        // The controller and the three radio-service singletons are static, so each is released or
        // destroyed here to stop state leaking into the next test.
        TxBoostController.getInstance().release();
        RadioServiceHookInterface.destroy();
        RadioServiceAidlInterface.destroy();
        RadioServiceListener.destroy();
    }

    /** Runs the main looper, then TxBoostController's own thread. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The controller's looper is found by its thread name, so renaming that thread would
            // make this helper skip its queue silently.
            if ("TxBoostController".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Header: version 1, sub-message TX_BOOST, payload length 40, flags 0; then ten ints. */
    private static byte[] txBoostEnvelope(int effectiveEnabled, int flags) {
        // The 48 bytes are an 8-byte header (byte, byte, short, int) plus 40 payload bytes, which
        // is ten 4-byte ints; only six are written, so the last four stay zero.
        ByteBuffer b = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian order applies to the short length and to every int, so the modem-side
        // parser must read the same order.
        b.put((byte) 1).put((byte) 1).putShort((short) 40).putInt(flags);
        // The last three ints written here (2, 78, 101) are the values the off request is expected
        // to echo at indexes 2 to 4.
        b.putInt(1).putInt(effectiveEnabled).putInt(0).putInt(2).putInt(78).putInt(101);
        return b.array();
    }

    @Test
    public void featureIndicationFromTheModemSetsTheEffectiveBoostState() {
        Application app = RuntimeEnvironment.getApplication();
        // Both fakes are reset before the modem handle is taken, so the requests checked below
        // come from the modem obtained after the reset.
        OemHookModem.reset();
        ExtTelephonyManager.reset();
        OemHookModem modem = OemHookModem.get();
        RadioServiceListener.make(app);
        RadioServiceHookInterface.make(app);
        RadioServiceAidlInterface.make(app);
        TxBoostController controller = TxBoostController.getInstance();
        controller.start();
        idle();

        // A slot-0 diag sample (NR n78, PCI 101, good signal) makes slot 0 the current slot.
        BdDiagProto.cellInfo cell = BdDiagProto.cellInfo.newBuilder().setBand("n78")
                .setPhyCellId(101).addRsrp(-90f).addSinr(20f).build();
        BdDiagInfo diag = new BdDiagInfo(BdDiagProto.diagLogInfo.newBuilder().setSlotId(0)
                .setRf(BdDiagProto.rfInfo.newBuilder().setCellInfo(cell)).build());
        ExtTelephonyManager.getInstance(app).injectDiagInfo(0, diag);
        idle();

        // A malformed envelope (nonzero flags) is dropped: boost stays off, release sends nothing.
        modem.sendUnsolicited(0, QcRilHook.UNSOL_FEATURE_INDICATION, txBoostEnvelope(1, 1));
        idle();
        // The nonzero-flags envelope was dropped, so boost never became effective and release has
        // nothing to turn off.
        controller.release();
        assertNull(modem.getLastRequest(0, QcRilHook.REQUEST_TX_BOOST));

        // Started afresh on the same cell, the modem reports boost effective: release must now
        // turn it off on the modem.
        controller = TxBoostController.getInstance();
        controller.start();
        ExtTelephonyManager.getInstance(app).injectDiagInfo(0, diag);
        idle();
        modem.sendUnsolicited(0, QcRilHook.UNSOL_FEATURE_INDICATION, txBoostEnvelope(1, 0));
        idle();
        controller.release();
        OemHookModem.Request off = modem.getLastRequest(0, QcRilHook.REQUEST_TX_BOOST);
        // Index 0 is 0 because release asks for boost off, and the other indexes echo what the
        // envelope reported for this cell.
        assertEquals(0, off.intAt(0));
        assertEquals(2, off.intAt(2));
        assertEquals(78, off.intAt(3));
        assertEquals(101, off.intAt(4));
    }
}
