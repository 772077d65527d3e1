/*
 * Collects the fixed values the dedicated bearer code shares: size limits, timings, handler
 * message codes, session states, app ids, QCI and QoS profile values, and result codes. Nested
 * holder classes group related ints, and Qci and QosProfile add small pure predicates and mappings
 * over them. ResultCause places ApplyCause (0 to 14) and EstablishCause (100 to 103) in one
 * numeric space, so a single int can carry either kind of outcome without the two ranges
 * overlapping. Durations named _SEC are in seconds and those named _MS are in milliseconds.
 */
package com.bytedance.radioservice.dedicatedbearer;

import android.os.Build;

/**
 * 专用承载模块中跨组件共享的常量。
 */
public final class DedicatedBearerConstants {

    private DedicatedBearerConstants() {
    }

    /**
     * Read once when the class initialises, so debug-only behaviour follows the build and cannot
     * be switched at runtime; the debug reporter and event buffer return early when it is false.
     */
    public static final boolean DEBUG = Build.IS_DEBUGGABLE;

    /**
     * Upper bounds for callers to check; nothing in this class enforces them.
     */
    public static final int MAX_ACTIVE_BEARERS = 3;
    public static final int MAX_ESTABLISH_RETRY_COUNT = 1;
    public static final int MAX_QOS_FLOWS = 4;
    public static final int MAX_MEDIA_COMPONENTS = 2;
    public static final int MAX_FLOW_PROPERTIES_PER_COMPONENT = 2;

    /**
     * These are seconds, unlike the millisecond values below: 300 s is 300_000 ms, or five
     * minutes, and 1800 s is half an hour.
     */
    public static final long QCI3_DEFAULT_DURATION_SEC = 300L;
    public static final long QCI4_QCI6_DEFAULT_DURATION_SEC = 600L;
    public static final long DEBUG_LONG_DURATION_SEC = 1800L;

    /**
     * 120_000 ms is two minutes, and the 20_000 ms penalties are 20 seconds.
     */
    public static final long EARLY_RELEASE_THRESHOLD_MS = 120_000L;
    public static final long EARLY_RELEASE_PENALTY_MS = 20_000L;
    public static final long QOS_ESTABLISH_FAILURE_PENALTY_MS = 20_000L;
    public static final long QOS_ESTABLISH_TIMEOUT_MS = 10_000L;
    public static final long QOS_LOST_SUSPEND_TIMEOUT_MS = 10_000L;
    public static final long ESTABLISH_RETRY_DELAY_MS = 3_000L;
    public static final long EXPIRE_CHECK_INTERVAL_MS = 30_000L;
    public static final long APPLY_SYNC_TIMEOUT_MS = 2_000L;
    /**
     * A 1_500 ms window holds six 250 ms sample intervals.
     */
    public static final long FLOW_SAMPLE_INTERVAL_MS = 250L;
    public static final long FLOW_SAMPLE_WINDOW_MS = 1_500L;

    /**
     * Message codes are told apart only by their value, so a new code must not reuse one already
     * listed.
     */
    public static final int MSG_START_BEARER_APPLY = 1;
    public static final int MSG_RELEASE_BEARERS_FOR_UID = 2;
    public static final int MSG_TELEPHONY_QOS_AVAILABLE = 3;
    public static final int MSG_CHECK_ORPHANED_SESSIONS = 5;
    public static final int MSG_CLEAR_BEARER_PENALTY = 6;
    public static final int MSG_SHUTDOWN = 8;
    public static final int MSG_QOS_ESTABLISH_TIMEOUT = 9;
    public static final int MSG_RETRY_CLOUD_APPLY = 10;
    public static final int MSG_TELEPHONY_QOS_LOST = 11;
    public static final int MSG_QOS_SUSPEND_TIMEOUT = 12;
    public static final int MSG_RETRY_PUBLIC_IP_QUERY = 13;
    public static final int MSG_DEBUG_QOE_BAD = 14;

    /**
     * DedicatedBearerDebugReporter.stateName mirrors these values; a new state needs a case there
     * or it is reported as UNKNOWN_ followed by its number.
     */
    public static final class State {
        public static final int IDLE = 0;
        public static final int REQUESTING = 1;
        public static final int ACTIVE = 2;
        public static final int RELEASING = 3;
        public static final int WAITING_QOS = 4;
        public static final int RETRY_WAITING = 5;
        public static final int SUSPENDED = 6;
    }

    public static final class App {
        /**
         * 0 is the int default, so an unset app field reads as UNKNOWN.
         */
        public static final int UNKNOWN = 0;
        public static final int KING_OF_GLORY = 1;
        public static final int DOUYIN = 2;
        public static final int FEISHU_MEETING = 3;
        public static final int DOUBAO_ASSISTANT = 4;
    }

    public static final class Qci {
        public static final int GAME = 3;
        public static final int ASSISTANT = 4;
        public static final int LIVE = 6;

        public static final String IPV4_WILDCARD_LOW = "0.0.0.0/1";
        public static final String IPV4_WILDCARD_HIGH = "128.0.0.0/1";
        public static final String IPV6_WILDCARD_LOW = "::/1";
        public static final String IPV6_WILDCARD_HIGH = "8000::/1";

        /**
         * True only for GAME (3). This and usesWildcardTargets never both hold, and any other QCI
         * gets false from both.
         */
        public static boolean requiresTargetIps(int qci) {
            return qci == GAME;
        }

        public static boolean usesWildcardTargets(int qci) {
            return qci == ASSISTANT || qci == LIVE;
        }
    }

    /**
     * Starting at 100 keeps these values clear of ApplyCause's 0 to 14 when both travel through
     * ResultCause.
     */
    public static final class EstablishCause {
        public static final int SUCCESS = 100;
        public static final int FAIL = 101;
        public static final int LOST = 102;
        public static final int IP_QUERY_FAIL = 103;

        private EstablishCause() {
        }
    }

    public static final class QosProfile {
        public static final int QCI6 = 6;
        public static final int QCI4_2M = 42;
        public static final int QCI4_4M = 44;

        private QosProfile() {
        }

        /**
         * Accepts exactly the three profiles above; any other int is invalid.
         */
        public static boolean isValid(int qosProfile) {
            return qosProfile == QCI6 || qosProfile == QCI4_2M || qosProfile == QCI4_4M;
        }

        /**
         * Only QCI6 maps to LIVE (6). Every other input, including an invalid one such as 0, maps
         * to ASSISTANT (4), so check isValid first when bad input must be refused.
         */
        public static int qciFor(int qosProfile) {
            return qosProfile == QCI6 ? Qci.LIVE : Qci.ASSISTANT;
        }

        /**
         * QCI4_4M gives 4, and any other value, QCI4_2M and QCI6 included, gives 2.
         */
        public static int qci4MinimumMbpsFor(int qosProfile) {
            return qosProfile == QCI4_4M ? 4 : 2;
        }
    }

    /**
     * The values run 0 to 14 without gaps, and DedicatedBearerDebugReporter.applyCauseName has a
     * case for each; add a name there with any new cause.
     */
    public static final class ApplyCause {
        public static final int APPLY_SUCCESS = 0;
        public static final int APP_NOT_ALLOWED = 1;
        public static final int LOCAL_IP_UNAVAILABLE = 2;
        public static final int TARGET_IP_UNAVAILABLE = 3;
        public static final int PENALTY_ACTIVE = 4;
        public static final int SAME_BEARER_WORKING = 5;
        public static final int NETWORK_ERROR = 6;
        public static final int SERVER_ERROR = 7;
        public static final int CAPACITY_FULL = 8;
        public static final int INVALID_DURATION = 9;
        public static final int INTERNAL_ERROR = 10;
        public static final int APPLY_TIMEOUT = 11;
        public static final int UNSUPPORTED_CARRIER = 12;
        public static final int CARRIER_CONFIG_UNAVAILABLE = 13;
        public static final int CARRIER_IP_FAMILY_UNSUPPORTED = 14;

        private ApplyCause() {
        }
    }

    public static final class ResultCause {
        // These causes must stay numerically aligned with ApplyCause and EstablishCause.
        public static final int APPLY_SUCCESS = ApplyCause.APPLY_SUCCESS;
        public static final int APP_NOT_ALLOWED = ApplyCause.APP_NOT_ALLOWED;
        public static final int LOCAL_IP_UNAVAILABLE = ApplyCause.LOCAL_IP_UNAVAILABLE;
        public static final int TARGET_IP_UNAVAILABLE = ApplyCause.TARGET_IP_UNAVAILABLE;
        public static final int PENALTY_ACTIVE = ApplyCause.PENALTY_ACTIVE;
        public static final int SAME_BEARER_WORKING = ApplyCause.SAME_BEARER_WORKING;
        public static final int NETWORK_ERROR = ApplyCause.NETWORK_ERROR;
        public static final int SERVER_ERROR = ApplyCause.SERVER_ERROR;
        public static final int CAPACITY_FULL = ApplyCause.CAPACITY_FULL;
        public static final int INVALID_DURATION = ApplyCause.INVALID_DURATION;
        public static final int INTERNAL_ERROR = ApplyCause.INTERNAL_ERROR;
        public static final int APPLY_TIMEOUT = ApplyCause.APPLY_TIMEOUT;
        public static final int UNSUPPORTED_CARRIER = ApplyCause.UNSUPPORTED_CARRIER;
        public static final int CARRIER_CONFIG_UNAVAILABLE = ApplyCause.CARRIER_CONFIG_UNAVAILABLE;
        public static final int CARRIER_IP_FAMILY_UNSUPPORTED = ApplyCause.CARRIER_IP_FAMILY_UNSUPPORTED;

        /**
         * EstablishCause values keep their numbers here, so 100 to 103 sit after the apply causes.
         */
        public static final int BEAR_EST_SUCC = EstablishCause.SUCCESS;
        public static final int BEAR_EST_FAIL = EstablishCause.FAIL;
        public static final int BEAR_LOST = EstablishCause.LOST;
        public static final int IP_QUERY_FAIL = EstablishCause.IP_QUERY_FAIL;

        private ResultCause() {
        }
    }

    public static final class CloudResult {
        public static final int ACCEPTED = 0;
        public static final int FAILED = 1;
        public static final int HTTP_ERROR = 3;
    }
}
