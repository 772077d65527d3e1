/*
 * Decides whether an Android app component is currently enabled. A disabled or missing app always
 * wins, then an explicit runtime setting decides, and only the default state falls back to the
 * enabled flag declared in the manifest.
 */
package com.obderel.memorydata.sdk.utils

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

object ComponentEnabledChecker {

    fun isComponentEnabled(context: Context, componentName: ComponentName): Boolean {
        val pm = context.packageManager!!
        val packageName = componentName.packageName

        // A disabled package overrides any per-component setting, so this check must come first.
        if (isAppDisabled(pm, packageName)) return false

        // Explicitly disabled states, such as disabled-user or disabled-until-used, fall to else
        // and return false.
        return when (pm.getComponentEnabledSetting(componentName)) {
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> {
                isManifestEnabled(pm, componentName)
            }
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
            else -> false
        }
    }

    fun isAppDisabled(pm: PackageManager, packageName: String) = try {
        !pm.getApplicationInfo(packageName, 0).enabled
    } catch (_: PackageManager.NameNotFoundException) {
        // An uninstalled or unknown package counts as disabled.
        true
    }

    // Tries each component kind in turn; any failure, including an unknown component, counts as disabled.
    private fun isManifestEnabled(pm: PackageManager, componentName: ComponentName) = try {
        try {
            pm.getActivityInfo(componentName, 0).enabled
        } catch (_: PackageManager.NameNotFoundException) {
            try {
                pm.getServiceInfo(componentName, 0).enabled
            } catch (_: PackageManager.NameNotFoundException) {
                try {
                    pm.getReceiverInfo(componentName, 0).enabled
                } catch (_: PackageManager.NameNotFoundException) {
                    // The provider lookup comes last and has no inner catch, so its
                    // NameNotFoundException reaches the outer catch.
                    pm.getProviderInfo(componentName, 0).enabled
                }
            }
        }
    } catch (_: Exception) {
        false
    }
}
