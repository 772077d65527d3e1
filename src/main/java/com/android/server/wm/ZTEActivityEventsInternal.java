package com.android.server.wm;

/**
 * Local-service side of the activity-events service: the window manager reports activity events
 * here, and ZTEActivityEventsService hands them on to its registered callbacks.
 */
public abstract class ZTEActivityEventsInternal {
    public abstract void notifyActivityEvent(int eventType, int userId, int reserved,
            ActivityRecord activity, int rootTaskId);
}
