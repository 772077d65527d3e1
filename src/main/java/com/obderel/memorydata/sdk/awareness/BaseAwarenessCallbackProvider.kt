/*
 * Receives persistent awareness callbacks from other processes through ContentProvider.call and
 * turns them into onFeatureEvent or onContextEvent calls on a subclass, while query, insert,
 * update, delete and getType do nothing. A call passes three gates in order: the method name must
 * match, the calling uid must map to an allowed package, and extras must carry a
 * PersistentAwarenessCallback. dispatchCallback then picks the handler from the target type. Every
 * outcome goes back as a result Bundle built by PersistentAwarenessContract.
 */
package com.obderel.memorydata.sdk.awareness

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import com.obderel.memorydata.sdk.utils.MLogger

abstract class BaseAwarenessCallbackProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        MLogger.i(TAG, "callback provider onCreate")
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int {
        return 0
    }

    /**
     * The checks run before any payload is read, so a caller that is not allowed never reaches the
     * subclass handlers. Each rejection returns a result Bundle with a code and a message instead
     * of throwing across the binder.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        MLogger.i(TAG, "callback provider call method=$method")
        if (method != "persistent_awareness_callback") {
            MLogger.w(TAG, "callback provider unknown method=$method")
            return PersistentAwarenessContract.resultBundle(
                405,
                "unknown method=$method",
            )
        }
        if (!validateAwarenessProviderCaller()) {
            MLogger.w(TAG, "callback provider caller is not allowed")
            return PersistentAwarenessContract.resultBundle(
                402,
                "caller is not allowed",
            )
        }
        // A null extras Bundle and a null result from getParcelableCompat both lead to the same
        // missing-callback result with code 405.
        val callback = extras?.let {
            with(PersistentAwarenessContract) { it.getParcelableCompat(
                "callback",
                PersistentAwarenessCallback::class.java,
            ) }
        } ?: run {
            MLogger.w(TAG, "callback provider callback is missing")
            return PersistentAwarenessContract.resultBundle(
                405,
                "callback is missing",
            )
        }
        // An exception from a subclass handler is caught and logged, and its message goes back in
        // a code 400 result instead of propagating out of call.
        return runCatching {
            MLogger.i(
                TAG,
                "dispatch callback subscriptionId=${callback.subscriptionId} target=${callback.target.targetType}/${callback.target.targetName}",
            )
            dispatchCallback(callback)
        }.getOrElse { throwable ->
            MLogger.e(TAG, "callback provider dispatch failed", throwable)
            PersistentAwarenessContract.resultBundle(
                400,
                throwable.message,
            )
        }
    }

    abstract fun onFeatureEvent(
        subscriptionId: String,
        featureName: String,
        oldValue: Any?,
        newValue: Any?,
        extras: Bundle?,
    )

    abstract fun onContextEvent(
        subscriptionId: String,
        eventName: String,
        extras: Bundle?,
    )

    // Accepts the own package, the host app, or any package signed like either of them.
    protected open fun validateAwarenessProviderCaller(): Boolean {
        val currentContext = context ?: return false
        val callingUid = Binder.getCallingUid()
        // A shared uid can map to several packages, and the caller passes if any one of them
        // matches. An unknown uid gives an empty list and so a rejection.
        val packages = currentContext.packageManager.getPackagesForUid(callingUid).orEmpty()
        val allowed = packages
            .any { callingPackage ->
                callingPackage == currentContext.packageName ||
                    callingPackage == "com.larus.nova" ||
                    hasSameSignature(callingPackage, "com.larus.nova") ||
                    hasSameSignature(callingPackage, currentContext.packageName)
            }
        MLogger.i(
            TAG,
            "validate callback caller uid=$callingUid allowed=$allowed packages=${packages.joinToString()}",
        )
        return allowed
    }

    private fun dispatchCallback(callback: PersistentAwarenessCallback): Bundle {
        // The class loader is set before any read so the payload can unparcel values whose classes
        // live in this app's loader.
        callback.payload.classLoader = javaClass.classLoader
        return when (callback.target.targetType) {
            AwarenessTargetType.FEATURE -> {
                // keySet() forces the nested Bundle to unparcel right away with the loader just
                // set, rather than later when the subclass first reads it.
                val extras = callback.payload.getBundle("extras")?.apply {
                    classLoader = this@BaseAwarenessCallbackProvider.javaClass.classLoader
                    keySet()
                }
                onFeatureEvent(
                    subscriptionId = callback.subscriptionId,
                    featureName = callback.target.targetName,
                    oldValue = callback.payload.get("old_value"),
                    newValue = callback.payload.get("new_value"),
                    extras = extras,
                )
                PersistentAwarenessContract.successBundle()
            }

            AwarenessTargetType.EVENT -> {
                // This uses the same early unparcelling as the feature branch, and context events
                // carry no old or new value.
                val extras = callback.payload.getBundle("extras")?.apply {
                    classLoader = this@BaseAwarenessCallbackProvider.javaClass.classLoader
                    keySet()
                }
                onContextEvent(
                    subscriptionId = callback.subscriptionId,
                    eventName = callback.target.targetName,
                    extras = extras,
                )
                PersistentAwarenessContract.successBundle()
            }

            else -> {
                // Any other targetType returns code 405 without calling either handler.
                MLogger.w(TAG, "unknown callback targetType=${callback.target.targetType}")
                PersistentAwarenessContract.resultBundle(
                    405,
                    "unknown targetType=${callback.target.targetType}",
                )
            }
        }
    }

    /**
     * checkSignatures compares the signing certificates of the two packages. An exception, or any
     * result other than SIGNATURE_MATCH such as an uninstalled package, counts as no match.
     */
    private fun hasSameSignature(packageName: String, trustedPackage: String): Boolean {
        val currentContext = context ?: return false
        return runCatching {
            currentContext.packageManager.checkSignatures(packageName, trustedPackage) ==
                PackageManager.SIGNATURE_MATCH
        }.getOrDefault(false)
    }

    private companion object {
        private const val TAG: String = "AwarenessCallbackProvider"
    }
}
