/*
 * Single-method query that answers yes or no for a package name.
 */
package com.android.server.resmng;

public interface IIOFeatureConfig {
    boolean isPtePreloadPkg(String pkgName);
}
