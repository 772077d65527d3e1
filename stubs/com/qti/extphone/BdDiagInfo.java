package com.qti.extphone;

/**
 * Stand-in for the modem's diagnostic report (vendor framework {@code com.qti.extphone}): one
 * {@link BdDiagProto.diagLogInfo} record, as the extended telephony service delivers it.
 */
public class BdDiagInfo {
    private final BdDiagProto.diagLogInfo mLog;

    public BdDiagInfo(BdDiagProto.diagLogInfo log) {
        mLog = log;
    }

    public BdDiagProto.diagLogInfo getLog() {
        return mLog;
    }

    @Override
    public String toString() {
        return "BdDiagInfo{slot=" + (mLog == null ? -1 : mLog.getSlotId()) + "}";
    }
}
