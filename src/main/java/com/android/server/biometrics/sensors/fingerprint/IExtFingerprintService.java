/*
 * Extension hooks for the fingerprint service, each with an inert default. Listing enrolled
 * fingerprints yields an empty list, the cancel, enroll, remove and rename calls yield -1, and
 * recording auth info does nothing. An implementer overrides only the calls it needs, and every
 * other call keeps these results.
 */
package com.android.server.biometrics.sensors.fingerprint;

import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintEnrollOptions;
import android.hardware.fingerprint.IFingerprintServiceReceiver;
import android.os.IBinder;
import android.pico.utils.IExtBase;

import java.util.Collections;
import java.util.List;

public interface IExtFingerprintService extends IExtBase {
    default List<Fingerprint> getEnrolledFingerprints(int flags, String extra) {
        return Collections.<Fingerprint>emptyList();
    }
    default int cancelAuthentication(IBinder extra, long flags) {
        return -1;
    }
    default int cancelEnrollment(IBinder extra, long flags) {
        return -1;
    }
    default long enroll(IBinder extra0, byte[] extra1, int extra2,
                IFingerprintServiceReceiver extra3, String extra4, int extra5, FingerprintEnrollOptions extra6) {
        return -1L;
    }
    default void recordAuthInfo(long requestId, int userId) {
    }
    default int remove(IBinder extra0, int extra1, int extra2,
                        IFingerprintServiceReceiver receiver, String extra3) {
        return -1;
    }
    default int rename(int extra0, int fingerId, String opPackageName) {
        return -1;
    }
}
