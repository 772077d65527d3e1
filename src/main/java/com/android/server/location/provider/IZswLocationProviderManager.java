/*
 * Callbacks for a location registration being added or removed, each given the package, uid and
 * attribution tag.
 */
package com.android.server.location.provider;

public interface IZswLocationProviderManager {
    void onRegistrationAdded(String packageName, int uid, String attributionTag);
    void onRegistrationRemoved(String packageName, int uid, String attributionTag);
}
