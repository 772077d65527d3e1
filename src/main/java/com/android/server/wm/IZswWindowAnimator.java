package com.android.server.wm;

/** Hook returned by BaseZswSystemServiceFactory.createZswWindowAnimator; no member of it is called yet. */
public interface IZswWindowAnimator {
}
