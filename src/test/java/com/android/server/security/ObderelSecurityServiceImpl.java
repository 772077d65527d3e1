package com.android.server.security;

import android.content.Context;

/** The implementation that ObderelImplFactory finds by name for IObderelSecurityService. */
public class ObderelSecurityServiceImpl implements IObderelSecurityService {
    static Context sStarted;
    static int sPhase;

    @Override
    public void start(Context context) {
        sStarted = context;
    }

    @Override
    public void bootPhase(int phase) {
        sPhase = phase;
    }
}
