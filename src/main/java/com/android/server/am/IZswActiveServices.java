package com.android.server.am;

/** Hook returned by BaseZswSystemServiceFactory.createZswActiveServices; no member of it is called yet. */
public interface IZswActiveServices {
}
