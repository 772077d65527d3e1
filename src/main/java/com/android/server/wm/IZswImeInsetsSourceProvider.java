package com.android.server.wm;

/** Hook returned by BaseZswSystemServiceFactory.createZswImeInsetsSourceProvider; no member of it is called yet. */
public interface IZswImeInsetsSourceProvider {
}
