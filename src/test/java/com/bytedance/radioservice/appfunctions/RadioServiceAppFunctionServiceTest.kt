/*
 * Acts as the app-function host for RadioServiceAppFunctionService, calling onExecuteFunction and
 * unwrapping each response. The first test checks that, with no RadioService running, each of the
 * three functions starts that service and answers not ready with a fixed message. The second test
 * starts RadioService against shadowed telephony, a fake CAE QoE binder and a diag sample, then
 * checks the numbers each summary reports. The third test checks that an unknown function id comes
 * back as an error. The helper await() polls a condition while pumping the main looper, because
 * answers and service state arrive asynchronously.
 */
package com.bytedance.radioservice.appfunctions

import android.content.ComponentName
import android.content.Intent
import android.os.CancellationSignal
import android.os.Looper
import android.telephony.ServiceState
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.appfunctions.AppFunctionFunctionNotFoundException
import androidx.appfunctions.ExecuteAppFunctionRequest
import androidx.appfunctions.ExecuteAppFunctionResponse
import com.bytedance.radioservice.PublishingServiceManager
import com.bytedance.radioservice.RadioService
import com.bytedance.radioservice.appfunctions.RadioServiceAppFunctionService.Companion.FUNCTION_ID_GET_NETWORK_QOE_SUMMARY
import com.bytedance.radioservice.appfunctions.RadioServiceAppFunctionService.Companion.FUNCTION_ID_GET_RADIO_SERVICE_SUMMARY
import com.bytedance.radioservice.appfunctions.RadioServiceAppFunctionService.Companion.FUNCTION_ID_GET_SERVING_CELL_SUMMARY
import com.bytedance.radioservice.listener.RadioServiceListener
import com.bytedance.radioservice.sns.NetworkBrainCenter
import com.obderel.cae.libs.appqoe.IAppQoeCallback
import com.obderel.cae.libs.l4NetStatus.IQoeStatusListener
import com.obderel.cae.libs.l4NetStatus.IQoeStatusReportManager
import com.obderel.cae.libs.l4NetStatus.QoeStatus
import com.qti.extphone.BdDiagInfo
import com.qti.extphone.BdDiagProto
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSubscriptionManager

/** Plays the app-function host: builds the service and calls onExecuteFunction. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PublishingServiceManager::class])
class RadioServiceAppFunctionServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only create() is run, which is enough for onExecuteFunction to be called directly.
     */
    private val service = Robolectric.buildService(RadioServiceAppFunctionService::class.java).create().get()

    private var radioService: ServiceController<RadioService>? = null

    @After
    fun tearDown() {
        // It is null when the test never built RadioService, as in the not-ready and
        // unknown-function tests.
        radioService?.destroy()
    }

    private fun execute(id: String): ExecuteAppFunctionResponse {
        val answer = AtomicReference<ExecuteAppFunctionResponse>()
        service.onExecuteFunction(ExecuteAppFunctionRequest(app.packageName, id), CancellationSignal()) {
            // compareAndSet from null fails if the callback fires a second time, so a double
            // answer fails the test.
            assertTrue(answer.compareAndSet(null, it))
        }
        await { answer.get() != null }
        return answer.get()
    }

    /**
     * The cell id is derived from the PCI, so PCI 77 gives CI 770 and PCI 300 gives CI 3000; TAC 7
     * and EARFCN 1850 are the same for every cell built here.
     */
    private fun lteCell(registered: Boolean, pci: Int) = CellInfoLteBuilder.newBuilder().setRegistered(registered)
        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(pci * 10).setPci(pci).setTac(7).setEarfcn(1850).build())
        .build()

    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(condition: () -> Boolean) {
        // The deadline is 10 seconds, checked after each 10 ms sleep.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            // The main looper is idled on each pass so that callbacks posted to the main thread
            // can run and eventually make the condition true.
            idleMain()
        }
    }

    private inline fun <reified T> result(id: String): T =
        (execute(id) as ExecuteAppFunctionResponse.Success).returnValue as T

    @Test
    fun beforeRadioServiceRunsEachFunctionStartsItAndAnswersNotReady() {
        val summary = result<RadioServiceSummaryResult>(FUNCTION_ID_GET_RADIO_SERVICE_SUMMARY)
        assertFalse(summary.serviceReady)
        assertEquals("RadioService is not ready yet. Try again after boot.", summary.statusMessage)
        // The first call is also expected to ask the system to start RadioService, which the
        // shadow application records as the next started service.
        assertEquals(ComponentName(app, RadioService::class.java), shadowOf(app).nextStartedService.component)

        val qoe = result<NetworkQoeSummaryResult>(FUNCTION_ID_GET_NETWORK_QOE_SUMMARY)
        assertFalse(qoe.serviceReady || qoe.qoeAvailable)
        assertEquals("RadioService is not ready yet. No QoE snapshot.", qoe.statusMessage)

        val cell = result<ServingCellSnapshotResult>(FUNCTION_ID_GET_SERVING_CELL_SUMMARY)
        assertFalse(cell.serviceReady || cell.cellAvailable)
        assertEquals("RadioService is not ready yet. No serving-cell snapshot.", cell.statusMessage)
        // The plan status is still filled in while not ready, and here it reports that there are
        // no subscriptions because none were shadowed in this test.
        assertEquals("No active cellular subscriptions are available.", cell.cellularPlanStatus!!.statusMessage)
    }

    @Test
    fun theRunningRadioServiceAnswersFromTheBrainAndThePlanStatus() {
        val qoeService = FakeQoeService()
        // The fake is registered under "cae_qoe_report", so RadioService finds it through the
        // shadowed service manager and registers its listener on it.
        ShadowServiceManager.addBinderService("cae_qoe_report", IQoeStatusReportManager::class.java, qoeService)
        val sub11 = Shadow.newInstanceOf(TelephonyManager::class.java)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setTelephonyManagerForSubscriptionId(11, sub11)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0)
                .setCarrierName("Carrier").buildSubscriptionInfo())
        ShadowSubscriptionManager.setActiveDataSubscriptionId(11)
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(11)
        // The registered cell (PCI 77) matches the diag sample's cell, and the unregistered cell
        // (PCI 300) is the one expected to appear as a neighbour.
        shadowOf(sub11).setAllCellInfo(listOf(lteCell(true, 77), lteCell(false, 300)))
        // create() without start; the SIM broadcasts below reach receivers that RadioService
        // registers during creation.
        radioService = Robolectric.buildService(RadioService::class.java).create()

        // Slot 0 in service on an LTE cell that the modem reports; one QoE report of a slow network;
        // the carrier's reply to the usage query.
        app.sendBroadcast(Intent("android.intent.action.SIM_STATE_CHANGED")
            .putExtra("ss", "LOADED").putExtra(SubscriptionManager.EXTRA_SLOT_INDEX, 0))
        app.sendBroadcast(Intent(TelephonyManager.ACTION_SIM_APPLICATION_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_SIM_STATE, TelephonyManager.SIM_STATE_READY)
            .putExtra(SubscriptionManager.EXTRA_SLOT_INDEX, 0))
        idleMain()
        shadowOf(sub11).setServiceState(ServiceState().apply { state = ServiceState.STATE_IN_SERVICE })
        idleMain()
        RadioServiceListener.getInstance().notifyDiagInfoChanged(BdDiagInfo(
            BdDiagProto.diagLogInfo.newBuilder().setSlotId(0).setRf(BdDiagProto.rfInfo.newBuilder()
                .setCellInfo(BdDiagProto.cellInfo.newBuilder().setBand("B3").setPhyCellId(77)
                    .setGlobalCellId(4401).setChannel(1850).addRsrp(-95f).addSinr(10f))).build()))
        // Both signals are awaited: the serving cell taking the diag RSRP of -95, and the fake QoE
        // service receiving a listener, because the QoE report below needs that listener.
        await { NetworkBrainCenter.getInstance().servingCellInfo?.rsrp == -95 && qoeService.listener != null }
        // An average RTT of 1200 with 20 packets each way is the slow-network sample, and it comes
        // back as rttMs 1200.
        qoeService.listener!!.onQoeStatusChanged(QoeStatus().apply {
            ifName = "rmnet_data0"; rttAve = 1200; sendPackets = 20; recvPackets = 20
        })
        await { NetworkBrainCenter.getInstance().qoeInfo != null }
        app.sendBroadcast(Intent("com.android.internal.telephony.sms.TRAFFIC_QUERY_RESPONSE")
            .putExtra("subId", 11).putExtra("usedTraffic", "1G").putExtra("remainingTraffic", "300MB"))
        idleMain()

        val summary = result<RadioServiceSummaryResult>(FUNCTION_ID_GET_RADIO_SERVICE_SUMMARY)
        assertTrue(summary.serviceReady)
        // The DDS slot is 0 because data subscription 11 sits in SIM slot 0.
        assertEquals(listOf(0, 0, 0), listOf(summary.ddsSlotId, summary.nrIconType, summary.currentScenarioType))
        assertNull(summary.statusMessage)

        val qoe = result<NetworkQoeSummaryResult>(FUNCTION_ID_GET_NETWORK_QOE_SUMMARY)
        assertTrue(qoe.serviceReady && qoe.qoeAvailable)
        // RSRP -95 and SNR 10 come from the diag sample's rsrp and sinr, not from the shadowed LTE
        // cells.
        assertEquals(listOf(450, 1200, 1, -95, 10), listOf(qoe.userScore, qoe.rttMs, qoe.cellBadType, qoe.cellRsrp, qoe.cellSnr))

        val cell = result<ServingCellSnapshotResult>(FUNCTION_ID_GET_SERVING_CELL_SUMMARY)
        assertTrue(cell.serviceReady && cell.cellAvailable && cell.inService)
        // Band 3 comes from the diag band string "B3".
        assertEquals(listOf(3, -95, 10), listOf(cell.band, cell.rsrp, cell.snr))
        assertEquals("4G", cell.registeredNetworkMode)
        assertEquals("bad", cell.cellularInternetLevel) // the QoE sample had no validated network
        // The measured fields are nulled with copy so that only the neighbour's identity fields
        // are compared; the registered PCI 77 cell is not listed.
        assertEquals(listOf(NeighborCellResult(3, 1850, 300)), cell.neighbors.map { it.copy(rsrp = null, rsrq = null, snr = null) })
        val plan = cell.cellularPlanStatus!!
        assertEquals(listOf(0, 11), listOf(plan.defaultDataSlotId, plan.firstSubscriptionId))
        assertTrue(plan.firstIsDefaultData && plan.firstPlanInfoReady && plan.firstNearlyExhausted)
        // The "300MB" reply is read with binary megabytes, so 300 shl 20 is 314,572,800 bytes.
        assertEquals(300L shl 20, plan.firstRemainingBytes)
        assertEquals("The cellular data allowance is nearly exhausted.", plan.firstStatusMessage)
    }

    @Test
    fun anUnknownFunctionIsNotFound() {
        // The id belongs to no function the service offers, so the response is an Error, and the
        // cast fails the test if it were a Success.
        val error = (execute("com.example#nothing") as ExecuteAppFunctionResponse.Error).error
        assertTrue(error is AppFunctionFunctionNotFoundException)
        assertEquals("com.example#nothing is not available", error.message)
    }
}

/** Stands in for the CAE QoE report service: keeps the registered QoE status listener. */
private class FakeQoeService : IQoeStatusReportManager.Stub() {
    /**
     * It is volatile because the service side writes it while the test thread reads it inside
     * await().
     */
    @Volatile var listener: IQoeStatusListener? = null
    override fun registerQoeStatusListener(pkg: String?, l: IQoeStatusListener?): Boolean { listener = l; return true }
    override fun unregisterQoeStatusListener(pkg: String?, l: IQoeStatusListener?): Boolean { listener = null; return true }
    override fun registerAppQoeCallback(pkg: String?, callback: IAppQoeCallback?) = true
    override fun unregisterAppQoeCallback(pkg: String?, callback: IAppQoeCallback?) = true
}
