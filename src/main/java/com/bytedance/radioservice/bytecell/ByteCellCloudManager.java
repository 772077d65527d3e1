/*
 * Decides when to ask the cellpoi cloud endpoint for subway line data and a cell-ID binary,
 * fetches it over HTTP GET, and imports the result. Callbacks for screen, Wi-Fi, SIM, cell and
 * city changes update cached state and call syncRecordsWithCloud, which checks the gating
 * conditions on the caller's thread and then queues work on the task executor. There,
 * downloadRecordFromCloud runs under mDataLock and repeats the checks. A reply with code 0 has its
 * base64 zip unpacked: the .bin entry goes to the bin manager, the .json line array is upserted
 * into the repository, and the version is recorded. Sync state is kept in SharedPreferences,
 * failures leave at most one delayed retry pending on the main looper, and release() stops later
 * stages through a volatile flag.
 */
package com.bytedance.radioservice.bytecell;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.bytedance.radioservice.R;
import com.bytedance.radioservice.db.RadioServiceDatabaseManager;
import com.bytedance.radioservice.repository.SubwayRepository;
import com.bytedance.radioservice.util.RadioConstants;
import com.bytedance.radioservice.util.RadioTaskExecutor;
import com.bytedance.radioservice.util.RadioUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

// 通过 cellpoi 接口与云端同步地铁线路数据与小区二进制包。
class ByteCellCloudManager {
    private static final String TAG = "ByteCellCloudManager";
    /**
     * Base endpoint; buildUrlWithParams appends the operator, outid and current_version query
     * string to it, or to the debug override when that setting is non-empty.
     */
    private static final String REQUEST_URL = "https://api.example/cloudcontrol/v1/cellpoi";
    // Debug: Settings.Global URL that replaces REQUEST_URL, e.g. a server on this machine.
    private static final String REQUEST_URL_DEBUG_KEY = "radio_bytecell_debug_cloud_url";
    /**
     * Used for both the connect timeout and the read timeout, so one request can wait up to about
     * 10 s in total.
     */
    private static final int HTTP_TIMEOUT_MS = 5_000;
    private static final int BUFFER_SIZE = 4096;
    private static final int READ_ALL_BYTES_BUFFER_SIZE = 8 * 1024;
    private static final String ENCODING_UTF_8 = "UTF-8";
    /**
     * 60 000 ms between a failed attempt and the retry posted on mScheduler.
     */
    private static final long CLOUD_DOWNLOAD_RETRY_DELAY_MS = 60 * 1000L;
    private static final int SERVER_CODE_SUCCESS = 0;
    /**
     * Fallback for optInt when the reply has no numeric "code", so a missing code counts as a
     * server failure and schedules a retry.
     */
    private static final int SERVER_CODE_DEFAULT = -1;
    // 本地同步状态缓存，用于判断是否需要重新请求。
    private static final String PREF_NAME = "bytecell_cloud";
    private static final String PREF_KEY_LAST_REQUEST_TS = "last_request_ts";
    private static final String PREF_KEY_LAST_OPERATOR_COMBO = "last_operator_combo";
    private static final String PREF_KEY_LAST_CITY = "last_city";
    /**
     * Holds an operator combo seen while Wi-Fi was off, so the change still leads to a download
     * after a restart.
     */
    private static final String PREF_KEY_PENDING_OPERATOR_COMBO = "pending_operator_combo";
    // 周期性同步参数。
    private static final long DEFAULT_INTERVAL_OF_SYNC_CELL_INFO = 24 * 3600 * 1000;
    private static final String TASK_SYNC_RECORDS_WITH_CLOUD = "ByteCellSyncRecordsWithCloud";
    private static final String RAT_TAG_NR = "nr";
    /**
     * Combo values: -1 means unknown or no matching SIM, 1 means only group-1 SIMs, 2 means only
     * group-2 SIMs, 3 means both; getCurrentOperatorCombo never returns 0, and callers test for
     * values above 0.
     */
    private static final int INVALID_OPERATOR_COMBO = -1;
    private static final int OPERATOR_COMBO_NONE = 0;
    private static final int OPERATOR_COMBO_GROUP_1 = 1;
    private static final int OPERATOR_COMBO_GROUP_2 = 2;
    private static final int OPERATOR_COMBO_MIXED = 3;
    // 无效TAC哨兵值。
    private static final int INVALID_TAC = Integer.MAX_VALUE;
    // 本地没有数据版本时上报的默认版本号。
    private static final String DEFAULT_MATCH_LINE_VERSION = "0";

    /**
     * Used only to post the delayed retry, so the retry runnable runs on the main thread and just
     * queues work on the executor.
     */
    private final Handler mScheduler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    // 下载与导入期间持有此锁，避免云端请求与数据写入重叠执行。
    private final Object mDataLock = new Object();

    private boolean mWifiConnected;
    private boolean mScreenOn;
    // 是否已安排延迟重试
    private boolean mCloudDownloadRetryScheduled = false;
    /**
     * Set by markCityChanged and cleared only in markDownloadSuccessState, so a city change keeps
     * forcing requests until one succeeds for that city.
     */
    private boolean mCityChanged;
    /**
     * Volatile because release() can run on a different thread from the executor task and the
     * retry runnable, which both read it.
     */
    private volatile boolean mReleased;
    /**
     * Wall-clock time of the last successful sync; 0 means none has succeeded yet, and that counts
     * as expired.
     */
    private long mLastRequestTs;
    private int mLastOperatorCombo = INVALID_OPERATOR_COMBO;
    /**
     * Combo noticed off Wi-Fi and still waiting for a download; INVALID_OPERATOR_COMBO means
     * nothing is pending.
     */
    private int mPendingOperatorCombo = INVALID_OPERATOR_COMBO;
    private String mLastCity;
    // 用于串行化重试状态判定与调度，避免并发状态下重复安排延迟重试任务。
    private final Object mCloudRetryMutex = new Object();
    /**
     * Clears the scheduled flag under the mutex before it checks mReleased, so a later failure can
     * post a new retry even when this run returns early.
     */
    private final Runnable mCloudDownloadRetryRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mCloudRetryMutex) {
                mCloudDownloadRetryScheduled = false;
                if (mReleased) {
                    return;
                }
            }
            syncRecordsWithCloud(true);
        }
    };
    // 最近一次的小区上下文缓存
    private int mLastTac = INVALID_TAC;
    /**
     * -1 means unknown; the values are sent as they are inside the outid parameter.
     */
    private int mLastMcc = -1;
    private int mLastMnc = -1;
    private String mLastRatTag;
    /**
     * Filled only by onCaeCityChanged; an empty value means no location has been resolved yet.
     */
    private String mCaeCountry = "";
    private String mCaeCity = "";

    private final RadioTaskExecutor mTaskExecutor;
    /**
     * Read once here; getCurrentOperatorCombo checks slots 0 to mPhoneCount - 1.
     */
    private final int mPhoneCount;
    private final TelephonyManager mTelephonyManager;
    // 地铁仓库
    private final SubwayRepository mSubwayRepository;
    private final RadioServiceDatabaseManager mDatabaseManager;
    private final ByteCellSubwayBinManager mSubwayBinManager;

    /**
     * Persisted sync state is loaded at the end so the first gating check already sees the saved
     * timestamp, operator combo, city and pending combo.
     */
    public ByteCellCloudManager(Context context,
                         RadioTaskExecutor taskExecutor,
                         ByteCellSubwayBinManager subwayBinManager) {
        mContext = context;
        mTaskExecutor = taskExecutor;
        // 获取数据库管理器
        mDatabaseManager = RadioServiceDatabaseManager.getInstance();
        mSubwayRepository = mDatabaseManager.getSubwayRepository();
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneCount = mTelephonyManager.getActiveModemCount();
        mSubwayBinManager = subwayBinManager;
        loadSyncStateFromPrefs();
    }

    /**
     * Records the state without starting a sync, unlike onScreenStateChanged.
     */
    public void setScreenOn(boolean screenOn) {
        mScreenOn = screenOn;
    }

    /**
     * TAC is always overwritten, including with INVALID_TAC. For NR, an MCC or MNC of -1 keeps the
     * cached value; for other RATs both are replaced even when -1.
     */
    public void updateCellContext(String ratTag, int tac, int mcc, int mnc) {
        mLastRatTag = ratTag;
        mLastTac = tac;
        if (RAT_TAG_NR.equals(ratTag)) {
            if (mcc != -1) {
                mLastMcc = mcc;
            } else {
                // NR下的无效值不覆盖已有缓存，避免请求上下文突然退化。
                Log.w(TAG, "Keep previous MCC because current NR MCC is invalid: " + mLastMcc);
            }

            if (mnc != -1) {
                mLastMnc = mnc;
            } else {
                Log.w(TAG, "Keep previous MNC because current NR MNC is invalid: " + mLastMnc);
            }
        } else {
            mLastMcc = mcc;
            mLastMnc = mnc;
        }
    }

    public void onScreenStateChanged(boolean screenOn) {
        mScreenOn = screenOn;
        // 亮灭屏状态需要参与请求调度判定。
        syncRecordsWithCloud();
    }

    public void onWifiStateChanged(boolean wifiConnected) {
        mWifiConnected = wifiConnected;
        syncRecordsWithCloud();
    }

    /**
     * The SIM set is not stored here; the operator combo is recomputed from TelephonyManager
     * during the sync check.
     */
    public void onSimStateChanged() {
        syncRecordsWithCloud();
    }

    public void onCellContextChanged(String ratTag, int tac, int mcc, int mnc) {
        updateCellContext(ratTag, tac, mcc, mnc);
        syncRecordsWithCloud();
    }

    /**
     * Example: on the first callback country and city are still empty. If the saved mLastCity is
     * null and the new city is "A", "A" becomes the saved baseline and no request is made. If the
     * saved city was "A" and the new city is "B", markCityChanged runs.
     */
    public void onCaeCityChanged(String country, String city) {
        String newCountry = country == null ? "" : country;
        String newCity = city == null ? "" : city;
        if (TextUtils.isEmpty(newCity)) {
            // 地址未解析出来时沿用旧值，避免空字符串无谓触发同步。
            return;
        }
        String oldCountry = mCaeCountry == null ? "" : mCaeCountry;
        String oldCity = mCaeCity == null ? "" : mCaeCity;
        // Because an empty new city returns above, mCaeCity is non-empty after the first accepted
        // callback, so this baseline branch runs only once per instance.
        if (TextUtils.isEmpty(oldCountry) && TextUtils.isEmpty(oldCity)) {
            mCaeCountry = newCountry;
            mCaeCity = newCity;
            if (TextUtils.isEmpty(mLastCity)) {
                // 第一次建立基线，不主动拉云。
                mLastCity = newCity;
                saveSyncStateToPrefs();
                Log.d(TAG, "cae city init: country=" + mCaeCountry + ", city=" + mCaeCity);
                return;
            }
            if (!newCity.equals(mLastCity)) {
                // 首次回调发现城市与上次记录不同，触发同步。
                Log.d(TAG, "cae city changed (init compare last): lastCity="
                        + mLastCity + ", country=" + mCaeCountry + ", city=" + mCaeCity);
                markCityChanged();
            }
            return;
        }

        // Later callbacks compare country as well as city, so a country change with the same city
        // also counts as a change.
        boolean changed = !newCountry.equals(oldCountry) || !newCity.equals(oldCity);
        mCaeCountry = newCountry;
        mCaeCity = newCity;
        if (changed) {
            Log.d(TAG, "cae city changed: country=" + mCaeCountry + ", city=" + mCaeCity);
            markCityChanged();
        }
    }

    private void syncRecordsWithCloud() {
        syncRecordsWithCloud(false);
    }

    /**
     * Retries are gated by canRetryDownload, which ignores Wi-Fi, elapsed time and change reasons;
     * normal calls use canSyncCellInfo. Both are checked again inside downloadRecordFromCloud,
     * because the state can change while the task waits in the executor.
     */
    private void syncRecordsWithCloud(boolean isRetry) {
        if (mReleased) {
            return;
        }
        if (isRetry && !canRetryDownload()) {
            return;
        }
        if (!isRetry && !canSyncCellInfo()) {
            return;
        }
        // 监听回调里可能出现高频触发，统一放入执行器并在锁内串行处理，防止并发请求与重写。
        RadioUtils.executeTask(TASK_SYNC_RECORDS_WITH_CLOUD, new Runnable() {
            @Override
            public void run() {
                // Checked before and after taking mDataLock, because release() may happen while
                // the task is queued or waiting for the lock.
                if (mReleased) {
                    return;
                }
                RadioUtils.logd(TAG, "syncRecordsWithCloud thread");
                synchronized (mDataLock) {
                    if (mReleased) {
                        return;
                    }
                    downloadRecordFromCloud(isRetry);
                }
            }
        }, mTaskExecutor);
    }

    /**
     * A request already in progress is not interrupted; the later stages see mReleased and stop.
     */
    public void release() {
        mReleased = true;
        cancelCloudDownloadRetry();
    }

    /**
     * mLastCity is updated before any download succeeds, so a second callback with the same city
     * does not count as a new change.
     */
    private void markCityChanged() {
        mCityChanged = true;
        // 记录最后一次城市，防止重复触发。
        if (!TextUtils.isEmpty(mCaeCity)) {
            mLastCity = mCaeCity;
        }
        // 城市切换会影响资源归属，触发一次即时同步。
        syncRecordsWithCloud();
    }

    private void loadSyncStateFromPrefs() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        mLastRequestTs = prefs.getLong(PREF_KEY_LAST_REQUEST_TS, 0L);
        mLastOperatorCombo = prefs.getInt(PREF_KEY_LAST_OPERATOR_COMBO, INVALID_OPERATOR_COMBO);
        mLastCity = prefs.getString(PREF_KEY_LAST_CITY, null);
        mPendingOperatorCombo = prefs.getInt(PREF_KEY_PENDING_OPERATOR_COMBO, INVALID_OPERATOR_COMBO);
    }

    /**
     * The combo is written only when positive, so an unknown combo never overwrites a saved one.
     * The city is written only when non-null. The pending combo is always written, including -1.
     * apply() saves to disk asynchronously.
     */
    private void saveSyncStateToPrefs() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(PREF_KEY_LAST_REQUEST_TS, mLastRequestTs);
        if (mLastOperatorCombo > 0) {
            editor.putInt(PREF_KEY_LAST_OPERATOR_COMBO, mLastOperatorCombo);
        }
        if (mLastCity != null) {
            editor.putString(PREF_KEY_LAST_CITY, mLastCity);
        }
        editor.putInt(PREF_KEY_PENDING_OPERATOR_COMBO, mPendingOperatorCombo);
        editor.apply();
    }

    /**
     * Calls from the retry path do not schedule again, so a failed retry ends the chain. The flag
     * is set before postDelayed and reset when posting fails, so a later failure can try again.
     */
    private void scheduleCloudDownloadRetryIfNeeded(boolean isRetry) {
        if (isRetry) {
            // 当前已处于重试调度入口，不再次安排，避免重复回调。
            return;
        }
        synchronized (mCloudRetryMutex) {
            if (mReleased || mCloudDownloadRetryScheduled) {
                return;
            }
            mCloudDownloadRetryScheduled = true;
            boolean posted = mScheduler.postDelayed(mCloudDownloadRetryRunnable, CLOUD_DOWNLOAD_RETRY_DELAY_MS);
            if (!posted) {
                mCloudDownloadRetryScheduled = false;
            }
        }
    }

    /**
     * The flag is cleared under the mutex; removeCallbacks runs outside it and is skipped when
     * nothing is scheduled.
     */
    private void cancelCloudDownloadRetry() {
        synchronized (mCloudRetryMutex) {
            if (!mCloudDownloadRetryScheduled) {
                return;
            }
            mCloudDownloadRetryScheduled = false;
        }
        mScheduler.removeCallbacks(mCloudDownloadRetryRunnable);
    }

    /**
     * The same prerequisites as canSyncCellInfo (provisioned, screen on, valid TAC, a matching
     * SIM), without the Wi-Fi, expiry or change checks, so a retry can fire on mobile data.
     */
    private boolean canRetryDownload() {
        if (!RadioUtils.isDeviceProvisioned(mContext)) {
            return false;
        }
        if (!mScreenOn) {
            return false;
        }
        if (mLastTac == INVALID_TAC) {
            return false;
        }
        return getCurrentOperatorCombo() > OPERATOR_COMBO_NONE;
    }

    /**
     * Checks reasons in order: city change, no downloaded data, combo change, pending combo, one
     * day elapsed. The last three need Wi-Fi. Example: current combo 1, last combo 2, Wi-Fi off,
     * data present: pending becomes 1 and is saved, and false is returned. Once Wi-Fi connects,
     * the same branch allows the request.
     */
    private boolean canSyncCellInfo() {
        if (!RadioUtils.isDeviceProvisioned(mContext)) {
            return false;
        }
        if (!mScreenOn) {
            return false;
        }
        if (mLastTac == INVALID_TAC) {
            return false;
        }
        int currentOperatorCombo = getCurrentOperatorCombo();
        if (currentOperatorCombo <= OPERATOR_COMBO_NONE) {
            RadioUtils.logd(TAG, "not China Operator,ignore");
            return false;
        }
        boolean allowRequest = false;
        long now = System.currentTimeMillis();
        // Math.abs also treats a clock set back by a day or more as expired; a non-positive
        // timestamp means no successful sync yet.
        boolean timeExpired = mLastRequestTs <= 0 || (Math.abs(now - mLastRequestTs) >= DEFAULT_INTERVAL_OF_SYNC_CELL_INFO);
        // 本地无可用下载数据时，优先下载。
        boolean noDownloadedDb = !hasDownloadedCloudDatabase();
        boolean operatorComboChanged = currentOperatorCombo > 0 && currentOperatorCombo != mLastOperatorCombo;
        boolean hasPendingOperatorComboChange = mPendingOperatorCombo > OPERATOR_COMBO_NONE;

        // When the combo has returned to the last synced value, the stored pending change is
        // dropped and saved. The local flag computed above still keeps its earlier value for this
        // call.
        if (currentOperatorCombo == mLastOperatorCombo && hasPendingOperatorComboChange) {
            mPendingOperatorCombo = INVALID_OPERATOR_COMBO;
            saveSyncStateToPrefs();
        }
        String reason = "none";
        if (mCityChanged) {
            reason = "city_changed";
            allowRequest = true;
        } else if (noDownloadedDb) {
            reason = "no_downloaded_db";
            allowRequest = true;
        } else if (operatorComboChanged) {
            if (mWifiConnected) {
                reason = "operator_combo_changed_wifi";
                allowRequest = true;
            } else {
                // 仅记录运营商变化，等待Wi-Fi再触发下载。
                if (currentOperatorCombo > OPERATOR_COMBO_NONE) {
                    mPendingOperatorCombo = currentOperatorCombo;
                    saveSyncStateToPrefs();
                }
                reason = "operator_combo_changed_wait_wifi";
            }
        } else if (hasPendingOperatorComboChange) {
            allowRequest = mWifiConnected;
            reason = allowRequest ? "pending_operator_combo_wifi" : "pending_operator_combo_wait_wifi";
        } else if (timeExpired) {
            allowRequest = mWifiConnected;
            reason = allowRequest ? "time_expired_wifi" : "time_expired_wait_wifi";
        }

        RadioUtils.logd(TAG, "canSyncCellInfo: wifi=" + mWifiConnected
                + " lastTac=" + mLastTac
                + " lastRequestTs=" + mLastRequestTs
                + " now=" + now
                + " timeExpired=" + timeExpired
                + " noDownloadedDb=" + noDownloadedDb
                + " operatorComboChanged=" + operatorComboChanged
                + " currentOperatorCombo=" + currentOperatorCombo
                + " lastOperatorCombo=" + mLastOperatorCombo
                + " pendingCityChanged=" + mCityChanged
                + " pendingOperatorCombo=" + mPendingOperatorCombo
                + " allowRequest=" + allowRequest
                + " reason=" + reason);
        return allowRequest;
    }

    /**
     * Example: slot 0 holds a CMCC code and slot 1 a CT code, so both groups are present and MIXED
     * (3) is returned. No SIM, empty codes or unlisted codes give INVALID_OPERATOR_COMBO rather
     * than NONE.
     */
    private int getCurrentOperatorCombo() {
        if (mTelephonyManager == null) {
            return INVALID_OPERATOR_COMBO;
        }
        // 按各卡槽SIM所属运营商分组，计算运营商组合。
        boolean hasGroup1Operator = false;
        boolean hasGroup2Operator = false;
        for (int i = 0; i < mPhoneCount; i++) {
            if (!mTelephonyManager.hasIccCard(i)) {
                continue;
            }
            String operatorCode = mTelephonyManager.getSimOperatorNumericForPhone(i);
            if (TextUtils.isEmpty(operatorCode)) {
                continue;
            }
            String operatorName = getOperatorName(operatorCode);
            if ("CMCC".equals(operatorName) || "CB".equals(operatorName)) {
                hasGroup1Operator = true;
            } else if ("CU".equals(operatorName) || "CT".equals(operatorName)) {
                hasGroup2Operator = true;
            }
        }
        if (hasGroup1Operator && !hasGroup2Operator) {
            return OPERATOR_COMBO_GROUP_1;
        }
        if (!hasGroup1Operator && hasGroup2Operator) {
            return OPERATOR_COMBO_GROUP_2;
        }
        if (hasGroup1Operator) {
            return OPERATOR_COMBO_MIXED;
        }
        return INVALID_OPERATOR_COMBO;
    }

    // 将运营商代码转换成运营商名称，用于划分运营商组合。
    private String getOperatorName(String currentOperator) {
        Set<String> CMCCSet = new HashSet<>(Arrays.asList(mContext.getResources().getStringArray(R.array.cmcc_name)));
        Set<String> CBSet = new HashSet<>(Arrays.asList(mContext.getResources().getStringArray(R.array.cb_name)));
        Set<String> CUSet = new HashSet<>(Arrays.asList(mContext.getResources().getStringArray(R.array.cu_name)));
        Set<String> CTSet = new HashSet<>(Arrays.asList(mContext.getResources().getStringArray(R.array.ct_name)));
        if (CBSet.contains(currentOperator)) {
            return "CB";
        } else if (CMCCSet.contains(currentOperator)) {
            return "CMCC";
        } else if (CUSet.contains(currentOperator)) {
            return "CU";
        } else if (CTSet.contains(currentOperator)) {
            return "CT";
        }
        return " ";
    }

    /**
     * A repository that is not ready schedules a retry with false even on the retry path, so the
     * retry chain continues until the repository is ready. The timestamp, combo and city are
     * captured before the request, so the saved state describes what was sent.
     */
    private void downloadRecordFromCloud(boolean isRetry) {
        if (!mDatabaseManager.isSubwayRepositoryReady()) {
            Log.w(TAG, "downloadRecordFromCloud: subway repository is not ready");
            scheduleCloudDownloadRetryIfNeeded(false);
            return;
        }

        // 重试入口需要重新校验，避免失去条件后仍发起请求。
        if (isRetry && !canRetryDownload()) {
            cancelCloudDownloadRetry();
            return;
        }

        // 不满足同步条件时，忽略本轮。
        if (!canSyncCellInfo()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        int operatorCombo = getCurrentOperatorCombo();
        long successRequestTs = System.currentTimeMillis();
        String successCity = TextUtils.isEmpty(mCaeCity) ? null : mCaeCity;
        if (operatorCombo > 0) {
            params.put("operator", Integer.toString(operatorCombo));
        }
        // Example: ratTag "nr", MCC 1, MNC 2, TAC 3 give "nr:1:2:3". A null ratTag is added as the
        // text "null".
        params.put("outid", mLastRatTag + ":" + mLastMcc + ":" + mLastMnc + ":" + mLastTac);
        params.put("current_version", getCurrentVersionParam());

        HttpURLConnection connection = null;
        try {
            // 请求携带运营商组合、小区标识与本地数据版本。
            String urlOverride = Settings.Global.getString(mContext.getContentResolver(),
                    REQUEST_URL_DEBUG_KEY);
            String requestUrl = buildUrlWithParams(
                    TextUtils.isEmpty(urlOverride) ? REQUEST_URL : urlOverride.trim(), params);
            if (RadioConstants.DEBUG) {
                Log.i(TAG, "request: " + requestUrl);
            }
            connection = openConnection(requestUrl);
            int responseCode = connection.getResponseCode();
            // Any status other than 200, and any IOException or JSONException, leads to a retry.
            // The connection is disconnected in finally in every case.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                handleSuccessResponse(connection, isRetry, successRequestTs, operatorCombo, successCity);
            } else {
                Log.e(TAG, "Error code: " + responseCode);
                scheduleCloudDownloadRetryIfNeeded(isRetry);
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Exception occurred: ", e);
            scheduleCloudDownloadRetryIfNeeded(isRetry);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection openConnection(String requestUrl) throws IOException {
        URL url = new URL(requestUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(HTTP_TIMEOUT_MS);
        connection.setReadTimeout(HTTP_TIMEOUT_MS);
        return connection;
    }

    /**
     * A null stream returns without retry or success marking. A non-zero code schedules a retry. A
     * missing or non-object "data" still counts as success: the retry is cancelled and the sync
     * state is updated.
     */
    private void handleSuccessResponse(HttpURLConnection connection,
                                       boolean isRetry,
                                       long successRequestTs,
                                       int operatorCombo,
                                       String successCity) throws IOException, JSONException {
        String response;
        try (InputStream inputStream = connection.getInputStream()) {
            if (inputStream == null) {
                return;
            }
            response = readResponse(inputStream);
        }
        // 服务端以 code 表示业务结果，成功时 data 携带 cellpoi 结果。
        JSONObject jsonObject = new JSONObject(response);
        int code = jsonObject.optInt("code", SERVER_CODE_DEFAULT);
        if (code != SERVER_CODE_SUCCESS) {
            Log.e(TAG, "Server error code: " + code + ", message=" + jsonObject.optString("message", ""));
            scheduleCloudDownloadRetryIfNeeded(isRetry);
            return;
        }
        Object dataObject = jsonObject.opt("data");
        if (dataObject instanceof JSONObject) {
            importCloudData((JSONObject) dataObject);
        }
        cancelCloudDownloadRetry();
        markDownloadSuccessState(successRequestTs, operatorCombo, successCity);
    }

    /**
     * Appends each chunk decoded as UTF-8 until read returns 0 or -1.
     */
    private String readResponse(InputStream inputStream) throws IOException {
        StringBuilder response = new StringBuilder();
        byte[] buffer = new byte[BUFFER_SIZE];
        int length;
        while ((length = inputStream.read(buffer)) > 0) {
            response.append(new String(buffer, 0, length, StandardCharsets.UTF_8));
        }
        return response.toString();
    }

    /**
     * Example: the request was sent for city "A", but mCaeCity changed to "B" meanwhile. mLastCity
     * becomes "A" and mCityChanged stays true, so the next check requests data for "B". The
     * pending combo is cleared only when it equals the combo that was synced.
     */
    private void markDownloadSuccessState(long successRequestTs, int operatorCombo, String successCity) {
        mLastRequestTs = successRequestTs;
        if (operatorCombo > 0) {
            mLastOperatorCombo = operatorCombo;
        }
        if (!TextUtils.isEmpty(successCity)) {
            mLastCity = successCity;
        }
        if (mPendingOperatorCombo == operatorCombo) {
            mPendingOperatorCombo = INVALID_OPERATOR_COMBO;
        }
        if (TextUtils.equals(successCity, mCaeCity)) {
            mCityChanged = false;
        }
        saveSyncStateToPrefs();
    }

    /**
     * The binary is persisted even when the JSON part is missing or invalid. The version metadata
     * is written only when the upsert reports at least one changed row, so a failed import leaves
     * the old version to be sent next time.
     */
    private void importCloudData(JSONObject base64) throws IOException {
        // version 为数据包版本，线路数据导入成功后写入元数据；content 为 base64 编码的 zip。
        String mainVersion = base64.optString("version", null);
        String base64Zip = base64.optString("content", null);
        if (TextUtils.isEmpty(base64Zip)) {
            RadioUtils.logd(TAG, "base64Zip is null or empty, skip");
            return;
        }
        ZipPayload payload = extractPayloadFromBase64Zip(base64Zip);
        if (payload == null) {
            return;
        }
        // 仅在确实拿到二进制时才落盘，避免 json-only payload 触发空写。
        if (payload.mBinBytes != null && payload.mBinBytes.length > 0 && mSubwayBinManager != null) {
            mSubwayBinManager.persistSubwayCellidBin(payload.mBinBytes);
        }
        String lineJson = payload.mJsonContent;
        if (TextUtils.isEmpty(lineJson) || !isNonEmptyJsonArray(lineJson)) {
            return;
        }
        int sqlUpdated = importJsonToDb(lineJson);
        if (sqlUpdated > 0 && !TextUtils.isEmpty(mainVersion)) {
            updateCloudMeta(mainVersion);
        }
    }

    /**
     * Returns the row count from bulkUpsertLines; 0 also covers a missing repository, which
     * prevents the version update.
     */
    private int importJsonToDb(String lineJson) {
        if (mSubwayRepository != null) {
            return mSubwayRepository.bulkUpsertLines(lineJson);
        }
        Log.w(TAG, "downloadRecordFromCloud: mSubwayRepository is null, skip db import");
        return 0;
    }

    /**
     * An empty country or city is left out of the metadata map, so only the version is written.
     */
    private void updateCloudMeta(String version) {
        SubwayRepository repository = mSubwayRepository;
        if (repository == null) {
            return;
        }
        Map<String, String> meta = new HashMap<>();
        meta.put("current_version", version);
        if (!TextUtils.isEmpty(mCaeCountry)) {
            meta.put("country", mCaeCountry);
        }
        if (!TextUtils.isEmpty(mCaeCity)) {
            meta.put("city", mCaeCity);
        }
        repository.updateMetadata(meta);
    }

    /**
     * Sends "0" when the database has no version; hasDownloadedCloudDatabase treats "0" the same
     * as no version.
     */
    private String getCurrentVersionParam() {
        String version = getCurrentVersionFromDb();
        if (!TextUtils.isEmpty(version)) {
            return version;
        }
        return DEFAULT_MATCH_LINE_VERSION;
    }

    private boolean hasDownloadedCloudDatabase() {
        String version = getCurrentVersionFromDb();
        return !TextUtils.isEmpty(version) && !DEFAULT_MATCH_LINE_VERSION.equals(version);
    }

    /**
     * Any exception from the repository becomes null, which canSyncCellInfo reads as no downloaded
     * data and allows a download.
     */
    private String getCurrentVersionFromDb() {
        SubwayRepository repository = mSubwayRepository;
        if (repository == null) {
            return null;
        }
        try {
            return repository.getCurrentVersion();
        } catch (Exception e) {
            Log.e(TAG, "getCurrentVersionFromDb failed", e);
            return null;
        }
    }

    /**
     * Keys and values are URL-encoded as UTF-8, so "nr:1:2:3" becomes "nr%3A1%3A2%3A3". The
     * parameter order follows HashMap iteration and is not fixed.
     */
    private static String buildUrlWithParams(String baseUrl, Map<String, String> params) throws IOException {
        StringBuilder url = new StringBuilder(baseUrl);
        if (params != null && !params.isEmpty()) {
            url.append('?');
            boolean first = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!first) {
                    url.append('&');
                }
                first = false;
                url.append(URLEncoder.encode(entry.getKey(), ENCODING_UTF_8));
                url.append('=');
                url.append(URLEncoder.encode(entry.getValue(), ENCODING_UTF_8));
            }
        }
        return url.toString();
    }

    /**
     * The lenient reader accepts only a top-level array with at least one element that can be
     * skipped; "[]", objects and parse errors return false. Elements after the first are not
     * checked.
     */
    private boolean isNonEmptyJsonArray(String json) {
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        JsonReader reader = null;
        try {
            reader = new JsonReader(new StringReader(json));
            reader.setLenient(true);
            if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                return false;
            }
            reader.beginArray();
            if (!reader.hasNext()) {
                return false;
            }
            // 校验第一个元素可被完整解析
            reader.skipValue();
            return true;
        } catch (IOException | IllegalStateException e) {
            Log.e(TAG, "isNonEmptyJsonArray: invalid json", e);
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                    // ignore
                }
            }
        }
    }

    /**
     * Reads until read returns 0 or -1; for a ZipInputStream this is the end of the current entry.
     */
    private byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[READ_ALL_BYTES_BUFFER_SIZE];
        int length;
        while ((length = inputStream.read(buffer)) > 0) {
            output.write(buffer, 0, length);
        }
        return output.toByteArray();
    }

    /**
     * The text "null" counts as absent. Only the first entry ending in .json and the first ending
     * in .bin are kept, and the loop stops once both are found. Null is returned when there is no
     * JSON and the binary is missing or empty.
     */
    private ZipPayload extractPayloadFromBase64Zip(String base64Zip) {
        if (TextUtils.isEmpty(base64Zip) || "null".equals(base64Zip)) {
            return null;
        }

        byte[] zipBytes;
        try {
            zipBytes = Base64.decode(base64Zip, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "extractPayloadFromBase64Zip: base64 decode failed", e);
            return null;
        }

        ZipPayload payload = new ZipPayload();
        try (ByteArrayInputStream bais = new ByteArrayInputStream(zipBytes);
             ZipInputStream zis = new ZipInputStream(bais)) {
            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                String name = zipEntry.getName();
                if (name == null) {
                    zis.closeEntry();
                    continue;
                }
                if (payload.mJsonContent == null && name.endsWith(".json")) {
                    // The JSON is trimmed; an entry that is empty after trimming stays non-null,
                    // so this method still returns the payload and importCloudData skips the
                    // import.
                    payload.mJsonContent = new String(readAllBytes(zis), StandardCharsets.UTF_8).trim();
                } else if (payload.mBinBytes == null && name.endsWith(".bin")) {
                    payload.mBinBytes = readAllBytes(zis);
                }
                zis.closeEntry();
                if (payload.mJsonContent != null && payload.mBinBytes != null) {
                    break;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "extractPayloadFromBase64Zip: unzip failed", e);
            return null;
        }

        if (payload.mJsonContent == null && (payload.mBinBytes == null || payload.mBinBytes.length == 0)) {
            return null;
        }
        return payload;
    }

    /**
     * 从 base64 zip 中提取到的文本/二进制内容（用于写入数据库/落盘）。
     */
    private static class ZipPayload {
        String mJsonContent;
        byte[] mBinBytes;
    }
}
