package com.android.server.wm;

/** Hook returned by BaseZswSystemServiceFactory.createZswDragState; no member of it is called yet. */
public interface IZswDragState {
}
