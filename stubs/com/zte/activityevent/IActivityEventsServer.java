// Stand-in for the vendor activity-events service AIDL (com.zte.activityevent). Minimal form:
// the audio recording notifier only holds a field of this type. The window-manager part of the
// sources (ZTEActivityEventsService) needs the full interface.
package com.zte.activityevent;

import android.os.IInterface;

public interface IActivityEventsServer extends IInterface {
}
