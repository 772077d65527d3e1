/*
 * Describes an action by its id, its name, an optional map of input parameters and a result count,
 * and moves it through a Parcel one field at a time. When Gson reads or writes it, actionId maps
 * to the JSON key "id".
 */
package com.obderel.memorydata.sdk.entity.search

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * 描述Action的数据结构体
 * @property actionId action的id值
 * @property actionName action的名称
 * @property inputParams 每项为<INPUT_KEY,TOKEN>
 * @property searchResultCount 搜索结果总数
 */
data class QuAction(
    @SerializedName("id")
    val actionId: Int,
    val actionName: String,
    val inputParams: Map<String, ParamItem>?,
    var searchResultCount: Int = 0
) : Parcelable {
    /**
     * Reads in the exact order writeToParcel writes: int, string, map, int. A null name becomes an
     * empty string, and a null map stays null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readHashMap(QuAction::class.java.classLoader) as Map<String, ParamItem>?,
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(actionId)
        parcel.writeString(actionName)
        parcel.writeMap(inputParams)
        parcel.writeInt(searchResultCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<QuAction> {
        override fun createFromParcel(parcel: Parcel): QuAction {
            return QuAction(parcel)
        }

        override fun newArray(size: Int): Array<QuAction?> {
            return arrayOfNulls(size)
        }
    }
}
