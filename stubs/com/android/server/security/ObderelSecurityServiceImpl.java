/*
 * Stand-in for the vendor's security implementation behind ObderelSecurityService: it records the
 * context it was started with and the boot phases it was told, in order.
 */
package com.android.server.security;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The implementation that ObderelImplFactory finds by name for IObderelSecurityService. */
public class ObderelSecurityServiceImpl implements IObderelSecurityService {
    static Context sStarted;
    static final List<Integer> sPhases = new ArrayList<>();

    @Override
    public void start(Context context) {
        sStarted = context;
    }

    @Override
    public void bootPhase(int phase) {
        sPhases.add(phase);
    }
}
