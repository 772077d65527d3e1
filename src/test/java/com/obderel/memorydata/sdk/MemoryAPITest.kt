/*
 * Exercises MemoryAPI against FakeEntityProvider. The first test checks that calls answer 407
 * while no enabled provider resolves. Once the provider is installed, they return its codes and
 * data, including its 404 for an unknown profile, and 400 when it returns no bundle. Disabling the
 * component restores 407 without reaching the provider. The second test checks that the three
 * intent executions each reach their provider method with their params and the DispatchContext's
 * question id.
 */
package com.obderel.memorydata.sdk

import android.content.pm.PackageManager
import com.obderel.capabilitykit.common.DispatchContext
import com.obderel.capabilitykit.common.intent.PCGlobalSearchParams
import com.obderel.capabilitykit.common.intent.PCPersonalContextFetchParams
import com.obderel.capabilitykit.common.intent.RCSearchParams
import com.obderel.capabilitykit.entity.app.AppEntity
import com.obderel.memorydata.sdk.entity.RecommendComplexQuery
import com.obderel.memorydata.sdk.entity.search.userprofile.UserProfileMemoryResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MemoryAPITest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun callsAndQueriesReturnTheProvidersAnswer() {
        // With nothing at the authority yet, the SDK answers 407 on its own.
        assertEquals(407, MemoryAPI.notifyUserAgreePrivacy(app).code) // not installed
        val p = FakeEntityProvider.install(app)

        assertEquals(0, MemoryAPI.notifyUserAgreePrivacy(app).code)
        assertEquals(0, MemoryAPI.terminateService(app).code)
        assertEquals("coffee,gym", MemoryAPI.queryUserKeyword(app, 2).data)
        // The fake answers with plain strings, and MemoryAPI turns "coffee" into
        // RecommendComplexQuery("coffee", "", "").
        assertEquals(listOf(RecommendComplexQuery("coffee", "", "")), MemoryAPI.getComplexRecommendQuery(app, 1).data)
        assertEquals(UserProfileMemoryResult("diet", listOf("vegetarian")), MemoryAPI.queryUserProfileMemory(app, "diet").data)
        assertEquals(404, MemoryAPI.queryUserProfileMemory(app, "music").code)
        // Only Alice comes back although two type-1 entities exist, so the limit sent by default
        // is 1.
        assertEquals(listOf(AppEntity(1, "c1", "Alice")), MemoryAPI.getAppEntityByEntityType(app, 1).data)
        assertEquals(2, MemoryAPI.getAppEntityByEntityType(app, 1, limit = 5).data!!.size)
        // Only the title is given, so the provider reads content as null and flags as 0, as the
        // told list below shows.
        assertEquals("stored", MemoryAPI.receiveNotificationData(app, 7, "com.example.mail", 1L, "Mail", title = "Hi").data)
        // The fake's when yields null for this method, and MemoryAPI maps a null reply to 400.
        assertEquals(400, MemoryAPI.queryUserInsightAndPreference(app, "x").code) // provider has no such answer
        assertEquals(listOf("notifyUserAgreePrivacy", "terminateService", "com.example.mail:Hi:null:0"), p.told)

        // Once the provider component is disabled, calls answer 407 and told stays the same, so
        // nothing reached the provider.
        app.packageManager.setComponentEnabledSetting(
            FakeEntityProvider.COMPONENT, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
        assertEquals(407, MemoryAPI.queryUserKeyword(app, 1).code)
        assertEquals(listOf("notifyUserAgreePrivacy", "terminateService", "com.example.mail:Hi:null:0"), p.told)
    }

    @Test
    fun intentExecutionsSendParamsAndReturnTheIntentResult() {
        val p = FakeEntityProvider.install(app)
        // The DispatchContext's 42 is sent as the question id. The next call has none, so the
        // provider records -1.
        val global = MemoryAPI.executeGlobalSearchIntent(PCGlobalSearchParams("alice"), DispatchContext(app, 42L))
        assertEquals(0, global.data!!.ret)
        assertEquals("done pcGlobalSearchIntent", global.data!!.details)
        MemoryAPI.executePersonalContextFetchIntent(PCPersonalContextFetchParams("today"), DispatchContext(app))
        MemoryAPI.executeRCSearchIntent(RCSearchParams("rc"), DispatchContext(app, 1L))
        // RCSearchParams run through "rcGlobalSearchIntent", not a method named after RC search.
        assertEquals(listOf(
            "pcGlobalSearchIntent PCGlobalSearchParams(query=alice) 42",
            "pcPersonalContextFetchIntent PCPersonalContextFetchParams(query=today) -1",
            "rcGlobalSearchIntent RCSearchParams(query=rc) 1"), p.told)
    }
}
