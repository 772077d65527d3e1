/*
 * Dexopt hooks whose defaults do nothing, report disabled, and return the same instance from
 * initialize so calls can chain.
 */
package com.android.server.pm;

import android.content.Context;

import com.android.server.art.ArtManagerLocal;

public interface ISparkDexoptManager {

    default ISparkDexoptManager initialize(Context context, ArtManagerLocal artManager) {
        return this;
    }
    default void systemReady(boolean onlyCore) {}
    default boolean isEnabled() { return false; }
}
