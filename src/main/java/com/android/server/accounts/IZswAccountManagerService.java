package com.android.server.accounts;

/** Hook returned by BaseZswSystemServiceFactory.createZswAccountManagerService; no member of it is called yet. */
public interface IZswAccountManagerService {
}
