package com.android.server.am;

/** Hook returned by BaseZswSystemServiceFactory.createZswBroadcastController; no member of it is called yet. */
public interface IZswBroadcastController {
}
