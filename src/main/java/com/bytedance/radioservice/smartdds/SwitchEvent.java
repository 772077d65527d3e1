/*
 * Records one data-switch event as an immutable value. It carries the request and session ids,
 * source and target subscriptions, switch type, phase, reason and message, trigger and block
 * masks, and duration and data usage. It also keeps the pre-switch QoE summary and the signal
 * level and network type of both cards. The package-private constructor replaces null phase,
 * reason and message with "" and a null QoE summary with "null", so readers need no null checks.
 */
package com.bytedance.radioservice.smartdds;

/**
 * 换网事件记录。
 */
public final class SwitchEvent {
    public final long requestId;
    public final long sessionId;
    public final int fromSubId;
    public final int targetSubId;
    public final int switchType;
    public final String phase;
    public final String reason;
    public final String message;
    public final int triggerType;
    public final int blockMask;

    /** 耗时（毫秒） */
    public final long durationMs;
    /** 流量字节数 */
    public final long dataUsageBytes;
    /** 换网前的 QoE 摘要 */
    public final String preQoeSummary;
    /** 源卡信号等级 */
    public final int fromSignalLevel;
    /** 目标卡信号等级 */
    public final int toSignalLevel;
    /** 源卡网络类型 */
    public final int fromNetworkType;
    /** 目标卡网络类型 */
    public final int toNetworkType;
    /** RETURN_TO_PRIMARY 触发子类型位掩码 */
    public final int returnToPrimaryTriggerMask;

    /**
     * Parameters are positional and many neighbours share a type (int sub ids, levels, network
     * types), so swapping two of them still compiles. Match argument order to this signature
     * exactly.
     */
    SwitchEvent(long requestId, long sessionId, int fromSubId, int targetSubId,
                int switchType, String phase, String reason, String message,
                int triggerType, int blockMask, long durationMs, long dataUsageBytes,
                String preQoeSummary, int fromSignalLevel, int toSignalLevel,
                int fromNetworkType, int toNetworkType, int returnToPrimaryTriggerMask) {
        this.requestId = requestId;
        this.sessionId = sessionId;
        this.fromSubId = fromSubId;
        this.targetSubId = targetSubId;
        this.switchType = switchType;
        this.phase = phase == null ? "" : phase;
        this.reason = reason == null ? "" : reason;
        this.message = message == null ? "" : message;
        this.triggerType = triggerType;
        this.blockMask = blockMask;
        this.durationMs = durationMs;
        this.dataUsageBytes = dataUsageBytes;
        this.preQoeSummary = preQoeSummary == null ? "null" : preQoeSummary;
        this.fromSignalLevel = fromSignalLevel;
        this.toSignalLevel = toSignalLevel;
        this.fromNetworkType = fromNetworkType;
        this.toNetworkType = toNetworkType;
        this.returnToPrimaryTriggerMask = returnToPrimaryTriggerMask;
    }
}
