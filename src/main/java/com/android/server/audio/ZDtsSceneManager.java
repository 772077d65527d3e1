/*
 * Chooses a sound scene from the apps currently playing on the music stream and broadcasts it to a
 * fixed receiver. The class listens to playback changes from the shared dispatcher. Each
 * music-stream change by an app uid triggers a recount of the active music uids, whose packages
 * are sorted into game, music or other by substring lists. The resulting category bitmask selects
 * a scene from SCORE_TABLE, and the update is posted with a delay so that a burst of changes
 * collapses into one broadcast. A video flag is updated alongside the scene.
 */
package com.android.server.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioSystem;
import android.media.zte.IZAudioService;
import android.os.Handler;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;

import com.android.server.utils.EventLogger;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZDtsSceneManager implements ZAudioPlaybackListener {
    private static final String TAG = "ZA." + ZDtsSceneManager.class.getSimpleName();

    /**
     * Capacity of the event log that dump prints.
     */
    static final int LOG_NB_EVENTS_ZTE_DTS_SCENE = 10;
    private final EventLogger mEventLogger = new EventLogger(LOG_NB_EVENTS_ZTE_DTS_SCENE,
            "ZAudio service dts scene notify");

    final private Context mContext;
    final private Handler mHandler;
    final private HashSet<String> mGameList;
    final private HashSet<String> mVideoList;
    final private HashSet<String> mMusicList;
    final private ZAudioService mZAudioService;

    /**
     * Last broadcast scene, written only by onUpdateScene on the handler thread. It starts at
     * SCENE_INIT, so the first computed scene always differs from it and is sent.
     */
    private int mCurrentScene;

    static final int SCENE_GAME  = 2;
    static final int SCENE_MUSIC = 0;
    /**
     * SCORE_TABLE value for "no category active"; when it comes up, calculateAndUpdateScene leaves
     * the scene unchanged.
     */
    static final int SCENE_CURRENT = -2;
    private static final int SCENE_INIT = -1;

    /**
     * Delay in milliseconds before a computed scene is applied: 300 unless the system property
     * overrides it.
     */
    private static final int DEFAULT_AUDIO_DELAY = SystemProperties.getInt(
            "debug.dts_scene_cast.delay", 300);

    private static final int MSG_UPDATE_DTS_SCENE = 200;
    private static final int MSG_UPDATE_VIDEO_PARAM = 201;

    /**
     * These tokens let each recompute cancel only its own pending posts on the shared handler.
     */
    private static final Object DTS_SCENE_TOKEN = new Object();
    private static final Object VIDEO_PARAM_TOKEN = new Object();

    // Indexed by a bitmask of active categories: bit 2 = game, bit 1 = music, bit 0 = other
    private static final int[] SCORE_TABLE = {-2, 0, 0, 0, 2, 2, 0, 0};

    /**
     * Holds whether a video package was among the active uids at the last applied update.
     */
    AtomicBoolean mCruuentVideoActive = new AtomicBoolean(false);

    public ZDtsSceneManager(ZAudioService zas,
                            Context context,
                            Handler handler)
            throws RemoteException {
        mContext = context;
        mHandler = handler;
        mCurrentScene = SCENE_INIT;
        mZAudioService = zas;

        IZAudioService natNativeServer = mZAudioService.getNativeService();

        // The game list comes from native category 0, and the video list merges categories 1 and
        // 2; the music list below is fixed.
        mGameList = new HashSet<>(Arrays.asList(natNativeServer.getDtsListForCategory(0)));

        HashSet<String> videoList =  new HashSet<>(Arrays.asList(natNativeServer.getDtsListForCategory(1)));
        videoList.addAll(Arrays.asList(natNativeServer.getDtsListForCategory(2)));
        mVideoList = videoList;

        mMusicList = new HashSet<>(List.of(
                "com.changba",
                "com.netease.cloudmusic",
                "com.luna.music",
                "com.tencent.qqmusic",
                "com.kugou.android",
                "com.tencent.karaoke",
                "cn.kuwo.player",
                "cmccwm.mobilemusic",
                "com.spotify.music",
                "com.google.android.apps.youtube.music",
                "com.pandora.android",
                "com.amazon.mp3",
                "com.soundcloud.android",
                "com.apple.android.music",
                "com.clearchannel.iheartradio.controller",
                "com.audiomack",
                "com.shazam.android",
                "com.sec.android.app.music"
        ));

        // Registering last means no callback can arrive before all three lists are built.
        zas.getAudioClientDispatcher().registerAudioPlaybackListener(TAG, this);
    }

    /**
     * Matches by substring: an entry x matches any package name that contains x, such as
     * com.x.app.
     */
    public boolean isDtsSupported(String packageName) {
        if (mGameList.isEmpty()) {
            return false;
        }
        return mGameList.stream().anyMatch(packageName::contains);
    }

    private synchronized void calculateAndUpdateScene() {
        List<Integer> uids = mZAudioService.getActiveUidsForStream(AudioSystem.STREAM_MUSIC, true, true);

        final AtomicBoolean videoDetected = new AtomicBoolean(false);

        // Each package becomes item 0 (game), 1 (music) or 2 (other), with game checked first, and
        // each item sets bit 2 - item. Game plus other gives 4 | 1 = 5, and SCORE_TABLE[5] is 2,
        // SCENE_GAME. Game plus music gives 6, which maps to 0, SCENE_MUSIC. No uids gives 0,
        // which maps to SCENE_CURRENT.
        int scene = uids.stream()
                .map(mZAudioService::getPackageNameForUid)
                .peek((uid) -> {
                    // Video detection checks each package regardless of its category.
                    if (isVideo(uid)) {
                        videoDetected.set(true);
                    }
                })
                .map((pkgName) -> {
                    return isGame(pkgName) ? 0 : (isMusic(pkgName) ? 1 : 2);
                })
                .reduce(0, (sum, item) -> sum | 1 << (2 - item), (a, b) -> a | b);

        int newScene = SCORE_TABLE[scene];

        // Returning here leaves any update that is already pending in place.
        if (newScene == SCENE_CURRENT) {
            return;
        }

        // Cancelling both pending posts restarts the delay, so only the last recompute inside the
        // window is applied.
        mHandler.removeCallbacksAndMessages(DTS_SCENE_TOKEN);

        mHandler.removeCallbacksAndMessages(VIDEO_PARAM_TOKEN);

        mHandler.postDelayed(() -> onUpdateScene(newScene),
                DTS_SCENE_TOKEN, DEFAULT_AUDIO_DELAY);
        mHandler.postDelayed(() -> onUpdateVideoParam(videoDetected.get()),
                VIDEO_PARAM_TOKEN, DEFAULT_AUDIO_DELAY);
    }

    private void onUpdateScene (int newScene) {
        Log.d(TAG, "mCurrentScene = " + mCurrentScene + " newScene = " + newScene );

        // A repeat of the current scene produces no broadcast.
        if (mCurrentScene == newScene) {
            return;
        }

        mCurrentScene = newScene;

        mEventLogger.enqueueAndLog("Broadcasting new scene:" + mCurrentScene, 0, TAG);

        Intent intent = new Intent(DTS_SCENE_INTENT_NAME);
        // The broadcast targets an explicit component and goes to all users.
        intent.setComponent(new ComponentName(DTS_INTENT_TARGET, DTS_INTENT_TARGET_RC));
        intent.putExtra(EXTRA_SCENE, mCurrentScene);
        mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    private void onUpdateVideoParam (boolean isVideo) {
        // Sets the flag to isVideo: the swap happens only when the flag holds the opposite value,
        // and otherwise it already matches.
        mCruuentVideoActive.compareAndSet(!isVideo, isVideo);
    }

    static final String DTS_SCENE_INTENT_NAME = "cn.nubia.action.AUDIO_SCENE";
    static final String EXTRA_SCENE = "scene";
    
    static final String DTS_INTENT_TARGET = "com.dts.dtsxultra";
    static final String DTS_INTENT_TARGET_RC = "com.dts.dtsxultra.activities.SRSConfigReceiver";

    /**
     * Uses the same substring match as isDtsSupported; isVideo and isMusic work the same way over
     * their own lists.
     */
    boolean isGame(String pkgName) {
        return mGameList.stream().anyMatch(pkgName::contains);
    }

    boolean isVideo(String pkgName) {
        return mVideoList.stream().anyMatch(pkgName::contains);
    }

    boolean isMusic(String pkgName) {
        return mMusicList.stream().anyMatch(pkgName::contains);
    }

    @Override
    public synchronized void onPlaybackChange(ZPlaybackClientInterface zap) {
        // Only music-stream playback by app uids triggers a recount; other streams and system uids
        // are ignored.
        switch(zap.getStreamType()) {
            case AudioSystem.STREAM_MUSIC:
                if (zap.getUid() < Process.FIRST_APPLICATION_UID) {
                    Log.d(TAG, "onPlaybackChangeIgnore system uid");
                    return;
                }
                break;
            default:
                return;
        }
        calculateAndUpdateScene();
    }

    /**
     * Prints the current scene followed by the recent broadcast log.
     */
    public void dump(PrintWriter pw) {
        pw.println("\nDts Scene Manager:");
        pw.println("Scene : " + mCurrentScene);
        mEventLogger.dump(pw);
    }
}
