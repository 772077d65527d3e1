/*
 * Abstract contract for a component that is set up with the activity manager service through init
 * and then receives reports from the window and activity manager paths. The reports cover app
 * lifecycle, per-app resource counts, memory pressure and the top app. Only signatures are
 * declared here; what each report does, and what the boolean results mean, is left to the
 * implementing class.
 */
package com.android.server.wm;

import android.os.IBinder;

import com.android.server.am.ActivityManagerService;
import com.android.server.am.PendingIntentController;

import java.util.ArrayList;

public abstract class DefendManagerInternal {

    public abstract void init(ActivityManagerService amsService);

    public abstract void reportAppForeground(int uid);

    public abstract boolean reportAppDied(String packageName);

    public abstract boolean reportOnePixelActivityFind(String callingPackage, IBinder token);

    public abstract boolean reportActivityRecordCountChange(Task task);

    public abstract void reportActivityRecordCountChangeForSpecialApp(Task task);

    public abstract void reportActivityCountChange(WindowProcessController app);

    public abstract void reportConnectionRecordsExceedsMax(String pkgName);

    public abstract void reportProcBroadcastCountChange(int senderPid, int count);

    public abstract void reportBroadcastCountchange(ArrayList<?> receiverSet);

    public abstract void reportPendingIntentRecordCountchange(PendingIntentController pendingIntentController);

    public abstract void reportLowMemPressure(int oomAdjLevel);

    public abstract void checkMemWhenBackground(int state);

    public abstract void showForbidTipMessage();

    public abstract void reportObserversExceedsMax(int pid);

    public abstract void recordTopApp(Object mProcessRecord, String packageName);
}
