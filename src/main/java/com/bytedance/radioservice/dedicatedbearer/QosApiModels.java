/*
 * Holds the static inputs for QoS apply requests: per-QCI credential sets for two credential
 * groups, per-QCI minimum and maximum rates, the apply response shape and numeric bearer event
 * codes. getCredentialForQci, getCtCredentialForQci and RateConfigs.forQci all accept only QCI 3,
 * 4 and 6 and throw IllegalArgumentException for any other value. The QCI 4 minimum rate is the
 * one runtime-adjustable value: setDebugQci4MinimumMbps changes it and later forQci(4) calls
 * reflect the change.
 */
package com.bytedance.radioservice.dedicatedbearer;

/** QoS API request/response models. */
public final class QosApiModels {

    private QosApiModels() {}

    /**
     * Immutable credential triple; the two-argument constructor sets serviceId to an empty string.
     */
    public static final class Credential {
        public final String appId;
        public final String secretKey;
        /** Service id; empty when unused. */
        public final String serviceId;

        public Credential(String appId, String secretKey) {
            this(appId, secretKey, "");
        }

        public Credential(String appId, String secretKey, String serviceId) {
            this.appId = appId;
            this.secretKey = secretKey;
            this.serviceId = serviceId;
        }

        /**
         * False for both null and empty service ids, so either value means no service id is sent.
         */
        public boolean hasServiceId() {
            return serviceId != null && !serviceId.isEmpty();
        }
    }

    /** QCI-level minimum and maximum uplink/downlink rates. */
    public static final class RateConfig {
        public final int qci;
        public final int minUpBps;
        public final int minDownBps;
        public final int maxUpBps;
        public final int maxDownBps;

        public RateConfig(int qci, int minUpBps, int minDownBps, int maxUpBps, int maxDownBps) {
            this.qci = qci;
            this.minUpBps = minUpBps;
            this.minDownBps = minDownBps;
            this.maxUpBps = maxUpBps;
            this.maxDownBps = maxDownBps;
        }
    }

    private static final Credential CREDENTIAL_QCI3 = new Credential(
            "YOUR_APP_ID_QCI3",
            "YOUR_SECRET_KEY_QCI3");

    private static final Credential CREDENTIAL_QCI4 = new Credential(
            "YOUR_APP_ID_QCI4",
            "YOUR_SECRET_KEY_QCI4");

    private static final Credential CREDENTIAL_QCI6 = new Credential(
            "YOUR_APP_ID_QCI6",
            "YOUR_SECRET_KEY_QCI6");

    private static final Credential CT_CREDENTIAL_QCI3 =
            new Credential("YOUR_CT_APP_ID_QCI3", "YOUR_CT_SECRET_KEY_QCI3", "");

    private static final Credential CT_CREDENTIAL_QCI4 =
            new Credential("YOUR_CT_APP_ID_QCI4", "YOUR_CT_SECRET_KEY_QCI4", "");

    private static final Credential CT_CREDENTIAL_QCI6 =
            new Credential("YOUR_CT_APP_ID_QCI6", "YOUR_CT_SECRET_KEY_QCI6", "");

    /**
     * Returns a shared constant, not a copy, for QCI 3, 4 or 6.
     */
    public static Credential getCredentialForQci(int qci) {
        switch (qci) {
            case 3:
                return CREDENTIAL_QCI3;
            case 4:
                return CREDENTIAL_QCI4;
            case 6:
                return CREDENTIAL_QCI6;
            default:
                throw new IllegalArgumentException("Unsupported QoS QCI: " + qci);
        }
    }

    /**
     * Same QCI mapping as getCredentialForQci but over the second credential set.
     */
    public static Credential getCtCredentialForQci(int qci) {
        switch (qci) {
            case 3:
                return CT_CREDENTIAL_QCI3;
            case 4:
                return CT_CREDENTIAL_QCI4;
            case 6:
                return CT_CREDENTIAL_QCI6;
            default:
                throw new IllegalArgumentException("Unsupported QoS QCI: " + qci);
        }
    }

    /**
     * Rates are in bits per second: QCI 3 has a 100_000 floor, QCI 6 an 8_000_000 floor, and every
     * QCI shares the 20_000_000 ceiling.
     */
    public static final class RateConfigs {
        private static final int QCI4_MIN_2_MBPS = 2_000_000;
        private static final int QCI4_MIN_4_MBPS = 4_000_000;
        private static final int QCI_MAX_BPS = 20_000_000;

        public static final RateConfig QCI3_LATENCY = new RateConfig(
                3, 100_000, 100_000, QCI_MAX_BPS, QCI_MAX_BPS);

        public static final RateConfig QCI4_BANDWIDTH = new RateConfig(
                4, QCI4_MIN_2_MBPS, QCI4_MIN_2_MBPS, QCI_MAX_BPS, QCI_MAX_BPS);
        /**
         * Volatile so a value set on one thread is seen by forQci calls on another; it holds
         * either the 2 or 4 Mbps value.
         */
        private static volatile int sDebugQci4MinimumBps = QCI4_MIN_2_MBPS;

        public static final RateConfig QCI6_COMMON = new RateConfig(
                6, 8_000_000, 8_000_000, QCI_MAX_BPS, QCI_MAX_BPS);

        /**
         * Results for QCI 3 and 6 are fixed constants, while QCI 4 depends on the current debug
         * minimum.
         */
        public static RateConfig forQci(int qci) {
            switch (qci) {
                case 3:
                    return QCI3_LATENCY;
                case 4:
                    return qci4Bandwidth();
                case 6:
                    return QCI6_COMMON;
                default:
                    throw new IllegalArgumentException("Unsupported QoS QCI: " + qci);
            }
        }

        /**
         * Values other than 2 or 4 are ignored and leave the current minimum unchanged.
         */
        public static void setDebugQci4MinimumMbps(int minimumMbps) {
            if (minimumMbps == 2 || minimumMbps == 4) {
                sDebugQci4MinimumBps = minimumMbps == 2 ? QCI4_MIN_2_MBPS : QCI4_MIN_4_MBPS;
            }
        }

        /**
         * The field is read once into a local so the check and the new object use the same value
         * even if another thread changes it.
         */
        private static RateConfig qci4Bandwidth() {
            int minimumBps = sDebugQci4MinimumBps;
            // The default 2 Mbps case reuses the shared constant; e.g. after
            // setDebugQci4MinimumMbps(4) each call builds a new config with 4_000_000 as both
            // minimums.
            if (minimumBps == QCI4_MIN_2_MBPS) {
                return QCI4_BANDWIDTH;
            }
            return new RateConfig(
                    4, minimumBps, minimumBps, QCI_MAX_BPS, QCI_MAX_BPS);
        }
    }

    /**
     * Mutable fields filled from an apply response; isSuccess reads only the success flag and
     * ignores code.
     */
    public static final class ApplyResponse {
        public String code;
        public String instanceId;
        public boolean success;

        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * Dedicated bearer event codes.
     */
    public static final class BearerEvent {
        public static final int APPLY_ATTEMPT = 1;
        public static final int APPLY_SUCCESS = 2;
        public static final int APPLY_FAILED = 3;
        public static final int RELEASE_NETWORK_TIMEOUT = 5;
        public static final int RELEASE_QOS_ABNORMAL = 6;
        public static final int RELEASE_APP_KILLED = 7;
        public static final int QOS_ESTABLISH_TIMEOUT = 8;
        public static final int RETRY_ATTEMPT = 9;
        public static final int RETRY_EXHAUSTED = 10;
        public static final int APPLY_RESULT_SYNC = 11;
        public static final int ESTABLISH_RESULT_ASYNC = 12;
        public static final int PUBLIC_IP_QUERY = 13;
        public static final int CLOUD_APPLY_RESULT = 14;
        public static final int ESTABLISH_STATE = 15;
        public static final int PENALTY_STARTED = 16;
    }
}
