package com.android.server.wm;

/** Hook returned by BaseZswSystemServiceFactory.createZswRootWindowContainer; no member of it is called yet. */
public interface IZswRootWindowContainer {
}
