package com.android.server.wm;

/** Hook returned by BaseZswSystemServiceFactory.createZswTaskDisplayArea; no member of it is called yet. */
public interface IZswTaskDisplayArea {
}
