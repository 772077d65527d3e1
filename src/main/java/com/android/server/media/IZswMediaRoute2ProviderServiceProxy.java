/*
 * One hook receiving the component whose binding died and returning a boolean.
 */
package com.android.server.media;

import android.content.ComponentName;

public interface IZswMediaRoute2ProviderServiceProxy {
    boolean onBindingDiedInternal(ComponentName componentName);
}
