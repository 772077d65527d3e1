/*
 * Holds the immutable parameters of one dedicated bearer request and derives string keys from
 * them. QCI 6 requests share keys across uids, while other QCIs include the uid. The penalty key
 * never includes the uid, and qciForApp maps an app type to a QCI.
 */
package com.bytedance.radioservice.dedicatedbearer;

public final class DedicatedBearerRequest {
    public final int slotId;
    public final int appType;
    public final int qci;
    public final String packageName;
    public final int uid;
    public final long durationSec;
    public final long cellId;
    public final int rat;
    public final DedicatedBearerCallback establishCallback;

    public DedicatedBearerRequest(int slotId, int appType, int qci, String packageName, int uid,
                                  long durationSec, long cellId, int rat,
                                  DedicatedBearerCallback establishCallback) {
        this.slotId = slotId;
        this.appType = appType;
        this.qci = qci;
        // A null package name is stored as an empty string.
        this.packageName = packageName == null ? "" : packageName;
        this.uid = uid;
        this.durationSec = durationSec;
        this.cellId = cellId;
        this.rat = rat;
        this.establishCallback = establishCallback;
    }

    public String resolutionKey() {
        // QCI 6 bearers are shared, not keyed per uid
        if (qci == 6) {
            return "qci=" + qci;
        }
        return "uid=" + uid + ":qci=" + qci;
    }

    /**
     * For uid 10123 and qci 4 this gives "uid=10123:qci=4:family=IPv6" when isIpv6 is true. For
     * qci 6 the uid is left out.
     */
    public String bearerKey(boolean isIpv6) {
        String family = isIpv6 ? "IPv6" : "IPv4";
        if (qci == 6) {
            return "qci=" + qci + ":family=" + family;
        }
        return "uid=" + uid + ":qci=" + qci + ":family=" + family;
    }

    /**
     * Holds only the QCI and family, so every uid with the same QCI and family shares one penalty
     * key.
     */
    public String penaltyKey(boolean isIpv6) {
        return "qci=" + qci + ":family=" + (isIpv6 ? "IPv6" : "IPv4");
    }

    /**
     * App type 1 maps to QCI 3, types 2 to 4 map to QCI 4, and any other type returns -1.
     */
    public static int qciForApp(int appType, String packageName) {
        switch (appType) {
            case 1:
                return 3;
            case 2:
            case 3:
            case 4:
                return 4;
            default:
                return -1;
        }
    }
}
