/*
 * A ContentProvider that plays the memory-data app under Robolectric and answers the SDK's call()
 * requests by method name. Every incoming args bundle and every reply bundle goes through
 * crossProcess, so only data that survives a parcel reaches either side. Most replies wrap a
 * MemoryResponse under "memory_response". Search methods reply under "search_result", methods
 * ending in "Intent" return an IntentResult, and any other method returns null. Side effects are
 * appended to told for assertions. install must run before the SDK can resolve the authority: it
 * registers the ProviderInfo, then builds and creates the provider.
 */
package com.obderel.memorydata.sdk

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.obderel.capabilitykit.common.intent.Empty
import com.obderel.capabilitykit.common.intent.IntentResult
import com.obderel.capabilitykit.entity.app.AppEntity
import com.obderel.capabilitykit.entity.getEntityGson
import com.obderel.memorydata.sdk.entity.global.GlobalAssistantSearchEntityResult
import com.obderel.memorydata.sdk.entity.global.GlobalAssistantSearchResponse
import com.obderel.memorydata.sdk.entity.search.QueryParam
import com.obderel.memorydata.sdk.entity.search.SearchResponse
import com.obderel.memorydata.sdk.entity.search.SearchResult
import com.obderel.memorydata.sdk.entity.search.userprofile.UserProfileMemoryResult
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The memory-data app's entity provider: keeps entities, keywords, profiles and what it was told,
 * and answers across a Parcel as another process would.
 */
class FakeEntityProvider : ContentProvider() {
    /**
     * Side effects in call order, such as notifications, stored notification data and intent runs;
     * tests compare the whole list.
     */
    val told = mutableListOf<String>()
    /**
     * Two entities have type 1 and one has type 2, so a type-1 query with limit 5 returns two.
     */
    val entities = listOf(AppEntity(1, "c1", "Alice"), AppEntity(1, "c2", "Bob"), AppEntity(2, "n1", "shopping list"))
    /**
     * Order matters: a limit of 2 yields "coffee,gym".
     */
    var keywords = listOf("coffee", "gym", "train")
    val profiles = mapOf("diet" to listOf("vegetarian"))
    /** When set, search answers carry this bundle instead. */
    var rawSearchAnswer: Bundle? = null

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Extras are required here, and they are copied through a parcel so that the provider sees
        // only what another process would receive.
        val args = extras!!.crossProcess()
        // Every MemoryResponse reply travels under "memory_response" and is itself sent through a
        // parcel.
        fun answer(r: MemoryResponse<*>) = Bundle().apply { putParcelable("memory_response", r) }.crossProcess()
        val ok = { data: Any? -> answer(MemoryResponse(0, "ok", data)) }
        // Dispatches by method name. The two notification methods are only recorded. Keywords are
        // cut to "limit" and joined with commas, or returned as a list of plain strings for the
        // recommend query. An unknown profile key yields 404. Entities are filtered by type before
        // the limit is applied.
        return when (method) {
            "notifyUserAgreePrivacy", "terminateService" -> { told += method; ok(null) }
            "queryUserKeyword" -> ok(keywords.take(args.getInt("limit")).joinToString(","))
            // An older provider answers complex recommend queries with plain strings.
            "getComplexRecommendQuery" -> ok(ArrayList(keywords.take(args.getInt("limit"))))
            "queryUserProfileMemory" -> args.getString("profileKey")!!.let { key ->
                profiles[key]?.let { ok(UserProfileMemoryResult(key, it)) } ?: answer(MemoryResponse<Void>(404, "no profile $key"))
            }
            "getAppEntityByEntityType" ->
                ok(ArrayList(entities.filter { it.entityType == args.getInt("entityType") }.take(args.getInt("limit"))))
            "receiveNotificationData" -> {
                // Absent string keys read as null and absent ints as 0, so a call with only a
                // package and title records "pkg:title:null:0".
                told += "${args.getString("pkg")}:${args.getString("title")}:${args.getString("content")}:${args.getInt("flags")}"
                ok("stored")
            }
            "search", "globalAssistantSearch" -> rawSearchAnswer ?: run {
                // The query travels as JSON under "key_query_param" and is decoded with the entity
                // Gson.
                val q = getEntityGson().fromJson(args.getString("key_query_param"), QueryParam::class.java)
                // An entity matches if its content contains any query term, ignoring case, so
                // "alice" matches "Alice".
                val found = entities.filter { e -> q.query.any { e.content!!.contains(it.content, ignoreCase = true) } }
                Bundle().apply {
                    // Plain search wraps the matches in a SearchResponse, and global search wraps
                    // them with a fixed 20 in a GlobalAssistantSearchResponse.
                    putParcelable("search_result", if (method == "search") SearchResponse(0, "ok", SearchResult(found))
                        else GlobalAssistantSearchResponse(0, "ok", GlobalAssistantSearchEntityResult(found, 20)))
                }.crossProcess()
            }
            else -> if (method.endsWith("Intent")) {
                val params = args.getParcelable<Parcelable>("memoryIntentExecutorParams")
                // Records the params' toString and the question id, which is -1 when the caller
                // sent none.
                told += "$method $params ${args.getLong("questionId", -1)}"
                // The detail "done <method>" lets tests check which method ran.
                ok(IntentResult(0, "done $method", Empty()))
            } else null
        }
    }

    /**
     * onCreate must return true for the provider to be created; the cursor-based methods below are
     * unused and only return empty results.
     */
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.obderel.memorydata.personalcontext.EntityProvider"
        val COMPONENT = ComponentName("com.obderel.memorydata", "com.obderel.memorydata.EntityProvider")

        /** Installs the provider in the package manager and registers it for its authority. */
        fun install(context: Context): FakeEntityProvider {
            // Registering the ProviderInfo under COMPONENT lets the package manager resolve the
            // authority, and lets tests disable the provider through that component.
            shadowOf(context.packageManager).addOrUpdateProvider(ProviderInfo().apply {
                authority = AUTHORITY
                name = COMPONENT.className
                packageName = COMPONENT.packageName
            })
            // buildContentProvider(...).create(AUTHORITY) calls onCreate and binds this instance
            // to the authority, so resolver calls reach it.
            return Robolectric.buildContentProvider(FakeEntityProvider::class.java).create(AUTHORITY).get()
        }

        /**
         * Copies the bundle through a parcel, rewinds before reading, sets the class loader so
         * that the SDK's Parcelables can be read, and recycles the parcel even on failure.
         */
        fun Bundle.crossProcess(): Bundle {
            val p = Parcel.obtain()
            try {
                writeToParcel(p, 0)
                p.setDataPosition(0)
                return Bundle.CREATOR.createFromParcel(p).also { it.classLoader = FakeEntityProvider::class.java.classLoader }
            } finally {
                p.recycle()
            }
        }
    }
}
