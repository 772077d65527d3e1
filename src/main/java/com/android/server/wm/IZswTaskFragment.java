package com.android.server.wm;

/** Hook returned by BaseZswSystemServiceFactory.createZswTaskFragment; no member of it is called yet. */
public interface IZswTaskFragment {
}
