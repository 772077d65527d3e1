package com.android.server.wm;

/** Hook returned by BaseZswSystemServiceFactory.createZswInputMonitor; no member of it is called yet. */
public interface IZswInputMonitor {
}
