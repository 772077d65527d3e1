/*
 * Reports cellular data-plan status for up to two active subscriptions, doing all its work on
 * Dispatchers.IO. execute reads the default data subscription, its slot and the active
 * subscription list, then passes each of the first two subscriptions to buildStatus. buildStatus
 * takes a usage snapshot from CellularUsageService and derives the ready, exhausted and
 * nearly-exhausted flags plus a message. The two statuses are flattened into first* and second*
 * fields, with fallback values when a slot is empty. If listing subscriptions or fetching a
 * snapshot fails, the result shows empty or not-ready data instead of throwing.
 */
package com.bytedance.radioservice.appfunctions

import android.content.Context
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import com.bytedance.radioservice.phoneinfo.CellularUsageService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetCellularPlanStatusAppFunction internal constructor(
    private val context: Context,
) {
    suspend fun execute(): CellularPlanStatusResult {
        return withContext(Dispatchers.IO) {
            context.ensureRadioServiceStarted()
            val subscriptionManager = context.getSystemService(SubscriptionManager::class.java)
            val defaultDataSubId = SubscriptionManager.getDefaultDataSubscriptionId()
            // With no valid default data subscription the slot is -1, and getSlotIndex is not
            // called.
            val defaultDataSlot = if (SubscriptionManager.isValidSubscriptionId(defaultDataSubId)) {
                SubscriptionManager.getSlotIndex(defaultDataSubId)
            } else {
                -1
            }
            // Any Throwable from the query, such as a SecurityException when phone-state
            // permission is missing, gives an empty list, just as a null manager or a null list
            // does.
            val subscriptions = try {
                subscriptionManager?.activeSubscriptionInfoList ?: emptyList()
            } catch (e: Throwable) {
                emptyList()
            }
            // The service may be null here; buildStatus handles that for each subscription and
            // does not fail.
            val usageService = CellularUsageService.getInstance()
            // Only the first two active subscriptions are reported in detail.
            val statuses = subscriptions.take(2).map { subscription ->
                buildStatus(subscription, defaultDataSubId, usageService)
            }
            val first = statuses.getOrNull(0)
            val second = statuses.getOrNull(1)
            // The message counts every active subscription, not only the two detailed ones: with
            // three active, it reads "3 subscription(s)" while only first* and second* are filled.
            // A missing entry reports -1 for its ids, 0 bytes, false flags and a null carrier
            // name.
            CellularPlanStatusResult(
                statusMessage = if (subscriptions.take(2).isEmpty()) {
                    "No active cellular subscriptions are available."
                } else {
                    "Cellular data-plan status is available for ${subscriptions.size} subscription(s)."
                },
                defaultDataSlotId = defaultDataSlot,
                activeSubscriptionCount = subscriptions.size,
                firstSlotId = first?.slotId ?: -1,
                firstSubscriptionId = first?.subscriptionId ?: -1,
                firstIsDefaultData = first?.isDefaultData ?: false,
                firstCarrierName = first?.carrierName,
                firstPlanInfoReady = first?.planInfoReady ?: false,
                firstTotalBytes = first?.totalBytes ?: 0L,
                firstRemainingBytes = first?.remainingBytes ?: 0L,
                firstNearlyExhausted = first?.nearlyExhausted ?: false,
                firstExhausted = first?.exhausted ?: false,
                firstStatusMessage = first?.statusMessage ?: "No first subscription is available.",
                secondSlotId = second?.slotId ?: -1,
                secondSubscriptionId = second?.subscriptionId ?: -1,
                secondIsDefaultData = second?.isDefaultData ?: false,
                secondCarrierName = second?.carrierName,
                secondPlanInfoReady = second?.planInfoReady ?: false,
                secondTotalBytes = second?.totalBytes ?: 0L,
                secondRemainingBytes = second?.remainingBytes ?: 0L,
                secondNearlyExhausted = second?.nearlyExhausted ?: false,
                secondExhausted = second?.exhausted ?: false,
                secondStatusMessage = second?.statusMessage ?: "No second subscription is available.",
            )
        }
    }

    private fun buildStatus(
        subscription: SubscriptionInfo,
        defaultDataSubId: Int,
        usageService: CellularUsageService?,
    ): CellularPlanStatus {
        val subscriptionId = subscription.subscriptionId
        // Exceptions from the snapshot fetch are swallowed, so a failing fetch looks the same as a
        // null service or a snapshot that is not ready.
        val snapshot = runCatching {
            usageService?.getFreshSmartSwitchUsageSnapshot(subscriptionId)
        }.getOrNull()
        val ready = snapshot?.usageInfoReady == true
        // Byte counts are reported only when the snapshot says usage info is ready, and are 0
        // otherwise.
        val totalBytes = if (ready && snapshot != null) snapshot.totalBytes else 0L
        val remainingBytes = if (ready && snapshot != null) snapshot.remainingBytes else 0L
        // Exhausted wins over lowBalance: with ready data and 0 remaining bytes, exhausted is true
        // and nearlyExhausted is false even if lowBalance is set.
        val exhausted = ready && remainingBytes <= 0L
        val nearlyExhausted = ready && !exhausted && snapshot != null && snapshot.lowBalance
        // The first matching branch wins, so a missing service is reported before readiness, and
        // exhausted before nearly exhausted.
        val statusMessage = when {
            usageService == null -> "CellularUsageService is not ready."
            !ready -> "Plan allowance data is not available yet."
            exhausted -> "The known cellular data allowance is exhausted."
            nearlyExhausted -> "The cellular data allowance is nearly exhausted."
            else -> "The cellular data allowance is available."
        }
        // A blank carrier name becomes null. isDefaultData is true only when this subscription id
        // equals the default data id read earlier.
        return CellularPlanStatus(
            slotId = subscription.simSlotIndex,
            subscriptionId = subscriptionId,
            isDefaultData = subscriptionId == defaultDataSubId,
            carrierName = subscription.carrierName?.toString()?.takeIf { it.isNotBlank() },
            planInfoReady = ready,
            totalBytes = totalBytes,
            remainingBytes = remainingBytes,
            nearlyExhausted = nearlyExhausted,
            exhausted = exhausted,
            statusMessage = statusMessage,
        )
    }
}
