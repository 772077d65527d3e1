/*
 * Answers requests for a SIM's current mobile-data usage by texting a carrier short code, reading
 * the carrier's reply and broadcasting the used and remaining amounts to a fixed list of packages.
 * A receiver that the singleton registers when it is built sends query requests to
 * handleTrafficQueryRequest, and boot or SIM-absent events to handleSimOrBootChange, which prunes
 * stored results. Incoming SMS are passed in from outside through shouldInterceptDataTrafficSms,
 * which parses the reply with per-sender regex lists, stores it in SharedPreferences keyed by
 * subId, and tells the caller whether to swallow the message. mRequestMap ties an outgoing request
 * to its reply by subId and send time. Between queries, stored values are brought forward by
 * adding NetworkStatsManager usage since the last query.
 */
package com.android.internal.telephony.data;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.SmsController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataTrafficQuery {
    private static final String TAG = "DataTrafficQuery";

    /**
     * First entry of mPackageList, one of the packages that receive the response broadcast.
     */
    private static final String PACKAGE_SEND_BROADCAST = "com.bytedance.radioservice";
    // CMCC issue short code
    private static final String CMCC_SMS_NUMBER = "10086";
    // CMCC issue short code content
    private static final String CMCC_SMS_CONTENT = "CXLL";
    // CUCC issue short code
    private static final String CU_SMS_NUMBER = "10010";
    // CTCC SMS short code
    private static final String CT_SMS_NUMBER = "10001";
    // CTCC request: send "108" for traffic query
    private static final String CT_SMS_CONTENT = "108";
    // China Broadnet SMS short code
    private static final String CB_SMS_NUMBER = "10099";
    // China Broadnet request content
    private static final String CB_SMS_CONTENT = "CXLL";

    // query interval: 60s
    private static final long QUERY_INTERVAL = 60000;

    // SharedPreferences key prefixes
    private static final String PREFS_NAME = "data_traffic_query";
    /**
     * Every preference key is one of these prefixes followed by the decimal subId, e.g.
     * KEY_USED_TRAFFIC + 3 gives "used_traffic_3". handleSimOrBootChange depends on this layout:
     * it strips the prefix and parses the rest as an int.
     */
    private static final String KEY_USED_TRAFFIC = "used_traffic_";
    private static final String KEY_REMAINING_TRAFFIC = "remaining_traffic_";
    private static final String KEY_LAST_QUERY_TIME = "last_query_time_";
    private static final String KEY_QUERY_YEAR = "query_year_";
    private static final String KEY_QUERY_MONTH = "query_month_";
    /**
     * Set by markQueryFailed. Cleared by saveTrafficInfo on a successful parse, and by
     * hasQueryFailedThisMonth when the stored year/month is not the current one.
     */
    private static final String KEY_QUERY_FAILED_THIS_MONTH = "query_failed_this_month_";

    // Global settings key for enabling/disabling the feature
    private static final String KEY_FEATURE_ENABLED = "data_traffic_query_enabled";

    // SMS traffic query action
    private static final String ACTION_SMS_TRAFFIC_QUERY = "com.android.internal.telephony.sms.TRAFFIC_QUERY";
    // SMS traffic query response action
    private static final String ACTION_SMS_TRAFFIC_RESPONSE = "com.android.internal.telephony.sms.TRAFFIC_QUERY_RESPONSE";
    // Extra keys for SMS query intent
    private static final String EXTRA_USED_TRAFFIC = "usedTraffic";
    /**
     * The same extra names are used in the response broadcast, so receivers read usedTraffic,
     * remainingTraffic and subId from it.
     */
    private static final String EXTRA_REMAINING_TRAFFIC = "remainingTraffic";
    /**
     * Read from the incoming query intent and written back into the response, so a receiver can
     * match a reply to the SIM it asked about.
     */
    private static final String EXTRA_SUB_ID = "subId";
    // Invalid subscription ID constant
    private static final int INVALID_SUB_ID = -1;

    // System property: whether to allow SMS traffic query on userroot build
    private static final String PROP_ALLOW_USERROOT_SMS_QUERY = "persist.radio.allow_userroot_traffic_sms";

    // maximum number of queries per day after SIM change
    private static final int MAX_QUERIES_PER_DAY_AFTER_CHANGE = 2;
    // 15 minutes in milliseconds
    private static final long FIFTEEN_MINUTES_MS = 15 * 60 * 1000L;
    // 10 days in milliseconds
    private static final long TEN_DAYS_MS = 10 * 24 * 60 * 60 * 1000L;

    // query keys
    private static final String KEY_QUERY_COUNT_TODAY = "query_count_today_";
    /**
     * The count holds SMS sent on the day whose local-midnight timestamp is stored under
     * KEY_LAST_QUERY_DATE. canQueryAfterSimChange reads the pair and recordSimChangeQuery updates
     * it.
     */
    private static final String KEY_LAST_QUERY_DATE = "last_query_date_";

    //CMCC SMS usage pattern1
    private static final ArrayList<Pattern> PATTERN_CMCC_LIST = new ArrayList<Pattern>() {
        {
            // Groups: used traffic, remaining traffic
            // (\d+\.?\d*) matches digit part, may include decimal point
            add(Pattern.compile("您当月常用流量已用(\\d+\\.?\\d*[GMK]).*?可用(\\d+\\.?\\d*[GMK])", Pattern.DOTALL));
            // Unlike the first pattern, the second group has no unit letter. parseTrafficToMB
            // reads a bare number as MB, so a remaining value of "500" becomes 500 MB.
            add(Pattern.compile("您当月常用流量已用(\\d+M).*?可用(\\d+)", Pattern.DOTALL));
            // Patterns are tried in list order and the first find() wins, so a message that could
            // match two entries takes the earlier one.
            add(Pattern.compile("您本月已使用移动数据流量(\\d+\\.?\\d*[GMK]).*?剩余(\\d+\\.?\\d*[GMK])", Pattern.DOTALL));
            // Groups allow inner spaces and an optional B. parseTrafficToMB skips the space, so
            // "1.5 GB" gives the number "1.5" and the unit "GB".
            add(Pattern.compile(
                    "您本月已使用流量\\s*([\\d\\.]+\\s*[GMK]B?).*?国内通用流量\\s*([\\d\\.]+\\s*[GMK]B?)",
                    Pattern.DOTALL));
            // Same group order as the entries above it: group 1 is used traffic and group 2 is
            // remaining traffic.
            add(Pattern.compile("您本月移动数据流量：已使用\\s*([\\d\\.]+\\s*[GMK]B?).*?国内通用流量剩余\\s*([\\d\\.]+\\s*[GMK]B?)", Pattern.DOTALL));
        }
    };
    //CMCC SMS usage pattern2
    private static final ArrayList<Pattern> PATTERN_CMCC_LIST2 = new ArrayList<Pattern>() {
        {
            // Groups: remaining traffic, used traffic
            add(Pattern.compile(
                    "国内通用流量剩余(\\d+\\.?\\d*[GMK]B).*?已使用移动数据流量(\\d+\\.?\\d*[GMK]B)",
                    Pattern.DOTALL));
        }
    };

    //CU SMS usage pattern1
    private static final ArrayList<Pattern> PATTERN_CU_LIST = new ArrayList<Pattern>() {
        {
            // Groups: used traffic, remaining traffic
            add(Pattern.compile("套内国内流量.*?--优惠已用(\\d+\\.?\\d*[GMK]B)--优惠剩余(\\d+\\.?\\d*[GMK]B)", Pattern.DOTALL));
        }
    };
    //CU SMS usage pattern2
    private static final ArrayList<Pattern> PATTERN_CU_LIST2 = new ArrayList<Pattern>() {};

    //CT SMS usage pattern1
    private static final ArrayList<Pattern> PATTERN_CT_LIST = new ArrayList<Pattern>() {
        {
            // Groups: used traffic, remaining traffic
            add(Pattern.compile("本地流量.*?已用(\\d+\\.?\\d*[GMK]B).*?本机已用.*?剩余(\\d+\\.?\\d*[GMK]B)", Pattern.DOTALL));
            // Both groups of the CT patterns need a unit ending in B, so a value such as "2G"
            // without the B will not match.
            add(Pattern.compile("已调整为国内流量同价.*?已使用(\\d+\\.?\\d*[GMK]B).*?剩余(\\d+\\.?\\d*[GMK]B)", Pattern.DOTALL));

        }
    };

    //CT SMS usage pattern2
    private static final ArrayList<Pattern> PATTERN_CT_LIST2 = new ArrayList<Pattern>() {};

    /**
     * sendTrafficResponseBroadcast sends one targeted broadcast per entry here. A new receiver
     * package must be added to this list to get responses.
     */
    private static final ArrayList<String> mPackageList = new ArrayList<>(
            Arrays.asList(PACKAGE_SEND_BROADCAST, "com.obderel.cae"));

    // 中国移动运营商
    private static final ArrayList<String> mOperatorCmccList = new ArrayList<>(
            Arrays.asList("46000", "46002", "46004", "46007", "46008"));

    // 中国联通运营商
    private static final ArrayList<String> mOperatorCuList = new ArrayList<>(
            Arrays.asList("46001", "46006", "46009"));

    // 中国电信 运营商
    private static final ArrayList<String> mOperatorCtList = new ArrayList<>(
            Arrays.asList("46003", "46005", "46011"));

    // 中国广电运营商
    private static final ArrayList<String> mOperatorCbList = new ArrayList<>(
            Arrays.asList("46015"));

    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile DataTrafficQuery mInstance = null;

    /**
     * Context passed to the first getInstance call. It is kept for the life of the singleton and
     * used for services, preferences, registration and broadcasts.
     */
    private Context mContext;
    /**
     * Maps subId to the wall-clock time the query SMS was scheduled. The entry is added before
     * sending and removed on send failure or when a reply is handled. It drives both the 60 s
     * throttle and the decision to intercept a reply.
     */
    private final ConcurrentHashMap<Integer, Long> mRequestMap = new ConcurrentHashMap<>();
    private SharedPreferences mSharedPrefs;
    /**
     * Sending and pruning run on this pool, away from the receiver thread. A send task and a prune
     * task can run at the same time and both write the shared preferences.
     */
    private ExecutorService mExecutorService = Executors.newCachedThreadPool();
    /**
     * Worked out once in the constructor. Changing the system property later has no effect until
     * the process restarts.
     */
    private boolean mIsUserBuild;

    private DataTrafficQuery(Context context) {
        mContext = context;
        // Results survive reboots, which is why boot and SIM-absent events prune them in
        // handleSimOrBootChange.
        mSharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Determine if current build is a user build (disable this feature if not).
        // Check if current ROM is a userroot version (ro.os.ota.version contains "userroot").
        // If it is userroot and service variable is not true, disable this feature.
        // userroot version: SMS query disabled by default, can be enabled via service variable (persist.radio.allow_userroot_traffic_sms)
        String otaVersion = SystemProperties.get("ro.os.ota.version", "");
        boolean isUserRoot = otaVersion != null && otaVersion.contains("userroot");
        boolean allowUserRootSmsQuery = SystemProperties.getBoolean("persist.radio.allow_userroot_traffic_sms", false);
        // Eng and userdebug builds are always off. On other builds the feature is on unless the
        // OTA version contains "userroot" and the allow property is false. Example: a user build
        // with "userroot" and the property true gives true.
        mIsUserBuild = !Build.IS_ENG && !Build.IS_USERDEBUG && (!isUserRoot || allowUserRootSmsQuery);
        Log.d(TAG, "isUserBuild: " + mIsUserBuild + ", isUserRoot=" + isUserRoot + ", allowUserRootSmsQuery=" + allowUserRootSmsQuery);
        // The receiver is registered inside the constructor, so the first getInstance call starts
        // listening. Because the instance is a singleton, registration happens once.
        registerReceiver();
    }

    /**
     * Runs on the registering context's main thread. The heavier work is passed to
     * mExecutorService from the handlers it calls.
     */
    private BroadcastReceiver mDataTrafficQueryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (ACTION_SMS_TRAFFIC_QUERY.equals(action)) {
                handleTrafficQueryRequest(intent);
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                handleSimOrBootChange();
            } else if (TelephonyManager.ACTION_SIM_CARD_STATE_CHANGED.equals(action)) {
                // A missing extra reads as 0. Pruning runs on SIM_STATE_ABSENT alone, so inserting
                // a card or any other state change leaves the stored data untouched.
                int simState = intent.getIntExtra(TelephonyManager.EXTRA_SIM_STATE, 0);
                if (simState == TelephonyManager.SIM_STATE_ABSENT) {
                    handleSimOrBootChange();
                }
            }
        }
    };

    /**
     * The gates run in a fixed order: feature flag, build type, SmsController, subId, roaming,
     * operator, month-failed flag, daily limit, cache, operator short code, then the 60 s
     * throttle. Any gate can end the request. A cache hit answers with no SMS, and a send happens
     * only after every gate passes.
     */
    private void handleTrafficQueryRequest(Intent intent) {
        Log.d(TAG, "onReceive ACTION_SMS_TRAFFIC_QUERY");
        
        if (!isFeatureEnabled()) {
            Log.d(TAG, "Feature is disabled");
            return;
        }

        if (!isUserBuild()) {
            Log.d(TAG, "Not a user build, feature disabled");
            return;
        }

        final SmsController mSmsController = PhoneFactory.getSmsController();
        if (mSmsController == null) {
            Log.d(TAG, "SmsController is null");
            return;
        }
        // A missing or invalid subId extra falls back to the default data subscription. The extra
        // is read twice, once for the check and once for the value.
        final int finalSubId = !SubscriptionManager.isValidSubscriptionId(
                intent.getIntExtra(EXTRA_SUB_ID, INVALID_SUB_ID)) ?
                SubscriptionManager.getDefaultDataSubscriptionId() :
                intent.getIntExtra(EXTRA_SUB_ID, INVALID_SUB_ID);

        // The fallback can also be invalid, for example when no default data subscription is set,
        // so the result is checked again.
        if (!SubscriptionManager.isValidSubscriptionId(finalSubId)) {
            Log.d(TAG, "Invalid subId: " + finalSubId);
            return;
        }
        
        // Check if device is roaming, if yes, do not query traffic
        if (isRoaming(finalSubId)) {
            Log.d(TAG, "Device is roaming, not querying");
            return;
        }
        
        final TelephonyManager mTelephonyManager = (TelephonyManager) 
                mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager == null) {
            return;
        }
        // A per-subscription TelephonyManager makes getSimOperator report this SIM's operator code
        // and not the default one.
        final TelephonyManager mTelephonyManager2 = mTelephonyManager.createForSubscriptionId(finalSubId);
        if (mTelephonyManager2 == null) {
            Log.d(TAG, "telephony manager is null");
            return;
        }
        final String mOperatorNumeric = mTelephonyManager2.getSimOperator();
        if (mOperatorNumeric == null) {
            Log.d(TAG, "mOperatorNumeric is null");
            return;
        }
        
        // CU no longer supports SMS query - skip if CU SIM card
        if (mOperatorCuList.contains(mOperatorNumeric)) {
            Log.d(TAG, "CU no longer supports SMS query, skipping");
            return;
        }
        
        // First check if query failed this month - if yes, don't query again
        if (hasQueryFailedThisMonth(finalSubId)) {
            Log.d(TAG, "Query already failed this month, not retrying");
            return;
        }
        
        // Check if can query (after SIM change reboot)
        if (!canQueryAfterSimChange(finalSubId)) {
            Log.d(TAG, "Query limit reached after SIM change/boot");
            return;
        }
        
        // Check if already have valid traffic data for this month (after other checks pass)
        TrafficInfo cachedInfo = getCachedTrafficInfo(finalSubId);
        if (cachedInfo != null) {
            Log.d(TAG, "Using cached traffic info");
            sendTrafficResponseBroadcast(cachedInfo.usedTraffic, cachedInfo.remainingTraffic, finalSubId);
            return;
        }
        
        // Get SMS configuration for current operator
        String smsNumber;
        String smsContent;
        // Only the CMCC and CT operator lists get a short code and text. CB and unlisted operator
        // codes stop here with no SMS.
        if (mOperatorCmccList.contains(mOperatorNumeric)) {
            smsNumber = CMCC_SMS_NUMBER;
            smsContent = CMCC_SMS_CONTENT;
        } else if (mOperatorCtList.contains(mOperatorNumeric)) {
            smsNumber = CT_SMS_NUMBER;
            smsContent = CT_SMS_CONTENT;
        } else if (mOperatorCbList.contains(mOperatorNumeric)) {
            Log.d(TAG, "mOperatorCbList not support");
            return;
        } else {
            Log.d(TAG, "mOperatorNumeric is invalid");
            return;
        }
        
        // Throttle example: with lastTime at 10:00:00.000, a request at 10:00:59.000 differs by
        // 59000 ms, which is at most 60000, so it is skipped. At 10:01:00.001 the difference is
        // 60001 and the entry is replaced.
        Long lastTime = mRequestMap.get(finalSubId);
        if (lastTime != null) {
            // Skip if the last request was sent within the query interval
            if (System.currentTimeMillis() - lastTime <= QUERY_INTERVAL) {
                Log.d(TAG, "query interval not reach");
                return;
            }
            mRequestMap.remove(finalSubId);
        }
        // The timestamp is stored before the async send, so a second request in the next 60 s is
        // throttled even if the first SMS has not gone out. shouldInterceptDataTrafficSms later
        // compares the reply time against this value.
        mRequestMap.put(finalSubId, System.currentTimeMillis());
        mExecutorService.execute(new Runnable() {
            public void run() {
                try {
                    // Runs on a pool thread, so this method returns before the SMS is sent.
                    // saveQueryTime and recordSimChangeQuery below run only if this call returns
                    // without throwing.
                    mSmsController.sendTextForSubscriber(finalSubId, null, null, smsNumber, null,
                            smsContent, null, null, false, 0, false, false/*isForVvm*/);
                    
                    // This writes the query time and the current year/month, but not the traffic
                    // values. A later markQueryFailed is therefore judged against this month, and
                    // the cache stays missing until a reply is parsed.
                    saveQueryTime(finalSubId);
                    // Record SIM change query
                    recordSimChangeQuery(finalSubId);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send traffic query SMS: " + e.getMessage());
                    // Clearing the entry lets the next request through at once instead of after 60
                    // s. The daily count was not incremented for this attempt.
                    mRequestMap.remove(finalSubId);
                }
            }
        });
    }
    
    /**
     * Handle SIM card state change or boot completion
     * Clear cached traffic data for each subId that hasn't queried recently,
     * allowing re-query for subIds that haven't queried in a while
     */
    private void handleSimOrBootChange() {
        // Both passes read one snapshot from getAll(). Removals are collected in one editor and
        // committed together at the end.
        Log.d(TAG, "SIM or boot change detected, checking traffic data for each subId");
        mExecutorService.execute(new Runnable() {
            public void run() {
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                
                // Iterate through all SharedPreferences entries
                Map<String, ?> allEntries = mSharedPrefs.getAll();
                // SubIds whose last_query_time is under 15 minutes old. Their stored traffic is
                // kept so a reboot right after a query does not throw the result away.
                Set<Integer> recentlyQueriedSubIds = new HashSet<>();
                
                // First pass: identify subIds that have queried within 15 minutes
                for (String key : allEntries.keySet()) {
                    if (key.startsWith(KEY_LAST_QUERY_TIME)) {
                        // For example, "last_query_time_3" gives "3". A suffix that is not a
                        // number is logged and skipped.
                        String subIdStr = key.substring(KEY_LAST_QUERY_TIME.length());
                        try {
                            int subId = Integer.parseInt(subIdStr);
                            // Read again through getLong instead of the snapshot. Either way it is
                            // the same stored long for this key.
                            long lastQueryTime = mSharedPrefs.getLong(key, 0);
                            
                            // Check if there was a query within 15 minutes
                            if (lastQueryTime > 0 && 
                                (System.currentTimeMillis() - lastQueryTime < FIFTEEN_MINUTES_MS)) {
                                recentlyQueriedSubIds.add(subId);
                                Log.d(TAG, "subId " + subId + " has recent query, keeping cached traffic data");
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Failed to parse subId from key: " + key);
                        }
                    }
                }
                
                // Second pass: clear cached traffic data only for subIds that haven't queried recently
                for (String key : allEntries.keySet()) {
                    String subIdStr = null;
                    // Only used, remaining, year and month keys are candidates. The last query
                    // time, the daily count and date, and the failed flag are never removed here.
                    if (key.startsWith(KEY_USED_TRAFFIC)) {
                        subIdStr = key.substring(KEY_USED_TRAFFIC.length());
                    } else if (key.startsWith(KEY_REMAINING_TRAFFIC)) {
                        subIdStr = key.substring(KEY_REMAINING_TRAFFIC.length());
                    } else if (key.startsWith(KEY_QUERY_YEAR)) {
                        subIdStr = key.substring(KEY_QUERY_YEAR.length());
                    } else if (key.startsWith(KEY_QUERY_MONTH)) {
                        subIdStr = key.substring(KEY_QUERY_MONTH.length());
                    } else {
                        continue;
                    }
                    
                    try {
                        int subId = Integer.parseInt(subIdStr);
                        boolean shouldClear = !recentlyQueriedSubIds.contains(subId);
                        
                        // Also check if query failed this month - if failed, don't clear to prevent re-query
                        if (key.startsWith(KEY_QUERY_YEAR) || key.startsWith(KEY_QUERY_MONTH)) {
                            boolean queryFailedThisMonth = mSharedPrefs.getBoolean(
                                    KEY_QUERY_FAILED_THIS_MONTH + subId, false);
                            if (queryFailedThisMonth) {
                                shouldClear = false; // Don't clear failed query data
                            }
                        }
                        
                        if (shouldClear) {
                            // Clear cached data for this subId
                            editor.remove(key);
                            Log.d(TAG, "Cleared cached traffic data for subId " + subId + 
                                    " (no recent query, allowing re-query)");
                        }
                    } catch (NumberFormatException e) {
                        // Skip invalid entries
                    }
                }
                
                // apply() commits in the background. A query arriving right after may still read
                // the old values through mSharedPrefs.
                editor.apply();
            }
        });
    }

    /**
     * Double-checked locking on the class. On later calls the context argument is ignored and the
     * first instance is returned.
     */
    public static DataTrafficQuery getInstance(Context context) {
        if (mInstance == null) {
            synchronized (DataTrafficQuery.class) {
                if (mInstance == null) {
                    mInstance = new DataTrafficQuery(context);
                }
            }
        }
        return mInstance;
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SMS_TRAFFIC_QUERY);
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        intentFilter.addAction(TelephonyManager.ACTION_SIM_CARD_STATE_CHANGED);
        // Senders must hold MODIFY_PHONE_STATE. The receiver is exported so holders outside this
        // process can send ACTION_SMS_TRAFFIC_QUERY.
        mContext.registerReceiver(mDataTrafficQueryReceiver, intentFilter,
                android.Manifest.permission.MODIFY_PHONE_STATE, null, Context.RECEIVER_EXPORTED);
    }
    
    /**
     * Check if the device is in roaming mode
     * @param subId subscription ID to check
     * @return true if device is roaming, false otherwise
     */
    private boolean isRoaming(int subId) {
        // Any exception, or a missing manager, is treated as not roaming, so the query goes ahead.
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                TelephonyManager subTm = tm.createForSubscriptionId(subId);
                if (subTm != null) {
                    return subTm.isNetworkRoaming();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking roaming status: " + e.getMessage());
        }
        return false;
    }
    
    /**
     * Get cached traffic info if available and valid for current month
     * @param subId subscription ID
     * @return TrafficInfo if cached data exists and valid, null otherwise
     */
    private TrafficInfo getCachedTrafficInfo(int subId) {
        // Any of these keys may have been removed by handleSimOrBootChange. A missing used or
        // remaining string makes the whole cache a miss.
        String usedTraffic = mSharedPrefs.getString(KEY_USED_TRAFFIC + subId, null);
        String remainingTraffic = mSharedPrefs.getString(KEY_REMAINING_TRAFFIC + subId, null);
        long lastQueryTime = mSharedPrefs.getLong(KEY_LAST_QUERY_TIME + subId, 0);
        int queryYear = mSharedPrefs.getInt(KEY_QUERY_YEAR + subId, -1);
        int queryMonth = mSharedPrefs.getInt(KEY_QUERY_MONTH + subId, -1);
        
        // A missing year or month reads as -1, which never equals a Calendar year or month, so the
        // cache is a miss.
        if (usedTraffic != null && remainingTraffic != null && lastQueryTime != 0) {
            // Check if cache is for current month
            Calendar currentCalendar = Calendar.getInstance();
            int currentYear = currentCalendar.get(Calendar.YEAR);
            int currentMonth = currentCalendar.get(Calendar.MONTH);
            // Calendar.MONTH is zero-based both here and where it was saved, so the two values
            // compare directly.
            if (currentYear == queryYear && currentMonth == queryMonth) {
                // Check if cache is older than 10 days - if so, invalid
                long currentTimeMs = currentCalendar.getTimeInMillis();
                // Example: a result saved 11 days ago is 950400000 ms old, which is more than
                // TEN_DAYS_MS (864000000), so it is rejected even within the same month.
                if (currentTimeMs - lastQueryTime > TEN_DAYS_MS) {
                    Log.d(TAG, "Cache older than 10 days, invalid");
                    return null;
                }
                
                // Parse traffic values from cache (may contain GB, MB, etc. format)
                double usedMB = parseTrafficToMB(usedTraffic);
                double remainingMB = parseTrafficToMB(remainingTraffic);
                
                // parseTrafficToMB returns -1 on failure, so a negative value marks a stored
                // string that could not be read.
                if (usedMB < 0 || remainingMB < 0) {
                    Log.d(TAG, "Failed to parse traffic values");
                    return null;
                }
                
                // Used here only to reject a zero total. calculateEstimatedTraffic adds the two
                // values again itself.
                double originalTotalMB = usedMB + remainingMB;
                
                if (originalTotalMB <= 0) {
                    Log.d(TAG, "Invalid total traffic");
                    return null;
                }
                
                // Calculate estimated traffic based on NetworkStatsManager
                TrafficInfo estimatedInfo = calculateEstimatedTraffic(subId, usedMB, remainingMB, lastQueryTime);
                // Null means the device stats could not be read. The stored values are then
                // reformatted as they are, e.g. "5.2GB" becomes 5324.8 MB and comes back as
                // "5.20GB".
                if (estimatedInfo == null) {
                    // If native usage lookup fails, still return the cached query result
                    estimatedInfo = new TrafficInfo();
                    estimatedInfo.usedTraffic = formatTrafficMB(usedMB);
                    estimatedInfo.remainingTraffic = formatTrafficMB(remainingMB);
                    Log.d(TAG, String.format("Cache (native unavailable): used=%.1fMB, remaining=%.1fMB", usedMB, remainingMB));
                }
                
                return estimatedInfo;
            } else {
                Log.d(TAG, "Different month, cache invalid");
            }
        }
        return null;
    }
    
    /**
     * Calculate estimated traffic based on original usage/remaining and native traffic usage
     * @param subId subscription ID
     * @param originalUsedMB original used traffic in MB
     * @param originalRemainingMB original remaining traffic in MB
     * @param lastQueryTime last query time in milliseconds
     * @return TrafficInfo with estimated traffic, or null if calculation fails
     */
    private TrafficInfo calculateEstimatedTraffic(int subId, 
            double originalUsedMB, double originalRemainingMB, long lastQueryTime) {
        // Example: used 1024 MB and remaining 3072 MB give a total of 4096. A delta of 512 MiB
        // makes used 1536 ("1.50GB") and remaining 2560 ("2.50GB"). A delta of 5000 makes used
        // 6024 and remaining -928, which is clamped to 0 while used is not capped.
        double originalTotalMB = originalUsedMB + originalRemainingMB;
        // Get native traffic usage from lastQueryTime to now
        long currentTime = System.currentTimeMillis();
        // The window starts at the stored last query time. saveTrafficInfo sets that to the moment
        // the reply was parsed, so usage after the carrier's snapshot is added once.
        long nativeTrafficBytes = getMobileDataUsageBytes(subId, lastQueryTime, currentTime);
        
        // -1 from getMobileDataUsageBytes means unavailable. The caller then falls back to the
        // stored values unchanged.
        if (nativeTrafficBytes < 0) {
            return null;
        }
        
        // Convert native traffic to MB
        double nativeTrafficMB = nativeTrafficBytes / (1024.0 * 1024.0);
        if (nativeTrafficMB < 0) {
            nativeTrafficMB = 0;
        }
        
        // Estimate current traffic
        double estimatedUsedMB = originalUsedMB + nativeTrafficMB;
        double estimatedRemainingMB = originalTotalMB - estimatedUsedMB;
        
        // If remaining becomes negative, set to 0
        if (estimatedRemainingMB < 0) {
            estimatedRemainingMB = 0;
        }
        
        Log.d(TAG, String.format("Cache: original used=%.1fMB, remaining=%.1fMB, " +
                "native usage delta=%.1fMB, estimated used=%.1fMB, estimated remaining=%.1fMB",
                originalUsedMB, originalRemainingMB, nativeTrafficMB, estimatedUsedMB, estimatedRemainingMB));
        
        TrafficInfo estimatedInfo = new TrafficInfo();
        estimatedInfo.usedTraffic = formatTrafficMB(estimatedUsedMB);
        estimatedInfo.remainingTraffic = formatTrafficMB(estimatedRemainingMB);
        return estimatedInfo;
    }
    
    /**
     * Get mobile data usage in bytes from NetworkStatsManager.
     * Uses NetworkStatsManager.querySummaryForDevice() for mobile network stats.
     * @param subId subscription ID
     * @param startTime start time in milliseconds
     * @param endTime end time in milliseconds
     * @return mobile data usage in bytes, or -1 if failed
     */
    private long getMobileDataUsageBytes(int subId, long startTime, long endTime) {
        try {
            NetworkStatsManager nsm = (NetworkStatsManager) mContext.getSystemService(Context.NETWORK_STATS_SERVICE);
            if (nsm == null) {
                Log.e(TAG, "NetworkStatsManager is null");
                return -1;
            }
            
            // Get subscriber ID for this subId
            String subscriberId = getSubscriberId(subId);
            
            // Use querySummaryForDevice to get device-wide statistics
            // This method aggregates all apps' traffic into a single record
            NetworkStats.Bucket bucket = nsm.querySummaryForDevice(
                    ConnectivityManager.TYPE_MOBILE,
                    subscriberId,
                    startTime,
                    endTime
            );
            
            if (bucket == null) {
                Log.e(TAG, "NetworkStats.Bucket is null");
                return -1;
            }
            
            // The bucket is the device-wide summary for mobile traffic over the window. Received
            // and sent bytes are added to give the delta.
            long rxBytes = bucket.getRxBytes();  // accumulate down-link traffic
            long txBytes = bucket.getTxBytes();  // accumulate up-link traffic
            long totalBytes = rxBytes + txBytes;  // total traffic
            
            Log.d(TAG, "Mobile data usage via NetworkStatsManager: " + totalBytes + 
                    " bytes (rx=" + rxBytes + ", tx=" + txBytes + ")");
            return totalBytes;
        } catch (Exception e) {
            Log.e(TAG, "Failed to get mobile data usage via NetworkStatsManager: " + e.getMessage());
            // Any failure, including a missing permission, becomes -1 instead of an exception,
            // which the callers treat as stats unavailable.
            return -1;
        }
    }
    
    /**
     * Get subscriber ID (IMSI) for the given subscription ID.
     * Required for querying NetworkStatsManager for specific SIM card.
     * @param subId subscription ID
     * @return subscriber ID (IMSI) or null if failed
     */
    private String getSubscriberId(int subId) {
        // Any exception gives null, which getMobileDataUsageBytes then passes on.
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                TelephonyManager subTm = tm.createForSubscriptionId(subId);
                if (subTm != null) {
                    return subTm.getSubscriberId();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get subscriber ID for subId " + subId + ": " + e.getMessage());
        }
        return null;
    }
    
    /**
     * Parse traffic string (may contain GB, MB, etc. format) and convert to MB
     * @param trafficString traffic string, e.g. "5.2GB", "100MB", "3.9G", "5242MB", etc.
     * @return traffic value in MB, -1 if failed to parse
     */
    private double parseTrafficToMB(String trafficString) {
        // -1 is the failure value. Callers treat any negative result as unreadable.
        if (trafficString == null || trafficString.isEmpty()) {
            return -1;
        }
        
        try {
            // Worked example: "3.9G" gives the digits "3.9" and the unit "G", so 3.9 × 1024 =
            // 3993.6 MB. Characters other than digits, dots and G/M/K/T are skipped, so "1.5 GB"
            // reads as 1.5 and "GB". The unit is taken from the first unit letter to the end of
            // the string.
            String trimmed = trafficString.toUpperCase().trim();
            
            // Extract number and unit
            StringBuilder numBuilder = new StringBuilder();
            String unitBuilder = "";
            
            for (int i = 0; i < trimmed.length(); i++) {
                char ch = trimmed.charAt(i);
                if ((ch >= '0' && ch <= '9') || ch == '.') {
                    numBuilder.append(ch);
                } else if (ch == 'G' || ch == 'M' || ch == 'K' || ch == 'T') {
                    unitBuilder = trimmed.substring(i);
                    break;
                }
            }
            
            if (numBuilder.length() == 0) {
                return -1;
            }
            
            // Input like "." or "1.2.3" throws NumberFormatException here, which the catch below
            // turns into -1.
            double value = Double.parseDouble(numBuilder.toString());
            
            // Convert to MB based on unit
            if (unitBuilder.startsWith("GB") || unitBuilder.startsWith("G")) {
                value *= 1024.0;
            } else if (unitBuilder.startsWith("MB") || unitBuilder.startsWith("M")) {
                // Already in MB
            } else if (unitBuilder.startsWith("KB") || unitBuilder.startsWith("K")) {
                value = value / 1024.0;
            } else if (unitBuilder.startsWith("TB") || unitBuilder.startsWith("T")) {
                value *= 1024.0 * 1024.0;
            } else {
                // No unit specified, assume MB
            }
            
            return value;
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse traffic: " + trafficString);
            return -1;
        }
    }
    
    /**
     * Format traffic value in MB to appropriate string representation
     * @param megabytes value in MB
     * @return formatted traffic string (e.g. "5.20GB", "100MB", "12.5GB")
     */
    private String formatTrafficMB(double megabytes) {
        // Examples: 5324.8 MB is 5.2 GB and gives "5.20GB". 12800 MB gives "12.5GB". 102400 MB or
        // more gives "100GB" or above. 500 gives "500MB", 12.34 gives "12.3MB" and 0 gives
        // "0.00MB". The output is in the form parseTrafficToMB accepts.
        double gigabytes = megabytes / 1024.0;
        
        // Values of 1GB or more are shown in GB
        if (megabytes >= 1024.0) {
            // Fewer decimal places for larger values
            if (gigabytes >= 100.0) {
                return String.format("%.0fGB", gigabytes);
            } else if (gigabytes >= 10.0) {
                return String.format("%.1fGB", gigabytes);
            } else {
                return String.format("%.2fGB", gigabytes);
            }
        } else {
            // Fewer decimal places for larger values
            if (megabytes >= 100.0) {
                return String.format("%.0fMB", megabytes);
            } else if (megabytes >= 10.0) {
                return String.format("%.1fMB", megabytes);
            } else {
                return String.format("%.2fMB", megabytes);
            }
        }
    }
    
    /**
     * Get day of month from timestamp
     * @param timeMillis time in milliseconds
     * @return day of month (1-31)
     */
    private int getDayOfMonth(long timeMillis) {
        // Uses the default time zone and locale calendar to turn the timestamp into a day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
    
    /**
     * Save traffic info to SharedPreferences
     * @param subId subscription ID
     * @param usedTraffic used traffic string (may contain GB, MB format, e.g. "5.2GB", "100MB")
     * @param remainingTraffic remaining traffic string (may contain GB, MB format, e.g. "3.9GB", "500MB")
     */
    private void saveTrafficInfo(int subId, String usedTraffic, String remainingTraffic) {
        // Strings are stored as the carrier wrote them and parsed again on each cache read. Year
        // and month record when the reply arrived, which fixes the month the cache is good for.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(KEY_USED_TRAFFIC + subId, usedTraffic);
        editor.putString(KEY_REMAINING_TRAFFIC + subId, remainingTraffic);
        // The reply time replaces the send time that saveQueryTime wrote, so the 10-day age check
        // and the usage window start from the reply.
        editor.putLong(KEY_LAST_QUERY_TIME + subId, System.currentTimeMillis());
        editor.putInt(KEY_QUERY_YEAR + subId, year);
        editor.putInt(KEY_QUERY_MONTH + subId, month);
        // Clear failed flag on success
        editor.putBoolean(KEY_QUERY_FAILED_THIS_MONTH + subId, false);
        editor.apply();
    }
    
    /**
     * Save query time (used when sending SMS request)
     * @param subId subscription ID
     */
    private void saveQueryTime(int subId) {
        // Called after the SMS is sent. It moves the stored month to now, so
        // hasQueryFailedThisMonth and the 15-minute checks see this attempt even if no reply
        // comes.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putLong(KEY_LAST_QUERY_TIME + subId, System.currentTimeMillis());
        editor.putInt(KEY_QUERY_YEAR + subId, year);
        editor.putInt(KEY_QUERY_MONTH + subId, month);
        editor.apply();
    }
    
    /**
     * Mark query as failed for this month
     * @param subId subscription ID
     */
    private void markQueryFailed(int subId) {
        // Sets only the flag. Its month is inferred from the year and month keys that
        // saveQueryTime wrote when the SMS went out.
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean(KEY_QUERY_FAILED_THIS_MONTH + subId, true);
        editor.apply();
    }
    
    /**
     * Check if query has failed this month
     * @param subId subscription ID
     * @return true if query failed this month, false otherwise
     */
    private boolean hasQueryFailedThisMonth(int subId) {
        // Missing keys read as -1, which always differs from the current date, so a subId that has
        // never queried reads as not failed.
        int queryYear = mSharedPrefs.getInt(KEY_QUERY_YEAR + subId, -1);
        int queryMonth = mSharedPrefs.getInt(KEY_QUERY_MONTH + subId, -1);
        boolean queryFailed = mSharedPrefs.getBoolean(KEY_QUERY_FAILED_THIS_MONTH + subId, false);
        
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        
        // If different month, reset failed flag
        if (currentYear != queryYear || currentMonth != queryMonth) {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putBoolean(KEY_QUERY_FAILED_THIS_MONTH + subId, false);
            editor.apply();
            return false;
        }
        
        return queryFailed;
    }
    
    // Helper class to store traffic info
    static class TrafficInfo {
        /**
         * Holds the strings either as captured by a pattern or as produced by formatTrafficMB.
         */
        String usedTraffic;
        String remainingTraffic;
    }
    
    /**
     * Send traffic response broadcast
     * @param usedTraffic used traffic string
     * @param remainingTraffic remaining traffic string
     * @param subId subscription ID
     */
    private void sendTrafficResponseBroadcast(String usedTraffic, String remainingTraffic, int subId) {
        try {
            if (mContext != null) {
                // One Intent is reused. Only its target package changes per iteration, so every
                // package gets the same extras.
                Intent intent = new Intent(ACTION_SMS_TRAFFIC_RESPONSE);
                intent.putExtra(EXTRA_USED_TRAFFIC, usedTraffic);
                intent.putExtra(EXTRA_REMAINING_TRAFFIC, remainingTraffic);
                intent.putExtra(EXTRA_SUB_ID, subId);
                // Lets packages that are in the stopped state still receive the response.
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                for (String pkg : mPackageList) {
                    intent.setPackage(pkg);
                    mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so a broadcast error does not interrupt the receiver or
            // SMS path that called this.
            Log.e(TAG, "Failed to send traffic info broadcast: " + e.getMessage());
        }
    }
    
    /**
     * Check if the feature is enabled via Global settings
     * @return true if enabled, false otherwise
     */
    private boolean isFeatureEnabled() {
        // An unset value defaults to 1, so the feature is on until the setting is written with any
        // value other than 1.
        return Settings.Global.getInt(mContext.getContentResolver(), 
                KEY_FEATURE_ENABLED, 1) == 1;
    }
    
    /**
     * Check if current build is a user build (not eng/userdebug)
     * @return true if user build, false otherwise
     */
    private boolean isUserBuild() {
        return mIsUserBuild;
    }
    
    /**
     * Check if ok to query after SIM change (with reboot condition)
     * @param subId subscription ID
     * @return true if ok to query, false otherwise
     */
    private boolean canQueryAfterSimChange(int subId) {
        // Example: two SMS sent today means the limit of 2 is reached and the result is false. One
        // SMS 10 minutes ago broadcasts the cache and returns false. One SMS 20 minutes ago
        // returns true. A stored date before today returns true whatever the count.
        int queryCountToday = mSharedPrefs.getInt(KEY_QUERY_COUNT_TODAY + subId, 0);
        long lastQueryDate = mSharedPrefs.getLong(KEY_LAST_QUERY_DATE + subId, 0);
        
        // Get today's date (day without time)
        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayCalendar.set(Calendar.MINUTE, 0);
        todayCalendar.set(Calendar.SECOND, 0);
        todayCalendar.set(Calendar.MILLISECOND, 0);
        // Local midnight today in ms. It is compared with the midnight value that
        // recordSimChangeQuery stores.
        long todayStart = todayCalendar.getTimeInMillis();
        
        // If last query was not today, allow query
        if (lastQueryDate < todayStart) {
            return true;
        }
        
        // Check if already reached max queries today
        if (queryCountToday >= MAX_QUERIES_PER_DAY_AFTER_CHANGE) {
            return false;
        }
        
        // Check if there was a query within last 15 minutes
        long lastQueryTime = mSharedPrefs.getLong(KEY_LAST_QUERY_TIME + subId, 0);
        // The 15-minute window is checked only after the first query of the day. A query from
        // yesterday evening does not block today's first one.
        if (lastQueryTime > 0 && (System.currentTimeMillis() - lastQueryTime < FIFTEEN_MINUTES_MS)) {
            Log.d(TAG, "Less than 15 minutes since last query");
            // Return cached data
            TrafficInfo cachedInfo = getCachedTrafficInfo(subId);
            if (cachedInfo != null) {
                sendTrafficResponseBroadcast(cachedInfo.usedTraffic, cachedInfo.remainingTraffic, subId);
            }
            return false;
        }
        
        return true;
    }
    
    /**
     * Record SIM change query count (called after SIM change trigger)
     * @param subId subscription ID
     */
    private void recordSimChangeQuery(int subId) {
        // Called after each successful send. It keeps the daily count that canQueryAfterSimChange
        // limits.
        int queryCountToday = mSharedPrefs.getInt(KEY_QUERY_COUNT_TODAY + subId, 0);
        long lastQueryDate = mSharedPrefs.getLong(KEY_LAST_QUERY_DATE + subId, 0);
        
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long todayStart = calendar.getTimeInMillis();
        
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        // If date changed, reset counter to 1, otherwise increment
        if (lastQueryDate < todayStart) {
            editor.putInt(KEY_QUERY_COUNT_TODAY + subId, 1);
        } else {
            editor.putInt(KEY_QUERY_COUNT_TODAY + subId, queryCountToday + 1);
        }
        editor.putLong(KEY_LAST_QUERY_DATE + subId, todayStart);
        editor.apply();
    }

    /**
     * Returns true when the caller should hide the SMS: it parsed as a usage reply and a query was
     * sent for this subId in the last 60 s. A parsed reply is stored and broadcast whether or not
     * it is intercepted.
     */
    public boolean shouldInterceptDataTrafficSms(String sender, String body, int subId) {
        if (sender == null || sender.isEmpty() ||
                body == null || body.isEmpty() ||
                !SubscriptionManager.isValidSubscriptionId(subId)) {
            return false;
        }

        TrafficInfo trafficInfo;
        // The sender must equal a short code exactly. Senders with a prefix or another format fall
        // through to null and are not intercepted.
        if (sender.equals(CMCC_SMS_NUMBER)) {
            trafficInfo = parseTrafficCmccSms(body);
        } else if (sender.equals(CU_SMS_NUMBER)) {
            trafficInfo = parseTrafficCuSms(body);
        } else if (sender.equals(CT_SMS_NUMBER)) {
            trafficInfo = parseTrafficCtSms(body);
        } else {
            trafficInfo = null;
        }

        if (trafficInfo ==  null) {
            Long lastTime = mRequestMap.get(subId);
            // A reply that cannot be parsed blocks the month only if a query went out in the last
            // 120 s. Example: sent at t and unreadable reply at t+90 s marks failed, while at
            // t+150 s it does not. The request entry is kept here, so the 60 s throttle still
            // applies.
            if (lastTime != null && System.currentTimeMillis() - lastTime <= 2*QUERY_INTERVAL) {
                Log.i(TAG, "Query failed, marking as failed for this month");
                markQueryFailed(subId);
            }
            return false;
        } else {
            Log.i(TAG, "usedTraffic = " + trafficInfo.usedTraffic + ", remainingTraffic = " + trafficInfo.remainingTraffic);

            // Save to SharedPreferences
            saveTrafficInfo(subId, trafficInfo.usedTraffic, trafficInfo.remainingTraffic);

            // Replies are broadcast even when no query was pending, so an unrequested reply from
            // the carrier also updates receivers and the cache.
            sendTrafficResponseBroadcast(trafficInfo.usedTraffic, trafficInfo.remainingTraffic, subId);
        }
        Long lastTime = mRequestMap.get(subId);
        // Example: sent at t and reply at t+45 s is intercepted. A reply at t+90 s is stored and
        // broadcast but still shown to the user. Both cases remove the entry so it cannot match a
        // second message.
        if (lastTime == null  || System.currentTimeMillis() - lastTime > QUERY_INTERVAL) {
            Log.i(TAG, "no need intercept");
            // remove query info
            mRequestMap.remove(subId);
            return false;
        }
        mRequestMap.remove(subId);
        return true;
    }
    
    private TrafficInfo parseTrafficCmccSms(String messageBody) {
        if (messageBody == null || messageBody.isEmpty()) {
            return null;
        }
        // Filled in and returned only when a pattern matches. Otherwise the method returns null.
        TrafficInfo trafficInfo = new TrafficInfo();
        // Remove line breaks and newlines
        String singleLineBody = messageBody.replaceAll("[\\r\\n]+", "");
        
        try {
            // The first list captures used then remaining. The second list matches messages that
            // give remaining first, so its groups are read in swapped order.
            for (Pattern pattern : PATTERN_CMCC_LIST) {
                Matcher matcher = pattern.matcher(singleLineBody);
                if (matcher.find()) {
                    trafficInfo.usedTraffic = matcher.group(1);
                    trafficInfo.remainingTraffic = matcher.group(2);
                    return trafficInfo;
                }
            }

            for (Pattern pattern : PATTERN_CMCC_LIST2) {
                Matcher matcher = pattern.matcher(singleLineBody);
                if (matcher.find()) {
                    trafficInfo.usedTraffic = matcher.group(2);
                    trafficInfo.remainingTraffic = matcher.group(1);
                    return trafficInfo;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse traffic SMS: " + e.getMessage());
        }
        return null;
    }

    /**
     * Same two-list structure as the CMCC parser. PATTERN_CU_LIST2 is empty, so only the first
     * loop can match.
     */
    private TrafficInfo parseTrafficCuSms(String messageBody) {
        if (messageBody == null || messageBody.isEmpty()) {
            return null;
        }
        TrafficInfo trafficInfo = new TrafficInfo();
        // Remove line breaks and newlines
        String singleLineBody = messageBody.replaceAll("[\\r\\n]+", "");

        try {
            for (Pattern pattern : PATTERN_CU_LIST) {
                Matcher matcher = pattern.matcher(singleLineBody);
                if (matcher.find()) {
                    trafficInfo.usedTraffic = matcher.group(1);
                    trafficInfo.remainingTraffic = matcher.group(2);
                    return trafficInfo;
                }
            }

            // Groups in this list are read as remaining then used, the same convention as the
            // other second lists.
            for (Pattern pattern : PATTERN_CU_LIST2) {
                Matcher matcher = pattern.matcher(singleLineBody);
                if (matcher.find()) {
                    trafficInfo.usedTraffic = matcher.group(2);
                    trafficInfo.remainingTraffic = matcher.group(1);
                    return trafficInfo;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse traffic SMS: " + e.getMessage());
        }
        return null;
    }

    /**
     * Same structure as the other parsers. The first list gives used then remaining, and
     * PATTERN_CT_LIST2 is empty.
     */
    private TrafficInfo parseTrafficCtSms(String messageBody) {
        if (messageBody == null || messageBody.isEmpty()) {
            return null;
        }
        TrafficInfo trafficInfo = new TrafficInfo();
        // Remove line breaks and newlines
        String singleLineBody = messageBody.replaceAll("[\\r\\n]+", "");

        try {
            for (Pattern pattern : PATTERN_CT_LIST) {
                Matcher matcher = pattern.matcher(singleLineBody);
                if (matcher.find()) {
                    trafficInfo.usedTraffic = matcher.group(1);
                    trafficInfo.remainingTraffic = matcher.group(2);
                    return trafficInfo;
                }
            }

            for (Pattern pattern : PATTERN_CT_LIST2) {
                Matcher matcher = pattern.matcher(singleLineBody);
                if (matcher.find()) {
                    trafficInfo.usedTraffic = matcher.group(2);
                    trafficInfo.remainingTraffic = matcher.group(1);
                    return trafficInfo;
                }
            }
        } catch (Exception e) {
            // Regex failures are logged and fall through to null, which the caller treats as an
            // unparseable reply.
            Log.e(TAG, "Failed to parse traffic SMS: " + e.getMessage());
        }
        return null;
    }
}
