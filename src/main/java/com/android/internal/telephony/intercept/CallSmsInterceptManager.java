package com.android.internal.telephony.intercept;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import bytedanceos.util.MultiSimAdapter;

import com.android.internal.telephony.Connection;
import com.obderel.security.nodisturbapi.ICallSmsIntercept;
import com.obderel.security.nodisturbapi.ISmsInterceptCallback;
import com.obderel.security.nodisturbapi.InterceptResult;
import com.obderel.security.nodisturbapi.SmsData;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Util class to bind to service for intercepting calls and sms.
 *
 */
public class CallSmsInterceptManager {
    private static final String TAG = "CallSmsInterceptManager";

    /**
     * This is volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile CallSmsInterceptManager sInstance;

    private static final ComponentName INTERCEPT_SERVICE_COMPONENT =
            new ComponentName(
                    "com.obderel.security",
                    "com.obderel.securitycenter.nodisturb.service.CallSmsInterceptService");

    /**
     * Bind state moves from UNBIND to BINDING on a bind attempt and to BOUND on connection. It
     * returns to UNBIND on disconnect, on manual unbind, or when retries run out. Changes are made
     * under mBindStateGuard.
     */
    private static final int BIND_STATE_UNBIND = 0;
    private static final int BIND_STATE_BINDING = 1;
    private static final int BIND_STATE_BOUND = 2;

    /**
     * A BINDING state older than this many milliseconds counts as stale, so a new bind attempt may
     * start.
     */
    private static final long BINDING_WAIT_TIME = 1000;

    private volatile ICallSmsIntercept mInterceptService;
    private Context mContext;
    /**
     * These are the waits in milliseconds before each retry after bindService returns false. Five
     * retries wait 1+5+10+20+40 = 76 seconds in total before giving up.
     */
    private static final long[] RETRY_DELAY = {1000, 5000, 10000, 20000, 40000};
    private static final int MAX_RETRY_COUNT = RETRY_DELAY.length;
    private volatile int mRetryCount = 0;
    /**
     * Set by unbindService so that onServiceDisconnected does not schedule a rebind. Each bind
     * attempt clears it.
     */
    private volatile boolean mIsUnbindByManual = false;
    private volatile int mBindState = BIND_STATE_UNBIND;
    private volatile long mStartBindTime = 0L;
    private Object mBindStateGuard = new Object();

    private static final long DELAY_REBIND_TIME = 500L;

    public static final int CHECK_TYPE_CALL_ALL = 7;

    public static final int CHECK_TYPE_SMS_ALL = 25;

    
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // State and binder change together under the guard, so bind and unbind decisions see a
            // matching pair.
            synchronized (mBindStateGuard) {
                mBindState = BIND_STATE_BOUND;
                mInterceptService = ICallSmsIntercept.Stub.asInterface(service);
            }
            // A successful connection restores the full retry budget.
            mRetryCount = 0;
            Log.d(TAG, "onServiceConnected success");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mBindStateGuard) {
                mBindState = BIND_STATE_UNBIND;
                mInterceptService = null;
            }
            // A manual unbind suppresses the automatic rebind.
            if (mIsUnbindByManual) {
                return;
            }
            Log.w(TAG, "onServiceDisconnected, try to bind intercept service again after delay " +
                    DELAY_REBIND_TIME);
            // The rebind is posted to the main looper. bindInterceptService skips it if the state
            // is already BOUND or a recent BINDING is in progress.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    bindInterceptService();
                }
            }, DELAY_REBIND_TIME);
        }
    };

    private CallSmsInterceptManager(Context context) {
        // The application context is kept so the singleton does not hold a shorter-lived context.
        mContext = context.getApplicationContext();
        // The first getInstance call starts the bind. Calls made before the connection completes
        // see a null service.
        bindInterceptService();
    }

    /**
     * Only the first context passed is used. Later calls return the same instance whatever context
     * they pass.
     */
    public static CallSmsInterceptManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (CallSmsInterceptManager.class) {
                if (sInstance == null) {
                    sInstance = new CallSmsInterceptManager(context);
                }
            }
        }
        return sInstance;
    }

    private void bindInterceptService() {
        if (mContext == null) {
            Log.e(TAG, "bindInterceptService failed, context is null");
            return;
        }
        long startTime =  System.currentTimeMillis();
        synchronized (mBindStateGuard) {
            // Skip if already bound, or if a bind began less than BINDING_WAIT_TIME ago. Example:
            // a bind started at t=0 blocks new attempts until t=1000 ms. After that, a new attempt
            // replaces the stale BINDING.
            if (mBindState == BIND_STATE_BOUND ||
                    (mBindState == BIND_STATE_BINDING
                    && ((startTime - mStartBindTime) < BINDING_WAIT_TIME))) {
                Log.w(TAG, "no need bindInterceptService, bind state is " + mBindState);
                return;
            }
            mBindState = BIND_STATE_BINDING;
            mStartBindTime = startTime;
        }
        // bindInternal runs outside the lock. The connection callbacks arrive later and take the
        // lock themselves.
        bindInternal();
    }

    private void bindInternal() {
        // Cleared so that a later disconnect rebinds again.
        mIsUnbindByManual = false;
        Intent intent = new Intent();
        intent.setComponent(INTERCEPT_SERVICE_COMPONENT);
        // False means the bind request itself was refused. The connection callbacks only follow a
        // true result.
        if(!mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "bindInterceptService failed, retry bind");
            retryBindService();
        } else {
            Log.d(TAG, "bindInterceptService success");
        }
    }

    /**
     * It's user manual unbind service.
     */
    public void unbindService() {
        // Only a BOUND state is unbound. While BINDING this returns without calling unbindService.
        synchronized (mBindStateGuard) {
            if (mBindState != BIND_STATE_BOUND) {
                Log.d(TAG, "no need unbindInterceptService, bind state is " + mBindState);
                return;
            }
            mBindState = BIND_STATE_UNBIND;
            mInterceptService = null;
        }
        if (mContext != null) {
            mContext.unbindService(mServiceConnection);
            mIsUnbindByManual = true;
        }
    }

    private void retryBindService() {
        // The count is post-incremented. The first failure moves it from 0 to 1 and waits
        // RETRY_DELAY[0] = 1000 ms. The sixth failure finds 5 == MAX_RETRY_COUNT and gives up.
        if (mRetryCount++ < MAX_RETRY_COUNT) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Retries call bindInternal directly, skipping the BINDING age check in
                    // bindInterceptService.
                    bindInternal();
                }
            }, RETRY_DELAY[mRetryCount - 1]);
        } else {
            Log.e(TAG, "Bind service failed, retry count: " + mRetryCount);
            synchronized (mBindStateGuard) {
                // The state returns to UNBIND so that a later check call can start a new bind.
                mBindState = BIND_STATE_UNBIND;
            }
        }
    }

    /**
     * Call this function when receive an incoming call or make an outgoing call to check whether should intercept the call. <br/>
     * You should provide an implementation of {@link CallInterceptCallback} to get the result.
     * @param phoneNumber phone number of the call
     * @param interceptCallback callback to receive the result
     *
     * @return true when a checking task is submitted, otherwise false.
     */
    public boolean checkAllCallInterceptAsync(String phoneNumber, CallInterceptCallback interceptCallback) {
        // When unbound, this starts a bind and returns false. The request is not queued, so the
        // caller must treat the call as unchecked or try again.
        if (mInterceptService == null) {
            Log.e(TAG, "checkCallInterceptAsync failed, intercept service is not bound");
            bindInterceptService();
            return false;
        }
        // An empty number is rejected as well as a null one.
        if (phoneNumber == null || phoneNumber.isEmpty() || interceptCallback == null) {
            Log.e(TAG, "checkCallInterceptAsync failed, invalid input");
            return false;
        }
        return checkCallInterceptAsync(phoneNumber, CHECK_TYPE_CALL_ALL, interceptCallback);
    }

    /**
     * Call this function when receive an incoming call or make an outgoing call to check whether should intercept the call. <br/>
     * @param phoneNumber phone number of the call
     * @param callType check type flags
     * @param interceptCallback callback to receive the result
     *
     * @return true when a checking task is submitted, otherwise false.
     */
    private boolean checkCallInterceptAsync(String phoneNumber, int callType, CallInterceptCallback interceptCallback) {
        // The verdict arrives later on the callback. True only means the request reached the
        // service.
        ICallSmsIntercept service = mInterceptService;
        if (service == null) {
            Log.e(TAG, "checkCallInterceptAsync failed, intercept service is not bound");
            return false;
        }
        try {
            service.shouldInterceptCallAsync(phoneNumber,
                    callType, interceptCallback);
        } catch (RemoteException e) {
            Log.e(TAG, "checkCallInterceptAsync failed, " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Call this function when an incoming call has been really rejected, then the intercept result can
     * be recorded for user to check. <br/>
     * @param conn The connection of intercepted call
     * @param ret The intercept result of the call
     */
    public void recordInterceptedCall(Connection conn, InterceptResult ret) {
        ICallSmsIntercept service = mInterceptService;
        if (service == null) {
            Log.e(TAG, "recordInterceptedCall failed, intercept service is not bound");
            return;
        }
        // The call and its phone must exist because the slot comes from the phone's subscription
        // id.
        if (ret == null || conn == null || conn.getCall() == null || conn.getCall().getPhone() == null) {
            Log.e(TAG, "recordInterceptedCall failed, invalid input");
            return;
        }
        // The service records by SIM slot, not subscription id. A subscription with no valid slot
        // is not recorded.
        int slotId = MultiSimAdapter.sub2Slot(conn.getCall().
                getPhone().getSubId());
        if (!MultiSimAdapter.isValidSlotId(slotId)) {
            Log.e(TAG, "recordInterceptedCall failed, slotId is invalid");
            return;
        }
        try {
            Log.i(TAG, "recordInterceptedCall, slotId="+slotId+", result="+ret);
            service.saveInterceptedCall(conn.getAddress(), slotId, ret);
        } catch (RemoteException e) {
            Log.e(TAG, "recordInterceptedCall failed, " + e.getMessage());
        }
    }

    /**
     * Call this function when receive an incoming sms to check whether should intercept it.<br/>
     * It will synchronously wait for the result and time out after the given milliseconds. In this case,
     * you don't need a callback.
     * @param smsData Details check at {@link SmsData}
     * @param timeout milliseconds. The synchronous method will return when the result or timeout has been got.
     *
     * @return the interception result, or null on timeout or failure.
     */
    public InterceptResult checkSmsAllIntercept(SmsData smsData, long timeout) {
        return checkSmsIntercept(smsData, CHECK_TYPE_SMS_ALL, timeout);
    }

    /**
     * Same as checkSmsAllIntercept but with check type 2.
     */
    public InterceptResult checkSmsBlackList(SmsData smsData, long timeout) {
        return checkSmsIntercept(smsData, 2, timeout);
    }

    /**
     * This blocks the calling thread for up to timeout ms. It returns null when unbound, on
     * invalid input, on timeout, on interrupt or on RemoteException. The service's own result may
     * also be null.
     */
    private InterceptResult checkSmsIntercept(SmsData smsData, int smsType, long timeout) {
        ICallSmsIntercept service = mInterceptService;
        if (service == null) {
            Log.e(TAG, "checkSmsAllIntercept failed, intercept service is not bound");
            bindInterceptService();
            return null;
        }
        if (smsData == null || timeout <= 0) {
            Log.e(TAG, "checkSmsAllIntercept failed, invalid input");
            return null;
        }

        // Create a CountDownLatch with an initial count of 1
        CountDownLatch latch = new CountDownLatch(1);

        // Use AtomicReference to hold the result from the callback
        AtomicReference<InterceptResult> resultRef = new AtomicReference<>();

        // Use AtomicReference to hold any exception that occurs
        AtomicReference<RemoteException> exceptionRef = new AtomicReference<>();

        // Create the callback
        ISmsInterceptCallback.Stub callback = new ISmsInterceptCallback.Stub() {
            // This runs on a binder thread. A result that arrives after the timeout is stored but
            // never read.
            @Override
            public void onResult(InterceptResult result) throws RemoteException {
                // Store the result
                resultRef.set(result);
                // Count down the latch to release the waiting thread
                latch.countDown();
            }
        };

        // Wrap the asynchronous call in a try-catch block
        try {
            Log.d(TAG, "checkSmsIntercept start");
            // If the callback fires before await, the latch is already at zero and await returns
            // at once.
            service.shouldInterceptSmsAsync(smsData, smsType, callback);
        } catch (RemoteException e) {
            // Store the exception and count down the latch to avoid waiting indefinitely
            exceptionRef.set(e);
            latch.countDown();
        }

        // Wait for the callback to be called, or for the timeout to elapse
        try {
            // With timeout 500, the thread waits at most 500 ms before giving up.
            if (!latch.await(timeout, TimeUnit.MILLISECONDS)) {
                // Timeout occurred
                Log.w(TAG, "checkSmsIntercept timed out after " + timeout + " milliseconds");
                return null;
            }
        } catch (InterruptedException e) {
            // Restore the interrupted status
            Thread.currentThread().interrupt();
            Log.w(TAG, "checkSmsIntercept was interrupted");
            return null;
        }

        // Check if an exception occurred
        if (exceptionRef.get() != null) {
            // Handle the exception
            Log.e(TAG, "checkSmsIntercept failed with RemoteException", exceptionRef.get());
            return null;
        }

        // Return the result
        return resultRef.get();
    }

    /**
     * Call this function when an incoming sms has been really rejected, then the intercept result can
     * be recorded for user to check. <br/>
     * @param smsData Details check at {@link SmsData}
     * @param ret The intercept result of the sms
     */
    public void recordInterceptedSms(SmsData smsData, InterceptResult ret) {
        ICallSmsIntercept service = mInterceptService;
        if (service == null) {
            Log.e(TAG, "recordInterceptedSms failed, intercept service is not bound");
            return;
        }
        if (smsData == null || ret == null) {
            Log.e(TAG, "recordInterceptedSms failed, invalid input");
            return;
        }
        try {
            Log.d(TAG, "recordInterceptedSms, result="+ret);
            service.saveInterceptedSms(smsData, ret);
        } catch (RemoteException e) {
            Log.e(TAG, "recordInterceptedSms failed, " + e.getMessage());
        }
    }
}
