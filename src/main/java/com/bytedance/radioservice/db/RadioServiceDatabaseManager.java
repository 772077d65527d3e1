/*
 * Holds one shared SQLite helper and the subway, HsrRepository and airport repositories behind a
 * process-wide singleton that make() creates and getInstance() returns.
 * initializeRepositoriesAsync queues two background tasks. The subway task migrates the legacy
 * store and runs the compatibility check; only if the migration succeeds does it set the subway
 * ready flag and call each registered listener once. The airport task imports seed data through
 * ensureAirportRepositoryReady, which query paths can also call directly. runInTransaction wraps
 * multi-step writes on the writable handle, and close() drops listeners, closes the helper and
 * clears the singleton.
 */
package com.bytedance.radioservice.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bytedance.radioservice.repository.AirportRepository;
import com.bytedance.radioservice.repository.HsrRepository;
import com.bytedance.radioservice.repository.SubwayRepository;
import com.bytedance.radioservice.util.RadioTaskExecutor;
import com.bytedance.radioservice.util.RadioUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * RadioService 的统一数据库管理器（单例）。
 */
public class RadioServiceDatabaseManager {

    private static final String TAG = "RadioServiceDbManager";
    private static final String TASK_INITIALIZE_AIRPORT_REPOSITORY =
            "RadioServiceInitializeAirportRepository";
    private static final String TASK_INITIALIZE_SUBWAY_REPOSITORY =
            "RadioServiceInitializeSubwayRepository";

    /**
     * Volatile so the unlocked first check in make() and the check in getInstance() see a fully
     * built instance published under the class lock.
     */
    private static volatile RadioServiceDatabaseManager sInstance;

    private final RadioServiceDbHelper mDbHelper;
    private final SubwayRepository mSubwayRepository;
    private final HsrRepository mHsrRepository;
    private final AirportRepository mAirportRepository;
    /**
     * Written by background tasks and read by callers on other threads, hence volatile; once set
     * to true, neither flag is ever reset by this class.
     */
    private volatile boolean mAirportRepositoryReady;
    private volatile boolean mSubwayRepositoryReady;
    /**
     * Guards the listener set and the subway ready flag together, so registering a listener and
     * publishing readiness cannot interleave and lose a notification.
     */
    private final Object mRepositoryReadyListenerLock = new Object();
    /**
     * A HashSet, so registering the same listener twice stores it once and it is called once.
     */
    private final Set<SubwayRepositoryReadyListener> mSubwayRepositoryReadyListeners =
            new HashSet<SubwayRepositoryReadyListener>();

    private RadioServiceDatabaseManager(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        final Context appContext = context.getApplicationContext();
        mDbHelper = new RadioServiceDbHelper(appContext);
        mSubwayRepository = new SubwayRepository(this);
        // Each repository receives this manager while it is still being constructed, so the
        // database handles it exposes come from the same shared helper.
        mHsrRepository = new HsrRepository(this);
        mAirportRepository = new AirportRepository(this);
    }

    /**
     * 获取并在首次调用时初始化单例。
     */
    public static RadioServiceDatabaseManager make(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        // Double-checked locking: the common path returns without locking, and the second check
        // stops two racing first callers from each building an instance.
        if (sInstance == null) {
            synchronized (RadioServiceDatabaseManager.class) {
                if (sInstance == null) {
                    sInstance = new RadioServiceDatabaseManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * 获取已经初始化的单例实例。
     */
    public static RadioServiceDatabaseManager getInstance() {
        // Also throws after close(), which nulls the reference, until make() runs again.
        if (sInstance == null) {
            throw new IllegalStateException(
                    "RadioServiceDatabaseManager.getInstance can't be called before make()");
        }
        return sInstance;
    }

    /**
     * 异步初始化依赖耗时预处理的 Repository。
     */
    public void initializeRepositoriesAsync(final Context context,
                                            final RadioTaskExecutor executor) {
        if (context == null) {
            Log.w(TAG, "initializeRepositoriesAsync: context is null");
            return;
        }
        // Both tasks capture the application context, so a short-lived caller context is not held
        // by the background work.
        final Context appContext = context.getApplicationContext();
        initSubwayRepositoryAsync(appContext, executor);
        initAirportRepositoryAsync(appContext, executor);
    }

    private void initSubwayRepositoryAsync(final Context context,
                                           final RadioTaskExecutor executor) {
        RadioUtils.executeTask(TASK_INITIALIZE_SUBWAY_REPOSITORY, new Runnable() {
            @Override
            public void run() {
                // 先尝试执行地铁老库迁移，
                // 再执行兼容查询校验，最后释放公开初始化完成信号。
                if (!mSubwayRepository.migrateLegacyByteCellDbIfNeeded(context)) {
                    Log.w(TAG, "initSubwayRepositoryAsync: legacy migration failed");
                    return;
                }
                mSubwayRepository.verifyLegacyCompatibility(context);
                // Runs after both steps so listeners only fire once migration and the
                // compatibility check have completed.
                notifySubwayRepositoryReady();
            }
        }, executor);
    }

    private void initAirportRepositoryAsync(final Context context,
                                            final RadioTaskExecutor executor) {
        RadioUtils.executeTask(TASK_INITIALIZE_AIRPORT_REPOSITORY, new Runnable() {
            @Override
            public void run() {
                // A false result is not recorded, so a later direct call retries the seed import.
                ensureAirportRepositoryReady(context);
            }
        }, executor);
    }

    /**
     * @return true 表示地铁 Repository 已完成冷启动初始化链路，可安全读取仓库数据
     */
    public boolean isSubwayRepositoryReady() {
        return mSubwayRepositoryReady;
    }

    public interface SubwayRepositoryReadyListener {
        void onSubwayRepositoryReady();
    }

    /**
     * 注册 Subway Repository 初始化完成回调。
     */
    public void registerSubwayRepositoryReadyListener(final SubwayRepositoryReadyListener listener) {
        if (listener == null) {
            return;
        }
        // The flag is read under the same lock notifySubwayRepositoryReady uses: the listener is
        // either queued before readiness is published and later receives it from the snapshot, or
        // it sees true here and is called at once.
        final boolean readyNow;
        synchronized (mRepositoryReadyListenerLock) {
            readyNow = mSubwayRepositoryReady;
            if (!readyNow) {
                mSubwayRepositoryReadyListeners.add(listener);
            }
        }
        if (readyNow) {
            // Called outside the lock on the caller's thread, mirroring the batch path so a slow
            // callback never holds the lock.
            notifySubwayRepositoryReadyListener(listener);
        }
    }

    /**
     * 移除 Subway Repository 初始化完成回调。
     */
    public void unregisterSubwayRepositoryReadyListener(
            final SubwayRepositoryReadyListener listener
    ) {
        if (listener == null) {
            return;
        }
        synchronized (mRepositoryReadyListenerLock) {
            mSubwayRepositoryReadyListeners.remove(listener);
        }
    }

    private void notifySubwayRepositoryReady() {
        final List<SubwayRepositoryReadyListener> listeners;
        synchronized (mRepositoryReadyListenerLock) {
            // Makes publishing idempotent; a second call finds the flag already set and notifies
            // nobody.
            if (mSubwayRepositoryReady) {
                return;
            }
            mSubwayRepositoryReady = true;
            // Copies then clears the set inside the lock, so each waiting listener is called
            // exactly once and callbacks run afterwards without the lock held.
            listeners = new ArrayList<SubwayRepositoryReadyListener>(mSubwayRepositoryReadyListeners);
            mSubwayRepositoryReadyListeners.clear();
        }
        for (SubwayRepositoryReadyListener listener : listeners) {
            notifySubwayRepositoryReadyListener(listener);
        }
    }

    private void notifySubwayRepositoryReadyListener(final SubwayRepositoryReadyListener listener) {
        try {
            listener.onSubwayRepositoryReady();
        } catch (final RuntimeException e) {
            Log.e(TAG, "Subway repository ready listener failed", e);
        }
    }

    /**
     * 在首次查询机场前确保机场种子数据已导入到数据库。
     */
    public boolean ensureAirportRepositoryReady(final Context context) {
        // Fast path once seeding has succeeded, skipping the repository call on every later query.
        if (mAirportRepositoryReady) {
            return true;
        }

        final boolean ready = mAirportRepository.ensureAirportSeedReady(context);
        if (ready) {
            mAirportRepositoryReady = true;
        }
        return ready;
    }

    /**
     * @return 地铁数据的 Repository
     */
    public SubwayRepository getSubwayRepository() {
        return mSubwayRepository;
    }

    /**
     * @return 高铁数据的 Repository
     */
    public HsrRepository getHsrRepository() {
        return mHsrRepository;
    }

    /**
     * @return 机场数据的 Repository
     */
    public AirportRepository getAirportRepository() {
        return mAirportRepository;
    }

    /**
     * @return 当前共享 helper 的只读数据库句柄。
     */
    public SQLiteDatabase getReadableDatabase() {
        return mDbHelper.getReadableDatabase();
    }

    /**
     * @return 当前共享 helper 的可写数据库句柄。
     */
    public SQLiteDatabase getWritableDatabase() {
        return mDbHelper.getWritableDatabase();
    }

    public interface DatabaseOperation<T> {
        /**
         * @param db 当前可写数据库句柄
         * @return 事务执行结果
         */
        T run(SQLiteDatabase db);
    }

    /**
     * 在一个事务中执行多步数据库操作。
     */
    public <T> T runInTransaction(DatabaseOperation<T> operation) {
        // A null operation returns null without opening the database or starting a transaction.
        if (operation == null) {
            return null;
        }
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        T result = null;
        try {
            // If run throws, setTransactionSuccessful is skipped, so endTransaction rolls back
            // every step and the exception reaches the caller.
            result = operation.run(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            try {
                // Always runs, committing or rolling back; an IllegalStateException here is logged
                // instead of replacing the returned result or an exception already in flight.
                db.endTransaction();
            } catch (final IllegalStateException e) {
                Log.w(TAG, "endTransaction failed", e);
            }
        }
    }

    /**
     * 清理回调，关闭数据库 helper，并清理内部单例引用。
     */
    public void close() {
        synchronized (mRepositoryReadyListenerLock) {
            // Waiting listeners are discarded without being called.
            mSubwayRepositoryReadyListeners.clear();
        }
        mDbHelper.close();
        synchronized (RadioServiceDatabaseManager.class) {
            // Only clears the singleton if it still points to this object, so closing a replaced
            // instance leaves the current one in place.
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}
