/*
 * Holds integer codes that describe why an IMS call ended, arranged in several separately numbered
 * families: a small set of general outcome categories, a dense internal-cause list, a set whose
 * values equal SIP response status codes followed by a 6xx-range block, and a dense client-cause
 * list with two sentinels. There is no logic; every member is a static final int and the class
 * cannot be instantiated. The families reuse the same numbers, so a bare int means nothing until
 * the caller knows which family produced it. For example, the value 9 is a call state here, an
 * internal cause, and a client cause.
 */
package com.bytedance.radioservice.sns;

/**
 * Being final with only a private constructor, the class serves purely as a namespace. Each field
 * is a compile-time constant that Java inlines into the classes that read it, so changing a value
 * here has no effect on those classes until they are recompiled too.
 */
public final class ImsCallCauseConstants {

    /**
     * The general category family spans -1 to 7. Its sentinel is -1, not 0, because 0 is taken by
     * CALL_END_CAUSE_NORMAL below. Code checking for "no category" therefore has to compare
     * against -1; comparing against 0 would match a normal end instead.
     */
    public static final int CALL_END_CAUSE_NONE_INTERNAL = -1;
    public static final int CALL_END_CAUSE_GENERAL_FAILURE = 1;
    public static final int CALL_END_CAUSE_TEMPORARY_FAILURE = 2;
    public static final int CALL_END_CAUSE_PERMANENT_FAILURE = 4;
    public static final int CALL_END_CAUSE_LOOP_BACK = 6;
    /**
     * The general values are not declared in numeric order: 3 appears here between 6 and 5, and 0
     * comes last. The order of declaration carries no meaning, so regrouping these lines is
     * harmless as long as each value stays the same.
     */
    public static final int CALL_END_CAUSE_FALLBACK_TO_CS = 3;
    public static final int CALL_END_CAUSE_RETRY_AFTER = 5;
    public static final int CALL_END_CAUSE_REDIAL_ALLOWED = 7;
    /**
     * The value 0 is also used by CALL_END_CAUSE_INTERNAL_NONE and
     * CLIENT_END_CAUSE_BAD_REQUEST_WAIT_INVITE. So a 0 read from an unknown source could mean a
     * normal end, no internal cause, or a client bad request. Only the family it was read from
     * settles which.
     */
    public static final int CALL_END_CAUSE_NORMAL = 0;


    /**
     * The internal family runs contiguously from 0 to 61 and uses 0 for "none", unlike the general
     * family's -1. A new internal cause would naturally take 62. Reusing a lower number would make
     * it collide with an existing cause.
     */
    public static final int CALL_END_CAUSE_INTERNAL_NONE = 0;
    public static final int CALL_END_CAUSE_INTERNAL_PRACK_FAILURE = 1;
    public static final int CALL_END_CAUSE_INTERNAL_QOS_FAILURE = 2;
    public static final int CALL_END_CAUSE_INTERNAL_UNSUPPORTED_SDP = 3;
    public static final int CALL_END_CAUSE_INTERNAL_RTP_FAILURE = 4;
    public static final int CALL_END_CAUSE_INTERNAL_RINGING_RINGBACK_TIMEOUT = 5;
    public static final int CALL_END_CAUSE_INTERNAL_REG_RESTORATION = 6;
    public static final int CALL_END_CAUSE_INTERNAL_CODEC_ERROR = 7;
    public static final int CALL_END_CAUSE_INTERNAL_NO_NETWORK_RESP = 8;
    public static final int CALL_END_CAUSE_INTERNAL_MOVE_TO_EHRPD = 9;
    public static final int CALL_END_CAUSE_INTERNAL_ENCRYPTION_CALL_FORWARDED_UNSUPPORTED = 10;
    /**
     * Two separate QoS entries exist in this family: CALL_END_CAUSE_INTERNAL_QOS_FAILURE is 2 and
     * this one is 11. Because they are distinct values, a switch that handles one of them does not
     * also catch the other.
     */
    public static final int CALL_END_CAUSE_INTERNAL_INTERNAL_QOS_FAILURE = 11;
    public static final int CALL_END_CAUSE_INTERNAL_NO_NETWORK_RESP_WAIT_INVITE = 12;
    public static final int CALL_END_CAUSE_INTERNAL_LOW_BATTERY = 13;
    public static final int CALL_END_CAUSE_INTERNAL_BAD_REQ_WAIT_INVITE = 14;
    /**
     * The SIP status code appears only in the name. The value is the position 15, whereas the
     * SIP-valued CALL_END_CAUSE_NOT_FOUND further down is 404. Passing 15 where a SIP-valued cause
     * is expected would not be read as 404; within this file 15 has no SIP-valued counterpart at
     * all.
     */
    public static final int CALL_END_CAUSE_INTERNAL_SIP_404_NOT_FOUND = 15;
    public static final int CALL_END_CAUSE_INTERNAL_SIP_403_FORBIDDEN = 16;
    public static final int CALL_END_CAUSE_INTERNAL_UNSUPPORTED_MEDIA_TYPE = 17;
    public static final int CALL_END_CAUSE_INTERNAL_SIP_480_TEMP_UNAVAIL = 18;
    public static final int CALL_END_CAUSE_INTERNAL_SIP_486_BUSY_HERE = 19;
    public static final int CALL_END_CAUSE_INTERNAL_CALL_REJECT = 20;
    public static final int CALL_END_CAUSE_INTERNAL_NOT_ACCEPTABLE_HERE = 21;
    /**
     * NOT_ACCEPTABLE_606 is the internal value 22. The literal 606 belongs to a different constant
     * further down, CALL_END_CAUSE_SRVCC_LTE_HO_CS.
     */
    public static final int CALL_END_CAUSE_INTERNAL_NOT_ACCEPTABLE_606 = 22;
    public static final int CALL_END_CAUSE_INTERNAL_ANSWERED_ELSEWHERE = 23;
    public static final int CALL_END_CAUSE_INTERNAL_MULTIPLE_CHOICES = 24;
    public static final int CALL_END_CAUSE_INTERNAL_ADDRESS_MOVED_PERMANENTLY = 25;
    public static final int CALL_END_CAUSE_INTERNAL_ADDRESS_MOVED_TEMPORARILY = 26;
    public static final int CALL_END_CAUSE_INTERNAL_USE_PROXY = 27;
    public static final int CALL_END_CAUSE_INTERNAL_ALTERNATE_SERVICE = 28;
    public static final int CALL_END_CAUSE_INTERNAL_UNAUTHORIZED = 29;
    public static final int CALL_END_CAUSE_INTERNAL_PAYMENT_REQUIRED = 30;
    public static final int CALL_END_CAUSE_INTERNAL_METHOD_NOT_ALLOWED = 31;
    public static final int CALL_END_CAUSE_INTERNAL_CONTENT_NOT_ACCEPTABLE = 32;
    public static final int CALL_END_CAUSE_INTERNAL_PROXY_AUTHENTICATION_REQUIRED = 33;
    public static final int CALL_END_CAUSE_INTERNAL_RESOURCE_GONE = 34;
    public static final int CALL_END_CAUSE_INTERNAL_REQUEST_ENTITY_BODY_TOO_LARGE = 35;
    public static final int CALL_END_CAUSE_INTERNAL_REQUEST_URI_TOO_LARGE = 36;
    public static final int CALL_END_CAUSE_INTERNAL_UNSUPPORTED_URI_SCHEME = 37;
    public static final int CALL_END_CAUSE_INTERNAL_BAD_EXTENSION = 38;
    public static final int CALL_END_CAUSE_INTERNAL_EXTENSION_REQUIRED = 39;
    public static final int CALL_END_CAUSE_INTERNAL_INTERVAL_TOO_BRIEF = 40;
    public static final int CALL_END_CAUSE_INTERNAL_CALL_OR_TRANS_DOES_NOT_EXIST = 41;
    public static final int CALL_END_CAUSE_INTERNAL_LOOP_DETECTED = 42;
    public static final int CALL_END_CAUSE_INTERNAL_TOO_MANY_HOPS = 43;
    public static final int CALL_END_CAUSE_INTERNAL_URI_INCOMPLETE = 44;
    public static final int CALL_END_CAUSE_INTERNAL_URI_AMBIGUOUS = 45;
    public static final int CALL_END_CAUSE_INTERNAL_REQUEST_TERMINATED = 46;
    public static final int CALL_END_CAUSE_INTERNAL_REQUEST_PENDING = 47;
    public static final int CALL_END_CAUSE_INTERNAL_UNDECIPHERABLE = 48;
    /**
     * A single internal value, 49, covers the 5xx case by name. The SIP-valued family instead
     * keeps separate entries for 500 through 505.
     */
    public static final int CALL_END_CAUSE_INTERNAL_5XX_SERVER_ERROR = 49;
    public static final int CALL_END_CAUSE_INTERNAL_NOT_IMPLEMENTED = 50;
    public static final int CALL_END_CAUSE_INTERNAL_BAD_DOWNSTREAM_GATEWAY = 51;
    public static final int CALL_END_CAUSE_INTERNAL_PRECONDITION_FAILURE = 52;
    public static final int CALL_END_CAUSE_INTERNAL_SERVER_TIME_OUT = 53;
    public static final int CALL_END_CAUSE_INTERNAL_VERSION_NOT_SUPPORTED = 54;
    public static final int CALL_END_CAUSE_INTERNAL_MESSAGE_TOO_LARGE = 55;
    public static final int CALL_END_CAUSE_INTERNAL_CALLEE_BUSY = 56;
    public static final int CALL_END_CAUSE_INTERNAL_GLOBAL_FAILURE = 57;
    public static final int CALL_END_CAUSE_INTERNAL_DOES_NOT_EXIST_ANYWHERE = 58;
    public static final int CALL_END_CAUSE_INTERNAL_SESS_DESCR_NOT_ACCEPTABLE = 59;
    public static final int CALL_END_CAUSE_INTERNAL_TCP_CONNECTION_REJ = 60;
    /**
     * This is the highest internal value, 61. The ordering rule from the start of the internal
     * family applies: new entries belong after it.
     */
    public static final int CALL_END_CAUSE_INTERNAL_REMOTE_RTP_FAILURE = 61;


    /**
     * This is a call-state value rather than an end cause, yet it shares the integer space. Its
     * value 9 is also CALL_END_CAUSE_INTERNAL_MOVE_TO_EHRPD and
     * CLIENT_END_CAUSE_SIP_403_FORBIDDEN, so it is only meaningful where a state, not a cause, is
     * expected.
     */
    public static final int CALL_STATE_RINGING_EV = 9;
    /**
     * From here through 513, each value equals the SIP response status code that its name
     * describes: 4xx for client errors and 5xx for server errors. A SIP status taken from a
     * response can be compared against these directly, with no translation table.
     */
    public static final int CALL_END_CAUSE_BAD_REQUEST = 400;
    public static final int CALL_END_CAUSE_UNAUTHORIZED = 401;
    public static final int CALL_END_CAUSE_PAYMENT_REQUIRED = 402;
    public static final int CALL_END_CAUSE_FORBIDDEN = 403;
    public static final int CALL_END_CAUSE_NOT_FOUND = 404;
    public static final int CALL_END_CAUSE_METHOD_NOT_ALLOWED = 405;
    public static final int CALL_END_CAUSE_NOT_ACCEPTABLE = 406;
    public static final int CALL_END_CAUSE_PROXY_AUTHENTICATION_REQUIRED = 407;
    public static final int CALL_END_CAUSE_REQUEST_TIMEOUT = 408;
    public static final int CALL_END_CAUSE_GONE = 410;
    public static final int CALL_END_CAUSE_REQUEST_ENTITY_TOO_LARGE = 413;
    public static final int CALL_END_CAUSE_REQUEST_URI_TOO_LARGE = 414;
    public static final int CALL_END_CAUSE_UNSUPPORTED_MEDIA_TYPE = 415;
    public static final int CALL_END_CAUSE_UNSUPPORTED_URI_SCHEME = 416;
    public static final int CALL_END_CAUSE_BAD_EXTENSION = 420;
    public static final int CALL_END_CAUSE_EXTENSION_REQUIRED = 421;
    public static final int CALL_END_CAUSE_INTERVAL_TOO_BRIEF = 422;
    public static final int CALL_END_CAUSE_TEMPORARILY_UNAVAILABLE = 480;
    public static final int CALL_END_CAUSE_CALL_OR_TRANS_DOES_NOT_EXIST = 481;
    public static final int CALL_END_CAUSE_LOOP_DETECTED = 482;
    public static final int CALL_END_CAUSE_TOO_MANY_HOPS = 483;
    public static final int CALL_END_CAUSE_ADDRESS_INCOMPLETE = 484;
    public static final int CALL_END_CAUSE_AMBIGUOUS = 485;
    public static final int CALL_END_CAUSE_BUSY_HERE = 486;
    public static final int CALL_END_CAUSE_REQUEST_TERMINATED = 487;
    public static final int CALL_END_CAUSE_NOT_ACCEPTABLE_HERE = 488;
    public static final int CALL_END_CAUSE_REQUEST_PENDING = 491;
    public static final int CALL_END_CAUSE_UNDECIPHERABLE = 493;
    public static final int CALL_END_CAUSE_SERVER_INTERNAL_ERROR = 500;
    public static final int CALL_END_CAUSE_NOT_IMPLEMENTED = 501;
    public static final int CALL_END_CAUSE_BAD_GATEWAY = 502;
    public static final int CALL_END_CAUSE_SERVER_UNAVAILABLE = 503;
    public static final int CALL_END_CAUSE_SERVER_TIME_OUT = 504;
    public static final int CALL_END_CAUSE_VERSION_NOT_SUPPORTED = 505;
    public static final int CALL_END_CAUSE_MESSAGE_TOO_LARGE = 513;
    /**
     * The 3xx redirection codes are declared after the 5xx block and slightly out of numeric
     * order: 301 comes before 300. As elsewhere, the order carries no meaning.
     */
    public static final int CALL_END_CAUSE_MOVED_PERMANENTLY = 301;
    public static final int CALL_END_CAUSE_MULTIPLE_CHOICES = 300;
    public static final int CALL_END_CAUSE_MOVED_TEMPORARILY = 302;
    public static final int CALL_END_CAUSE_USE_PROXY = 305;
    public static final int CALL_END_CAUSE_ALTERNATE_SERVICE = 380;
    /**
     * 381 lies beside 380 in the 3xx range and follows the same convention: the number itself is
     * the status code.
     */
    public static final int CALL_END_CAUSE_ALTERNATE_EMERGENCY_CALL = 381;
    public static final int CALL_END_CAUSE_BUSY_EVERYWHERE = 600;
    /**
     * A cause of 200, the SIP success status, is treated here as an end reason. A caller that
     * treats every status below 300 as "not a failure" will still receive this value for a call
     * ended this way.
     */
    public static final int CALL_END_CAUSE_ANSWERED_ELSEWHERE = 200;
    public static final int CALL_END_CAUSE_DECLINE = 603;
    public static final int CALL_END_CAUSE_DOES_NOT_EXIST_ANYWHERE = 604;
    public static final int CALL_END_CAUSE_SESS_DESCR_NOT_ACCEPTABLE = 605;
    /**
     * From 606 up, the values stay in the 6xx range but carry handover, origination, battery and
     * policy meanings. The range has gaps at 610 to 612, 616 to 618 and 623 to 625. Also, 626 is
     * declared before 619, so the block cannot be treated as one contiguous run.
     */
    public static final int CALL_END_CAUSE_SRVCC_LTE_HO_CS = 606;
    public static final int CALL_END_CAUSE_IP_ORIGINATION_FAIL = 607;
    public static final int CALL_END_CAUSE_HARD_FAILURE = 608;
    public static final int CALL_END_CAUSE_ALTERNATE_VOICE_CALL = 609;
    public static final int CALL_END_CAUSE_LOW_BATTERY = 613;
    public static final int CALL_END_CAUSE_DEAD_BATTERY = 614;
    public static final int CALL_END_CAUSE_DRVCC_WIFI_HO_CS = 615;
    public static final int CALL_END_CAUSE_ACCEPT_MT_CS_PAGE = 626;
    public static final int CALL_END_CAUSE_OFFLINE = 619;

    public static final int CALL_END_CAUSE_DRB_REJ = 620;
    public static final int CALL_END_CAUSE_FALLBACK_TO_CS_SECONDARY = 621;
    public static final int CALL_END_CAUSE_UNWANTED_CALL = 622;
    /**
     * 65535 is 0xFFFF, the largest unsigned 16-bit value, far above any SIP status. It marks "no
     * cause" for this family and has the same value as CLIENT_END_CAUSE_NONE.
     */
    public static final int CALL_END_CAUSE_NONE = 65535;

    /**
     * The client family runs contiguously from 0 to 101, with 65535 and -1 kept as out-of-range
     * sentinels. Names here do not imply matching numbers in the internal family.
     * CLIENT_END_CAUSE_UNAUTHORIZED is 29, the same as CALL_END_CAUSE_INTERNAL_UNAUTHORIZED, but
     * CLIENT_END_CAUSE_SIP_404_NOT_FOUND is 2 while the internal 404 entry is 15.
     */
    public static final int CLIENT_END_CAUSE_BAD_REQUEST_WAIT_INVITE = 0;
    public static final int CLIENT_END_CAUSE_BAD_REQUEST_WAIT_REINVITE = 1;
    public static final int CLIENT_END_CAUSE_SIP_404_NOT_FOUND = 2;
    public static final int CLIENT_END_CAUSE_UNSUPPORTED_MEDIA_TYPE = 3;
    public static final int CLIENT_END_CAUSE_SIP_480_TEMPORARILY_UNAVAIL = 4;
    public static final int CLIENT_END_CAUSE_NO_NETWORK_RESPONSE_WAIT_IN = 5;
    public static final int CLIENT_END_CAUSE_NO_NETWORK_RESPONSE_WAIT_RE = 6;
    public static final int CLIENT_END_CAUSE_MOVE_TO_EHRPD = 7;
    public static final int CLIENT_END_CAUSE_UPGRADE_DOWNGRADE_REJEC1 = 8;
    public static final int CLIENT_END_CAUSE_SIP_403_FORBIDDEN = 9;
    public static final int CLIENT_END_CAUSE_NO_NETWORK_RESPONSE = 10;
    public static final int CLIENT_END_CAUSE_UPGRADE_DOWNGRADE_CANCE = 11;
    public static final int CLIENT_END_CAUSE_UPGRADE_DOWNGRADE_FAILED = 12;
    /**
     * 13 here versus 19 for CALL_END_CAUSE_INTERNAL_SIP_486_BUSY_HERE, and 486 for
     * CALL_END_CAUSE_BUSY_HERE: the same condition has a different number in each family.
     */
    public static final int CLIENT_END_CAUSE_SIP_486_BUSY_HERE = 13;
    public static final int CLIENT_END_CAUSE_CALL_DEFLECTION = 14;
    public static final int CLIENT_END_CAUSE_INTERNAL_RTP_RTCP_TIMEOUT = 15;
    public static final int CLIENT_END_CAUSE_INTERNAL_RINGING_RINGBACK_TIME = 16;
    public static final int CLIENT_END_CAUSE_INTERNAL_REG_RESTORATION = 17;
    public static final int CLIENT_END_CAUSE_INTERNAL_CODEC_ERROR = 18;
    public static final int CLIENT_END_CAUSE_INTERNAL_UNSUPPORTED_SDP = 19;
    public static final int CLIENT_END_CAUSE_INTERNAL_RTP_FAILURE = 20;
    public static final int CLIENT_END_CAUSE_INTERNAL_QOS_FAILURE = 21;
    public static final int CLIENT_END_CAUSE_ANSWERED_ELSEWHERE = 22;
    public static final int CLIENT_END_CAUSE_MULTIPLE_CHOICES = 23;
    public static final int CLIENT_END_CAUSE_MOVED_PERMANENTLY = 24;
    public static final int CLIENT_END_CAUSE_MOVED_TEMPORARILY = 25;
    public static final int CLIENT_END_CAUSE_USE_PROXY = 26;
    public static final int CLIENT_END_CAUSE_ALTERNATE_SERVICE = 27;
    public static final int CLIENT_END_CAUSE_ALTERNATE_EMERGENCY_CALL = 28;
    public static final int CLIENT_END_CAUSE_UNAUTHORIZED = 29;
    public static final int CLIENT_END_CAUSE_PAYMENT_REQUIRED = 30;
    public static final int CLIENT_END_CAUSE_METHOD_NOT_ALLOWED = 31;
    public static final int CLIENT_END_CAUSE_NOT_ACCEPTABLE = 32;
    public static final int CLIENT_END_CAUSE_PROXY_AUTHENTICATION_REQUIRED = 33;
    public static final int CLIENT_END_CAUSE_GONE = 34;
    public static final int CLIENT_END_CAUSE_REQUEST_ENTITY_TOO_LARGE = 35;
    public static final int CLIENT_END_CAUSE_REQUEST_URI_TOO_LARGE = 36;
    public static final int CLIENT_END_CAUSE_UNSUPPORTED_URI_SCHEME = 37;
    public static final int CLIENT_END_CAUSE_BAD_EXTENSION = 38;
    public static final int CLIENT_END_CAUSE_EXTENSION_REQUIRED = 39;
    public static final int CLIENT_END_CAUSE_INTERVAL_TOO_BRIEF = 40;
    public static final int CLIENT_END_CAUSE_CALL_OR_TRANS_DOES_NOT_EXIST = 41;
    public static final int CLIENT_END_CAUSE_LOOP_DETECTED = 42;
    public static final int CLIENT_END_CAUSE_TOO_MANY_HOPS = 43;
    public static final int CLIENT_END_CAUSE_ADDRESS_INCOMPLETE = 44;
    public static final int CLIENT_END_CAUSE_AMBIGUOUS = 45;
    public static final int CLIENT_END_CAUSE_REQUEST_TERMINATED = 46;
    /**
     * This is 47, while CALL_END_CAUSE_INTERNAL_NOT_ACCEPTABLE_HERE is 21. Past the redirect and
     * authentication entries, the two families drift apart, so no offset can convert one family's
     * numbers into the other's.
     */
    public static final int CLIENT_END_CAUSE_NOT_ACCEPTABLE_HERE = 47;
    public static final int CLIENT_END_CAUSE_REQUEST_PENDING = 48;
    public static final int CLIENT_END_CAUSE_UNDECIPHERABLE = 49;
    public static final int CLIENT_END_CAUSE_NOT_IMPLEMENTED = 50;
    public static final int CLIENT_END_CAUSE_BAD_GATEWAY = 51;
    public static final int CLIENT_END_CAUSE_SERVER_UNAVAILABLE = 52;
    public static final int CLIENT_END_CAUSE_SERVER_TIME_OUT = 53;
    public static final int CLIENT_END_CAUSE_VERSION_NOT_SUPPORTED = 54;
    public static final int CLIENT_END_CAUSE_MESSAGE_TOO_LARGE = 55;
    public static final int CLIENT_END_CAUSE_BUSY_EVERYWHERE = 56;
    public static final int CLIENT_END_CAUSE_DECLINE = 57;
    public static final int CLIENT_END_CAUSE_DOES_NOT_EXIST_ANYWHERE = 58;
    public static final int CLIENT_END_CAUSE_SESS_DESCR_NOT_ACCEPTABLE = 59;
    public static final int CLIENT_END_CAUSE_SRVCC_LTE_HO_WCDMA = 60;
    public static final int CLIENT_END_CAUSE_SRVCC_END_CALL = 61;
    public static final int CLIENT_END_CAUSE_INTERNAL_ERROR = 62;
    public static final int CLIENT_END_CAUSE_INTERNAL = 63;
    public static final int CLIENT_END_CAUSE_CALL_REJECT = 64;
    public static final int CLIENT_END_CAUSE_CS_FALLBACK = 65;
    public static final int CLIENT_END_CAUSE_LOW_BATTERY = 66;
    public static final int CLIENT_END_CAUSE_HO_NOT_FEASIBLE = 67;
    public static final int CLIENT_END_CAUSE_REJECTED_ELSEWHERE = 68;
    public static final int CLIENT_END_CAUSE_CALL_PULLED = 69;
    public static final int CLIENT_END_CAUSE_CALL_PULL_OUT_OF_SYNC = 70;
    public static final int CLIENT_END_CAUSE_PDN_DISCONNECTED = 71;
    public static final int CLIENT_END_CAUSE_PRECONDITION_FAILURE = 72;
    public static final int CLIENT_END_CAUSE_SERVER_INTERNAL_ERROR = 73;
    public static final int CLIENT_END_CAUSE_DRVCC_END_CALL = 74;
    public static final int CLIENT_END_CAUSE_INTERNAL_ENCRYPTION_CALL_FORV_D_UNSUPPORTED = 75;
    public static final int CLIENT_END_CAUSE_Q850 = 76;
    public static final int CLIENT_END_CAUSE_CS_FB_NOT_FEASIBLE_IN_ROAM_CS = 77;
    public static final int CLIENT_END_CAUSE_UNWANTED_CALL = 78;
    public static final int CLIENT_END_CAUSE_SRV_NOT_REGISTERED = 79;
    public static final int CLIENT_END_CAUSE_CALL_TYPE_NOT_ALLOWED = 80;
    public static final int CLIENT_END_CAUSE_EMRG_CALL_ONGOING = 81;
    public static final int CLIENT_END_CAUSE_CALL_SETUP_ONGOING = 82;
    public static final int CLIENT_END_CAUSE_MAX_CALL_LIMIT_REACHED = 83;
    public static final int CLIENT_END_CAUSE_UNSUPPORTED_SIP_HDRS = 84;
    public static final int CLIENT_END_CAUSE_UNSUPPORTED_SDP = 85;
    public static final int CLIENT_END_CAUSE_CALL_TRANSFER_ONGOING = 86;
    public static final int CLIENT_END_CAUSE_PRACK_TIMEOUT = 87;
    public static final int CLIENT_END_CAUSE_QOS_FAILURE = 88;
    public static final int CLIENT_END_CAUSE_ONGOING_HANDOVER = 89;
    public static final int CLIENT_END_CAUSE_VT_WITH_TTY_NOT_ALLOWED = 90;
    public static final int CLIENT_END_CAUSE_CALL_UPGRADE_ONGOING = 91;
    public static final int CLIENT_END_CAUSE_CONFERENCE_WITH_TTY_NOT_ALLC = 92;
    public static final int CLIENT_END_CAUSE_CALL_CONFERENCE_ONGOING = 93;
    public static final int CLIENT_END_CAUSE_VT_WITH_AVPF_NOT_ALLOWED = 94;
    public static final int CLIENT_END_CAUSE_DUMMY_REGISTRATION = 95;
    public static final int CLIENT_END_CAUSE_RETRY_ON_IMS_WITHOUT_RTT = 96;
    /**
     * This is 97 in the client family, versus 22 in the internal family and the unrelated literal
     * 606 in the SIP-valued family.
     */
    public static final int CLIENT_END_CAUSE_NOT_ACCEPTABLE_606 = 97;
    public static final int CLIENT_END_CAUSE_DSDA_CONCURRENT_CALL_NOT_POSSIBLE = 98;
    public static final int CLIENT_END_CAUSE_EPSFB_FAILURE = 99;
    public static final int CLIENT_END_CAUSE_TWAIT_EXPIRED = 100;
    /**
     * At 101, this is the last numbered client cause; a new cause would take 102. Values between
     * 102 and 65534 are unassigned, so any such number is outside every named client cause.
     */
    public static final int CLIENT_END_CAUSE_TCP_CONNECTION_REJ = 101;
    /**
     * Because 0 is the real cause CLIENT_END_CAUSE_BAD_REQUEST_WAIT_INVITE, a freshly allocated
     * int field left at its default would read as that cause. Explicitly setting it to this 65535
     * value, or to the -1 below, is what marks "no cause".
     */
    public static final int CLIENT_END_CAUSE_NONE = 65535;
    /**
     * There are two sentinels: 65535 for "none" and -1 for "invalid". The two are distinct values,
     * so a check for one does not match the other.
     */
    public static final int CLIENT_END_CAUSE_INVALID = -1;

    /**
     * The private constructor stops other classes from creating instances. Combined with the final
     * modifier, it also prevents subclassing, which leaves static access as the only use of the
     * constants.
     */
    private ImsCallCauseConstants() {
    }
}
