/*
 * Extension contract the autofill manager service calls for an SMS client's lifecycle, for focus
 * entering and leaving a view by autofill id, and for dump output. With no default bodies,
 * implementers must supply each method.
 */
package com.android.server.autofill;

import android.content.ComponentName;
import android.pico.utils.IExtBase;
import android.view.autofill.AutofillId;
import android.view.autofill.IObricAutofillManagerClient;

import com.android.internal.os.IResultReceiver;

import java.io.PrintWriter;

public interface IExtAutofillManagerService extends IExtBase {
    void addSmsClient(IObricAutofillManagerClient client,
                      IResultReceiver receiver,
                      ComponentName componentName);

    void dump(PrintWriter pw);

    void removeSmsClient(int flags);

    void viewEntered(AutofillId id, int flags);

    void viewExited(AutofillId id, int flags1, boolean  flags2);
}
