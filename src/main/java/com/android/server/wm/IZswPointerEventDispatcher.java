package com.android.server.wm;

/** Hook returned by BaseZswSystemServiceFactory.createZswPointerEventDispatcher; no member of it is called yet. */
public interface IZswPointerEventDispatcher {
}
