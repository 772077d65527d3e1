/*
 * Turns a stream of usage events into per-package foreground time and per-package launch counts
 * for a caller-given list of packages and a time window. parseUsageEvents and queryNbStatsCount
 * each read the UsageEvents stream to its end. Each keeps device-wide lists of resume, pause,
 * lock, unlock and shutdown events, and groups the listed packages' activity events by package and
 * instance id through categorizeEventByPkg. Each instance's events are then walked in pairs, and
 * the device-wide lists supply the cut points for periods that start before the first event or run
 * past the last one. mergeStatsResult adds such maps together, and skipCheckPermission answers
 * membership in a fixed list.
 */
package com.android.server.usage;

import android.app.usage.UsageEvents;
import android.app.usage.UsageEvents.Event;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/// Usage time and launch count statistics built from usage events.
public final class NBUsageTimeStatsPolicy {
    private static final String TAG = "NBUsageTimeStatsPolicy";
    private static final SimpleDateFormat sDateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * True only on eng and userdebug builds. It gates most of the logging below, though a few
     * Log.d calls run regardless.
     */
    private static boolean DEBUG = "eng".equals(Build.TYPE)
            || "userdebug".equals(Build.TYPE);


    /// Minimum usage time reported for a package.
    private static long ONE_MINS = 60 * 1000;

    /**
     * Fixed list of four package names. skipCheckPermission only tests membership here, so this
     * list is the whole rule.
     */
    private static final List<String> mSkipCheckPermission = Arrays.asList(
            "cn.nubia.gamelauncher",
            "cn.nubia.gameassist",
            "cn.nubia.gamewidget",
            "com.zte.usebalance");

    /**
     * Returns milliseconds of foreground time per listed package between begin and end, and reads
     * the stream to its end. A package is absent from the map when it has no grouped events or its
     * total is zero. Every value that is present is at least ONE_MINS.
     */
    public static Map<String, Long> parseUsageEvents(UsageEvents events,
            List<String> apps, long begin, long end) {
        // A null stream, a null list or an empty list yields a new empty map before any event is
        // read.
        if (events == null || apps == null || apps.size() < 1) {
            if(DEBUG) {
                Log.d(TAG, "parseUsageEvents, apps is null !");
            }
            return new HashMap<String, Long>();
        }
        // These lists hold events of every package, not just the listed ones. The device-wide
        // resume, pause, lock, unlock and shutdown times are what bound the periods of the tracked
        // packages.
        ArrayList<UsageEvents.Event> ResumedEvents =
                new ArrayList<UsageEvents.Event>();
        ArrayList<UsageEvents.Event> PausedEvents = new ArrayList<UsageEvents.Event>();
        ArrayList<UsageEvents.Event> LockedEvents =
                new ArrayList<UsageEvents.Event>();
        ArrayList<UsageEvents.Event> UnlockedEvents =
                new ArrayList<UsageEvents.Event>();
        ArrayList<UsageEvents.Event> ShutdownEvents =
                new ArrayList<UsageEvents.Event>();

        // Maps package name to instance id to that instance's events in arrival order. Only listed
        // packages with a positive instance id get in, and stopped events are folded into pauses.
        Map<String, Map<Integer, ArrayList<NBEvent>>> pkgAppInstanceEvents =
                new HashMap<String, Map<Integer, ArrayList<NBEvent>>>();

        while (events.hasNextEvent()) {
            // A fresh Event is needed on each pass because the object is kept in the lists.
            // getNextEvent fills in the object it is given, so reusing one instance would leave
            // every entry holding the last event's data.
            UsageEvents.Event event = new UsageEvents.Event();
            events.getNextEvent(event);
            switch (event.getEventType()) {
                case Event.ACTIVITY_RESUMED: {
                    ResumedEvents.add(event);
                    categorizeEventByPkg(event, apps, pkgAppInstanceEvents);
                    break;
                } case Event.ACTIVITY_PAUSED: {
                    PausedEvents.add(event);
                    categorizeEventByPkg(event, apps, pkgAppInstanceEvents);
                    break;
                } case Event.ACTIVITY_STOPPED: {
                    // Stopped events are grouped only and never added to PausedEvents, so they
                    // never act as a begin bound for another instance.
                    categorizeEventByPkg(event, apps, pkgAppInstanceEvents);
                    break;
                }
                case Event.KEYGUARD_SHOWN: {
                    LockedEvents.add(event);
                    break;
                } case Event.KEYGUARD_HIDDEN: {
                    UnlockedEvents.add(event);
                    break;
                } case Event.DEVICE_SHUTDOWN: {
                    ShutdownEvents.add(event);
                    break;
                } default: {
                     if (DEBUG) {
                         Log.d(TAG, "Unable to offer received intent to queue");
                     }
                    break;
                }
            }
        }

        Map<String, Long> usageStats = new HashMap<String, Long>();
        // Both are reassigned before every read below, so these initial values never enter a
        // period.
        long fakeBegin = begin;
        long fakeEnd = end;
        long firstPeriod, lastPeriod, period, nextResumedTimestamp,
                nextLockTimestamp, nextShutdownTimestamp, lastUnlockTimestamp,
                lastPausedTimestamp = 0;
        /// 1.Categorize by instance id.
        /// 2.Parse activity launch period for each instance id.
        for (Map.Entry<String, Map<Integer, ArrayList<NBEvent>>> instances : pkgAppInstanceEvents.entrySet()) {
            String pkgName = instances.getKey();
            // The sum of the periods; a package whose periods add up to nothing is left out of the
            // result.
            long pkgTime = 0;
            // The periods of all instances of one package add into the same pkgTime.
            for (Map.Entry<Integer, ArrayList<NBEvent>> eventResult : instances.getValue().entrySet()) {
                int instanceId = eventResult.getKey();
                NBEvent preNBEvent = null;
                NBEvent lastNBEvent = null;
                /// Calculate the period between each activity launch events.
                for (NBEvent nbEvent : eventResult.getValue()) {
                    lastNBEvent = nbEvent;
                    // Only a leading PAUSED adds time here, which covers time the activity was
                    // already in front before its first event. That PAUSED may be a converted
                    // STOPPED. A leading RESUMED adds nothing until its partner event or the
                    // trailing step.
                    if (preNBEvent == null) {
                        if (lastNBEvent.mEventType == Event.ACTIVITY_PAUSED) {
                            lastPausedTimestamp = findFakeBeginTimestamp(
                                    begin,lastNBEvent.mTimeStamp, PausedEvents);
                            lastUnlockTimestamp = findFakeBeginTimestamp(
                                    begin,lastNBEvent.mTimeStamp, UnlockedEvents);
                            // The period starts at the latest of three times: begin, the last
                            // unlock before this pause, and the last pause of any package before
                            // it. findFakeBeginTimestamp returns 0 when nothing falls strictly
                            // between begin and the pause, so begin wins then. Example: with begin
                            // 1000, an unlock at 1500, another package's pause at 1800 and this
                            // pause at 2600, fakeBegin is 1800 and firstPeriod is 800.
                            fakeBegin = lastUnlockTimestamp > begin ?
                                        lastUnlockTimestamp : begin;
                            fakeBegin = lastPausedTimestamp > fakeBegin ?
                                        lastPausedTimestamp : fakeBegin;
                            firstPeriod = lastNBEvent.mTimeStamp - fakeBegin;

                            if (firstPeriod > 0) {
                                pkgTime += firstPeriod;
                            }

                            if (DEBUG) {
                                Log.d(TAG, "parseUsageEvents, lastUnlockTimestamp: " +
                                        sDateFormat.format(lastUnlockTimestamp) +
                                        ", lastPausedTimestamp: " +
                                        sDateFormat.format(lastPausedTimestamp) +
                                        ", mTimeStamp: " + sDateFormat.format(lastNBEvent.mTimeStamp) +
                                        ", firstPeriod: " + firstPeriod + ", instanceId = " + instanceId);
                            }
                        }
                    } else {

                        /// A resumed event right after a paused event adds no period.
                        if (preNBEvent.mEventType == Event.ACTIVITY_PAUSED &&
                                lastNBEvent.mEventType == Event.ACTIVITY_RESUMED) {
                            Log.d(TAG, "parseUsageEvents, ignore !");
                            preNBEvent = lastNBEvent;
                            continue;
                        }

                        // In two pauses in a row, the second is a real paused event, because
                        // stopped events are only appended after a resume. It gets the same
                        // bounded period as a leading pause, measured back to the latest of begin,
                        // a prior pause by any package and a prior unlock. The instance's own
                        // earlier pause is in PausedEvents too.
                        if (preNBEvent.mEventType == Event.ACTIVITY_PAUSED &&
                                lastNBEvent.mEventType ==  Event.ACTIVITY_PAUSED) {
                            lastPausedTimestamp = findFakeBeginTimestamp(
                                    begin,lastNBEvent.mTimeStamp, PausedEvents);
                            fakeBegin = lastPausedTimestamp > begin ?
                                        lastPausedTimestamp : begin;
                            lastUnlockTimestamp = findFakeBeginTimestamp(
                                    begin,lastNBEvent.mTimeStamp, UnlockedEvents);
                            fakeBegin = lastUnlockTimestamp > fakeBegin ?
                                        lastUnlockTimestamp : fakeBegin;
                            period = lastNBEvent.mTimeStamp - fakeBegin;
                            if (period > 0) {
                                pkgTime += period;
                            }
                        } else {
                            // Any pair not handled above, such as RESUMED then PAUSED or RESUMED
                            // then RESUMED, adds the plain gap. Example: RESUMED at 5000 and
                            // PAUSED at 65000 add 60000.
                            period = lastNBEvent.mTimeStamp - preNBEvent.mTimeStamp;
                            if (period < 0) { /// This should not occure, avoid exception.
                                Log.d(TAG, "parseUsageEvents, period is error, preNBEvent[ "
                                        + preNBEvent.mPackage + ", " +
                                        + preNBEvent.mInstanceId + ", " +
                                        + preNBEvent.mTimeStamp + ", "
                                        + eventToString(preNBEvent.mEventType) +
                                        "], nbevent[" + lastNBEvent.mPackage + ", " +
                                        + lastNBEvent.mInstanceId + ", " +
                                        + lastNBEvent.mTimeStamp + ", " +
                                        eventToString(lastNBEvent.mEventType) + "]");
                                // The bad pair adds nothing, but the later event still becomes the
                                // predecessor, so the walk goes on.
                                preNBEvent = lastNBEvent;
                                continue;
                            }
                            if (DEBUG) {
                                Log.d(TAG, "parseUsageEvents, instanceId = " + instanceId +
                                        ", preNBEvent.mTimeStamp = " + sDateFormat.format(
                                        preNBEvent.mTimeStamp));
                            }
                            pkgTime += period;
                        }
                    }
                    preNBEvent = lastNBEvent;
                }

                /// If the last event is RESUMED, calculate last period.
                if (lastNBEvent != null && lastNBEvent.mEventType == Event.ACTIVITY_RESUMED) {
                    // findFakeEndTimestamp is called with the event time first and end second. It
                    // returns the first listed event strictly between them, or 0. The open period
                    // closes at the smallest of end, the next lock, the next shutdown and the next
                    // resume of any package. Example: resumed at 10000 with end 100000, a lock at
                    // 40000 and another resume at 30000 give fakeEnd 30000 and lastPeriod 20000.
                    nextLockTimestamp = findFakeEndTimestamp(lastNBEvent.mTimeStamp,
                            end,LockedEvents);
                    fakeEnd = nextLockTimestamp > 0 && nextLockTimestamp < end ?
                                        nextLockTimestamp : end;
                    nextShutdownTimestamp = findFakeEndTimestamp(lastNBEvent.mTimeStamp, end, ShutdownEvents);
                    fakeEnd = nextShutdownTimestamp > 0 && nextShutdownTimestamp < fakeEnd ?
                                        nextShutdownTimestamp : fakeEnd;
                    nextResumedTimestamp = findFakeEndTimestamp(lastNBEvent.mTimeStamp, end, ResumedEvents);
                    fakeEnd = nextResumedTimestamp > 0 && nextResumedTimestamp < fakeEnd ?
                                        nextResumedTimestamp : fakeEnd;
                    lastPeriod = fakeEnd - lastNBEvent.mTimeStamp;
                    if (lastPeriod > 0) {
                        pkgTime += lastPeriod;
                    }

                    if (DEBUG) {
                        Log.d(TAG, "parseUsageEvents, lastNBEvent.mTimeStamp: " +
                                sDateFormat.format(lastNBEvent.mTimeStamp) +
                                ", nextLockTimestamp: " +
                                sDateFormat.format(nextLockTimestamp) +
                                ", nextShutdownTimestamp: " +
                                sDateFormat.format(nextShutdownTimestamp) +
                                ", nextResumedTimestamp: " +
                                sDateFormat.format(nextResumedTimestamp) +
                                ", lastPeriod: " + lastPeriod + ", instanceId = " + instanceId);
                    }
                }
            }
            /// At least, for each statis period should be one minutes
            if (pkgTime > 0) {
                // Example: a total of 20000 ms is reported as 60000, exactly 60000 stays 60000,
                // and 90000 is kept as it is.
                if (pkgTime <= ONE_MINS) {
                    pkgTime = ONE_MINS;
                }
                usageStats.put(pkgName, pkgTime);
            }
        }

        // Runs only on debug builds and only after the result map is built, so the logging never
        // affects the totals.
        if(DEBUG) {
            debugCheckList(ResumedEvents, "ResumedEvent");
            debugCheckList(PausedEvents, "PausedEvent");
            debugCheckList(LockedEvents, "LockedEvent");
            debugCheckList(UnlockedEvents, "UnlockedEvent");
            debugCheckList(ShutdownEvents, "ShutdownEvent");
            debugAppCategoryEvents(pkgAppInstanceEvents);
        }
        return usageStats;
    }

    /**
     * Scans from the end of the list and returns the package of the last event whose time lies
     * strictly between begin and timeStamp. It returns null when no event does, including for an
     * empty list.
     */
    private static String findPreEventPkgName(long begin, long timeStamp,
            ArrayList<UsageEvents.Event> events) {
        UsageEvents.Event[] listData = events.toArray(
                new UsageEvents.Event[events.size()]);
        for (int i=listData.length-1;i>=0;i--) {
            if (listData[i].getTimeStamp() < timeStamp &&
                    listData[i].getTimeStamp() > begin) {
                return listData[i].getPackageName();
            }
        }
        return null;
    }

    /**
     * Uses the same backward scan as findPreEventPkgName but returns the timestamp, with 0 meaning
     * no match. Callers take the larger of this and begin, so a 0 falls back to begin whenever
     * begin is not negative.
     */
    private static long findFakeBeginTimestamp(long begin, long timeStamp,
            ArrayList<UsageEvents.Event> events) {
        if (events == null || events.size() < 1) {
            return 0;
        }
        UsageEvents.Event[] listData = events.toArray(
                new UsageEvents.Event[events.size()]);
        for (int i=listData.length-1;i>=0;i--) {
            if (listData[i].getTimeStamp() < timeStamp &&
                    listData[i].getTimeStamp() > begin) {
                return listData[i].getTimeStamp();
            }
        }
        return 0;
    }

    /**
     * Scans forward and returns the time of the first event strictly after the first argument and
     * strictly before the second, or 0. Callers pass the event time first and the window end
     * second, and treat 0 as no bound.
     */
    private static long findFakeEndTimestamp(long end, long timeStamp,
            ArrayList<UsageEvents.Event> events) {
        for (UsageEvents.Event event : events) {
            if (event.getTimeStamp() > end && event.getTimeStamp() < timeStamp) {
                return event.getTimeStamp();
            }
        }
        return 0;
    }

    /**
     * Adds an event to its package's per-instance list, creating the inner map and the list on
     * first sight. A STOPPED event that opens a list is stored as PAUSED, and a later STOPPED goes
     * through mergeStoppedEvent. Each list created here starts with one event, so no list in the
     * map is ever empty.
     */
    private static void categorizeEventByPkg(UsageEvents.Event event,  List<String> apps,
            Map<String, Map<Integer, ArrayList<NBEvent>>> eventsByPkg) {
        String pkgName = event.getPackageName();
        // Events of packages not in apps stop here, though the caller has already put them in the
        // device-wide lists.
        if (!apps.contains(pkgName)) {
            return;
        }
        int instanceId = event.getInstanceId();
        // Events without a positive instance id cannot be tied to an activity instance and are
        // skipped.
        if (instanceId <= 0) {
            return;
        }
        if (eventsByPkg.containsKey(pkgName)) {
            Map<Integer, ArrayList<NBEvent>> instanceEvents = eventsByPkg.get(pkgName);
            if (instanceEvents.containsKey(instanceId)) {
                if (Event.ACTIVITY_STOPPED == event.getEventType()) {
                    mergeStoppedEvent(instanceEvents.get(instanceId), event);
                } else {
                    instanceEvents.get(instanceId).add(eventToNBEvent(event));
                }
            } else {
                ArrayList<NBEvent> nbEvents = new ArrayList<NBEvent>();
                NBEvent nbEvent = eventToNBEvent(event);
                if (Event.ACTIVITY_STOPPED == event.getEventType()) {
                    nbEvent.mEventType = Event.ACTIVITY_PAUSED;
                }
                nbEvents.add(nbEvent);
                instanceEvents.put(instanceId, nbEvents);
            }
        } else {
            Map<Integer, ArrayList<NBEvent>> instanceEvents =
                    new HashMap<Integer, ArrayList<NBEvent>>();
            ArrayList<NBEvent> nbEvents = new ArrayList<NBEvent>();
            NBEvent nbEvent = eventToNBEvent(event);
            if (Event.ACTIVITY_STOPPED == event.getEventType()) {
                nbEvent.mEventType = Event.ACTIVITY_PAUSED;
            }
            nbEvents.add(nbEvent);
            instanceEvents.put(instanceId, nbEvents);
            eventsByPkg.put(pkgName, instanceEvents);
        }
    }

    /**
     * Adds a STOPPED as a PAUSED entry only when the instance's last entry is RESUMED, which
     * closes an open period. After a PAUSED entry it adds nothing, so a pause followed by a stop
     * counts once.
     */
    private static void mergeStoppedEvent(ArrayList<NBEvent> nbEvents,
            UsageEvents.Event event) {
        int size = nbEvents.size();
        if (size < 1) {
            return;
        }
        NBEvent preNBEvent = nbEvents.get(size - 1);
        if (Event.ACTIVITY_RESUMED == preNBEvent.mEventType) {
            NBEvent nbEvent = eventToNBEvent(event);
            nbEvent.mEventType = Event.ACTIVITY_PAUSED;
            nbEvents.add(nbEvent);
        }
    }

    /**
     * Copies four fields out of the Event, so rewriting mEventType later leaves the Event held in
     * the device-wide lists unchanged.
     */
    private static NBEvent eventToNBEvent(UsageEvents.Event event) {
        NBEvent nbEvent = new NBEvent();
        nbEvent.mPackage = event.getPackageName();
        nbEvent.mInstanceId = event.getInstanceId();
        nbEvent.mTimeStamp = event.getTimeStamp();
        nbEvent.mEventType = event.getEventType();
        return nbEvent;
    }

    /**
     * Gives names to the six event types handled here, for logging only; any other type prints
     * with its number.
     */
    private static String eventToString(int eventType) {
        switch (eventType) {
            case Event.ACTIVITY_RESUMED:
                return "ACTIVITY_RESUMED";
            case Event.ACTIVITY_PAUSED:
                return "ACTIVITY_PAUSED";
            case Event.ACTIVITY_STOPPED:
                return "ACTIVITY_STOPPED";
            case Event.KEYGUARD_SHOWN:
                return "KEYGUARD_SHOWN";
            case UsageEvents.Event.KEYGUARD_HIDDEN:
                return "KEYGUARD_HIDDEN";
            case UsageEvents.Event.DEVICE_SHUTDOWN:
                return "DEVICE_SHUTDOWN";
            default:
                return "UNKNOWN_TYPE_" + eventType;
        }
    }

    /**
     * Logs each event's time and class name under the given label; it is called only on debug
     * builds.
     */
    private static void debugCheckList(ArrayList<UsageEvents.Event> events, String event) {
        for (UsageEvents.Event nbEvent : events) {
            Log.d(TAG, "debugCheckList,"+ event +":" + sDateFormat.format(nbEvent.getTimeStamp()) +
                    ", class = " + nbEvent.getClassName());
        }
    }

    /**
     * Logs every grouped event by package and instance, showing types after STOPPED entries became
     * PAUSED.
     */
    private static void debugAppCategoryEvents(Map<String, Map<Integer, ArrayList<NBEvent>>> pkgAppInstanceEvents) {
        for (Map.Entry<String, Map<Integer, ArrayList<NBEvent>>> instances : pkgAppInstanceEvents.entrySet()) {
            String pkgName = instances.getKey();
            for (Map.Entry<Integer, ArrayList<NBEvent>> eventResult : instances.getValue().entrySet()) {
                int instanceId = eventResult.getKey();
                for (NBEvent nbEvent : eventResult.getValue()) {
                    Log.d(TAG, "debugAppCategoryEvents, pkgname :" + pkgName +
                            ", instanceId : " + instanceId +
                            ", mTimeStamp: " + sDateFormat.format(nbEvent.mTimeStamp) +
                            ", mEventType : " + eventToString(nbEvent.mEventType));
                }
            }
        }
    }

    /**
     * Adds each source value into result under the same key and inserts new keys as they are. It
     * returns result itself, which is changed in place. Example: result {a=60000} and source
     * {a=30000, b=90000} give {a=90000, b=90000}.
     */
    public static Map<String, Long> mergeStatsResult(Map<String, Long> result,
            Map<String, Long> source) {
        for (Map.Entry<String, Long> item : source.entrySet()) {
            String packageName = item.getKey();
            long usageTimes = item.getValue();
            if (result.containsKey(packageName)) {
                result.put(packageName, result.get(packageName) + usageTimes);
            } else {
                result.put(packageName, usageTimes);
            }
        }
        return result;
    }

    /**
     * One grouped event. mEventType may differ from the source event, since STOPPED entries are
     * stored as PAUSED.
     */
    private static class NBEvent {
        public int mInstanceId;
        public String mPackage;
        public int mEventType;
        public long mTimeStamp;
    }

    /**
     * Counts, per listed package, its periods in front that follow a pause by another package and
     * last longer than defaultInterval. It reads the stream to its end. Unlike parseUsageEvents,
     * every package with grouped events appears in the map, with 0 when nothing qualified.
     */
    public static Map<String, Integer> queryNbStatsCount(UsageEvents events,
            List<String> apps, long begin, long end, long defaultInterval) {
        if (events == null || apps == null || apps.size() < 1) {
            if(DEBUG) {
                Log.d(TAG, "queryNbStatsCount, apps is null !");
            }
            return new HashMap<String, Integer>();
        }
        Map<String, Integer> nbStatsCount = new HashMap<String, Integer>();
        ArrayList<UsageEvents.Event> ResumedEvents = new ArrayList<UsageEvents.Event>();
        ArrayList<UsageEvents.Event> PausedEvents = new ArrayList<UsageEvents.Event>();
        ArrayList<UsageEvents.Event> LockedEvents = new ArrayList<UsageEvents.Event>();
        ArrayList<UsageEvents.Event> ShutdownEvents = new ArrayList<UsageEvents.Event>();

        Map<String, Map<Integer, ArrayList<NBEvent>>> pkgAppInstanceEvents =
                new HashMap<String, Map<Integer, ArrayList<NBEvent>>>();

        // Unlock events are not collected here, because the end bounds in this method use only
        // lock, shutdown and resume times. KEYGUARD_HIDDEN therefore falls to the default branch.
        while (events.hasNextEvent()) {
            UsageEvents.Event event = new UsageEvents.Event();
            events.getNextEvent(event);
            switch (event.getEventType()) {
                case Event.ACTIVITY_RESUMED: {
                    ResumedEvents.add(event);
                    categorizeEventByPkg(event, apps, pkgAppInstanceEvents);
                    break;
                } case Event.ACTIVITY_PAUSED: {
                    PausedEvents.add(event);
                    categorizeEventByPkg(event, apps, pkgAppInstanceEvents);
                    break;
                } case Event.ACTIVITY_STOPPED: {
                    categorizeEventByPkg(event, apps, pkgAppInstanceEvents);
                    break;
                }
                case Event.KEYGUARD_SHOWN: {
                    LockedEvents.add(event);
                    break;
                } case Event.DEVICE_SHUTDOWN: {
                    ShutdownEvents.add(event);
                    break;
                } default: {
                     if (DEBUG) {
                         Log.d(TAG, "Unable to offer received intent to queue");
                     }
                    break;
                }
            }
        }

        // Each inner list holds at least one event, so latestNbEvent is set by the time the
        // trailing check reads it.
        for (Map.Entry<String, Map<Integer, ArrayList<NBEvent>>> instances : pkgAppInstanceEvents.entrySet()) {
            String pkgname = instances.getKey();
            int count = 0;
            for (Map.Entry<Integer, ArrayList<NBEvent>> eventResult : instances.getValue().entrySet()) {
                NBEvent preNbEvent = null;
                NBEvent latestNbEvent = null;
                for (NBEvent nbEvent : eventResult.getValue()) {
                    latestNbEvent = nbEvent;
                    if (preNbEvent != null) {
                        if (preNbEvent.mEventType == Event.ACTIVITY_PAUSED &&
                                latestNbEvent.mEventType == Event.ACTIVITY_RESUMED) {
                            Log.d(TAG, "queryNbStatsCount, ignore !");
                            preNbEvent = latestNbEvent;
                            continue;
                        }
                        // A pair counts only when two things hold: the last pause of any package
                        // before the earlier event belongs to another package, and the gap between
                        // the two events exceeds defaultInterval. Example: with defaultInterval
                        // 5000, another package paused at 900, and this instance resumed at 1000
                        // and paused at 8000, the gap is 7000 and the pair adds one count.
                        String prevPackageName = findPreEventPkgName(
                                begin, preNbEvent.mTimeStamp, PausedEvents);
                        long deltaMillis = latestNbEvent.mTimeStamp - preNbEvent.mTimeStamp;
                        /// Careful: multiple start of the component may not same app.
                        if (!TextUtils.isEmpty(prevPackageName) &&
                                !prevPackageName.equals(pkgname) &&
                                (deltaMillis > defaultInterval)) {
                            count++;
                        }
                    }
                    preNbEvent = latestNbEvent;
                }

                /// get last event.
                if (latestNbEvent.mEventType == Event.ACTIVITY_RESUMED) {
                    // A trailing RESUMED also counts when another package paused last before it
                    // and its open period exceeds defaultInterval. That period closes at the first
                    // following lock, shutdown or resume of any package, or else at end.
                    String prevPackageName = findPreEventPkgName(
                            begin, latestNbEvent.mTimeStamp, PausedEvents);
                    if (!TextUtils.isEmpty(prevPackageName) &&
                            !prevPackageName.equals(pkgname)) {
                        long fakeEndTimeStamp, fakeEnd;
                        fakeEndTimeStamp = findFakeEndTimestamp(latestNbEvent.mTimeStamp,
                                end, LockedEvents);
                        fakeEnd = fakeEndTimeStamp > 0 && fakeEndTimeStamp < end ?
                                fakeEndTimeStamp : end;
                        fakeEndTimeStamp = findFakeEndTimestamp(latestNbEvent.mTimeStamp,
                                end, ShutdownEvents);
                        fakeEnd = fakeEndTimeStamp > 0 && fakeEndTimeStamp < fakeEnd ?
                                fakeEndTimeStamp : fakeEnd;
                        fakeEndTimeStamp = findFakeEndTimestamp(latestNbEvent.mTimeStamp,
                                end, ResumedEvents);
                        fakeEnd = fakeEndTimeStamp > 0 && fakeEndTimeStamp < fakeEnd ?
                                fakeEndTimeStamp : fakeEnd;

                        if ((fakeEnd - latestNbEvent.mTimeStamp) > defaultInterval) {
                            count++;
                        }
                    }
                }
            }
            // A count of 0 is still stored, so each grouped package has an entry.
            nbStatsCount.put(pkgname, count);
        }

        if(DEBUG) {
            for (Map.Entry<String, Integer> statsCount : nbStatsCount.entrySet()) {
                Log.d(TAG, "queryNbStatsCount, pkgname: " + statsCount.getKey() +
                        ", count : " + statsCount.getValue());
            }
        }

        return nbStatsCount;
    }

    /**
     * Exact, case-sensitive match against the four names; null matches none of them and returns
     * false.
     */
    public static boolean skipCheckPermission(String pkgname) {
        return mSkipCheckPermission.contains(pkgname);
    }
}
