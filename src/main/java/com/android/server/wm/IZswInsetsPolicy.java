package com.android.server.wm;

/** Hook returned by BaseZswSystemServiceFactory.createZswInsetsPolicy; no member of it is called yet. */
public interface IZswInsetsPolicy {
}
