/*
 * Checks EntitySearchProvider's synchronous search, globalAssistantSearch and callback search
 * against a FakeEntityProvider installed into the Robolectric application. The one test runs in
 * three stages. With no provider installed, search returns code 1004. With the fake answering, the
 * results parse into entity lists. After the fake's raw answer is replaced by a bundle whose
 * search_result string is not a parseable response, search, globalAssistantSearch and the callback
 * form all report 1004, the last through onSearchError.
 */
package com.obderel.memorydata.sdk.entity

import android.os.Bundle
import com.obderel.memorydata.sdk.FakeEntityProvider
import com.obderel.memorydata.sdk.entity.search.ISearchCallback
import com.obderel.memorydata.sdk.entity.search.QueryParam
import com.obderel.memorydata.sdk.entity.search.SLMQuery
import com.obderel.memorydata.sdk.entity.search.SearchResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class EntitySearchProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Builds a QueryParam with a single SLMQuery in role "user" carrying the given text, so each
     * call differs only by its text.
     */
    private fun query(text: String) = QueryParam(listOf(SLMQuery("user", text, null)), null, emptyList(), emptyList())

    @Test
    fun searchAndGlobalSearchReturnParsedAnswersOrErrors() {
        assertEquals(1004, EntitySearchProvider.search(app, query("alice")).code) // no provider
        val p = FakeEntityProvider.install(app)

        val found = EntitySearchProvider.search(app, query("alice"))
        assertEquals(listOf("c1"), found.data!!.entityList.map { it.entityId })
        val global = EntitySearchProvider.globalAssistantSearch(app, query("list"))
        assertEquals("n1", global.entityResult!!.entityList.single().entityId)
        // The fake's answer to "list" carries 20 as its recall total while holding one entity, so
        // the count is read from the response and not from the list size.
        assertEquals(20, global.entityResult!!.recallTotalCount)

        // Capacity 2 fits the two callback answers this test waits for. poll with a 5-second
        // timeout makes the test fail with null rather than hang if a callback never fires.
        val results = ArrayBlockingQueue<String>(2)
        val callback = object : ISearchCallback {
            override fun onSearchResult(result: SearchResult) { results.add(result.entityList.joinToString { it.content!! }) }
            override fun onSearchError(errCode: Int, errMsg: String?) { results.add("error $errCode") }
        }
        EntitySearchProvider.search(app, query("b"), callback)
        assertEquals("Bob", results.poll(5, TimeUnit.SECONDS))

        p.rawSearchAnswer = Bundle().apply { putString("search_result", "not a response") }
        assertEquals(1004, EntitySearchProvider.search(app, query("alice")).code)
        assertEquals(1004, EntitySearchProvider.globalAssistantSearch(app, query("alice")).code)
        EntitySearchProvider.search(app, query("alice"), callback)
        assertEquals("error 1004", results.poll(5, TimeUnit.SECONDS))
    }
}
