/*
 * Decides which foreground app, if any, is a candidate for a dedicated bearer, and with what
 * parameters. detect reads the foreground process from NetworkBrainCenter or a debug override,
 * then maps the package to an app type through a fixed table. It picks the default-data SIM slot,
 * resolves that slot's carrier name and QCI, looks up the package uid and reads the serving cell.
 * It returns all of this as an AppInfo snapshot, whose isAllowed decides eligibility. The debug
 * setters write volatile fields, so the next detect on any thread sees the change.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.content.Context;
import android.telephony.SubscriptionManager;

import com.bytedance.radioservice.sns.NetworkBrainCenter;
import com.bytedance.radioservice.sns.RadioCellInfo;

import java.util.HashMap;
import java.util.Map;

final class DedicatedBearerApplicationDetector {
    private final Context mContext;
    /**
     * Taken in the constructor and re-fetched lazily through getNetworkBrainCenter while it is
     * null, so a failed first lookup is retried on later calls.
     */
    private volatile NetworkBrainCenter mNetworkBrainCenter;
    private final Map<String, Integer> mAppMap = new HashMap<>();
    private volatile String mDebugForegroundPackage;
    private volatile int mDebugDouyinAndDoubaoQci = 6;

    static final class AppInfo {
        final String packageName;
        final int uid;
        final int appType;
        final int qci;
        final int slotId;
        final long cellId;
        final int rat;

        AppInfo(String packageName, int uid, int appType, int qci, int slotId,
                long cellId, int rat) {
            this.packageName = packageName;
            this.uid = uid;
            this.appType = appType;
            this.qci = qci;
            this.slotId = slotId;
            this.cellId = cellId;
            this.rat = rat;
        }

        boolean isAllowed() {
            // appType 0 means the package is not a known app
            return packageName != null
                    && !packageName.isEmpty()
                    && uid >= 0
                    && appType != 0
                    && qci > 0
                    && SubscriptionManager.isValidSlotIndex(slotId);
        }
    }

    DedicatedBearerApplicationDetector(Context context) {
        mContext = context.getApplicationContext();
        mNetworkBrainCenter = NetworkBrainCenter.getInstance(mContext);
        initAppMap();
    }

    AppInfo detect() {
        NetworkBrainCenter brain = getNetworkBrainCenter();
        // A debug package, when set, replaces the real foreground package entirely.
        String foregroundPackage = mDebugForegroundPackage != null ? mDebugForegroundPackage : getForegroundPackage();
        Integer matchedAppType = mAppMap.get(foregroundPackage);
        // Unmapped packages, including the "" returned when no app is in the foreground, get app
        // type 0, which isAllowed rejects.
        int appType = matchedAppType == null ? 0 : matchedAppType;
        int slotId = getDdsSlotId();
        String carrierName = CarrierQosProtocolResolver.resolveCarrierName(mContext, slotId);
        int qci = DedicatedBearerRequest.qciForApp(appType, carrierName);
        // App types 2 and 4 use the debug-selectable QCI
        if (appType == 2 || appType == 4) {
            // This replaces the carrier-derived QCI for these types. Its value starts at 6 and
            // setDebugDouyinAndDoubaoQci can switch it to 4.
            qci = mDebugDouyinAndDoubaoQci;
        }
        int uid = resolveUid(foregroundPackage);
        RadioCellInfo servingCellInfo = brain == null ? null : brain.getServingCellInfo();
        // With no brain or no serving cell, cellId is -1 and rat is 0; neither field takes part in
        // isAllowed.
        long cellId = servingCellInfo == null ? -1 : servingCellInfo.getCellId();
        int rat = servingCellInfo == null ? 0 : servingCellInfo.getNetworkType();
        return new AppInfo(foregroundPackage, uid, appType, qci, slotId, cellId, rat);
    }

    void setDebugForegroundPackage(String packageName) {
        // An empty string is treated like null and clears the override.
        mDebugForegroundPackage = packageName == null || packageName.isEmpty() ? null : packageName;
    }

    void setDebugDouyinAndDoubaoQci(int qci) {
        // Values other than 4 or 6 are ignored without error, and the previous value is kept.
        if (qci != 4 && qci != 6) {
            return;
        }
        mDebugDouyinAndDoubaoQci = qci;
    }

    int resolveUidForDebug(String packageName) {
        return resolveUid(packageName);
    }

    private void initAppMap() {
        mAppMap.put("com.tencent.tmgp.sgame", 1);
        mAppMap.put("com.ss.android.ugc.aweme", 2);
        mAppMap.put("com.ss.android.ugc.aweme.lite", 2);
        mAppMap.put("com.ss.android.lark.meeting", 3);
        mAppMap.put("com.larus.nova", 4);
        mAppMap.put("com.douba.assistant", 4);
    }

    private String getForegroundPackage() {
        NetworkBrainCenter brain = getNetworkBrainCenter();
        if (brain == null || !brain.isAppForeground()) {
            return "";
        }
        String processName = brain.getForegroundProcessName();
        if (processName == null) {
            return "";
        }
        int separator = processName.indexOf(':');
        // Keeps only the part before the first ':' so a secondary process matches the package
        // table. For example, "com.example.app:push" becomes "com.example.app".
        return separator < 0 ? processName : processName.substring(0, separator);
    }

    private NetworkBrainCenter getNetworkBrainCenter() {
        NetworkBrainCenter brain = mNetworkBrainCenter;
        if (brain == null) {
            brain = NetworkBrainCenter.getInstance(mContext);
            mNetworkBrainCenter = brain;
        }
        return brain;
    }

    private int resolveUid(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return -1;
        }
        try {
            return mContext.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (Exception ignored) {
            return -1;
        }
    }

    private int getDdsSlotId() {
        // Returns the SIM slot of the default data subscription. When no valid subscription exists
        // the slot index is invalid, and isAllowed rejects it through isValidSlotIndex.
        return SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId());
    }
}
