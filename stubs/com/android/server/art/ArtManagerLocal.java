/*
 * Stand-in for com.android.server.art.ArtManagerLocal of the ART module, which android-all does
 * not hold. com.android.server names it only as a parameter type
 * (pm/ISparkDexoptManager.initialize) and calls no member of it.
 */
package com.android.server.art;

public class ArtManagerLocal {
}
