package com.android.server.am;

/** Hook returned by BaseZswSystemServiceFactory.createZswActivityManagerConstants; no member of it is called yet. */
public interface IZswActivityManagerConstants {
}
