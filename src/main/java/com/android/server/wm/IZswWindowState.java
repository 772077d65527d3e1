package com.android.server.wm;

/** Hook returned by BaseZswSystemServiceFactory.createZswWindowState; no member of it is called yet. */
public interface IZswWindowState {
}
