/*
 * Holds one assistant search response so it can cross process boundaries as a Parcelable: a code,
 * a message, up to five optional result sections and an extra JSON string. The Parcel constructor
 * reads the fields in exactly the order writeToParcel writes them, so adding or moving a field
 * means changing both together. Extras live as one serialized JSON object string that addExtra,
 * getExtra and removeExtra re-parse on each call, with the parse wrapped in runSafely.
 */
package com.obderel.memorydata.sdk.entity.global

import android.os.Parcel
import android.os.Parcelable
import com.obderel.memorydata.sdk.runSafely
import org.json.JSONException
import org.json.JSONObject

/**
 * @description: global assistant search response
 **/
data class GlobalAssistantSearchResponse(
    var code: Int, // response code
    var message: String, // response message
    var entityResult: GlobalAssistantSearchEntityResult? = null, // entity result
    var kgResult: GlobalAssistantSearchKgResult? = null, // knowledge graph result
    var domainResult: GlobalAssistantSearchDomainResult? = null, // domain result
    var memoryResult: GlobalAssistantSearchMemoryResult? = null, // memory result
    var proactiveRecommendationResult: ProactiveRecommendationSearchResult? = null, // proactive recommendation result
    var extra: String? = null // extra data as a JSON object string
): Parcelable {

    /**
     * A null message in the parcel becomes an empty string, while a null section or extra stays
     * null; each section is read with its own class's loader.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readParcelable(GlobalAssistantSearchEntityResult::class.java.classLoader),
        parcel.readParcelable(GlobalAssistantSearchKgResult::class.java.classLoader),
        parcel.readParcelable(GlobalAssistantSearchDomainResult::class.java.classLoader),
        parcel.readParcelable(GlobalAssistantSearchMemoryResult::class.java.classLoader),
        parcel.readParcelable(ProactiveRecommendationSearchResult::class.java.classLoader),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeString(message)
        parcel.writeParcelable(entityResult, flags)
        parcel.writeParcelable(kgResult, flags)
        parcel.writeParcelable(domainResult, flags)
        parcel.writeParcelable(memoryResult, flags)
        parcel.writeParcelable(proactiveRecommendationResult, flags)
        parcel.writeString(extra)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up the creator through the static CREATOR name, so the companion must keep
     * that name.
     */
    companion object CREATOR : Parcelable.Creator<GlobalAssistantSearchResponse> {
        override fun createFromParcel(parcel: Parcel): GlobalAssistantSearchResponse {
            return GlobalAssistantSearchResponse(parcel)
        }

        override fun newArray(size: Int): Array<GlobalAssistantSearchResponse?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * add extra data
     *
     * @param key data key
     * @param value data value
     */
    @Throws(JSONException::class)
    fun addExtra(key: String, value: Any) {
        // A null or empty extra, or a parse that runSafely turns into null, starts a fresh object
        // and drops the old text; for example, extra = null followed by addExtra("a", 1) gives
        // {"a":1}.
        val currentExtra = if (!extra.isNullOrEmpty()) runSafely { JSONObject(extra ?: "") } ?: JSONObject() else JSONObject()
        currentExtra.put(key, value)
        // The whole object is serialized again after each put, so extra always holds the complete
        // current map.
        extra = currentExtra.toString()
    }

    /**
     * get extra data
     *
     * @param key data key
     * @return data value
     */
    fun getExtra(key: String): Any? {
        // A null or empty extra returns null without parsing, and opt also gives null for a key
        // that is absent.
        return if (!extra.isNullOrEmpty()) {
            runSafely {
                JSONObject(extra).opt(key)
            }
        } else null
    }

    /**
     * remove extra data
     *
     * @param key data key
     */
    fun removeExtra(key: String) {
        // With no extras this does nothing; extra is rewritten only after the parse and removal
        // succeed inside the block.
        if (!extra.isNullOrEmpty()) {
            runSafely {
                val jsonObject = JSONObject(extra)
                jsonObject.remove(key)
                extra = jsonObject.toString()
            }
        }
    }
}
