/*
 * Builds one process-wide set of extension objects, each requested once from ExtImplFactory when
 * the singleton is first created. For every interface the constructor asks the factory for an
 * implementation, passing the Context as the only argument where arguments are passed. When the
 * factory returns null, it substitutes an instance that uses the interface's default methods. The
 * getters therefore return non-null objects, and callers need no null checks.
 */
package com.android.internal.telephony;

import android.content.Context;

import com.android.internal.telephony.intercept.IExtIntercept;
import com.android.internal.telephony.modemexception.IExtModemException;
import com.android.internal.telephony.notification.IExtNotification;
import com.android.internal.telephony.util.ExtImplFactory;
import com.android.telephony.Rlog;

public class ExtImplManager {
    private static final String TAG = "ExtImplManager";

    public static final int INTERCEPTED_BY_NODISTURB = 2014;

    private IExtIntercept mExtIntercept;

    private IExtModemException mExtModemException;

    private IExtNotification mExtNotification;

    private IExtLocaleTracker mExtLocaleTracker;

    private Context mContext;

    private static volatile ExtImplManager sInstance;

    private static final IExtLocaleTracker DEFAULT_EXT_LOCALE_TRACKER = new IExtLocaleTracker() {};

    /**
     * Double-checked locking: because the field is volatile, the unlocked first check sees only a
     * fully built instance. The second check, made under the class lock, stops two racing threads
     * from each building a manager. Only the Context from the first call is kept, and contexts
     * passed later are ignored.
     */
    public static ExtImplManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ExtImplManager.class) {
                if (sInstance == null) {
                    sInstance = new ExtImplManager(context);
                }
            }
        }
        return sInstance;
    }

    public IExtIntercept getIExtIntercept() {
        return mExtIntercept;
    }

    public IExtModemException getIExtModemException() {
        return mExtModemException;
    }

    public IExtNotification getIExtNotification() {
        return mExtNotification;
    }

    public IExtLocaleTracker getIExtLocaleTracker() {
        return mExtLocaleTracker;
    }

    private ExtImplManager(Context context) {
        mContext = context;

        // One array is reused for every lookup that takes the Context, and it is refilled before
        // each later lookup.
        Object args[] = new Object[1];
        args[0] = context;

        mExtIntercept = (IExtIntercept) ExtImplFactory.getImpl(IExtIntercept.class, args);

        if (mExtIntercept == null) {
            Rlog.w(TAG, "create default IExtIntercept instance!");
            mExtIntercept = new IExtIntercept() {};
        }

        args[0] = mContext;
        mExtModemException =
                (IExtModemException) ExtImplFactory.getImpl(IExtModemException.class, args);
        if (mExtModemException == null) {
            Rlog.w(TAG, "create default IExtModemException instance!");
            mExtModemException = new IExtModemException() {};
        }

        // Unlike the other three lookups, this one passes no arguments to the factory.
        mExtNotification =
                (IExtNotification) ExtImplFactory.getImpl(IExtNotification.class);
        if (mExtNotification == null) {
            Rlog.w(TAG, "create default IExtNotification instance!");
            mExtNotification = new IExtNotification() {};
        }

        args[0] = mContext;
        mExtLocaleTracker =
                (IExtLocaleTracker) ExtImplFactory.getImpl(IExtLocaleTracker.class, args);
        if (mExtLocaleTracker == null) {
            Rlog.w(TAG, "create default IExtLocaleTracker instance!");
            // The fallback locale tracker is one shared static instance rather than a fresh
            // anonymous object.
            mExtLocaleTracker = DEFAULT_EXT_LOCALE_TRACKER;
        }
    }
}
