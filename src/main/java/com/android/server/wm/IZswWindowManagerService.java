package com.android.server.wm;

/** Hook returned by BaseZswSystemServiceFactory.createZswWindowManagerService; no member of it is called yet. */
public interface IZswWindowManagerService {
}
