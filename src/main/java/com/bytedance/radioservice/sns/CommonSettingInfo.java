/*
 * Immutable snapshot of four SNS settings: DDS slot, 5G switch state, in-call flag and screen-on
 * flag. The constructor fixes the values, and the getters only read them.
 */
package com.bytedance.radioservice.sns;

/**
 * 管理SNS相关的通用配置项
 */
public final class CommonSettingInfo {

    // DDS slot id
    private final int mDdsSlotId;

    // 5G switch state
    private final int mFiveGSwitchState;

    // 是否正在通话
    private final boolean mInCall;

    // 屏幕是否亮屏
    private final boolean mScreenOn;

    /**
     * Stores the arguments unchecked; the slot and switch state are kept as raw ints.
     */
    public CommonSettingInfo(int ddsSlotId, int fiveGSwitchState, boolean inCall, boolean screenOn) {
        mDdsSlotId = ddsSlotId;
        mFiveGSwitchState = fiveGSwitchState;
        mInCall = inCall;
        mScreenOn = screenOn;
    }

    public int getDdsSlotId() {
        return mDdsSlotId;
    }

    public int getFiveGSwitchState() {
        return mFiveGSwitchState;
    }

    public boolean isInCall() {
        return mInCall;
    }

    public boolean isScreenOn() {
        return mScreenOn;
    }
}
