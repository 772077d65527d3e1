// Stand-in for the vendor capability kit (com.obderel.capabilitykit), not in any public registry:
// only the members the memory-data SDK calls.
package com.obderel.capabilitykit.common

import android.content.Context

/** Where an intent runs: the caller's context and the id of the question it answers, if any. */
class DispatchContext(
    val context: Context,
    val questionId: Long? = null,
)
