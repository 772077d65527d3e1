/*
 * System service that forwards its start and boot-phase callbacks to an IObderelSecurityService
 * implementation obtained from ObderelImplFactory. The lookup runs again on every callback. When
 * it returns null, an error is logged and that callback is skipped.
 */
package com.android.server.security;

import android.content.Context;
import android.util.Log;

import com.android.server.SystemService;
import com.obderel.utils.ObderelImplFactory;

public class ObderelSecurityService extends SystemService {
    private static final String TAG = "ObderelSecurityService";
    /**
     * The same context the superclass receives, kept so it can be handed to impl.start.
     */
    private Context mContext;

    public ObderelSecurityService(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public void onStart() {
        IObderelSecurityService impl = ObderelImplFactory.getImpl(IObderelSecurityService.class, null);
        if (null == impl) {
            Log.e(TAG, "ObderelSecurityService onStart failed.");
            return;
        }

        impl.start(mContext);
    }

    @Override
    public void onBootPhase(int phase) {
        IObderelSecurityService impl = ObderelImplFactory.getImpl(IObderelSecurityService.class, null);
        if (null == impl) {
            Log.e(TAG, "ObderelSecurityService onBootPhase failed.");
            return;
        }

        impl.bootPhase(phase);
    }
}
