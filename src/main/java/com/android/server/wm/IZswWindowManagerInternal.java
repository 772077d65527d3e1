package com.android.server.wm;

/** Hook returned by BaseZswSystemServiceFactory.createZswWindowManagerInternal; no member of it is called yet. */
public interface IZswWindowManagerInternal {
}
