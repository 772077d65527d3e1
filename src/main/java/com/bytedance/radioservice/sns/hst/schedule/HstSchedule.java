package com.bytedance.radioservice.sns.hst.schedule;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class for HST scheduling behavior.
 *
 * <p>Concrete scheduling behavior is extended by overriding the hook methods. Upstream scheduling
 * code can use {@link #getActiveResourceClaim()} and {@link #getRequestedResourceClaim()} to compare
 * scheduling targets.
 *
 * <p>Event stream model: schedulers process events one at a time. Each dispatched event is handed to
 * the current state, which runs until it waits or no longer changes state. A wait result returns to
 * the event stream for the next event.
 *
 * <p>Main lifecycle:
 * <ul>
 *     <li>NONE: idle, running the NONE actions on each event.</li>
 *     <li>ENTER: execute entry actions in registration order.</li>
 *     <li>RUN: execute running actions in registration order.</li>
 *     <li>EXIT: kill running actions, then execute exit actions, in registration order.</li>
 * </ul>
 *
 * <p>State/action semantics:
 * <ul>
 *     <li>Failure in NONE moves to EXIT, which kills running actions and then runs exit
 *     actions.</li>
 *     <li>Failure in ENTER or RUN keeps the EXIT path so running actions are killed before exit
 *     actions run.</li>
 *     <li>RUN stays in RUN until a run action fails.</li>
 *     <li>Run actions implement {@link Action#kill()} to terminate running state in EXIT.</li>
 *     <li>When EXIT execution completes, the schedule returns to NONE.</li>
 * </ul>
 */
public abstract class HstSchedule {

    /**
     * Resource types compared by ResourceClaim.conflictsWith.
     */
    public static final int RESOURCE_RAT_SUPPRESSION = 1;
    public static final int RESOURCE_FREQUENCY_NFL = 2;
    public static final int RESOURCE_PREFERRED_CELL = 3;

    public static final int EVENT_HST_START = 1;
    public static final int EVENT_HST_STOP = 2;
    public static final int EVENT_CELL_CHANGED = 3;
    public static final int EVENT_STATION_ENTER = 5;
    public static final int EVENT_TUNNEL_ENTER = 6;
    public static final int EVENT_WIRELESS_SERVICE_EVALUATED = 8;
    public static final int EVENT_HST_CONTEXT_CHANGED = 9;
    // Schedule timeout event. Payload is a Long token assigned by the timeout generation.
    public static final int EVENT_TIMEOUT = 10;

    // Priority values carried by resource claims.
    public static final int PRIORITY_SERVICE_FREQUENCY_RETENTION = 10;
    public static final int PRIORITY_SCELL_FREQUENCY_SWAP = 20;
    public static final int PRIORITY_HIGH_RAT_RETENTION = 30;
    public static final int PRIORITY_L2N_FAST_RETURN = 35;
    public static final int PRIORITY_QOE_HIGH_RAT_ESCAPE = 40;

    /** Result returned after one event has been dispatched to a schedule. */
    public enum DispatchResult {
        SUCC,
        WAIT,
        FAIL
    }

    /** Result returned by one dispatch/processing step. */
    public enum HandleResult {
        SUCC,
        WAIT
    }

    /** Result returned by a single action execution. */
    public enum ActionResult {
        SUCC,
        WAIT,
        FAIL
    }

    public interface TransitionListener {
        /**
         * Called after a state transition in a schedule.
         */
        void onScheduleTransition(
                String scheduleName,
                String fromState,
                String toState,
                String transitionReason,
                String exitReason,
                long timestampMillis,
                long elapsedRealtimeMillis);
    }

    private static final String TAG = "HstSchedule";
    // Copy-on-write so listeners can be iterated without locking.
    private static final CopyOnWriteArrayList<TransitionListener> sTransitionListeners =
            new CopyOnWriteArrayList<>();

    /**
     * Resource claim used by scheduling to describe action resource requests.
     *
     * <p>Conflict rules: claims only conflict on the same slot; RAT suppression conflicts only with
     * RAT suppression; frequency-pair claims (NFL or preferred cell) conflict with each other.</p>
     */
    public static final class ResourceClaim {
        public final int resourceType;
        public final int slotId;
        public final int priority;

        public ResourceClaim(int resourceType, int slotId, int priority) {
            this.resourceType = resourceType;
            this.slotId = slotId;
            this.priority = priority;
        }

        /**
         * Symmetric, and priority plays no part. Examples on slot 0: RAT vs RAT conflicts; RAT vs
         * NFL does not; NFL vs preferred cell conflicts. NFL on slot 0 vs NFL on slot 1 does not;
         * a null claim never conflicts.
         */
        public boolean conflictsWith(ResourceClaim other) {
            if (other == null || this.slotId != other.slotId) {
                return false;
            }
            // Once either side is RAT suppression the answer is decided here, so RAT suppression
            // never reaches the frequency-pair rule.
            if (this.resourceType == RESOURCE_RAT_SUPPRESSION
                    || other.resourceType == RESOURCE_RAT_SUPPRESSION) {
                return this.resourceType == RESOURCE_RAT_SUPPRESSION
                        && other.resourceType == RESOURCE_RAT_SUPPRESSION;
            }
            boolean thisFrequencyPair = this.resourceType == RESOURCE_FREQUENCY_NFL
                    || this.resourceType == RESOURCE_PREFERRED_CELL;
            boolean otherFrequencyPair = other.resourceType == RESOURCE_FREQUENCY_NFL
                    || other.resourceType == RESOURCE_PREFERRED_CELL;
            // A type outside the three resource constants conflicts with nothing.
            return thisFrequencyPair && otherFrequencyPair;
        }
    }

    /**
     * Listeners are static and receive transitions from every schedule instance; one already
     * present by equals() is not added again.
     */
    public static void setTransitionListener(TransitionListener listener) {
        if (listener != null) {
            sTransitionListeners.addIfAbsent(listener);
        }
    }

    public static void clearTransitionListener(TransitionListener listener) {
        if (listener != null) {
            sTransitionListeners.remove(listener);
        }
    }

    /**
     * Generic action abstraction for None/Enter/Run/Exit execution.
     *
     * <p>Calling rules:
     * <ul>
     *     <li>A lifecycle call uses an event as action input; NONE and other non-exit phases do not
     *     terminate actions. EXIT calls {@link #kill()} on actions registered as running.</li>
     *     <li>{@link ActionResult#SUCC} continues to the next action and, in ENTER or EXIT, marks
     *     this action as done for the current phase.</li>
     *     <li>{@link ActionResult#WAIT} stays in the current phase until the next event.</li>
     *     <li>{@link ActionResult#FAIL} in NONE, ENTER or RUN moves the schedule to EXIT; in EXIT it
     *     waits and retries on the next event.</li>
     *     <li>{@link Event#getType()}, {@link Event#getPayload()} and
     *     {@link Event#getReason()} contain the received event data.</li>
     * </ul>
     * </p>
     */
    public interface Action {

        ActionResult execute(Event event);

        // Called on run actions while the schedule handles EXIT; WAIT keeps EXIT pending.
        default ActionResult kill() {
            return ActionResult.SUCC;
        }
    }

    private final String mName;
    private final List<Action> mNoneActions = new ArrayList<>();
    private final List<Action> mEnterActions = new ArrayList<>();
    private final List<Action> mRunActions = new ArrayList<>();
    private final List<Action> mExitActions = new ArrayList<>();
    /**
     * Progress of ENTER and EXIT actions that returned SUCC, kept across events until the phase
     * completes or the schedule resets.
     */
    private final IdentityHashMap<Action, Boolean> mSuccEnterActions = new IdentityHashMap<>();
    private final IdentityHashMap<Action, Boolean> mSuccExitActions = new IdentityHashMap<>();
    // Posts timeout callbacks on the main looper; timeouts are delivered through dispatch.
    private final Handler mTimerHandler = new Handler(Looper.getMainLooper());

    private boolean mStarted;
    private boolean mEnabled = true;
    private State mState = State.NONE;
    private Event mCurrentEvent;
    private String mTransitionReason = "none";
    private String mLastExitReason = "never_exited";
    private String mLastNotEnteredReason = "none";
    private boolean mExitReasonSetForCurrentTransition;
    /**
     * Bumped on every action failure and every dispatch exception; only a difference before and
     * after a dispatch matters, never the value.
     */
    private long mFailureGeneration;
    /**
     * Bumped on every cancel or reschedule; a timeout callback holding a different value is stale.
     */
    private long mTimeoutGeneration;
    private Runnable mTimeoutRunnable;

    /**
     * Creates a base schedule with the given diagnostic name.
     *
     * @param name Stable schedule name used in diagnostics and transition logs. Null falls back to
     *             the concrete class simple name.
     */
    protected HstSchedule(@Nullable String name) {
        mName = name == null ? getClass().getSimpleName() : name;
    }

    /**
     * Returns the stable diagnostic name of this schedule.
     *
     * @return Schedule name.
     */
    @NonNull
    public final String getName() {
        return mName;
    }

    /**
     * Checks whether this schedule has been started.
     *
     * @return true after {@link #start()} and before {@link #stop()}.
     */
    public final synchronized boolean isStarted() {
        return mStarted;
    }

    /**
     * Checks whether this schedule is currently enabled.
     *
     * @return true when enabled.
     */
    public final synchronized boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Checks whether the schedule has left the idle NONE state.
     *
     * @return true when the schedule is in ENTER, RUN or EXIT.
     */
    public final synchronized boolean isRunning() {
        return mState != State.NONE;
    }

    public final synchronized boolean isInEnter() {
        return mState == State.ENTER;
    }

    public final synchronized boolean isInRun() {
        return mState == State.RUN;
    }

    public final synchronized boolean isInExit() {
        return mState == State.EXIT;
    }

    public final synchronized boolean isInTransition() {
        return mState == State.ENTER || mState == State.EXIT;
    }

    /**
     * Builds a lightweight scheduler diagnostic string.
     *
     * @return Diagnostic summary such as name=RUN.
     */
    @NonNull
    public synchronized String getDiagnosticsSummary() {
        return mName + "=" + mState.name();
    }

    /**
     * Returns structured diagnostics for this top-level schedule instance.
     *
     * @return A point-in-time diagnostics snapshot.
     */
    @NonNull
    public final synchronized Diagnostics getDiagnostics() {
        String stateName = mState.name();
        String notEnteredReason;
        if (mState != State.NONE) {
            notEnteredReason = "not_applicable";
        } else if (!mStarted) {
            notEnteredReason = "strategy_not_started";
        } else if (!mEnabled) {
            notEnteredReason = "strategy_disabled";
        } else {
            notEnteredReason = getNotEnteredReasonForDiagnostics();
        }
        // The base hook never returns waiting_for_trigger_event. When a subclass returns it, a
        // reason recorded through setNotEnteredReason replaces it. That reason stays until the
        // next transitionToEnter.
        if ("waiting_for_trigger_event"
                .equals(notEnteredReason)
                && !"none"
                .equals(mLastNotEnteredReason)) {
            // A recorded not-entered reason is more specific than waiting for the trigger.
            notEnteredReason = mLastNotEnteredReason;
        }
        return new Diagnostics(mName, stateName, mStarted, mEnabled,
                safeReason(notEnteredReason,
                        "waiting_for_conditions"),
                safeReason(mTransitionReason, "none"),
                safeReason(mLastExitReason,
                        "never_exited"));
    }

    /**
     * Returns diagnostics for strategies nested under this schedule.
     *
     * @return An empty list for schedules without sub-strategies.
     */
    @NonNull
    public List<Diagnostics> getStrategyDiagnostics() {
        return new ArrayList<>();
    }

    /**
     * Returns a schedule-specific reason when the schedule is in NONE.
     *
     * @return A stable diagnostic reason.
     */
    @NonNull
    protected String getNotEnteredReasonForDiagnostics() {
        if (!mStarted) {
            return "strategy_not_started";
        }
        if (!mEnabled) {
            return "strategy_disabled";
        }
        return "waiting_for_conditions";
    }

    protected final synchronized void setTransitionReason(@Nullable String reason) {
        mTransitionReason = safeReason(reason, "none");
    }

    protected final synchronized void setNotEnteredReason(@Nullable String reason) {
        mLastNotEnteredReason = safeReason(reason,
                "waiting_for_conditions");
    }

    protected final synchronized void setExitReason(@Nullable String reason) {
        mLastExitReason = safeReason(reason, "unknown");
        mExitReasonSetForCurrentTransition = true;
    }

    /**
     * Starts this schedule and allows it to evaluate incoming events.
     *
     * <p>Calling start while already started is a no-op.
     * </p>
     */
    public final synchronized void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        // Any timeout left over is invalidated before the state is forced to NONE; start reports
        // no transition.
        cancelTimeoutLocked();
        resetStateLocked();
        onStart();
    }

    /**
     * Stops this schedule and prevents further event evaluation.
     *
     * <p>Calls {@link #onStop()} and resets the state to NONE without running EXIT actions; a
     * transition to NONE is reported when the schedule was not already in NONE.
     * </p>
     */
    public final synchronized void stop() {
        if (!mStarted) {
            return;
        }
        // Captured before reset. The explicit reason is used only if it was set since the last
        // ENTER or exit completion. Stopping runs neither kill() nor EXIT actions.
        State stateBeforeStop = mState;
        String exitReason = mExitReasonSetForCurrentTransition
                ? mLastExitReason
                : "schedule_stopped";
        cancelTimeoutLocked();
        // Runs before the reset, so the hook still sees the pre-stop state and progress.
        onStop();
        resetStateLocked();
        mStarted = false;
        if (stateBeforeStop != State.NONE) {
            // Reported after the schedule is already NONE and marked stopped.
            notifyTransition(stateBeforeStop, State.NONE,
                    "schedule_stopped", exitReason);
        }
    }

    /**
     * Updates the enabled switch for this schedule.
     *
     * @param enabled true to allow this schedule to handle events.
     */
    public final synchronized void setEnabled(boolean enabled) {
        if (mEnabled == enabled) {
            return;
        }
        // Disabling leaves the state, progress and any pending timeout untouched; dispatch ignores
        // events until re-enabled, so a timeout firing meanwhile is consumed without being
        // handled.
        mEnabled = enabled;
        onEnabledChanged(enabled);
    }

    /**
     * Adds an incoming event to the schedule event stream.
     */
    public final synchronized void dispatch(@NonNull Event event) {
        dispatchInternal(event, false);
    }

    /**
     * Dispatches an event and returns the terminal scheduler result.
     */
    @NonNull
    public final synchronized DispatchResult dispatchForResult(@NonNull Event event) {
        return dispatchInternal(event, false);
    }

    /**
     * Prepares internal state from an event without handling it.
     *
     * <p>A prepared event can be handled afterwards through {@link #dispatchPrepared(Event)}.
     * </p>
     */
    public final synchronized void prepare(@NonNull Event event) {
        // Only onEvent runs; no state is handled and the current event is not set. Follow with
        // dispatchPrepared rather than dispatch, or onEvent sees the event twice.
        if (event == null) {
            return;
        }
        if (!isStarted() || !isEnabled()) {
            return;
        }
        onEvent(event);
    }

    public final synchronized void dispatchPrepared(@NonNull Event event) {
        dispatchInternal(event, true);
    }

    @NonNull
    public final synchronized DispatchResult dispatchPreparedForResult(@NonNull Event event) {
        return dispatchInternal(event, true);
    }

    @NonNull
    private DispatchResult dispatchInternal(@NonNull Event event, boolean alreadyPrepared) {
        if (event == null) {
            return DispatchResult.SUCC;
        }
        if (!isStarted() || !isEnabled()) {
            // A stopped or disabled schedule ignores the event without reporting a failure.
            return DispatchResult.SUCC;
        }
        // Failure is detected by comparing this counter, not the handle result, because a failing
        // action moves the schedule into EXIT and handle() can still return SUCC. Any FAIL during
        // this call makes the dispatch report FAIL, even when the EXIT it opened completes on the
        // same event. Example: counter 4 before, a RUN action fails (5), EXIT completes, the
        // result is FAIL.
        long generationBeforeDispatch = mFailureGeneration;
        try {
            mCurrentEvent = event;
            if (!alreadyPrepared) {
                // Let the schedule update its inputs from the event before handling it.
                onEvent(event);
            }
            HandleResult result = handle();
            if (mFailureGeneration != generationBeforeDispatch) {
                return DispatchResult.FAIL;
            }
            return result == HandleResult.WAIT ? DispatchResult.WAIT : DispatchResult.SUCC;
        } catch (Throwable t) {
            // An action exception fails only this dispatch.
            mFailureGeneration++;
            Log.e(TAG, "dispatch failed, schedule=" + mName + ", event=" + event, t);
            return DispatchResult.FAIL;
        } finally {
            mCurrentEvent = null;
        }
    }

    /**
     * Only one claim hook is consulted per state: the active claim outside NONE, the requested
     * claim in NONE.
     */
    @Nullable
    public final synchronized ResourceClaim getActiveResourceClaim() {
        if (mState == State.NONE) {
            return null;
        }
        return onGetActiveResourceClaim();
    }

    @Nullable
    public final synchronized ResourceClaim getRequestedResourceClaim() {
        if (mState != State.NONE) {
            return null;
        }
        return onGetRequestedResourceClaim();
    }

    /**
     * Hook called after {@link #start()} has reset the schedule to NONE.
     */
    protected void onStart() {
    }

    /**
     * Hook called from {@link #stop()} before the state is reset to NONE.
     */
    protected void onStop() {
    }

    /**
     * Hook called when the enabled switch changes.
     *
     * @param enabled New enabled state.
     */
    protected void onEnabledChanged(boolean enabled) {
    }

    /**
     * Hook called when one event starts being handled.
     *
     * @param event Received business event.
     */
    protected void onEvent(@NonNull Event event) {
    }

    /**
     * Returns the resource claim currently occupied by this schedule.
     *
     * @return Active resource claim, or null when no resource is actively occupied.
     */
    @Nullable
    protected ResourceClaim onGetActiveResourceClaim() {
        return null;
    }

    /**
     * Returns the resource claim requested by this schedule while it is in NONE.
     *
     * @return Requested resource claim, or null when no explicit claim is required.
     */
    @Nullable
    protected ResourceClaim onGetRequestedResourceClaim() {
        return null;
    }

    /**
     * Adds one action to NONE events.
     *
     * <p>NONE events check trigger conditions at idle time. If one returns
     * {@link ActionResult#FAIL}, the state enters EXIT. Null and duplicate actions are ignored.
     * </p>
     */
    protected final synchronized void addNoneAction(@Nullable Action action) {
        addActionLocked(mNoneActions, action);
    }

    /**
     * Adds one action to ENTER events.
     *
     * <p>ENTER events execute side-effect actions. Null and duplicate actions are ignored.
     * </p>
     */
    protected final synchronized void addEnterAction(@Nullable Action action) {
        addActionLocked(mEnterActions, action);
    }

    /**
     * Adds one action to RUN events.
     *
     * <p>RUN actions are executed for each event while running and killed in EXIT.
     * </p>
     */
    protected final synchronized void addRunAction(@Nullable Action action) {
        addActionLocked(mRunActions, action);
    }

    /**
     * Adds one action to EXIT events.
     *
     * <p>EXIT actions run after all run actions have been killed.
     * </p>
     */
    protected final synchronized void addExitAction(@Nullable Action action) {
        addActionLocked(mExitActions, action);
    }

    /**
     * Schedules a timeout event after delayMillis.
     *
     * @param delayMillis Delay in milliseconds before the timeout event is dispatched;
     *                    negative values are treated as 0.
     * @param timeoutReason Reason copied into the timeout event.
     */
    protected final synchronized void scheduleTimeout(long delayMillis, @Nullable String timeoutReason) {
        cancelTimeoutLocked();
        // cancelTimeoutLocked has just incremented the generation, so this value identifies this
        // timeout only; any later cancel or reschedule makes it stale.
        final long generation = mTimeoutGeneration;
        final String reason = timeoutReason;
        mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked under the lock: every cancel bumps the generation, so a callback already
                // taken off the queue before removeCallbacks still drops out here. The identity
                // check rejects it when a newer timeout was scheduled in between.
                synchronized (HstSchedule.this) {
                    if (!mStarted || generation != mTimeoutGeneration || mTimeoutRunnable != this) {
                        return;
                    }
                    mTimeoutRunnable = null;
                }
                // Dispatched outside the synchronized block, and dispatch takes the same lock
                // itself. The payload is the generation captured at scheduling, boxed as a Long.
                dispatch(Event.of(EVENT_TIMEOUT, generation, reason));
            }
        };
        // Always runs on the main looper, whatever thread scheduled it. Example: a delay of -50
        // posts with a delay of 0.
        mTimerHandler.postDelayed(mTimeoutRunnable, Math.max(0, delayMillis));
    }

    /**
     * Cancels the currently scheduled timeout and invalidates its generation.
     */
    protected final synchronized void cancelTimeout() {
        cancelTimeoutLocked();
    }

    /**
     * Checks whether a delayed timeout callback is still scheduled for diagnostics.
     *
     * @return true if a timeout runnable is pending.
     */
    public final synchronized boolean hasPendingTimeoutForDiagnostics() {
        return mTimeoutRunnable != null;
    }

    /**
     * Drives one event through every state it changes into. A handler returning SUCC with a new
     * state makes the loop run that state on the same event, so one trigger can go NONE to ENTER
     * to RUN in a single dispatch when every action succeeds. The loop is bounded because RUN
     * always returns unless it fails into EXIT, and EXIT success returns directly.
     */
    private synchronized HandleResult handle() {
        while (true) {
            State currentState = mState;
            HandleResult result = handleCurrentStateLocked();
            // After EXIT completes, the NONE actions do not see this event; the next event is the
            // first they handle.
            if (currentState == State.EXIT && result == HandleResult.SUCC) {
                // EXIT success is the only event that both completes this task and clears cross-task runtime.
                resetRuntimeLocked();
                return HandleResult.SUCC;
            }
            if (result == HandleResult.WAIT) {
                // WAIT in NONE or RUN is normal idling and is reported as SUCC; only an unfinished
                // ENTER or EXIT reports WAIT to the caller.
                return currentState == State.NONE
                        || currentState == State.RUN
                        ? HandleResult.SUCC
                        : HandleResult.WAIT;
            }
            if (currentState == mState) {
                // No state change: this event is consumed; otherwise the new state handles it too.
                return HandleResult.SUCC;
            }
        }
    }

    /**
     * Actively kills a non-NONE schedule and enters the EXIT task.
     *
     * <p>Moves the schedule to EXIT and handles it: all running actions are killed first, where WAIT
     * leaves the exit unfinished, then the exit actions are executed.
     * </p>
     */
    public final synchronized HandleResult kill() {
        // Unlike dispatch, this does not check started or enabled. Outside a dispatch, actions run
        // here receive a null event.
        if (mState == State.NONE) {
            cancelTimeoutLocked();
            return HandleResult.SUCC;
        }
        cancelTimeoutLocked();
        // Set through setExitReason so the reason counts as explicit; stop() during an unfinished
        // exit then reports it instead of schedule_stopped.
        setExitReason("scene_switch_or_hst_exit");
        setTransitionReason("releasing_for_scene_switch_or_hst_exit");

        State stateBeforeExit = mState;
        // When already in EXIT the state does not change and no transition is reported. Exit
        // progress already recorded is kept.
        mState = State.EXIT;
        notifyTransition(stateBeforeExit, State.EXIT, mTransitionReason, mLastExitReason);
        // May return WAIT; the exit then continues on later dispatched events.
        return handle();
    }

    /**
     * Transitions the schedule into ENTER using the default reason.
     *
     * <p>Entry success drives the task into RUN; entry failure drives it into EXIT.
     * </p>
     */
    protected final synchronized void transitionToEnter() {
        transitionToEnter("applying_strategy");
    }

    /**
     * Transitions the schedule into ENTER with an explicit reason.
     *
     * <p>Entry success drives the task into RUN; entry failure drives it into EXIT. Progress of
     * ENTER actions is cleared unless the schedule is already in ENTER.
     * </p>
     *
     * @param reason Transition reason for diagnostics.
     */
    protected final synchronized void transitionToEnter(@Nullable String reason) {
        // Entering again while already in ENTER keeps the completed actions; from any other state
        // ENTER starts over. Clears the explicit exit flag and the recorded not-entered reason. A
        // pending timeout is left running.
        State oldState = mState;
        if (oldState != State.ENTER) {
            mSuccEnterActions.clear();
        }
        mExitReasonSetForCurrentTransition = false;
        mLastNotEnteredReason = "none";
        mTransitionReason = safeReason(reason,
                "applying_strategy");
        mState = State.ENTER;
        notifyTransition(oldState, State.ENTER, mTransitionReason, mLastExitReason);
    }

    /**
     * Transitions the schedule into RUN.
     *
     * <p>RUN stays in RUN; run failure drives it into EXIT.
     * </p>
     */
    protected final synchronized void transitionToRun() {
        State oldState = mState;
        mTransitionReason = "strategy_running";
        mState = State.RUN;
        notifyTransition(oldState, State.RUN, mTransitionReason, mLastExitReason);
    }

    /**
     * Transitions the schedule into EXIT and records the current failure point as the exit reason,
     * unless an exit reason was already set.
     *
     * <p>Entering EXIT from another state clears the progress of exit actions.
     * </p>
     */
    protected final synchronized void transitionToExit() {
        // The derived exit reason is trigger_action_failed from NONE, enter_action_failed from
        // ENTER, and run_condition_failed from RUN or EXIT. A reason set through setExitReason
        // since the last ENTER or exit completion wins. Any pending timeout is invalidated.
        State oldState = mState;
        if (oldState != State.EXIT) {
            // Explicit transition to EXIT marks a new exit event stream and clears the previous run's exit progress.
            mSuccExitActions.clear();
        }
        if (!mExitReasonSetForCurrentTransition) {
            mLastExitReason = oldState == State.NONE
                    ? "trigger_action_failed"
                    : oldState == State.ENTER
                    ? "enter_action_failed"
                    : "run_condition_failed";
        }
        mTransitionReason = "releasing_strategy";
        cancelTimeoutLocked();
        mState = State.EXIT;
        notifyTransition(oldState, State.EXIT, mTransitionReason, mLastExitReason);
    }

    /**
     * Duplicates are found with equals(). Execution follows registration order. Adding to a list
     * from inside one of its own actions while it is being iterated makes the next iteration step
     * throw ConcurrentModificationException.
     */
    private void addActionLocked(@NonNull List<Action> actions, @Nullable Action action) {
        if (action == null || actions.contains(action)) {
            return;
        }
        actions.add(action);
    }

    /**
     * Handles one event according to the current state and returns whether the stream should wait.
     *
     * <p>Action failure drives the schedule into EXIT; EXIT completion returns to NONE under the lock.
     * </p>
     */
    private HandleResult handleCurrentStateLocked() {
        switch (mState) {
            case NONE:
                return handleNoneLocked();
            case ENTER:
                return handleEnterLocked();
            case RUN:
                return handleRunLocked();
            case EXIT:
                return handleExitLocked();
            default:
                return HandleResult.WAIT;
        }
    }

    private HandleResult handleNoneLocked() {
        boolean noneExecuted = true;
        // All NONE actions run on every idle event, even after one has called transitionToEnter;
        // only FAIL stops the loop.
        for (Action action : mNoneActions) {
            ActionResult result = action.execute(mCurrentEvent);
            if (result == ActionResult.FAIL) {
                // Record the failure before opening EXIT.
                mFailureGeneration++;
                // EXIT still calls kill() on every run action, although RUN was never entered.
                transitionToExit();
                return HandleResult.SUCC;
            }
            if (result == ActionResult.SUCC) {
                noneExecuted = false;
            }
        }
        // WAIT only when no NONE action returned SUCC, including an empty list. handle() then ends
        // the event without looking at the state again, so a NONE action that calls
        // transitionToEnter must return SUCC for ENTER to run on this same event.
        return noneExecuted ? HandleResult.WAIT : HandleResult.SUCC;
    }

    /**
     * ENTER resumes where it stopped: actions that returned SUCC on earlier events are skipped.
     * That progress is kept while in ENTER and cleared on entering ENTER from another state, on
     * ENTER completion and on EXIT completion.
     */
    private HandleResult handleEnterLocked() {
        for (Action action : mEnterActions) {
            if (mSuccEnterActions.containsKey(action)) {
                continue;
            }
            ActionResult result = action.execute(mCurrentEvent);
            if (result == ActionResult.WAIT) {
                // Resume from this action on the next event; completed actions are skipped.
                mTransitionReason = "waiting_for_enter_completion";
                return HandleResult.WAIT;
            }
            if (result == ActionResult.FAIL) {
                // Record the failure before opening EXIT.
                mFailureGeneration++;
                if (!mExitReasonSetForCurrentTransition) {
                    mLastExitReason = "enter_action_failed";
                }
                transitionToExit();
                return HandleResult.SUCC;
            }
            mSuccEnterActions.put(action, Boolean.TRUE);
        }
        // Cleared before RUN so the next ENTER starts from the first action. Returning SUCC with
        // the new state makes handle() run RUN on this same event.
        mSuccEnterActions.clear();
        transitionToRun();
        return HandleResult.SUCC;
    }

    private HandleResult handleRunLocked() {
        for (Action action : mRunActions) {
            ActionResult result = action.execute(mCurrentEvent);
            if (result == ActionResult.WAIT) {
                // Later run actions are skipped for this event.
                return HandleResult.WAIT;
            }
            if (result == ActionResult.FAIL) {
                // Record the failure before opening EXIT.
                mFailureGeneration++;
                if (!mExitReasonSetForCurrentTransition) {
                    mLastExitReason = "run_condition_failed";
                }
                transitionToExit();
                return HandleResult.SUCC;
            }
        }
        // Every event runs all run actions again from the first; RUN ends the event unless an
        // action fails.
        return HandleResult.WAIT;
    }

    private HandleResult handleExitLocked() {
        // Every pass through EXIT, including retries after WAIT or a failed exit action, calls
        // kill() on all run actions again, so kill() must tolerate repeated calls. Only WAIT holds
        // the exit; FAIL from kill() is treated like SUCC.
        for (Action action : mRunActions) {
            // First kill all running actions; if any returns WAIT, the entire exit is unfinished and does not execute specific exit actions.
            if (action.kill() == ActionResult.WAIT) {
                mTransitionReason = "waiting_for_exit_completion";
                return HandleResult.WAIT;
            }
        }
        for (Action action : mExitActions) {
            if (mSuccExitActions.containsKey(action)) {
                continue;
            }
            ActionResult result = action.execute(mCurrentEvent);
            if (result == ActionResult.WAIT) {
                return HandleResult.WAIT;
            }
            // The failed action is not marked done, so it runs again on the next event; the
            // counter bump makes this dispatch report FAIL while the state stays EXIT.
            if (result == ActionResult.FAIL) {
                // After exit failure, wait and retry on the next event.
                mFailureGeneration++;
                mTransitionReason = "exit_action_failed_waiting_retry";
                return HandleResult.WAIT;
            }
            mSuccExitActions.put(action, Boolean.TRUE);
        }
        State oldState = mState;
        String finishedExitReason = mLastExitReason;
        // Exit completed: return to NONE under the lock.
        mState = State.NONE;
        // EXIT progress is not cleared here; handle() clears it after this returns SUCC.
        mTransitionReason = "none";
        mExitReasonSetForCurrentTransition = false;
        cancelTimeoutLocked();
        notifyTransition(oldState, State.NONE,
                "exit_completed", finishedExitReason);
        return HandleResult.SUCC;
    }

    private void resetStateLocked() {
        // Cross-task runtime is only cleared from terminal paths such as NONE reset or EXIT success.
        mState = State.NONE;
        resetRuntimeLocked();
    }

    /**
     * Clears persisted runtime fields produced by the previous event stream.
     */
    private void resetRuntimeLocked() {
        mSuccEnterActions.clear();
        mSuccExitActions.clear();
    }

    @NonNull
    private static String safeReason(@Nullable String reason, @NonNull String fallback) {
        // A whitespace-only reason counts as missing; any other value is kept unchanged,
        // surrounding whitespace included.
        return reason == null || reason.trim().isEmpty() ? fallback : reason;
    }

    private void notifyTransition(
            @NonNull State oldState,
            @NonNull State newState,
            @Nullable String newReason,
            @Nullable String exitReason) {
        // Same-state calls are not reported. All listeners of one transition get the same
        // timestamps. They run on the calling thread while this schedule's monitor is held; one
        // listener's exception is logged and the rest still run.
        if (oldState == newState || sTransitionListeners.isEmpty()) {
            return;
        }
        long timestampMillis = System.currentTimeMillis();
        long elapsedRealtimeMillis = SystemClock.elapsedRealtime();
        for (TransitionListener listener : sTransitionListeners) {
            try {
                listener.onScheduleTransition(
                        mName,
                        oldState.name(),
                        newState.name(),
                        safeReason(newReason,
                                "none"),
                        safeReason(exitReason,
                                "unknown"),
                        timestampMillis,
                        elapsedRealtimeMillis);
            } catch (Throwable t) {
                Log.e(TAG, "transition listener failed, schedule=" + mName
                        + ", from=" + oldState + ", to=" + newState, t);
            }
        }
    }

    /**
     * Bumped even when nothing is pending, so a callback racing with this cancel fails its
     * generation check.
     */
    private void cancelTimeoutLocked() {
        mTimeoutGeneration++;
        if (mTimeoutRunnable != null) {
            mTimerHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutRunnable = null;
        }
    }

    private enum State {
        NONE, ENTER, RUN, EXIT
    }

    /** Immutable diagnostics snapshot for a schedule. */
    public static final class Diagnostics {
        public final String name;
        public final String state;
        public final boolean started;
        public final boolean enabled;
        public final String notEnteredReason;
        public final String transitionReason;
        public final String exitReason;

        private Diagnostics(@NonNull String name,
                            @NonNull String state,
                            boolean started,
                            boolean enabled,
                            @NonNull String notEnteredReason,
                            @NonNull String transitionReason,
                            @NonNull String exitReason) {
            this.name = name;
            this.state = state;
            this.started = started;
            this.enabled = enabled;
            this.notEnteredReason = notEnteredReason;
            this.transitionReason = transitionReason;
            this.exitReason = exitReason;
        }
    }

    /**
     * Immutable event value passed through the schedule event stream.
     *
     * <p>type is the business event type; payload carries field data required by this event; reason
     * records the event source or explanation.
     * </p>
     */
    public static final class Event {
        private final int mType;
        private final Object mPayload;
        private final String mReason;

        /**
         * Creates an event without payload or reason.
         *
         * @param type Business event type.
         * @return Immutable event.
         */
        @NonNull
        public static Event of(int type) {
            return new Event(type, null, null);
        }

        /**
         * Creates an event with payload fields and a reason.
         *
         * @param type Business event type.
         * @param payload Type-related data. Nullable.
         * @param reason Event source or explanation. Nullable.
         * @return Immutable event.
         */
        @NonNull
        public static Event of(int type, @Nullable Object payload, @Nullable String reason) {
            return new Event(type, payload, reason);
        }

        private Event(int type, @Nullable Object payload, @Nullable String reason) {
            this.mType = type;
            this.mPayload = payload;
            this.mReason = reason;
        }

        public int getType() {
            return mType;
        }

        @Nullable
        public Object getPayload() {
            return mPayload;
        }

        @Nullable
        public String getReason() {
            return mReason;
        }

        @Override
        public String toString() {
            return "Event{" +
                    "type=" + mType +
                    ", payload=" + mPayload +
                    ", reason='" + mReason + '\'' +
                    '}';
        }
    }
}
