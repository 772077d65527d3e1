package com.bytedance.radioservice.sns.common;

/**
 * Minimal form, with only what HstDataStallController calls; "Radio app 5" writes the whole
 * controller. This form never applies a switch, so there is never one to release.
 */
public final class FrequencySwitchController {
    public static final int RESULT_OK = 0;

    private static final FrequencySwitchController sInstance = new FrequencySwitchController();

    private FrequencySwitchController() {
    }

    public static FrequencySwitchController getInstance() {
        return sInstance;
    }

    public int releaseCurrentSwitch(HstControlOwner owner) {
        return RESULT_OK;
    }

    public static String resultToString(int result) {
        return result == RESULT_OK ? "OK" : "ERROR(" + result + ")";
    }
}
