/*
 * Tests the audio extension proxies that ExtLoader fills. With nothing installed, every hook
 * returns its fallback: the caller's value, -1, null or "UNKNOWN". With extensions installed, the
 * proxy asks them in install order. Single-value hooks take the answer of the extension that
 * overrides them, stream lists are merged, and callbacks reach every extension. The static sCalls
 * log and ExtLoader's installed set outlive a test, so tearDown clears both.
 */
package com.android.server.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import android.media.AudioAttributes;
import android.media.AudioSystem;
import android.media.FocusOwnerInfo;
import android.media.IAudioFocusDispatcher;
import android.media.IAudioServiceExtension;
import android.media.IControlStreamDispatcher;
import android.prometheus.ext.core.ExtLoader;
import android.util.SparseIntArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

@RunWith(RobolectricTestRunner.class)
public class AudioExtensionProxiesTest {

    /**
     * An ordered log of constructor and callback events, so assertions can prove which extensions
     * were built and in what order they were called.
     */
    static final List<String> sCalls = new ArrayList<>();
    /**
     * One shared instance, so assertSame can show the focus owner came back through the extensions
     * unchanged.
     */
    static final FocusOwnerInfo OWNER = new FocusOwnerInfo();

    /** Answers nothing but records the callbacks it is handed. */
    public static class QuietExt implements AudioServiceExt {
        /**
         * The flag in the log shows whether the proxy handed this extension a non-null base
         * object; GameExt has no such constructor and logs nothing when it is built.
         */
        public QuietExt(Object base) {
            sCalls.add("quiet built for " + (base != null));
        }

        @Override
        public int[] AudioService_getExtraStreams() {
            // Stream 11 is appended after the caller's streams and ahead of GameExt's 12, which
            // gives the merged order {0, 1, 11, 12}.
            return new int[] {11};
        }

        @Override
        public void registerControlStreamCallback_onEnd(IControlStreamDispatcher cb) {
            sCalls.add("quiet cb");
        }
    }

    public static class GameExt implements AudioServiceExt {
        @Override
        public int[] AudioService_getExtraStreams() {
            return new int[] {12};
        }

        @Override
        public Optional<Integer> AudioService_getMinVolume(int streamType) {
            // Answers any stream with its number plus one, so STREAM_MUSIC (3) yields 4 in the
            // merged test even though QuietExt was installed first.
            return Optional.of(streamType + 1);
        }

        @Override
        public int getControlStreamType_onEnd() {
            return 12;
        }

        @Override
        public FocusOwnerInfo getCurrentAudioFocusOwner() {
            return OWNER;
        }

        @Override
        public boolean muteRingerModeStreams_shouldStreamNotBeZero(SparseIntArray s, int i) {
            // Keeps a stream entry from being zeroed only when its stored value is 12, this
            // extension's extra stream.
            return s.get(i) == 12;
        }

        @Override
        public String getMediaMetricsValueByDirection(int direction) {
            return "game";
        }

        @Override
        public void registerControlStreamCallback_onEnd(IControlStreamDispatcher cb) {
            sCalls.add("game cb");
        }
    }

    public static class FocusExt extends MediaFocusControlExt {
        @Override
        protected boolean abandonAudioFocus_onBegin(IAudioFocusDispatcher fl, String clientId,
                AudioAttributes aa, String callingPackageName) {
            // Answering true only for client id "held" lets the test tell this override from the
            // false fallback.
            return "held".equals(clientId);
        }

        @Override
        public FocusOwnerInfo getTopFocusOwnerInfo() {
            return OWNER;
        }
    }

    /**
     * Only forwards the base to SoundDoseHelperExt; the test checks that get returns this subclass
     * once it is installed.
     */
    public static class DoseExt extends SoundDoseHelperExt {
        public DoseExt(Object base) {
            super(base);
        }
    }

    @After
    public void tearDown() {
        // Uninstalling every extension returns each test to the fallback state the first test
        // expects.
        ExtLoader.uninstallAll();
        sCalls.clear();
    }

    @Test
    public void withoutExtensionsEveryHookFallsBack() throws Exception {
        AudioServiceExtProxy proxy = AudioServiceExtProxy.get(mock(AudioService.class));
        int[] streams = {0, 1, 2};
        // With no extension installed, the stream list comes back as given and the minimum volume
        // is the default passed in (3).
        assertArrayEquals(streams, proxy.AudioService_getStreams(streams));
        assertEquals(3, proxy.AudioService_getMinVolume(AudioSystem.STREAM_MUSIC, 3));
        assertEquals(-1, proxy.getControlStreamType());
        assertNull(proxy.getCurrentAudioFocusOwner());
        assertEquals("UNKNOWN", proxy.getMediaMetricsValueByDirection(1));
        assertFalse(proxy.suppressAdjustment_onBegin_earlyReturn(3, 1, false));
        assertFalse(proxy.getActiveStreamType_onPlatformVoice_useDefeaultStreamType_onEnd(3)
                .isPresent());
        SparseIntArray ring = new SparseIntArray();
        ring.put(0, AudioSystem.STREAM_RING);
        ring.put(1, 12);
        // Trace: index 0 holds STREAM_RING and index 1 holds 12. The fallback keeps the ring
        // stream from being zeroed and lets 12 be muted, which the merged test later reverses
        // through GameExt.
        assertTrue(proxy.muteRingerModeStreams_shouldStreamNotBeZero(ring, 0));
        assertFalse(proxy.muteRingerModeStreams_shouldStreamNotBeZero(ring, 1));

        MediaFocusControlExt focus = MediaFocusControlExt.get(mock(MediaFocusControl.class));
        assertFalse(focus.abandonAudioFocus_onBegin(null, "held", null, "pkg"));
        assertNull(focus.getTopFocusOwnerInfo());

        SoundDoseHelper dose = mock(SoundDoseHelper.class);
        SoundDoseHelperExt doseExt = SoundDoseHelperExt.get(dose);
        // With nothing installed, get returns the base class itself, holding the helper it was
        // given in mBase.
        assertSame(SoundDoseHelperExt.class, doseExt.getClass());
        assertSame(dose, doseExt.mBase);
    }

    @Test
    public void installedExtensionsAnswerFirstMatchOrMerged() throws Exception {
        // Install order matters: QuietExt comes first, so its stream and callback come before
        // GameExt's.
        ExtLoader.install(AudioServiceExt.class, QuietExt.class);
        ExtLoader.install(AudioServiceExt.class, GameExt.class);
        AudioServiceExtProxy proxy = AudioServiceExtProxy.get(mock(AudioService.class));
        // Getting the proxy has already built the extensions, and QuietExt logged exactly once
        // with a non-null base.
        assertEquals(List.of("quiet built for true"), sCalls);
        assertArrayEquals(new int[] {0, 1, 11, 12}, proxy.AudioService_getStreams(new int[] {0, 1}));
        assertEquals(4, proxy.AudioService_getMinVolume(AudioSystem.STREAM_MUSIC, 0));
        SparseIntArray streams = new SparseIntArray();
        streams.put(0, 12);
        assertTrue(proxy.muteRingerModeStreams_shouldStreamNotBeZero(streams, 0));
        assertEquals("game", proxy.getMediaMetricsValueByDirection(1));

        // Apps reach the extensions through the proxy's binder.
        IAudioServiceExtension binder = IAudioServiceExtension.Stub.asInterface(proxy.asBinder());
        // Through the binder, the control stream type comes from GameExt (12) and the focus owner
        // is the same OWNER instance. The registered callback runs on QuietExt and then on
        // GameExt.
        assertEquals(12, binder.getControlStreamType());
        assertSame(OWNER, binder.getCurrentAudioFocusOwner());
        binder.registerControlStreamCallback(new IControlStreamDispatcher.Stub() {});
        assertEquals(List.of("quiet built for true", "quiet cb", "game cb"), sCalls);

        // Extensions are installed per base type, so FocusExt changes MediaFocusControlExt.get
        // without touching the audio service proxy.
        ExtLoader.install(MediaFocusControlExt.class, FocusExt.class);
        MediaFocusControlExt focus = MediaFocusControlExt.get(mock(MediaFocusControl.class));
        assertTrue(focus.abandonAudioFocus_onBegin(null, "held", null, "pkg"));
        assertFalse(focus.abandonAudioFocus_onBegin(null, "other", null, "pkg"));
        assertSame(OWNER, focus.getTopFocusOwnerInfo());

        ExtLoader.install(SoundDoseHelperExt.class, DoseExt.class);
        assertSame(DoseExt.class, SoundDoseHelperExt.get(mock(SoundDoseHelper.class)).getClass());
    }
}
