// Stand-in for the vendor capability kit (com.obderel.capabilitykit), not in any public registry:
// only the members the memory-data SDK calls.
package com.obderel.capabilitykit.entity.memory

import android.content.Context
import android.content.pm.PackageManager

enum class MemoryServiceStatus {
    AVAILABLE,
    DISABLED,
    NOT_FOUND,
}

/** Tells whether the memory-data app's entity provider is installed and enabled. */
object MemoryServiceChecker {
    private const val ENTITY_PROVIDER_AUTHORITY = "com.obderel.memorydata.personalcontext.EntityProvider"

    fun checkEntityProviderAvailable(context: Context): MemoryServiceStatus {
        val pm = context.packageManager
        val info = pm.resolveContentProvider(ENTITY_PROVIDER_AUTHORITY, PackageManager.MATCH_DISABLED_COMPONENTS)
            ?: return MemoryServiceStatus.NOT_FOUND
        val setting = pm.getComponentEnabledSetting(android.content.ComponentName(info.packageName, info.name))
        val enabled = when (setting) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> info.enabled && info.applicationInfo?.enabled != false
            else -> false
        }
        return if (enabled) MemoryServiceStatus.AVAILABLE else MemoryServiceStatus.DISABLED
    }
}
