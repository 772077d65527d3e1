package com.android.server.am;

/** Hook returned by BaseZswSystemServiceFactory.createZswActivityManagerService; no member of it is called yet. */
public interface IZswActivityManagerService {
}
