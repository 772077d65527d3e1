/*
 * Nests an interface whose extraStopCheck receives a package state, package name, flags and
 * intent, and returns a Pair of two Booleans to its caller.
 */
package com.android.server.pm.resolution;

import android.content.Intent;
import android.util.Pair;

import com.android.server.pm.pkg.PackageStateInternal;

public interface IZswComponentResolver {
    public interface IZswMimeGroupsAwareIntentResolverInner {
        Pair<Boolean, Boolean> extraStopCheck(PackageStateInternal setting, String packageName, int flags, Intent intent);
    }
}
