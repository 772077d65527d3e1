/*
 * Tracks audio clients reported by the audio service over binder and turns their start and stop
 * reports into active-state events for a dispatcher. Each report is filed by port id in a record
 * map or a playback map. Starts, stops and releases pass through onClientStatusChange, which drops
 * repeats and flips the client's active flag. It then lets handleClientStatusChanged update two
 * mirrored maps per category: subject (audio source or stream type) to port to uid, and uid to
 * port to subject. Subject and uid events fire only when the first port becomes active or the last
 * one goes inactive, while per-client events fire on every accepted change.
 */
package com.android.server.audio;

import android.media.zte.IZAudioClientMonitor;
import android.media.zte.IZAudioService;
import android.media.zte.ZAudioReportEntry;
import android.os.RemoteException;
import android.util.Log;

import com.android.server.utils.EventLogger;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * AudioSystem audio client monitor implementation
 */
public class ZAudioMonitor extends IZAudioClientMonitor.Stub {
    /** Tag used for debugging/logging */
    private static final String TAG = "ZA.ZAudioMonitor";
    /** Number of events to keep in log for dumpsys. */
    private static final int LOG_NB_EVENTS_MON = 20;
    /** Message strings for dumpsys. */
    private final EventLogger mEventLogger = new EventLogger(
            LOG_NB_EVENTS_MON, "ZAudio service playbck & record monitor");

    /**
     * Guards the six maps and the clients' active flags against concurrent binder callbacks and
     * queries.
     */
    private final Object mLock = new Object();
    /**
     * Clients keyed by port id; start and stop look a port up in mRecordMap before mPlaybackMap.
     */
    private final Map<Integer, PlaybackClient> mPlaybackMap = new HashMap<>();
    private final Map<Integer, RecordClient> mRecordMap = new HashMap<>();

    /** Active stream map, key is stream type, value is map of active client port to uid */
    private final Map<Integer, Map<Integer, Integer>> mActiveStreamUidMap = new HashMap<>();
    /**
     * Mirror of mActiveStreamUidMap keyed by uid, with an inner map of port to stream type; an
     * entry exists only while that uid has at least one active playback port.
     */
    private final Map<Integer, Map<Integer, Integer>> mActiveUidStreamMap = new HashMap<>();
    /** Active audio source map, key is audio source, value is map of active client port to uid */
    private final Map<Integer, Map<Integer, Integer>> mActiveSourceUidMap = new HashMap<>();
    /**
     * The same mirror for recording: uid to a map of active port to audio source, with emptied
     * entries removed.
     */
    private final Map<Integer, Map<Integer, Integer>> mActiveUidSourceMap = new HashMap<>();

    private final ZAudioClientDispatcher mDispatcher;

    /**
     * ZAudioMonitor constructor, registers itself as client monitor of the service.
     */
    public ZAudioMonitor(ZAudioClientDispatcher dispatcher, IZAudioService audioService)
            throws IllegalArgumentException, RemoteException {
        mDispatcher = dispatcher;
        if (dispatcher == null || audioService == null) {
            throw new IllegalArgumentException("Bad parameter, dispatcher:" + dispatcher
                    + ", service:" + audioService);
        }
        // Registration happens only after the null check passes, so a bad argument leaves nothing
        // registered with the service.
        audioService.registerAudioClientMonitor(this);
    }

    /**
     * Get uid list by stream
     * @param stream
     * @return
     */
    public List<Integer> getActiveUidsForStream(int stream) {
        synchronized (mLock) {
            // Returns a copy of the port-to-uid values, so a uid with two active ports on the
            // stream appears twice, and the caller's list does not change with later events.
            Map<Integer, Integer> uidMap = mActiveStreamUidMap.get(stream);
            return uidMap == null ? Collections.emptyList() :
                    new ArrayList<>(uidMap.values());
        }
    }

    /**
     * Check if the stream is active
     * @param stream
     * @return
     */
    public boolean isStreamActive(int stream) {
        synchronized (mLock) {
            // Empty inner maps are removed on stop, but the isEmpty check keeps the answer correct
            // even if one remained.
            return mActiveStreamUidMap.containsKey(stream)
                    && !mActiveStreamUidMap.get(stream).isEmpty();
        }
    }

    /**
     * New audio client reported
     * @param clientEntry
     */
    @Override
    public void onNewAudioClient(ZAudioReportEntry clientEntry) {
        synchronized (mLock) {
            final String packageName = clientEntry.packageName;
            // A client reported as active is added inactive and then started, so it enters the
            // active maps. A later start for it is ignored as a repeat.
            if (clientEntry.isRecord) {
                Log.d(TAG, "Add record " + clientEntry.portId + " " + clientEntry.active
                        + " " + clientEntry.audioSource + " " + packageName);
                final RecordClient recordClient = new RecordClient(clientEntry, packageName);
                // Keyed by port id, so a second report for an existing port replaces the stored
                // client object.
                mRecordMap.put(clientEntry.portId, recordClient);
                Log.v(TAG, convertCollectionToString(mRecordMap, "Recorder port map"));
                if (recordClient.isActive()) {
                    recordClient.setActive(false);
                    onClientStatusChange(recordClient, true);
                }
            } else {
                Log.d(TAG, "Add track " + clientEntry.portId + " " + clientEntry.active
                        + " " + clientEntry.stream + " " + packageName);
                final PlaybackClient playbackClient = new PlaybackClient(clientEntry, packageName);
                mPlaybackMap.put(clientEntry.portId, playbackClient);
                Log.v(TAG, convertCollectionToString(mPlaybackMap, "Player port map"));
                if (playbackClient.isActive()) {
                    playbackClient.setActive(false);
                    onClientStatusChange(playbackClient, true);
                }
            }
        }
    }

    /**
     * Audio client notify start state
     * @param clientPort The audio client port id
     */
    @Override
    public void onClientStart(int clientPort) {
        synchronized (mLock) {
            Log.d(TAG, "onClientStart " + clientPort);
            // Checked in this order, so a port present in both maps only updates the record
            // client; ports in neither map are ignored.
            if (mRecordMap.containsKey(clientPort)) {
                onClientStatusChange(mRecordMap.get(clientPort), true);
            } else if (mPlaybackMap.containsKey(clientPort)) {
                onClientStatusChange(mPlaybackMap.get(clientPort), true);
            }
        }
    }

    /**
     * Audio client notify stop state
     * @param clientPort The audio client port id
     */
    @Override
    public void onClientStop(int clientPort) {
        synchronized (mLock) {
            Log.d(TAG, "onClientStop " + clientPort);
            // A stop for an unknown port, or for a client that is already inactive, changes
            // nothing.
            if (mRecordMap.containsKey(clientPort)) {
                onClientStatusChange(mRecordMap.get(clientPort), false);
            } else if (mPlaybackMap.containsKey(clientPort)) {
                onClientStatusChange(mPlaybackMap.get(clientPort), false);
            }
        }
    }

    /**
     * Prints the two client maps, then the four active maps, then the last 20 logged events.
     */
    public void dump(PrintWriter pw) {
        pw.println("\nAudioMonitor status:");
        pw.println("  " + convertCollectionToString(mRecordMap, "Recorder port map"));
        pw.println("  " + convertCollectionToString(mPlaybackMap, "Player port map"));
        pw.println("  " + convertCollectionToString(mActiveSourceUidMap, "Source Uid map"));
        pw.println("  " + convertCollectionToString(mActiveUidSourceMap, "Uid Source map"));
        pw.println("  " + convertCollectionToString(mActiveStreamUidMap, "Stream Uid map"));
        pw.println("  " + convertCollectionToString(mActiveUidStreamMap, "Uid Stream map"));
        mEventLogger.dump(pw, "  ");
    }

    void handleClientStatusChanged(final BaseClient client,
            final Map<Integer, Map<Integer, Integer>> subjectUidMap,
            final Map<Integer, Map<Integer, Integer>> uidSubjectMap,
            final int subject,
            final String subjectName,
            final BiConsumer<Integer, Boolean> onSubjectChanged,
            final BiConsumer<Integer, Boolean> onUidChanged
    ) {
        // The start or stop decision comes from the client's flag, so callers must call setActive
        // before this method, as onClientStatusChange does.
        final boolean start = client.isActive();
        final int port = client.getPortId();
        final int uid = client.getUid();


        Log.v(TAG, "handleClientStatusChanged port:"
                + port + " start:" + start
                + " subject:" + subject);

        // Worked case for playback: uid 1000 starts ports 10 and then 11 on stream 3. Port 10
        // creates {3:{10:1000}} and {1000:{10:3}}, both of size 1, so stream 3 and uid 1000 are
        // reported active. Port 11 grows both inner maps to size 2 and reports nothing.
        if (start) {
            subjectUidMap.computeIfAbsent(subject, k -> new HashMap<>())
                    .put(port, uid);
            uidSubjectMap.computeIfAbsent(uid, k -> new HashMap<>())
                    .put(port, subject);

            final Map<Integer, Integer> portUids = subjectUidMap.get(subject);
            // A size of 1 right after the put means this port is the subject's first active one,
            // which is the only time the subject's active event fires.
            if (portUids.size() == 1) {
                Log.v(TAG, "handleClientStatusChanged on"
                        + subjectName + "changed "
                        + subjectName + ":" + subject + " start:" + start);
                onSubjectChanged.accept(subject, true);
            }

            final Map<Integer, Integer> portSubjects = uidSubjectMap.get(uid);
            // Likewise, the uid event fires only when this port is the uid's first active one in
            // this category, so a uid active on two streams still gets a single event.
            if (portSubjects.size() == 1) {
                Log.v(TAG, "handleClientStatusChanged onUidChanged uid:"
                        + uid + " start:" + start);
                onUidChanged.accept(uid, true);
            }

            Log.v(TAG, "handleClientStatusChanged portUids "
                    + convertCollectionToString(portUids, "portUids"));
            Log.v(TAG, "handleClientStatusChanged portSubjects "
                    + convertCollectionToString(portSubjects, "portSubjects"));
        } else {

            // Null-checked because a stop may arrive for a subject or uid with no entry.
            final Map<Integer, Integer> portUids = subjectUidMap.get(subject);
            // Continuing the example: stopping port 10 leaves {3:{11:1000}}, so nothing is
            // reported. Stopping port 11 empties it, removes key 3 and reports stream 3 inactive.
            if (portUids != null) {
                portUids.remove(port);
                if (portUids.isEmpty()) {
                    // Removing the emptied inner map keeps containsKey in step with activity,
                    // which the size-1 test on the next start relies on.
                    subjectUidMap.remove(subject);
                    Log.v(TAG, "handleClientStatusChanged on"
                            + subjectName + "changed "
                            + subjectName + ":" + subject + " start:" + start);
                    onSubjectChanged.accept(subject, false);
                }
            }

            final Map<Integer, Integer> portSubjects = uidSubjectMap.get(uid);
            if (portSubjects != null) {
                portSubjects.remove(port);
                if (portSubjects.isEmpty()) {
                    // The same rule applies to the uid: its inactive event fires only when its
                    // last active port in this category stops.
                    uidSubjectMap.remove(uid);
                    Log.v(TAG, "handleClientStatusChanged onUidChanged uid:"
                            + uid + " start:" + start);
                    onUidChanged.accept(uid, false);
                }
            }

            // portUids may be null here; the converter prints it as "null".
            Log.v(TAG, "handleClientStatusChanged portUids "
                    + convertCollectionToString(portUids, "portUids"));
            Log.v(TAG, "handleClientStatusChanged portSubjects "
                    + convertCollectionToString(portSubjects, "portSubjects"));
        }
    }

    @Override
    public void onClientRelease(int clientPort) {
        synchronized (mLock) {
            // Both maps are checked independently, and each client is marked stopped before
            // removal, so its active-map entries and any inactive events are handled first.
            if (mRecordMap.containsKey(clientPort)) {
                Log.v(TAG, "Remove record port:" + clientPort);
                final RecordClient recordClient = mRecordMap.get(clientPort);
                onClientStatusChange(recordClient, false);
                mRecordMap.remove(clientPort);
            }
            if (mPlaybackMap.containsKey(clientPort)) {
                Log.v(TAG, "Remove track port" + clientPort);
                final PlaybackClient playbackClient = mPlaybackMap.get(clientPort);
                onClientStatusChange(playbackClient, false);
                mPlaybackMap.remove(clientPort);
            }
        }
    }

    /**
     * Generic over BaseClient, so both client kinds share the repeat check and the flag update
     * before branching on the record or playback interface.
     */
    private <T extends BaseClient> void onClientStatusChange(T client, boolean start) {
        Log.v(TAG, "onClientStatusChange client:" + client + " isStart:" + start);

        // Drops repeats: a start for an active client or a stop for an inactive one leaves the
        // maps and the dispatcher untouched.
        if (client.isActive() == start) {
            return;
        }

        // Must come before handleClientStatusChanged, which reads the new state from the client
        // rather than from the start argument.
        client.setActive(start);

        try {
            if (client instanceof ZRecordClientInterface) {
                final ZRecordClientInterface recordClient = (ZRecordClientInterface) client;
                mEventLogger.enqueueAndLog("onClientStatusChange record port:"
                        + client.getPortId() + " start:" + start, EventLogger.Event.ALOGV, TAG);

                final int audioSource = recordClient.getAudioSource();

                // For recording, the audio source is the subject, so source and uid edges go to
                // the recording dispatcher methods.
                handleClientStatusChanged(
                        client, mActiveSourceUidMap, mActiveUidSourceMap,
                        audioSource, "audioSource",
                        mDispatcher::dispatchRecordingSourceActive,
                        mDispatcher::dispatchRecordingUidActive);

                // The per-client event goes out on every accepted change, after the edge-triggered
                // source and uid events.
                mDispatcher.dispatchRecordingActive(recordClient, start);

                mEventLogger.enqueueAndLog(convertCollectionToString(
                        mActiveSourceUidMap, "Source Uid map"), EventLogger.Event.ALOGV, TAG);
                mEventLogger.enqueueAndLog(convertCollectionToString(
                        mActiveUidSourceMap, "Uid Source map"), EventLogger.Event.ALOGV, TAG);
            } else if (client instanceof ZPlaybackClientInterface) {
                final ZPlaybackClientInterface playbackClient = (ZPlaybackClientInterface) client;
                mEventLogger.enqueueAndLog("onClientStatusChange playback port:"
                        + client.getPortId() + " start:" + start, EventLogger.Event.ALOGV, TAG);

                final int streamType = playbackClient.getStreamType();

                // For playback, the stream type is the subject, feeding stream events and
                // playback-uid events.
                handleClientStatusChanged(
                        client, mActiveStreamUidMap, mActiveUidStreamMap,
                        streamType, "streamType",
                        mDispatcher::dispatchAudioStreamActive,
                        mDispatcher::dispatchPlaybackUidActive);

                mDispatcher.dispatchPlaybackActive(playbackClient, start);

                mEventLogger.enqueueAndLog(convertCollectionToString(
                        mActiveStreamUidMap, "Stream Uid map"), EventLogger.Event.ALOGV, TAG);
                mEventLogger.enqueueAndLog(convertCollectionToString(
                        mActiveUidStreamMap, "Uid Stream map"), EventLogger.Event.ALOGV, TAG);
            }
        } catch (Exception e) {
            // Any exception, including one thrown by a dispatcher method, is only logged; the
            // client's flag and any map updates already made stay in place.
            Log.v(TAG, "An error occurred: " + e.getMessage());
        }
    }

    /**
     * Renders nested maps recursively, passing an empty label for inner values. Example:
     * {3:{10:1000}} with the label "Stream Uid map" gives "Stream Uid map: {3: : {10: 1000}}",
     * where the doubled colon comes from the empty inner label.
     */
    public static String convertCollectionToString(Object collection, String className) {
        if (collection instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) collection;
            return className + ": " + map.entrySet()
                    .stream()
                    .map(entry -> entry.getKey() + ": "
                            + convertCollectionToString(entry.getValue(), ""))
                    .collect(Collectors.joining(", ", "{", "}"));
        } else if (collection instanceof List) {
            List<?> list = (List<?>) collection;
            return className + ": " + list.stream()
                    .map(element -> {
                        if (element instanceof ZRecordClientInterface) {
                            return ((ZRecordClientInterface) element).toString();
                        } else if (element instanceof ZPlaybackClientInterface) {
                            return ((ZPlaybackClientInterface) element).toString();
                        }
                        return element.toString();
                    })
                    .collect(Collectors.joining(", ", "[", "]"));
        } else {
            // Anything that is not a Map or a List, including null, goes through String.valueOf,
            // so null prints as "null".
            return String.valueOf(collection);
        }
    }

    /**
     * Common state for both client kinds, copied from the report at construction; only the active
     * flag changes afterwards, and only through setActive.
     */
    public abstract static class BaseClient implements ZAudioClientInterface {
        private final int mUid;
        private final int mPid;
        private final int mPortId;
        private final int mSessionId;
        private final String mPackageName;
        private boolean mIsActive;
        private final int mFlags;

        public BaseClient(ZAudioReportEntry entry, String packageName) {

            mPortId = entry.portId;
            mUid = entry.uid;
            mPid = entry.pid;
            mSessionId = entry.sessionId;
            mIsActive = entry.active;
            mPackageName = packageName;
            mFlags = entry.flags;
        }

        @Override
        public int getUid() {
            return mUid;
        }

        @Override
        public int getPid() {
            return mPid;
        }

        @Override
        public int getPortId() {
            return mPortId;
        }

        @Override
        public int getSessionId() {
            return mSessionId;
        }

        @Override
        public String getPackageName() {
            return mPackageName;
        }

        @Override
        public boolean isActive() {
            return mIsActive;
        }

        /**
         * Callers in this class invoke it while holding mLock; the client object itself does no
         * locking.
         */
        public void setActive(boolean isActive) {
            mIsActive = isActive;
        }

        @Override
        public int getFlags() {
            return mFlags;
        }

        @Override
        public String toString() {
            return "mPortId=" + mPortId + ", mUid=" + mUid
                    + ", mPid=" + mPid + ", mSessionId=" + mSessionId + ", mPackageName='"
                    + mPackageName + "', mIsActive=" + mIsActive + ", mFlags=" + mFlags;
        }
    }


    /**
     * Adds the audio source, which is the key used in the source-to-uid and uid-to-source maps.
     */
    public static final class RecordClient extends BaseClient implements ZRecordClientInterface {
        private final int mAudioSource;

        public RecordClient(ZAudioReportEntry entry, String packageName) {
            super(entry, packageName);
            mAudioSource = entry.audioSource;
        }

        @Override
        public int getAudioSource() {
            return mAudioSource;
        }

        @Override
        public String toString() {
            return "RecordClient {"
                    + super.toString()
                    + "mAudioSource=" + mAudioSource + "}";
        }
    }

    /**
     * Adds the stream type, used as the key in the stream maps; the product strategy is stored and
     * printed but plays no part in the active bookkeeping.
     */
    public static final class PlaybackClient extends BaseClient
            implements ZPlaybackClientInterface {
        private final int mStreamType;
        private final int mProductStrategy;

        public PlaybackClient(ZAudioReportEntry entry, String packageName) {
            super(entry, packageName);
            mStreamType = entry.stream;
            mProductStrategy = entry.strategy;
        }

        @Override
        public int getStreamType() {
            return mStreamType;
        }

        @Override
        public int getProductStrategy() {
            return mProductStrategy;
        }

        @Override
        public String toString() {
            return "PlaybackClient {"
                    + super.toString()
                    + "mStreamType=" + mStreamType
                    + ", mProductStrategy=" + mProductStrategy + "}";
        }
    }
}
