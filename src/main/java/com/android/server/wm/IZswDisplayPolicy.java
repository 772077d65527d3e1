package com.android.server.wm;

/** Hook returned by BaseZswSystemServiceFactory.createZswDisplayPolicy; no member of it is called yet. */
public interface IZswDisplayPolicy {
}
