/*
 * Holds an immutable, printable picture of the smart data-switch state. fromRuntimeContext fills a
 * package-private Builder from a RuntimeContext and then calls the private constructor. empty()
 * builds a placeholder whose values match the Builder defaults. The constructor turns null text
 * into "UNKNOWN", "" or "null", so readers and toString never get null strings. A missing primary
 * or backup card shows up as sub id -1 and zeroed radio fields rather than as an error.
 */
package com.bytedance.radioservice.smartdds;

public final class StateSnapshot {

    public final String stateName;
    public final boolean enabled;
    public final boolean onPrimary;
    public final boolean onCall;
    public final boolean dataEnabled;
    public final boolean airplaneModeOn;
    public final boolean wifiActive;
    public final boolean vpnActive;
    public final int activeDataSubId;
    /**
     * Holds the same value as activeDataSubId in every instance, because the constructor fills
     * both from the one Builder field.
     */
    @Deprecated
    public final int currentDdsSubId;
    public final int primarySubId;
    public final int backupSubId;
    public final int pendingSwitchType;
    public final int lastBlockMask;
    public final long cooldownDeadlineElapsedMs;
    public final String foregroundPackage;
    public final String lastQoeSummary;
    public final int primarySignalLevel;
    public final int backupSignalLevel;
    public final int primaryNetworkType;
    public final int backupNetworkType;
    public final int primaryServiceStatus;
    public final int backupServiceStatus;
    public final int returnToPrimaryTriggerMask;
    public final int primaryCellChangeCount;
    public final int primaryDistinctCellCount;
    public final int mobilityScene;

    /**
     * Only the Builder reaches this constructor, so null-to-text normalisation happens in one
     * place for both factories.
     */
    private StateSnapshot(Builder builder) {
        this.stateName = builder.stateName == null ? "UNKNOWN" : builder.stateName;
        this.enabled = builder.enabled;
        this.onPrimary = builder.onPrimary;
        this.onCall = builder.onCall;
        this.dataEnabled = builder.dataEnabled;
        this.airplaneModeOn = builder.airplaneModeOn;
        this.wifiActive = builder.wifiActive;
        this.vpnActive = builder.vpnActive;
        this.activeDataSubId = builder.activeDataSubId;
        this.currentDdsSubId = builder.activeDataSubId;
        this.primarySubId = builder.primarySubId;
        this.backupSubId = builder.backupSubId;
        this.pendingSwitchType = builder.pendingSwitchType;
        this.lastBlockMask = builder.lastBlockMask;
        this.cooldownDeadlineElapsedMs = builder.cooldownDeadlineElapsedMs;
        this.foregroundPackage = builder.foregroundPackage == null ? "" : builder.foregroundPackage;
        // An absent summary becomes the four-letter text "null", so printing shows the word and
        // not a missing value.
        this.lastQoeSummary = builder.lastQoeSummary == null ? "null" : builder.lastQoeSummary;
        this.primarySignalLevel = builder.primarySignalLevel;
        this.backupSignalLevel = builder.backupSignalLevel;
        this.primaryNetworkType = builder.primaryNetworkType;
        this.backupNetworkType = builder.backupNetworkType;
        this.primaryServiceStatus = builder.primaryServiceStatus;
        this.backupServiceStatus = builder.backupServiceStatus;
        this.returnToPrimaryTriggerMask = builder.returnToPrimaryTriggerMask;
        this.primaryCellChangeCount = builder.primaryCellChangeCount;
        this.primaryDistinctCellCount = builder.primaryDistinctCellCount;
        this.mobilityScene = builder.mobilityScene;
    }

    /**
     * Reads device-wide flags from ctx.global and per-card values from getPrimary and getBackup.
     * ctx is dereferenced directly, so it must not be null; SwitchStateStore.updateStateSnapshot
     * uses empty() in that case. Either card may be null: its sub id becomes -1 and its signal,
     * network type and service status become 0.
     */
    static StateSnapshot fromRuntimeContext(String stateName, RuntimeContext ctx) {
        Builder builder = new Builder();
        builder.stateName = stateName;
        builder.enabled = ctx.global.enabled;
        builder.onPrimary = ctx.isOnPrimary();
        builder.onCall = ctx.global.onCall;
        builder.dataEnabled = ctx.global.dataEnabled;
        builder.airplaneModeOn = ctx.global.airplaneModeOn;
        builder.wifiActive = ctx.global.wifiActive;
        builder.vpnActive = ctx.global.vpnActive;
        final PhoneStatus primary = ctx.getPrimary();
        final PhoneStatus backup = ctx.getBackup();
        builder.activeDataSubId = ctx.global.activeDataSubId;
        builder.primarySubId = primary != null ? primary.subId : -1;
        builder.backupSubId = backup != null ? backup.subId : -1;
        builder.pendingSwitchType = ctx.global.pendingSwitchType;
        builder.lastBlockMask = ctx.global.lastBlockMask;
        builder.cooldownDeadlineElapsedMs = ctx.global.cooldownDeadlineElapsedMs;
        builder.foregroundPackage = ctx.global.foregroundPackage;
        // Stores only the short text form of the current QoE, so the snapshot keeps no reference
        // to the live QoE object.
        builder.lastQoeSummary = SmartDataSwitchConstants.qoeToShortString(ctx.global.currentDataQoe);
        builder.primarySignalLevel = primary != null ? primary.signalLevel : 0;
        builder.backupSignalLevel = backup != null ? backup.signalLevel : 0;
        builder.primaryNetworkType = primary != null ? primary.dataNetworkType : 0;
        builder.backupNetworkType = backup != null ? backup.dataNetworkType : 0;
        // Saves service status as the enum ordinal so the snapshot holds only primitives. The 0
        // used for an absent card is the same number as the first enum constant's ordinal.
        builder.primaryServiceStatus = primary != null ? primary.serviceStatus.ordinal() : 0;
        builder.backupServiceStatus = backup != null ? backup.serviceStatus.ordinal() : 0;
        builder.returnToPrimaryTriggerMask = ctx.global.returnToPrimaryTriggerMask;
        builder.primaryCellChangeCount = ctx.global.primaryCellChangeCount;
        builder.primaryDistinctCellCount = ctx.global.primaryDistinctCellCount;
        builder.mobilityScene = ctx.global.mobilityScene;
        return builder.build();
    }

    /**
     * Gives false to every flag, 0 to the counters, signal, network and cooldown fields, -1 to
     * every sub id and to mobilityScene, and "" to foregroundPackage.
     */
    static StateSnapshot empty() {
        Builder builder = new Builder();
        builder.stateName = "UNKNOWN";
        builder.activeDataSubId = -1;
        builder.primarySubId = -1;
        builder.backupSubId = -1;
        builder.pendingSwitchType = 0;
        builder.lastBlockMask = 0;
        builder.lastQoeSummary = "null";
        builder.mobilityScene = -1;
        return builder.build();
    }

    /**
     * Defaults here match empty(), so a field that fromRuntimeContext leaves unset reads the same
     * as in an empty snapshot. Each build() call returns a new snapshot from the Builder's current
     * values.
     */
    static final class Builder {
        String stateName = "UNKNOWN";
        boolean enabled;
        boolean onPrimary;
        boolean onCall;
        boolean dataEnabled;
        boolean airplaneModeOn;
        boolean wifiActive;
        boolean vpnActive;
        int activeDataSubId = -1;
        int primarySubId = -1;
        int backupSubId = -1;
        int pendingSwitchType = 0;
        int lastBlockMask = 0;
        long cooldownDeadlineElapsedMs;
        String foregroundPackage = "";
        String lastQoeSummary = "null";
        int primarySignalLevel;
        int backupSignalLevel;
        int primaryNetworkType;
        int backupNetworkType;
        int primaryServiceStatus;
        int backupServiceStatus;
        int returnToPrimaryTriggerMask;
        int primaryCellChangeCount;
        int primaryDistinctCellCount;
        int mobilityScene = -1;

        StateSnapshot build() {
            return new StateSnapshot(this);
        }
    }

    /**
     * Leaves out currentDdsSubId and both service-status fields. Anyone using this text to debug
     * service status has to read the fields directly.
     */
    @Override
    public String toString() {
        return "StateSnapshot{"
                + "stateName='" + stateName + '\''
                + ", enabled=" + enabled
                + ", onPrimary=" + onPrimary
                + ", onCall=" + onCall
                + ", dataEnabled=" + dataEnabled
                + ", airplaneModeOn=" + airplaneModeOn
                + ", wifiActive=" + wifiActive
                + ", vpnActive=" + vpnActive
                + ", activeDataSubId=" + activeDataSubId
                + ", primarySubId=" + primarySubId
                + ", backupSubId=" + backupSubId
                + ", pendingSwitchType=" + pendingSwitchType
                + ", lastBlockMask=" + lastBlockMask
                + ", cooldownDeadlineElapsedMs=" + cooldownDeadlineElapsedMs
                + ", foregroundPackage='" + foregroundPackage + '\''
                + ", lastQoeSummary='" + lastQoeSummary + '\''
                + ", primarySignalLevel=" + primarySignalLevel
                + ", backupSignalLevel=" + backupSignalLevel
                + ", primaryNetworkType=" + primaryNetworkType
                + ", backupNetworkType=" + backupNetworkType
                + ", returnToPrimaryTriggerMask=" + returnToPrimaryTriggerMask
                + ", primaryCellChangeCount=" + primaryCellChangeCount
                + ", primaryDistinctCellCount=" + primaryDistinctCellCount
                + ", mobilityScene=" + mobilityScene
                + '}';
    }
}
