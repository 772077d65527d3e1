/*
 * Keeps a bounded in-memory log of app messages, spills it to timestamped part files in
 * device-protected storage, and on request merges parts plus memory into one file for a
 * modem-alarm report or a local dump. Static record methods and the receiver only post messages to
 * one Handler, so appending, saving, reporting and flushing run one at a time on that Handler's
 * looper. The memory buffer and its byte count are shared with init and cleanup, which append
 * directly, so they are guarded by mAppLogLock. Reports are capped per day through a
 * shared-preferences date and counter, and only the newest report folders are kept.
 */
package com.bytedance.radioservice.modemalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.radioservice.util.RadioConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/// 缓存日志管理器，负责日志缓存、处理上报请求
public class BufferingLogManager {
    private static final String LOG_TAG = "BufferingLogManager";
    private static volatile BufferingLogManager sInstance;
    private final Context mContext;

    // 设备保护态存储中的应用日志目录
    private static final String APP_LOG_DISK_SUBDIR = "buffering_log";

    /**
     * Only files in the log directory whose names start with this prefix are treated as parts, so
     * they are the only ones merged into saved logs and counted toward the disk cap.
     */
    private static final String APP_LOG_PART_PREFIX = "app_buffer_part_";
    // 应用日志内存缓存上限500KB
    private static final int MAX_APP_LOG_BUFFER_BYTES = 500 * 1024;
    // 应用日志最大缓存空间大小是5mb
    private static final int MAX_LOCAL_APP_LOG_BYTES = 5 * 1024 * 1024;
    private static final String APP_LOG_LEVEL_INFO = "INFO";
    private static final String APP_LOG_LEVEL_WARNING = "WARNING";
    private static final String APP_LOG_LEVEL_ERROR = "ERROR";
    private static final String APP_LOG_FILE_NAME = "app_buffering.log";
    /**
     * The three actions are the only ones the receiver's filter accepts; each maps to one Handler
     * event below.
     */
    private static final String ACTION_REPORT_MODEM_ALARM = "com.bytedance.radioservice.ACTION_REPORT_MODEM_ALARM";
    private static final String ACTION_DUMP_APP_BUFFERING_LOG = "com.bytedance.radioservice.ACTION_DUMP_APP_BUFFERING_LOG";
    private static final String ACTION_FLUSH_APP_BUFFERING_LOG = "com.bytedance.radioservice.ACTION_FLUSH_APP_BUFFERING_LOG";
    private static final String BUFFERING_LOG_ROOT_FOLDER_PATH = "/sdcard/slardaros/BufferingLog";
    private static final String BUFFERING_LOG_DUMP_ROOT_FOLDER_PATH = "/sdcard/bytedance/RadioService/BufferingLogDump";
    /**
     * Cap on entries kept under the report root; older ones are deleted after each successful
     * save.
     */
    private static final int MAX_LOCAL_REPORT_COUNT = 10;
    // 每天最多上报5次modem告警
    private static final int MAX_ALARM_REPORTS_PER_DAY = 5;
    private static final String PREF_NAME = "buffering_log_alarm_pref";
    /**
     * The date is stored as the ISO yyyy-MM-dd string from LocalDate, and the count is only
     * meaningful while that date is today.
     */
    private static final String KEY_DAILY_REPORT_DATE = "daily_report_date";
    private static final String KEY_DAILY_REPORT_COUNT = "daily_report_count";
    /**
     * Message codes; each one carries either a String reason/summary or an AppLogMessage in
     * msg.obj, as cast in handleMessage.
     */
    private static final int EVENT_REPORT_MODEM_ALARM = 1;
    private static final int EVENT_RECORD_APP_INFO_LOG = 2;
    private static final int EVENT_RECORD_APP_WARNING_LOG = 3;
    private static final int EVENT_RECORD_APP_ERROR_LOG = 4;
    private static final int EVENT_DUMP_APP_BUFFERING_LOG = 5;
    private static final int EVENT_FLUSH_APP_BUFFERING_LOG = 6;
    /**
     * SimpleDateFormat is not thread-safe, and appendAppLog runs both on the Handler thread and on
     * the threads calling init or cleanup, so each thread gets its own formatter.
     */
    private static final ThreadLocal<SimpleDateFormat> APP_LOG_TIMESTAMP_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US));
    /**
     * Per-thread Date reused by appendAppLog, set to each message's time before formatting, so no
     * Date is allocated per line.
     */
    private static final ThreadLocal<Date> APP_LOG_TIMESTAMP_DATE =
            ThreadLocal.withInitial(Date::new);

    private final Object mAppLogLock = new Object(); // 应用内存日志锁，保证线程安全
    private final StringBuilder mAppLogInMemory = new StringBuilder(); // 应用日志内存缓存，减少写文件次数
    /**
     * Counts UTF-8 bytes, not chars: a Chinese character adds 3 here but 1 to the StringBuilder
     * length. It must always be updated together with mAppLogInMemory under mAppLogLock.
     */
    private int mAppLogBufferBytes = 0; // 应用日志内存实际缓存大小
    private BroadcastReceiver mBufferingLogReceiver;
    private ModemAlarmTrigger mModemAlarmTrigger;
    private File mAppLogDiskDir; // 应用日志磁盘目录
    private SharedPreferences mPrefs; // 保存当天日期及已上报次数

    /// 应用日志消息结构
    private static final class AppLogMessage {
        final String tag; // 日志标签
        final String message; // 日志内容
        final long wallTimeMillis; // 日志墙上时间戳
        final int pid; // 进程号
        final int tid; // 线程号
        final String threadName; // 线程名称

        /// 创建当前时间的应用日志消息
        AppLogMessage(String tag, String message) {
            // Captures the time, process, thread id and thread name of whichever thread builds the
            // message; only init and cleanup use this, and they build it on the thread where they
            // run.
            this(tag, message, System.currentTimeMillis(), android.os.Process.myPid(), android.os.Process.myTid(),
                    Thread.currentThread().getName());
        }

        /// 创建带完整字段的应用日志消息
        AppLogMessage(String tag, String message, long wallTimeMillis, int pid, int tid, String threadName) {
            this.tag = tag;
            this.message = message;
            this.wallTimeMillis = wallTimeMillis;
            this.pid = pid;
            this.tid = tid;
            this.threadName = threadName;
        }
    }

    /// 缓存日志异步事件处理器
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (RadioConstants.DEBUG) {
                Log.d(LOG_TAG, "handleMessage msg = " + msg.what);
            }
            // Unknown codes fall through silently; every case casts msg.obj, so senders must pass
            // the matching type.
            switch (msg.what) {
                case EVENT_REPORT_MODEM_ALARM:
                    reportBufferingLog((String) msg.obj);
                    break;
                case EVENT_RECORD_APP_INFO_LOG:
                    appendAppLog(APP_LOG_LEVEL_INFO, (AppLogMessage) msg.obj);
                    break;
                case EVENT_RECORD_APP_WARNING_LOG:
                    appendAppLog(APP_LOG_LEVEL_WARNING, (AppLogMessage) msg.obj);
                    break;
                case EVENT_RECORD_APP_ERROR_LOG:
                    appendAppLog(APP_LOG_LEVEL_ERROR, (AppLogMessage) msg.obj);
                    break;
                case EVENT_DUMP_APP_BUFFERING_LOG:
                    dumpAppBufferingLog((String) msg.obj);
                    break;
                case EVENT_FLUSH_APP_BUFFERING_LOG:
                    forceFlushAppBufferingLog((String) msg.obj);
                    break;
            }
        }
    };

    /**
     * The no-arg Handler field is bound to the looper of the thread running this constructor, so
     * the first getInstance caller decides which thread handles every event.
     */
    private BufferingLogManager(Context context) {
        mContext = context;
        // Runs before getInstance stores sInstance, so anything here that goes through the static
        // record methods would be dropped; init appends its own line directly for that reason.
        init(context);
    }

    /// 获取缓存日志管理器单例
    public static synchronized BufferingLogManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BufferingLogManager(context);
        }
        return sInstance;
    }

    /// 初始化应用日志目录、告警触发器和广播接收器
    private void init(Context context) {
        mAppLogDiskDir = resolveAppLogDiskDir(context);
        registerBufferingLogBroadcastReceiver();
        mModemAlarmTrigger = ModemAlarmTrigger.getInstance(context);
        // Preferences are read only by the Handler-side report path; a null mPrefs makes the daily
        // count read as 0 and skips recording.
        mPrefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // 记录初始化日志至应用日志缓存
        appendAppLog(APP_LOG_LEVEL_INFO, new AppLogMessage(LOG_TAG, "BufferingLogManager initialized"));
    }

    /// 清理缓存日志管理器资源
    public void cleanup() {
        // Appended directly and then flushed right away, so this line and anything still buffered
        // reach a part file before the instance is dropped.
        appendAppLog(APP_LOG_LEVEL_INFO, new AppLogMessage(LOG_TAG, "BufferingLogManager cleanup"));
        flushInMemoryAppLogToDisk();

        ModemAlarmTrigger.cleanup();
        mModemAlarmTrigger = null;

        // After this no new broadcasts arrive, and once sInstance is cleared the static record and
        // report methods become no-ops until getInstance runs again.
        unregisterBufferingLogBroadcastReceiver();
        // The next getInstance, as in the next RadioService.onCreate, sets a new manager up.
        sInstance = null;
    }

    /// 记录应用信息日志，recordToBuffer 为 true 时同时写入应用缓存日志
    public static void recordInfo(String tag, String msg, boolean recordToBuffer) {
        String safeTag = safeLogTag(tag);
        // Logcat always gets the message; String.valueOf turns a null message into the text null,
        // whereas the buffered line uses an empty string for null or empty.
        Log.i(safeTag, String.valueOf(msg));
        if (recordToBuffer) {
            // The raw tag is passed on; appendAppLog applies the same empty-tag substitution when
            // it formats the line.
            recordAppLog(EVENT_RECORD_APP_INFO_LOG, tag, msg);
        }
    }

    /// 记录应用告警日志，recordToBuffer 为 true 时同时写入应用缓存日志
    public static void recordWarning(String tag, String msg, boolean recordToBuffer) {
        String safeTag = safeLogTag(tag);
        Log.w(safeTag, String.valueOf(msg));
        if (recordToBuffer) {
            recordAppLog(EVENT_RECORD_APP_WARNING_LOG, tag, msg);
        }
    }

    /// 记录应用错误日志，recordToBuffer 为 true 时同时写入应用缓存日志
    public static void recordError(String tag, String msg, boolean recordToBuffer) {
        String safeTag = safeLogTag(tag);
        Log.e(safeTag, String.valueOf(msg));
        if (recordToBuffer) {
            recordAppLog(EVENT_RECORD_APP_ERROR_LOG, tag, msg);
        }
    }

    private static String safeLogTag(String tag) {
        // Used for logcat only; an empty or null tag becomes RadioService.
        return TextUtils.isEmpty(tag) ? "RadioService" : tag;
    }

    /// 发送缓存日志上报消息
    public static synchronized void sendReportBufferingLogMessage(String alarmSummary) {
        // Class-level lock, the same one getInstance uses, so this cannot observe a half-created
        // instance from getInstance.
        if (sInstance == null) {
            Log.e(LOG_TAG, "sendReportBufferingLogMessage failed: manager is not ready");
            return;
        }
        Message msg = sInstance.mHandler.obtainMessage(EVENT_REPORT_MODEM_ALARM, alarmSummary);
        sInstance.mHandler.sendMessage(msg);
    }

    /// 捕获当前调用点信息并发送应用日志事件
    private static void recordAppLog(int what, String tag, String msg) {
        if (sInstance == null) {
            return;
        }
        // Caller identity is captured here rather than in handleMessage, otherwise every buffered
        // line would show the Handler thread's pid, tid and name.
        AppLogMessage appLogMessage = new AppLogMessage(tag, msg, System.currentTimeMillis(), android.os.Process.myPid(),
                android.os.Process.myTid(), Thread.currentThread().getName());
        // 发送应用日志事件
        Message logMessage = sInstance.mHandler.obtainMessage(what, appLogMessage);
        sInstance.mHandler.sendMessage(logMessage);
    }

    /// 注册modem告警广播接收器
    private void registerBufferingLogBroadcastReceiver() {
        Log.d(LOG_TAG, "registerBufferingLogBroadcastReceiver");

        // Runs on the main thread by default because no scheduler Handler is given; it only
        // validates extras and forwards work to mHandler.
        mBufferingLogReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (RadioConstants.DEBUG) {
                        Log.d(LOG_TAG, "Received broadcast: " + action);
                    }
                    if (ACTION_REPORT_MODEM_ALARM.equals(action)) {
                        String alarmSummary = intent.getStringExtra("alarm_summary");
                        if (alarmSummary == null) {
                            Log.e(LOG_TAG, "reportBufferingLog error: alarmSummary is null");
                            return;
                        }
                        // A report without alarm_summary is rejected outright, while dump and
                        // flush requests below fall back to a default reason.
                        mHandler.sendMessage(mHandler.obtainMessage(EVENT_REPORT_MODEM_ALARM, alarmSummary));
                    } else if (ACTION_DUMP_APP_BUFFERING_LOG.equals(action)) {
                        String dumpReason = intent.getStringExtra("dump_reason");
                        if (dumpReason == null) {
                            dumpReason = "manual_dump";
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(EVENT_DUMP_APP_BUFFERING_LOG, dumpReason));
                    } else if (ACTION_FLUSH_APP_BUFFERING_LOG.equals(action)) {
                        String flushReason = intent.getStringExtra("flush_reason");
                        if (flushReason == null) {
                            flushReason = "manual_flush";
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(EVENT_FLUSH_APP_BUFFERING_LOG, flushReason));
                    }
                }
            }
        };

        // 注册广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REPORT_MODEM_ALARM);
        filter.addAction(ACTION_DUMP_APP_BUFFERING_LOG);
        filter.addAction(ACTION_FLUSH_APP_BUFFERING_LOG);

        try {
            // Senders must hold the DUMP permission; the receiver is exported so other apps
            // holding it can trigger report, dump and flush. A registration failure is only
            // logged, leaving the manager working without broadcast control.
            mContext.registerReceiver(mBufferingLogReceiver, filter, android.Manifest.permission.DUMP, null,
                    Context.RECEIVER_EXPORTED);
            Log.d(LOG_TAG, "Buffering log receiver registered successfully");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to register buffering log receiver: " + e);
        }
    }

    /// 注销modem告警广播接收器
    private void unregisterBufferingLogBroadcastReceiver() {
        Log.d(LOG_TAG, "unregisterBufferingLogBroadcastReceiver");

        // Guards against double unregister, since cleanup can run when registration failed or
        // already ran.
        if (mBufferingLogReceiver == null) {
            return;
        }

        try {
            mContext.unregisterReceiver(mBufferingLogReceiver);
            if (RadioConstants.DEBUG) {
                Log.d(LOG_TAG, "Buffering log receiver unregistered successfully");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to unregister buffering log receiver: " + e);
        }
        // Cleared even if unregistering threw, so a later call returns early.
        mBufferingLogReceiver = null;
    }

    /// 触发slardaros上传报告
    private void reportBufferingLog(String alarmSummary) {
        // 获取当天已上报次数 超过上限则不再上报
        if (getTodayReportCount() >= MAX_ALARM_REPORTS_PER_DAY) {
            Log.w(LOG_TAG, "reportBufferingLog ignore: daily report count reached max");
            return;
        }

        // A folder is created under the report root for each attempt; returns null on failure,
        // which the isEmpty check also catches.
        String folderPath = buildTimestampedFolderPath(BUFFERING_LOG_ROOT_FOLDER_PATH, "report", "buffering report");
        if (TextUtils.isEmpty(folderPath)) {
            Log.e(LOG_TAG, "reportBufferingLog failed: report folder path is empty");
            return;
        }
        // If saving fails the method returns before trimming, broadcasting and counting, so a
        // failed attempt does not use up one of the daily reports.
        if (!saveAppBufferingLog(folderPath)) {
            Log.e(LOG_TAG, "reportBufferingLog failed: app buffering log not saved, path=" + folderPath);
            return;
        }

        // Runs after the new folder exists and is newest, so it is among the 10 kept.
        trimExpiredReportFolders();

        Log.i(LOG_TAG, "reportBufferingLog " + alarmSummary);

        // 上报日志-Slardaros
        Intent intent = new Intent("bytedance.slardaros.customerror");
        // Extras read by the receiver of the custom-error broadcast: summary, the folder to
        // collect, do not delete it, sender package, and capture logs.
        intent.putExtra("key_error_type", "modem_alarm");
        intent.putExtra("key_error_summary", alarmSummary);
        intent.putExtra("key_error_logpath", folderPath);
        intent.putExtra("key_error_isdelete", false);
        intent.putExtra("key_error_package", mContext.getPackageName());
        intent.putExtra("key_error_catchlog", true);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);  // 允许包已停止时接收广播
        intent.addFlags(0x01000000);  // 允许后台注册的接收者接收广播
        // Only receivers holding this permission get the broadcast.
        mContext.sendBroadcast(intent, "slardaros.intent.permission");
        // Counted once the broadcast is sent; with the cap of 5, the sixth alarm on one day is
        // ignored by the check at the top.
        recordSuccessfulUpload();
    }

    /// 追加应用日志到内存缓存
    private void appendAppLog(String level, AppLogMessage info) {
        // Null messages are dropped; empty fields are replaced below so a line always has a tag.
        if (info == null) {
            return;
        }
        String safeTag = TextUtils.isEmpty(info.tag) ? "RadioService" : info.tag;
        String safeMessage = TextUtils.isEmpty(info.message) ? "" : info.message;
        String safeThreadName = TextUtils.isEmpty(info.threadName) ? "" : info.threadName;
        Date date = APP_LOG_TIMESTAMP_DATE.get();
        date.setTime(info.wallTimeMillis);
        // Line layout is: time MM-dd HH:mm:ss.SSS, pid, tid, LEVEL/threadName, then [tag] message,
        // ending in a newline.
        String line = APP_LOG_TIMESTAMP_FORMAT.get().format(date)
                + " " + info.pid
                + " " + info.tid
                + " " + level + "/" + safeThreadName
                + ": [" + safeTag + "] " + safeMessage + "\n";
        // Encoded once outside the lock; the byte length drives both the buffer limit check and
        // the running count.
        byte[] lineBytes = line.getBytes(StandardCharsets.UTF_8);

        synchronized (mAppLogLock) {
            // 单条日志过长时不在内存缓存，直接作为独立文件写入
            if (lineBytes.length > MAX_APP_LOG_BUFFER_BYTES) {
                // Lines larger than the 512000-byte buffer get their own part file; the existing
                // buffer is flushed first so parts stay in time order.
                flushInMemoryAppLogToDiskLocked();
                writeAppLogPartToDiskLocked(lineBytes);
                trimLocalAppLogPartsLocked();
                return;
            }

            // 应用日志字节数超过上限时先转储到文件
            if (mAppLogBufferBytes + lineBytes.length > MAX_APP_LOG_BUFFER_BYTES) {
                // Example: with 511900 bytes buffered, a 200-byte line gives 512100 > 512000, so
                // the buffer goes to a part file and the line starts a new buffer at 200 bytes.
                flushInMemoryAppLogToDiskLocked();
            }
            mAppLogInMemory.append(line);
            mAppLogBufferBytes += lineBytes.length;
        }
    }

    /// 将内存应用日志和磁盘应用日志合并保存到上报目录
    private boolean saveAppBufferingLog(String folderPath) {
        if (TextUtils.isEmpty(folderPath)) {
            Log.e(LOG_TAG, "saveAppBufferingLog failed: folderPath is empty");
            return false;
        }
        File rootFolder = new File(folderPath);
        if (!rootFolder.exists() && !rootFolder.mkdirs()) {
            Log.e(LOG_TAG, "Failed to create app log folder: " + folderPath);
            return false;
        }

        File appLogFile = new File(rootFolder, APP_LOG_FILE_NAME);
        // Parts are listed before the memory snapshot so the merged file reads older disk content
        // first, then current memory.
        List<File> parts = listAppLogPartsSorted();
        String inMemory;
        // Only the copy is taken under the lock; the slower file writes below run without holding
        // it.
        synchronized (mAppLogLock) {
            inMemory = mAppLogInMemory.toString();
        }

        // false truncates any existing file of this name in the target folder; any IOException
        // makes the whole save report failure.
        try (FileOutputStream fos = new FileOutputStream(appLogFile, false)) {
            for (File part : parts) {
                writeFileToStream(fos, part);
            }
            fos.write(inMemory.getBytes(StandardCharsets.UTF_8));
            fos.flush();
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "saveAppBufferingLog failed", e);
            return false;
        }
    }

    /// 将内存应用日志写入磁盘
    private void flushInMemoryAppLogToDisk() {
        synchronized (mAppLogLock) {
            flushInMemoryAppLogToDiskLocked();
        }
    }

    /// 写入内存应用日志并在必要时修剪磁盘日志文件
    private void flushInMemoryAppLogToDiskLocked() {
        // Also resets a mismatched count or text, so an empty flush always leaves both at zero.
        if (mAppLogBufferBytes <= 0 || mAppLogInMemory.length() == 0) {
            mAppLogBufferBytes = 0;
            mAppLogInMemory.setLength(0);
            return;
        }
        Log.d(LOG_TAG, "flushInMemoryAppLogToDiskLocked");
        // On write failure the buffer and count are kept, so the lines remain for the next flush
        // or save instead of being lost.
        if (!writeAppLogPartToDiskLocked(mAppLogInMemory.toString().getBytes(StandardCharsets.UTF_8))) {
            Log.w(LOG_TAG, "flushInMemoryAppLogToDiskLocked skipped clearing buffer due to write failure");
            return;
        }
        mAppLogInMemory.setLength(0);
        mAppLogBufferBytes = 0;
        // Trimming runs only after a successful write, since only then did disk usage grow.
        trimLocalAppLogPartsLocked();
    }

    /// 将应用日志缓存写入新的分片文件
    private boolean writeAppLogPartToDiskLocked(byte[] bytes) {
        try {
            // The directory is resolved lazily if init did not set it, and cached for later calls.
            File dir = mAppLogDiskDir;
            if (dir == null) {
                dir = resolveAppLogDiskDir(mContext);
                mAppLogDiskDir = dir;
            }
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e(LOG_TAG, "Failed to create app log disk dir: " + dir.getAbsolutePath());
                return false;
            }

            // Part names carry a millisecond timestamp, so their names and modification times both
            // follow creation order.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
            File outFile = new File(dir, APP_LOG_PART_PREFIX + timestamp + ".log");
            try (FileOutputStream fos = new FileOutputStream(outFile, false)) {
                fos.write(bytes);
                fos.flush();
            }
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "writeAppLogPartToDisk failed", e);
            return false;
        }
    }

    /// 修剪本地应用日志文件大小
    private void trimLocalAppLogPartsLocked() {
        // The list is oldest first, so deletion below removes the oldest parts.
        List<File> files = listAppLogPartsSorted();
        long totalBytes = 0L;
        for (File f : files) {
            totalBytes += f.length();
        }

        int i = 0;
        // Example: 12 parts of 512000 bytes total 6144000 > 5242880; deleting the two oldest
        // leaves 5120000, within the cap. A part that fails to delete is skipped without reducing
        // the total.
        while (totalBytes > MAX_LOCAL_APP_LOG_BYTES && i < files.size()) {
            File oldest = files.get(i);
            long len = oldest.length();
            if (oldest.delete()) {
                totalBytes -= len;
            }
            i++;
        }
    }

    /// 按最后修改时间升序列出应用日志文件
    private List<File> listAppLogPartsSorted() {
        // Same lazy resolution as the writer, so listing works even before any part is written.
        File dir = mAppLogDiskDir;
        if (dir == null) {
            dir = resolveAppLogDiskDir(mContext);
            mAppLogDiskDir = dir;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }

        List<File> parts = new ArrayList<>();
        for (File f : files) {
            if (f == null || !f.isFile()) {
                continue;
            }
            String name = f.getName();
            // Other files in the directory, such as ones without the part prefix, are ignored.
            if (name.startsWith(APP_LOG_PART_PREFIX)) {
                parts.add(f);
            }
        }

        // Sorted by modification time, ascending, which both the merge order and oldest-first
        // trimming depend on.
        Collections.sort(parts, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return Long.compare(left.lastModified(), right.lastModified());
            }
        });
        return parts;
    }

    /// 将文件内容流式写入给定输出流
    private void writeFileToStream(OutputStream out, File file) throws IOException {
        // Missing or non-regular files are skipped silently, so a part deleted between listing and
        // copying does not fail the save.
        if (out == null || file == null || !file.exists() || !file.isFile()) {
            return;
        }
        byte[] buf = new byte[8192];
        try (FileInputStream fis = new FileInputStream(file)) {
            int len;
            // Copies in 8 KB chunks until read returns -1; a zero-length read writes nothing and
            // the loop continues.
            while ((len = fis.read(buf)) >= 0) {
                if (len > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /// 创建带时间戳的缓存日志目标目录
    private String buildTimestampedFolderPath(String rootPath, String prefix, String folderName) {
        // Folder name is prefix_yyyyMMdd_HHmmss_SSS, so reports and dumps sort by name in time
        // order.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File targetFolder = new File(rootPath, prefix + "_" + timestamp);
        if (!targetFolder.exists() && !targetFolder.mkdirs()) {
            Log.e(LOG_TAG, "Failed to create " + folderName + " folder: " + targetFolder.getAbsolutePath());
            // Null signals failure to both callers, which check it with TextUtils.isEmpty.
            return null;
        }
        return targetFolder.getAbsolutePath();
    }

    /// 将合并后的应用日志转储到本地目录
    private void dumpAppBufferingLog(String reason) {
        // Dumps use their own root, with no daily cap, no folder trimming and no broadcast.
        String folderPath = buildTimestampedFolderPath(
                BUFFERING_LOG_DUMP_ROOT_FOLDER_PATH, "dump", "buffering dump");
        if (TextUtils.isEmpty(folderPath)) {
            Log.e(LOG_TAG, "dumpAppBufferingLog failed: dump folder path is empty");
            return;
        }

        Log.i(LOG_TAG, "dumpAppBufferingLog reason=" + reason + ", path=" + folderPath);
        // A failed save is only logged; the empty dump folder created above stays in place.
        if (!saveAppBufferingLog(folderPath)) {
            Log.e(LOG_TAG, "dumpAppBufferingLog failed: app buffering log not saved, path=" + folderPath);
        }
    }

    /// 处理强制刷写内存应用日志到磁盘的请求
    private void forceFlushAppBufferingLog(String reason) {
        Log.i(LOG_TAG, "forceFlushAppBufferingLog reason=" + reason);
        // Moves the memory buffer into a new part file under the lock; nothing is merged or sent.
        flushInMemoryAppLogToDisk();
        Log.i(LOG_TAG, "forceFlushAppBufferingLog done, dir=" + (mAppLogDiskDir == null ? "<null>" : mAppLogDiskDir.getAbsolutePath()));
    }

    /// 解析设备保护态应用日志目录
    private File resolveAppLogDiskDir(Context context) {
        Context storageContext = context;
        try {
            // Device-protected storage is readable before the user unlocks the device, so logging
            // can work early in boot; on failure the plain context is used.
            storageContext = context.createDeviceProtectedStorageContext();
        } catch (Throwable t) {
            Log.w(LOG_TAG, "createDeviceProtectedStorageContext failed", t);
        }

        File filesDir = null;
        try {
            filesDir = storageContext.getFilesDir();
        } catch (Throwable t) {
            Log.w(LOG_TAG, "getFilesDir failed", t);
        }

        // Falls back to the credential-protected files directory of the original context.
        if (filesDir == null) {
            filesDir = context.getFilesDir();
        }
        return new File(filesDir, APP_LOG_DISK_SUBDIR);
    }

    /// 获取当天已上报次数
    private int getTodayReportCount() {
        // LocalDate.now uses the device's default time zone, so the daily window resets at local
        // midnight.
        String today = LocalDate.now().toString();
        String savedDate = mPrefs != null ? mPrefs.getString(KEY_DAILY_REPORT_DATE, "") : "";

        // A new or missing date resets the stored count to 0 for today, which is how the cap
        // restarts each day.
        if (!today.equals(savedDate)) {
            if (mPrefs != null) {
                mPrefs.edit()
                        .putString(KEY_DAILY_REPORT_DATE, today)
                        .putInt(KEY_DAILY_REPORT_COUNT, 0)
                        .apply();
            }
            return 0;
        }
        // With mPrefs null every day reads as 0 reports, so the cap never applies.
        return mPrefs == null ? 0 : mPrefs.getInt(KEY_DAILY_REPORT_COUNT, 0);
    }

    /// 记录一次成功上传及当前上传次数
    private void recordSuccessfulUpload() {
        if (mPrefs == null) {
            return;
        }
        // Re-reads through getTodayReportCount, so if midnight passed since the check the count
        // restarts at 1 for the new day.
        int count = getTodayReportCount();
        mPrefs.edit()
                .putString(KEY_DAILY_REPORT_DATE, LocalDate.now().toString())
                .putInt(KEY_DAILY_REPORT_COUNT, count + 1)
                .apply();
    }

    /// 删除较旧的缓存日志目录，最多保留最新的 10 个
    private void trimExpiredReportFolders() {
        File rootFolder = new File(BUFFERING_LOG_ROOT_FOLDER_PATH);
        File[] files = rootFolder.listFiles();
        // Counts every entry under the report root, files included; with 10 or fewer nothing is
        // deleted.
        if (files == null || files.length <= MAX_LOCAL_REPORT_COUNT) {
            return;
        }

        List<File> folders = new ArrayList<>();
        Collections.addAll(folders, files);
        // Sorted newest first, so indexes 0 to 9 are kept.
        Collections.sort(folders, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return Long.compare(right.lastModified(), left.lastModified());
            }
        });

        // Example: 13 entries means indexes 10, 11 and 12, the three oldest, are deleted.
        for (int i = MAX_LOCAL_REPORT_COUNT; i < folders.size(); i++) {
            deleteRecursively(folders.get(i));
        }
    }

    /// 递归删除文件或目录。
    private void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children go first because File.delete fails on a non-empty directory.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        // A failed delete is only logged; the entry stays and counts toward the limit on the next
        // trim.
        if (!file.delete()) {
            Log.w(LOG_TAG, "Failed to delete old buffering log file: " + file.getAbsolutePath());
        }
    }
}
