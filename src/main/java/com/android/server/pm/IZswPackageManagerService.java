package com.android.server.pm;

/** Hook returned by BaseZswSystemServiceFactory.createZswPackageManagerService; no member of it is called yet. */
public interface IZswPackageManagerService {
}
