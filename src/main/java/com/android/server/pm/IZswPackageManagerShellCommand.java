package com.android.server.pm;

/** Hook returned by BaseZswSystemServiceFactory.createZswPackageManagerShellCommand; no member of it is called yet. */
public interface IZswPackageManagerShellCommand {
}
