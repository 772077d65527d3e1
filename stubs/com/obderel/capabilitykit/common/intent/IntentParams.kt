// Stand-in for the vendor capability kit (com.obderel.capabilitykit), not in any public registry:
// only the members the memory-data SDK calls.
package com.obderel.capabilitykit.common.intent

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** Parameters of an intent; the ones the memory-data app executes travel as Parcelables. */
interface IntentParams

@Parcelize
data class PCSearchAppEntityParams(val query: String) : IntentParams, Parcelable

@Parcelize
data class PCAppFcEntitySearchParams(val query: String) : IntentParams, Parcelable

@Parcelize
data class PCGlobalSearchParams(val query: String) : IntentParams, Parcelable

@Parcelize
data class PCCommonGlobalSearchParams(val query: String) : IntentParams, Parcelable

@Parcelize
data class PCIntentGlobalSearchParams(val query: String) : IntentParams, Parcelable

@Parcelize
data class PCPersonalContextFetchParams(val query: String) : IntentParams, Parcelable

@Parcelize
data class PCPersonalContextSearchParams(val query: String) : IntentParams, Parcelable

@Parcelize
data class RCSearchParams(val query: String) : IntentParams, Parcelable
