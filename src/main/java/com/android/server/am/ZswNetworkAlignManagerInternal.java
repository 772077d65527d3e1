/*
 * Declares abstract calls that limit and release lists of uids for a period and type, along with
 * queries for the enable state and alignment times.
 */
package com.android.server.am;

import java.util.ArrayList;

public abstract class ZswNetworkAlignManagerInternal {
    /**
     * Takes the uid list with a period and type; releaseNetworkLimitUids takes the same three
     * arguments.
     */
    public abstract void setNetworkLimitUidList(ArrayList<Integer> uidList, int period, int type);

    public abstract void releaseNetworkLimitUids(ArrayList<Integer> uidList, int period, int type);

    public abstract boolean networkAlignEnable();

    public abstract int getUidAlignType(int uid);

    public abstract int getNetworkAlignTimeNoneMin();

    public abstract int getNetworkAlignTimeOneMin();

    public abstract int getNetworkAlignTimeFiveMin();

    public abstract void releaseAllBlackedUids();
}
