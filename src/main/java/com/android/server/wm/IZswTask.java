package com.android.server.wm;

/** Hook returned by BaseZswSystemServiceFactory.createZswTask; no member of it is called yet. */
public interface IZswTask {
}
