package com.android.server.wm;

/** Hook returned by BaseZswSystemServiceFactory.createZswKeyGuardController; no member of it is called yet. */
public interface IZswKeyGuardController {
}
