/*
 * Binder stub that receives call intercept results; its onResult ignores the number, call type and
 * result unless a subclass overrides it.
 */
package com.android.internal.telephony.intercept;

import android.os.RemoteException;

import com.obderel.security.nodisturbapi.ICallInterceptCallback;
import com.obderel.security.nodisturbapi.InterceptResult;

/**
 * Callback to receive call intercept result.
 *
 */
public class CallInterceptCallback extends ICallInterceptCallback.Stub {
    @Override
    public void onResult(String number, int callType, InterceptResult ret) throws RemoteException {
    }
}
