/*
 * Declares broadcast-queue hooks and holds three static helpers for user 999 receivers, each
 * active only when MFVUtils.MFV_FEATURE_DOUBLEAPP is set. getEnqueueBroadcastInfo_DoubleApp
 * computes two flags at enqueue time. shouldSkipDelivery_DoubleApp and fallbackUid_DoubleApp take
 * those flags as arguments to decide whether to drop a delivery or to map a user 999 uid to its
 * user 0 uid. Each helper catches any Exception, logs it and returns what it had computed so far,
 * so an error does not reach the broadcast queue.
 */
package com.android.server.am;

import android.content.Context;
import android.content.Intent;
import android.mifavor.MFVUtils;
import android.os.UserHandle;
import android.util.Slog;

public interface IZswBroadcastQueueImpl {
    static final String TAG = "IZswBroadcastQueueImpl";

    boolean finishReceiverActiveLocked(ProcessRecord app);

    boolean cleanupDisabledPackageReceiversLocked(Object mDispatcher, Intent intent, int userId, String packageName);

    void notifyStartedRunning(BroadcastProcessQueue queue);

    String shouldSkipReceiver(BroadcastProcessQueue queue, BroadcastRecord r, int index);

    void enqueueBroadcastLockedPrev(BroadcastRecord r);

    void enqueueBroadcastLockedMiddle(BroadcastProcessQueue queue);

    void enqueueBroadcastLockedPost();

    boolean updateRunningListLocked(BroadcastProcessQueue queue);

    public void noteBroadcastTimeoutStart(BroadcastProcessQueue queue, long timeoutTime);

    public void noteBroadcastTimeoutEnd(BroadcastProcessQueue queue);

    /**
     * Carries the result of getEnqueueBroadcastInfo_DoubleApp in public, mutable fields that the
     * constructor sets once.
     */
    public static class EnqueueBroadcastInfoWraper{
        public EnqueueBroadcastInfoWraper(boolean mCallingFromEnqueueBroadcastLocked, boolean mIs999ReceiverInstalled, String mReceiverPackageName) {
            this.mCallingFromEnqueueBroadcastLocked = mCallingFromEnqueueBroadcastLocked;
            this.mIs999ReceiverInstalled = mIs999ReceiverInstalled;
            this.mReceiverPackageName = mReceiverPackageName;
        }
        public boolean mCallingFromEnqueueBroadcastLocked;
        public boolean mIs999ReceiverInstalled;
        public String mReceiverPackageName;
    }

    /**
     * Returns false, true and the given package name unless the feature is on and the receiver uid
     * is in user 999. In that case it marks the call as coming from enqueue and asks MFVUtils
     * whether the package is installed for user 999. With the feature off, the package name comes
     * back as null. Example: receiverUid 99910050 is user 999 (uid / 100000), so both flags are
     * recomputed.
     */
    static EnqueueBroadcastInfoWraper getEnqueueBroadcastInfo_DoubleApp(int receiverUid, String callerPackageName, String receiverPackageName, Context context) {
        boolean mCallingFromEnqueueBroadcastLocked = false;
        boolean mIs999ReceiverInstalled = true;
        try {
            if (MFVUtils.MFV_FEATURE_DOUBLEAPP){
                if (UserHandle.getUserId(receiverUid) == 999) {
                    mCallingFromEnqueueBroadcastLocked = true;
                    mIs999ReceiverInstalled = MFVUtils.checkAppInstalled(context, receiverPackageName, 999);
                }
            }
            else {
                receiverPackageName = null;
            }
        }
        catch(Exception e){
            // An exception from checkAppInstalled leaves mCallingFromEnqueueBroadcastLocked
            // already true and the installed flag at its default of true.
            Slog.e(TAG,"debug_999_broadcast enqueueBroadcastLocked e:"+e);
        }

        return new EnqueueBroadcastInfoWraper(mCallingFromEnqueueBroadcastLocked, mIs999ReceiverInstalled,receiverPackageName);
    }

    /**
     * Holds a delivery decision; mSkipReason stays empty whenever mShouldSkip is false.
     */
    public static class SkipWraper{
        public SkipWraper(boolean mShouldSkip, String mSkipReason) {
            this.mShouldSkip = mShouldSkip;
            this.mSkipReason = mSkipReason;
        }
        public boolean mShouldSkip;
        public String mSkipReason;
    }
    /**
     * Skips only user 999 receivers while the feature is on; every other case returns false with
     * an empty reason. The branch taken depends on whether the receiver process name contains
     * providers.media.
     */
    static SkipWraper shouldSkipDelivery_DoubleApp(int receiverUid, String callerPackageName, String receiverProcessName,boolean callingFromEnqueueBroadcastLocked,String receiverPackageName) {
        boolean mShouldSkip = false;
        String mSkipReason = "";
        try {
            if (MFVUtils.MFV_FEATURE_DOUBLEAPP) {
                if (UserHandle.getUserId(receiverUid) == 999 ) {
                    if ((receiverProcessName!=null && receiverProcessName.contains("providers.media")) ) {
                        // Compares callerPackageName with the two action constants, so the
                        // media-provider receiver is skipped only when that argument holds one of
                        // those action strings.
                        if (Intent.ACTION_BOOT_COMPLETED.equals(callerPackageName) || Intent.ACTION_LOCALE_CHANGED.equals(callerPackageName)) {
                            mSkipReason = "skip reason : 999 system broadcast to 0 mediaprovider(dumplicated braodcasts)";
                            Slog.d(TAG, "debug_999_broadcast enqueueBroadcastLocked3333333," + mSkipReason);
                            mShouldSkip = true;
                        }  
                    } 
                    else {
                        // Any other user 999 receiver is skipped when the enqueue flag is false,
                        // or when the package name contains the telecom server package.
                        // getEnqueueBroadcastInfo_DoubleApp sets that flag true only for
                        // feature-on, user 999 receivers.
                        if(!callingFromEnqueueBroadcastLocked || (receiverPackageName!=null && receiverPackageName.contains("com.android.server.telecom"))){
                            mSkipReason = "skip reason : 999 broadcast to 999 receiver that not exist or telecom !";
                            Slog.d(TAG, "debug_999_broadcast enqueueBroadcastLocked,reason : " + mSkipReason + ",action:" + callerPackageName + ",receiverProcessName:" + receiverProcessName
                            + ",receiverPackageName:" + receiverPackageName +",receiverUid:"+receiverUid);
                            mShouldSkip= true;
                        }
                    }
                }
            }
        }
        catch (Exception e){
            Slog.e(TAG,"enqueueBroadcastLocked e:"+e);
        }

        return new SkipWraper(mShouldSkip,mSkipReason);
    }


    /**
     * Returns the uid unchanged unless the feature is on and the uid is in user 999; in that case
     * it may be replaced by its app id, which is the same app's user 0 uid. Example: 99910050
     * becomes 10050 for a providers.media process. The same happens for any process called from
     * enqueue whose receiver is missing from user 999 or is telecom.
     */
    static int fallbackUid_DoubleApp(int uid,String processName, boolean callingFromEnqueueBroadcastLocked,boolean is999ReceiverInstalled,String receiverPackageName) {
        try {
            if ( MFVUtils.MFV_FEATURE_DOUBLEAPP) {
                if ( UserHandle.getUserId(uid) == 999) {
                    int appid = UserHandle.getAppId(uid);
                    // Checked first, so a media-provider process falls back whatever the enqueue
                    // flags say.
                    if (processName != null && processName.contains("providers.media")) {
                        uid = appid;
                        Slog.d(TAG,"debug_999_broadcast getOrCreateProcessQueue 999 mediaprovider fallback to 0 (to get 0 queue since mediaprovider also fallback to 0),result uid :"+uid);
                    }
                    else if (callingFromEnqueueBroadcastLocked && (!is999ReceiverInstalled || (receiverPackageName!=null && receiverPackageName.contains("com.android.server.telecom")) )){
                        uid = appid;
                        Slog.d(TAG,"debug_999_broadcast getOrCreateProcessQueue send 999 broadcast to 0 "+"processName:"+processName+",result uid :"+uid);
                    }

                }
            }
        }
        catch (Exception e){
            Slog.d(TAG,"getOrCreateProcessQueue e:"+e);
        }
        return uid;
    }
}
