/*
 * Drives ZAudioService through a fake native service that reports audio clients by port: new
 * client, start, stop and release. The service turns these reports into stream and uid playback
 * events, record-source events and remote recording callbacks. All of these run on its private
 * handler's looper, which the test reaches by reflection and runs by hand with idle and idleFor. A
 * second test checks the delayed scene broadcast for a package on the native DTS list. setUp
 * publishes the native service, gives the mocked AudioService a real context and maps uids to
 * packages; tearDown unregisters the service and quits its looper.
 */
package com.android.server.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioSystem;
import android.media.IAudioRecordChangedDispatcher;
import android.media.zte.ZAudioNativeService;
import android.media.zte.ZAudioReportEntry;
import android.media.zte.ZAudioSystem;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ZAudioServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ZAudioNativeService mNative = new ZAudioNativeService();
    /**
     * Synchronized because the listeners append to it from the service's handler looper while the
     * test thread reads and clears it.
     */
    private final List<String> mEvents = Collections.synchronizedList(new ArrayList<>());
    private ZAudioService mService;
    private Looper mLooper;

    @Before
    public void setUp() throws Exception {
        // The test later expects com.game.tank.hd to count as supported, so this listed name also
        // covers that longer package name.
        mNative.setDtsList(0, "com.game.tank");
        mNative.publish();
        AudioService audioService = mock(AudioService.class);
        // A Mockito mock leaves mContext null, so the application context is written into the
        // field by reflection for the service to use.
        Field context = AudioService.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(audioService, mApp);
        // Uid 10100 belongs to the DTS-listed game and uid 10101 to a second package, giving the
        // scene test one client of each kind.
        shadowOf(mApp.getPackageManager()).setPackagesForUid(10100, "com.game.tank.hd");
        shadowOf(mApp.getPackageManager()).setPackagesForUid(10101, "com.tencent.qqmusic");
        mService = new ZAudioService(audioService, new SettingsAdapter());
        // The handler is private; its looper is kept so tests can run queued work and tearDown can
        // quit it.
        Field handler = ZAudioService.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        mLooper = ((Handler) handler.get(mService)).getLooper();
    }

    @After
    public void tearDown() {
        ZAudioSystem.setZAudioService(null);
        mLooper.quitSafely();
    }

    /**
     * The pid is always uid + 1, so uid 10200 shows up as pid 10201 in remote record callbacks.
     * The one number is used as the stream for playback entries and as the source for record
     * entries.
     */
    private void report(int port, boolean record, int uid, int streamOrSource) throws Exception {
        ZAudioReportEntry e = new ZAudioReportEntry();
        e.portId = port;
        e.isRecord = record;
        e.uid = uid;
        e.pid = uid + 1;
        e.stream = streamOrSource;
        e.audioSource = streamOrSource;
        mNative.reportNewClient(e);
    }

    @Test
    public void clientReportsReachListenersUidQueriesAndRecordCallbacks() throws Exception {
        mService.getAudioClientDispatcher().registerAudioPlaybackListener("t",
                new ZAudioPlaybackListener() {
                    public void onAudioStreamChanged(int stream, boolean active) {
                        mEvents.add("stream " + stream + " " + active);
                    }
                    public void onPlaybackUidChanged(int uid, boolean active) {
                        mEvents.add("uid " + uid + " " + active);
                    }
                });
        mService.getAudioClientDispatcher().registerAudioRecordListener("t",
                new ZAudioRecordListener() {
                    public void onAudioSourceChanged(int source, boolean active) {
                        mEvents.add("source " + source + " " + active);
                    }
                });
        mService.registerAudioRecordChangedDispatcher(new IAudioRecordChangedDispatcher.Stub() {
            public void dispatchRecordingChanged(int status, int pid) {
                mEvents.add("remote " + status + " " + pid);
            }
        });
        int music = AudioSystem.STREAM_MUSIC;
        // Ports 5 and 6 share app uid 10100, and port 7 belongs to system uid 1000.
        report(5, false, 10100, music);
        report(6, false, 10100, music);
        report(7, false, 1000, music);
        mNative.reportStart(5);
        mNative.reportStart(6);
        mNative.reportStart(7);
        // Changes nothing: a repeated start and a stop for a port never reported.
        mNative.reportStart(6);
        mNative.reportStop(42);
        shadowOf(mLooper).idle();
        // Trace: the first start turns stream 3 and uid 10100 on, the second port adds no event,
        // and port 7 adds uid 1000. Listeners do see the system uid even though the uid query
        // leaves it out.
        assertEquals(List.of("stream 3 true", "uid 10100 true", "uid 1000 true"), mEvents);
        // The system uid is filtered out; the app uid is listed once for its two ports.
        assertEquals(List.of(10100), mService.getActiveUidsForStream(music));

        mEvents.clear();
        mNative.reportStop(5);
        mNative.reportRelease(6);
        mNative.reportRelease(7);
        // A record client on port 9 with source 1; each idle lets the start and the stop reach
        // listeners separately, as status 1 and then 0 for pid 10201.
        report(9, true, 10200, 1);
        mNative.reportStart(9);
        // Record listeners read the client's state when they run, so each edge is let through.
        shadowOf(mLooper).idle();
        mNative.reportStop(9);
        shadowOf(mLooper).idle();
        assertEquals(List.of("uid 10100 false", "stream 3 false", "uid 1000 false",
                "source 1 true", "remote 1 10201", "source 1 false", "remote 0 10201"),
                mEvents);
        // Once every playing port has stopped or been released, no uid is left for the music
        // stream.
        assertTrue(mService.getActiveUidsForStream(music).isEmpty());

        // A client already playing when it is first reported counts as active at once.
        ZAudioReportEntry playing = new ZAudioReportEntry();
        playing.portId = 11;
        playing.uid = 10300;
        playing.stream = music;
        playing.active = true;
        mNative.reportNewClient(playing);
        // No idle is needed here: the uid list is updated as soon as the active client is
        // reported.
        assertEquals(List.of(10300), mService.getActiveUidsForStream(music));
    }

    /**
     * Collects the scene extra (-1 when absent) of every AUDIO_SCENE broadcast sent so far, and
     * checks that each one is addressed to the expected effect package.
     */
    private List<Integer> scenes() {
        return shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> "cn.nubia.action.AUDIO_SCENE".equals(i.getAction()))
                .peek(i -> assertEquals("com.dts.dtsxultra", i.getComponent().getPackageName()))
                .map(i -> i.getIntExtra("scene", -1)).collect(Collectors.toList());
    }

    @Test
    public void playbackChangeBroadcastsTheSceneAfterItsDelay() throws Exception {
        // The name matches through the DTS list set up in setUp, not through an exact entry.
        assertTrue(mService.isDtsSupported("com.game.tank.hd"));
        int music = AudioSystem.STREAM_MUSIC;
        report(5, false, 10100, music);
        report(6, false, 10101, music);
        mNative.reportStart(5);
        // Trace: the game's start is handled at time 0. At 299 ms nothing has been sent, and at
        // 300 ms scene 2 goes out, so the broadcast waits 300 ms after the change.
        shadowOf(mLooper).idle();
        shadowOf(mLooper).idleFor(Duration.ofMillis(299));
        assertTrue(scenes().isEmpty());
        shadowOf(mLooper).idleFor(Duration.ofMillis(1));
        assertEquals(List.of(2), scenes());

        // Music joins (scene 0) and leaves again within the delay: only the last scene counts,
        // and it is the one already sent.
        mNative.reportStart(6);
        shadowOf(mLooper).idleFor(Duration.ofMillis(100));
        mNative.reportStop(6);
        shadowOf(mLooper).idleFor(Duration.ofMillis(400));
        assertEquals(List.of(2), scenes());

        // Stopping the game and starting music settles on scene 0, which is sent once the delay
        // has passed and is appended after the earlier 2.
        mNative.reportStop(5);
        mNative.reportStart(6);
        shadowOf(mLooper).idleFor(Duration.ofMillis(400));
        assertEquals(List.of(2, 0), scenes());
    }
}
