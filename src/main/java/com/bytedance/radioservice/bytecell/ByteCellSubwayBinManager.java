/*
 * Keeps a subway cell-id binary in the app's files directory and copies it into a fixed vendor
 * directory, calling a callback whenever the vendor copy is written. persistSubwayCellidBin saves
 * new bytes atomically and then always overwrites the vendor copy.
 * writePrebuiltSubwayCellidToRfsLpass copies the saved file only when forced or when the vendor
 * copy is missing or empty. Both run through the RadioTaskExecutor and hold mBinFileLock while
 * touching files. A task the executor rejects is dropped after release(), run inline off the main
 * thread, or retried from the main looper.
 */
package com.bytedance.radioservice.bytecell;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import com.bytedance.radioservice.util.RadioTaskExecutor;
import com.bytedance.radioservice.util.RadioUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

final class ByteCellSubwayBinManager {
    private static final String TAG = "ByteCellSubwayBinManager";
    private static final String SUBWAY_CELLID_BIN_FILE_NAME = "subway_cellid.bin";
    private static final String RFS_LPASS_DIR = "/data/vendor/tombstones/rfs/lpass/cellpoi";
    private static final String RFS_LPASS_SUBWAY_CELLID_BIN =
            RFS_LPASS_DIR + "/" + SUBWAY_CELLID_BIN_FILE_NAME;
    private static final int READ_BUFFER_SIZE = 8192;
    private static final String TASK_PERSIST_SUBWAY_BIN = "ByteCellPersistSubwayBin";
    private static final String TASK_WRITE_SUBWAY_BIN_TO_RFS = "ByteCellWriteSubwayBinToRfs";
    private static final long BIN_TASK_RETRY_DELAY_MS = 5000L;
    private static final int MAX_BIN_TASK_RETRY = 3;

    public interface SensorDbUpdateCallback {
        void onSensorDbUpdate();
    }

    private final Context mContext;
    private final RadioTaskExecutor mTaskExecutor;
    private final SensorDbUpdateCallback mSensorDbUpdateCallback;
    private final Object mBinFileLock = new Object();
    /**
     * Retries are posted to the main looper, and dispatchBinTask schedules them only when called
     * on that thread.
     */
    private final Handler mRetryHandler = new Handler(Looper.getMainLooper());
    /**
     * Checked only after a submission is rejected and inside each retry; tasks the executor
     * accepts still run, even ones dispatched after release().
     */
    private volatile boolean mReleased;

    public ByteCellSubwayBinManager(Context context,
                                    RadioTaskExecutor taskExecutor,
                                    SensorDbUpdateCallback sensorDbUpdateCallback) {
        mContext = context;
        mTaskExecutor = taskExecutor;
        mSensorDbUpdateCallback = sensorDbUpdateCallback;
    }

    public void release() {
        mReleased = true;
        // A null token clears every pending retry posted to this handler.
        mRetryHandler.removeCallbacksAndMessages(null);
    }

    public void persistSubwayCellidBin(final byte[] binBytes) {
        if (binBytes == null || binBytes.length == 0) {
            return;
        }
        // The task runs later on another thread, so the private copy keeps later changes to the
        // caller's array out of the written file.
        final byte[] binBytesCopy = Arrays.copyOf(binBytes, binBytes.length);
        dispatchBinTask(TASK_PERSIST_SUBWAY_BIN, new Runnable() {
            @Override
            public void run() {
                persistSubwayCellidBinInternal(binBytesCopy);
            }
        });
    }

    public void writePrebuiltSubwayCellidToRfsLpass(final boolean force) {
        dispatchBinTask(TASK_WRITE_SUBWAY_BIN_TO_RFS, new Runnable() {
            @Override
            public void run() {
                writePrebuiltSubwayCellidToRfsLpassInternal(force);
            }
        });
    }

    /**
     * After a rejection there are three outcomes: a released manager drops the task, a call from a
     * worker thread runs it synchronously there, and a call on the main thread retries later so
     * the file I/O does not run on the main thread.
     */
    private void dispatchBinTask(final String taskName, final Runnable task) {
        if (RadioUtils.executeTask(taskName, task, mTaskExecutor)) {
            return;
        }
        if (mReleased) {
            Log.w(TAG, taskName + " rejected and manager released, drop task");
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.e(TAG, taskName + " rejected, running on calling thread as fallback");
            task.run();
            return;
        }
        // Shared by every repost of this one task so the attempt count persists across them.
        final AtomicInteger retryCount = new AtomicInteger();
        scheduleBinTaskRetry(taskName, task, retryCount);
    }

    private void scheduleBinTaskRetry(final String taskName, final Runnable task,
                                      final AtomicInteger retryCount) {
        final Runnable retryRunnable = new Runnable() {
            @Override
            public void run() {
                if (mReleased) {
                    return;
                }
                if (RadioUtils.executeTask(taskName, task, mTaskExecutor)) {
                    return;
                }
                // Trace: the first rejected delayed retry makes the count 1 and reposts, the
                // second makes it 2, the third makes it 3 and stops, so a task gets three delayed
                // attempts 5 s apart after the initial rejection.
                if (retryCount.incrementAndGet() >= MAX_BIN_TASK_RETRY) {
                    Log.e(TAG, taskName + " dropped after " + MAX_BIN_TASK_RETRY + " rejected attempts");
                    return;
                }
                Log.w(TAG, taskName + " still rejected, retry " + retryCount.get() + "/" + MAX_BIN_TASK_RETRY);
                // Reposting this same Runnable keeps one chain per task, which release() cancels
                // through the handler.
                mRetryHandler.postDelayed(this, BIN_TASK_RETRY_DELAY_MS);
            }
        };
        Log.w(TAG, taskName + " rejected on main thread, scheduling retries");
        mRetryHandler.postDelayed(retryRunnable, BIN_TASK_RETRY_DELAY_MS);
    }

    private void persistSubwayCellidBinInternal(byte[] binBytes) {
        File appPrivateBinFile = getPrivateSubwayCellidBinFile();
        File appPrivateDir = appPrivateBinFile.getParentFile();
        // A directory that is missing and cannot be created aborts before any file is touched.
        if (appPrivateDir != null && !appPrivateDir.exists() && !appPrivateDir.mkdirs()) {
            Log.e(TAG, "Create subway cellid bin directory failed: " + appPrivateDir);
            return;
        }

        final boolean rfsUpdated;
        try {
            // One lock across the write and the forced copy keeps other bin tasks from writing the
            // vendor file at the same time, so the copy made here holds the bytes just written.
            synchronized (mBinFileLock) {
                writeBytesAtomically(appPrivateBinFile, binBytes);
                // true: new data always replaces the vendor copy, even a non-empty one.
                rfsUpdated = copyPrivateBinToRfsLocked(true);
            }
        } catch (IOException e) {
            Log.e(TAG, "persistSubwayCellidBin failed", e);
            return;
        }
        if (rfsUpdated) {
            notifySensorDbUpdated();
        }
    }

    private void writePrebuiltSubwayCellidToRfsLpassInternal(boolean overwriteExisting) {
        final boolean rfsUpdated;
        try {
            synchronized (mBinFileLock) {
                // With overwriteExisting false this only fills in a missing or empty vendor file
                // and leaves existing data alone.
                rfsUpdated = copyPrivateBinToRfsLocked(overwriteExisting);
            }
        } catch (IOException e) {
            Log.e(TAG, "writePrebuiltSubwayCellidToRfsLpass failed", e);
            return;
        }
        if (rfsUpdated) {
            notifySensorDbUpdated();
        }
    }

    /**
     * Callers hold mBinFileLock. Returns true only when bytes were copied; each early false return
     * skips the callback in both callers.
     */
    private boolean copyPrivateBinToRfsLocked(boolean overwriteExisting) throws IOException {
        File targetFile = new File(RFS_LPASS_SUBWAY_CELLID_BIN);
        if (!overwriteExisting && targetFile.exists() && targetFile.length() > 0) {
            return false;
        }

        File targetDir = new File(RFS_LPASS_DIR);
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            Log.e(TAG, "prebuilt subway_cellid.bin mkdirs failed: " + RFS_LPASS_DIR);
            return false;
        }

        File sourceFile = getPrivateSubwayCellidBinFile();
        if (!sourceFile.exists() || sourceFile.length() <= 0) {
            return false;
        }

        // The vendor file is truncated and written in place, unlike the private file, which goes
        // through a temp file and a rename.
        copyFile(sourceFile, targetFile);
        Log.i(TAG, "writePrebuiltSubwayCellidToRfsLpass ok: " + RFS_LPASS_SUBWAY_CELLID_BIN);
        return true;
    }

    private static void writeBytesAtomically(File targetFile, byte[] source) throws IOException {
        // An exception while writing leaves the target unchanged and the .tmp file behind, and
        // prepareTempFile deletes that leftover on the next call.
        File tempFile = prepareTempFile(targetFile);
        // 1. Write data to temp file and sync it to storage
        try (FileOutputStream tempOut = new FileOutputStream(tempFile, false)) {
            tempOut.write(source);
            tempOut.getFD().sync();
        }
        // 2. Atomic rename temp -> target
        replaceTargetAtomically(tempFile, targetFile);
    }

    private static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source);
             FileOutputStream out = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            int readSize;
            // Copies in 8 KB chunks until read returns -1 at end of file.
            while ((readSize = in.read(buffer)) > 0) {
                out.write(buffer, 0, readSize);
            }
            out.flush();
        }
    }

    private static File prepareTempFile(File targetFile) {
        // The temp file sits beside the target so the rename stays within one directory.
        File tmp = new File(targetFile.getParentFile(), targetFile.getName() + ".tmp");
        // A stale temp that can't be deleted is only logged; opening it later with append false
        // truncates it anyway.
        if (tmp.exists() && !tmp.delete()) {
            Log.w(TAG, "Failed to delete stale temp file: " + tmp.getAbsolutePath());
        }
        return tmp;
    }

    private static void replaceTargetAtomically(File tempFile, File targetFile) throws IOException {
        // A successful rename leaves either the old file or the fully written temp file
        // visible, never a half-written target.
        if (!tempFile.renameTo(targetFile)) {
            // The temp file is removed, and the IOException makes the caller return before copying
            // to the vendor directory.
            tempFile.delete();
            throw new IOException("Atomic rename failed for " + targetFile.getAbsolutePath());
        }
    }

    private static void syncDirectory(File dir) throws IOException {
        // Sync directory: POSIX rename is atomic for visibility, but not durable
        // until the directory entry is flushed to stable storage.
        if (dir == null) {
            throw new IOException("Target directory is null");
        }
        try {
            FileDescriptor dirFd = Os.open(dir.getAbsolutePath(), OsConstants.O_RDONLY, 0);
            try {
                Os.fsync(dirFd);
            } finally {
                Os.close(dirFd);
            }
        } catch (ErrnoException e) {
            throw new IOException("Failed to sync directory: " + dir, e);
        }
    }

    private void notifySensorDbUpdated() {
        // Invoked on whichever thread ran the task, after mBinFileLock has been released.
        if (mSensorDbUpdateCallback != null) {
            mSensorDbUpdateCallback.onSensorDbUpdate();
        }
    }

    private File getPrivateSubwayCellidBinFile() {
        // This same path is written by persist and read as the source of every vendor copy.
        return new File(mContext.getFilesDir(), SUBWAY_CELLID_BIN_FILE_NAME);
    }
}
