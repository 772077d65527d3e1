package com.android.server.am;

/** Hook returned by BaseZswSystemServiceFactory.createZswAppErrors; no member of it is called yet. */
public interface IZswAppErrors {
}
