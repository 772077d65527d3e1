/*
 * Sends fingerprint test commands to a vendor command daemon reached as the extension binder of
 * the fingerprint HAL. getHalInstanceExt finds, checks and caches the daemon and registers a
 * logging callback on it. binderDiedForZteCmd drops the cache so the next command looks the daemon
 * up again. setFpTestCmd chooses a third argument from the current client on the first sensor, and
 * returns 1 once a command is sent and -1 otherwise.
 */
package com.android.server.biometrics.sensors.fingerprint.aidl;

import android.annotation.Nullable;
import android.content.Context;
import android.hardware.biometrics.fingerprint.IFingerprint;
import android.os.IBinder;
import android.util.Slog;

import com.android.server.biometrics.Utils;
import com.android.server.biometrics.sensors.AuthenticationClient;
import com.android.server.biometrics.sensors.BaseClientMonitor;
import com.android.server.biometrics.sensors.SensorList;
import com.android.server.biometrics.sensors.fingerprint.aidl.udfpsdecouple.UdfpsDecoupleController;

import vendor.zte.fingerprint.ztecmdaidl.IZtecmdCallback;
import vendor.zte.fingerprint.ztecmdaidl.IZtecmdDaemon;

public class ZteFingerprintProviderImpl implements IZteFingerprintProvider {

    private static final String TAG = "ZteFingerprintProvider";

    final String mTAG;
    final Context mContext;
    final FingerprintProvider mFingerprintProvider;
    final UdfpsDecoupleController mUdfpsDecoupleController;
    final SensorList<Sensor> mFingerprintSensors;

    /**
     * Cached daemon; null until a lookup succeeds and null again after the binder dies.
     */
    private IZtecmdDaemon mZtecmdDaemon;

    /**
     * The decouple controller reads the provider's sensor list directly, so it does not depend on
     * mFingerprintSensors being assigned first.
     */
    ZteFingerprintProviderImpl(Context context, FingerprintProvider fingerprintProvider, String tag) {
        mContext = context;
        mFingerprintProvider = fingerprintProvider;
        mUdfpsDecoupleController = new UdfpsDecoupleController(mContext, this,
            mFingerprintProvider.mFingerprintSensors);
        mFingerprintSensors = mFingerprintProvider.mFingerprintSensors;
        this.mTAG = tag;
    }

    @Override
    public void binderDiedForZteCmd() {
        // Clearing the cache sends the next setFpTestCmd back through getHalInstanceExt.
        mZtecmdDaemon = null;
    }

    @Override
    public int setFpTestCmd(int cmd, int params) {
        try {
            final IZtecmdDaemon daemon = getHalInstanceExt();
            if (daemon != null) {
                // Only cmd 10 with params 1 looks at the scheduler's current client; every other
                // pair is sent with 0.
                if (cmd == 10 && params == 1) {
                    // Only the first registered sensor's scheduler is consulted.
                    final BaseClientMonitor client = mFingerprintSensors
                        .valueAt(0).getScheduler().getCurrentClient();
                    if (client instanceof AuthenticationClient) {
                        // Example: an authentication owned by keyguard or by com.android.settings
                        // gets 0, an authentication owned by any other package gets 1, and no
                        // running authentication gets 0.
                        if (Utils.isKeyguard(mContext, client.getOwnerString())
                            || "com.android.settings".equals(client.getOwnerString())) {
                            Slog.d(mTAG, "setFpTestCmdAidl: cmd=" + cmd
                                + ", param1=" + params + ", parma2=0");
                            daemon.zteCmd(cmd, params, 0, "fptest_cmd");
                        } else {
                            Slog.d(mTAG, "setFpTestCmdAidl: cmd=" + cmd
                                + ", param1=" + params + ", parma2=1");
                            daemon.zteCmd(cmd, params, 1, "fptest_cmd");
                        }
                    } else {
                        Slog.e(mTAG, "setFpTestCmdAidl: not authenticate"
                            + " cmd=" + cmd + ", param=" + params);
                        daemon.zteCmd(cmd, params, 0, "fptest_cmd");
                    }
                } else {
                    Slog.d(mTAG, "setFpTestCmdAidl: cmd=" + cmd + ", param1=" + params);
                    daemon.zteCmd(cmd, params, 0, "fptest_cmd");
                }
                // 1 means the command went out. An exception anywhere in the try, including a
                // remote failure, is logged and yields -1.
                return 1;
            }
        } catch (Exception e) {
            Slog.e(mTAG, "setFpTestCmdAidl: e=" + e);
            return -1;
        }
        Slog.d(mTAG, "setFpTestCmdAidl: IZtecmdDaemon is null");
        return -1;
    }

    /**
     * Receives test results from the daemon and only logs them; it reports interface version 1 and
     * a fixed hash.
     */
    private class ZtecmdCallback extends IZtecmdCallback.Stub {

        @Override
        public void onTestResult(int retCmd, int cmdId, int value) {
            Slog.d("FingerprintProvider", "ZtecmdCallback $ onTestResult: cmdId=" + retCmd
                + ", para=" + cmdId + ", testResult=" + value);
        }

        @Override
        public int getInterfaceVersion() {
            return 1;
        }

        @Override
        public String getInterfaceHash() {
            return "9d0889b7ecde4c347e888c7c37b8fcd0f6c7970d";
        }
    }

    /**
     * Returns the cached daemon when one is present. Otherwise it needs a live HAL, a non-null
     * extension binder and a matching descriptor, though a null descriptor is let through. It then
     * wraps the binder, caches it and registers a callback. Each failed check logs and returns
     * null.
     */
    private @Nullable IZtecmdDaemon getHalInstanceExt() {
        if (mZtecmdDaemon != null) {
            return mZtecmdDaemon;
        }
        final IFingerprint daemon = mFingerprintProvider.getHalInstance();
        if (daemon == null) {
            Slog.e(mTAG, "getHalInstanceExt: daemon is null!");
            return null;
        }
        if (mZtecmdDaemon == null) {
            try {
                IBinder binder = daemon.asBinder().getExtension();
                if (binder == null) {
                    Slog.e(mTAG, "getHalInstanceExt: getExtension is null!");
                    return null;
                }
                String descriptor = binder.getInterfaceDescriptor();
                if (descriptor != null && !descriptor.equals(IZtecmdDaemon.DESCRIPTOR)) {
                    Slog.w(mTAG, "getHalInstanceExt: ext binder is not"
                        + " right, but " + descriptor);
                    return null;
                }
                mZtecmdDaemon = IZtecmdDaemon.Stub.asInterface(binder);
                // A new callback is registered on each fresh lookup, so a daemon found again after
                // its binder died also gets one.
                mZtecmdDaemon.setNotify_zte(new ZtecmdCallback());
            } catch (Exception e) {
                Slog.e(mTAG, "getHalInstanceExt: e=" + e);
                return null;
            }
        }
        if (mZtecmdDaemon == null) {
            Slog.e(mTAG, "getHalInstanceExt: IZtecmdDaemon is null!");
            return null;
        }
        Slog.d(mTAG, "getHalInstanceExt: IZtecmdDaemon init success!");
        return mZtecmdDaemon;
    }
}
