/*
 * Runs five HST strategies as child schedules of one scene and arbitrates their resource claims
 * before each event is dispatched to them. The constructor wraps each child in a StrategyRunAction
 * registered with the base schedule. onStart and onStop fan out to the children, and onStop then
 * releases leftover controller state. For each event other than type 1, onEvent prepares every
 * started child, kills children whose active claims lose a conflict, and records every loser in
 * mBlockedStrategies. The run actions read that map and mChildrenPrepared, so arbitration for an
 * event must finish before its actions execute.
 */
package com.bytedance.radioservice.sns.hst.scene;

import com.bytedance.radioservice.sns.RadioServiceContextManager;
import com.bytedance.radioservice.sns.hst.schedule.HstSchedule;
import com.bytedance.radioservice.sns.hst.strategy.HighRatRetentionStrategy;
import com.bytedance.radioservice.sns.hst.strategy.HstNrFrequencySwitchCarrierPolicy;
import com.bytedance.radioservice.sns.hst.strategy.L2NrFastReturnStrategy;
import com.bytedance.radioservice.sns.hst.strategy.QoeDrivenHighRatEscapeStrategy;
import com.bytedance.radioservice.sns.hst.strategy.ScellFrequencySwapStrategy;
import com.bytedance.radioservice.sns.hst.strategy.ServiceFrequencyRetentionStrategy;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HstRunScene extends HstSchedule {

    /**
     * Children in insertion order; this order sets the run-action order, the diagnostics order and
     * which child wins a priority tie.
     */
    private final CopyOnWriteArrayList<HstSchedule> mStrategies = new CopyOnWriteArrayList<>();
    // 事件内仲裁结果；下一次事件前清空
    private final IdentityHashMap<HstSchedule, Boolean> mBlockedStrategies =
            new IdentityHashMap<HstSchedule, Boolean>();
    // 本轮事件是否已完成子策略 prepare；决定使用哪种分发方式
    private boolean mChildrenPrepared;

    public HstRunScene(RadioServiceContextManager contextManager) {
        // When the caller gives no carrier policy, one built with a null argument is used.
        this(contextManager, new HstNrFrequencySwitchCarrierPolicy(null));
    }

    public HstRunScene(RadioServiceContextManager contextManager, HstNrFrequencySwitchCarrierPolicy nrCarrierPolicy) {
        super("HstRunScene");

        // L2NrFastReturnStrategy 依赖换频策略实例
        ScellFrequencySwapStrategy p1FrequencySwapStrategy =
                new ScellFrequencySwapStrategy(contextManager, nrCarrierPolicy);
        // Added first so it comes first in every loop. The same instance is handed to
        // L2NrFastReturnStrategy below, so both work on one swap strategy.
        addStrategy(p1FrequencySwapStrategy);
        addStrategy(new L2NrFastReturnStrategy(contextManager, p1FrequencySwapStrategy));
        addStrategy(new QoeDrivenHighRatEscapeStrategy(contextManager));
        addStrategy(new HighRatRetentionStrategy(contextManager));
        addStrategy(new ServiceFrequencyRetentionStrategy(contextManager));
    }

    /**
     * Null strategies are skipped; otherwise the child is kept in mStrategies and gets its own run
     * action.
     */
    private void addStrategy(HstSchedule strategy) {
        if (strategy != null) {
            mStrategies.addIfAbsent(strategy);
            addRunAction(new StrategyRunAction(strategy));
        }
    }

    @Override
    protected void onStart() {
        for (HstSchedule strategy : mStrategies) {
            strategy.start();
        }
    }

    @Override
    protected void onStop() {
        for (HstSchedule strategy : mStrategies) {
            strategy.stop();
        }
        // Runs only after every child has stopped, so leftover configs are released under this
        // scene's name.
        HstSceneCleanup.releaseResidualConfigs(getName());
    }

    @Override
    protected void onEvent(Event event) {
        // Reset on each event so blocks and the prepared flag from the previous event never carry
        // into this one.
        mBlockedStrategies.clear();
        mChildrenPrepared = false;
        // A type-1 event only moves the scene to run and prepares no children. mChildrenPrepared
        // stays false, so run actions use dispatchForResult.
        if (event.getType() == 1) {
            transitionToRun();
            return;
        }
        prepareAndArbitrate(event);
    }

    /**
     * Arbitration has two phases. First, the active claims of started children are reconciled.
     * Then, in list order, each requested claim is granted or blocked against active claims and
     * against requests already accepted this round.
     */
    private void prepareAndArbitrate(Event event) {
        // 收集已启动策略当前占用的资源
        ActiveResourceSnapshot activeSnapshot = new ActiveResourceSnapshot();
        // 本轮已接受的资源请求
        List<ActiveResource> reserved = new ArrayList<ActiveResource>();
        for (HstSchedule strategy : mStrategies) {
            if (strategy != null && strategy.isStarted()) {
                strategy.prepare(event);
                // The snapshot drops a child that has no active claim.
                activeSnapshot.add(strategy, strategy.getActiveResourceClaim());
            }
        }

        // Set before any dispatch, so for this event the run actions call
        // dispatchPreparedForResult.
        mChildrenPrepared = true;
        resolveExistingActiveConflicts(activeSnapshot);

        for (HstSchedule strategy : mStrategies) {
            // Every non-null child is asked for a requested claim, not only started ones; a null
            // claim means no request this round.
            HstSchedule.ResourceClaim claim = strategy == null ? null : strategy.getRequestedResourceClaim();
            if (claim == null) {
                continue;
            }

            List<ActiveResource> activeConflicts = activeSnapshot.conflicts(strategy, claim);
            if (!activeConflicts.isEmpty()) {
                // A request that collides with another child's active claim is refused this round
                // even when it outranks that claim. Each outranked holder is also killed and
                // blocked: a priority-3 request against a priority-2 holder kills the holder and
                // blocks both.
                mBlockedStrategies.put(strategy, Boolean.TRUE);
                for (ActiveResource active : activeConflicts) {
                    if (claim.priority > active.claim.priority) {
                        active.strategy.kill();
                        mBlockedStrategies.put(active.strategy, Boolean.TRUE);
                    }
                }
                continue;
            }

            // With no active conflict, the request competes with the requests already accepted
            // this round.
            ActiveResource reservedConflict = findConflictingRequest(reserved, strategy, claim);
            if (reservedConflict == null) {
                reserved.add(new ActiveResource(strategy, claim));
                continue;
            }
            // A strictly higher priority replaces the earlier reservation, and on a tie the
            // earlier child keeps it. For example, a priority-2 request against a reserved
            // priority-1 request blocks the reserved child and takes its place.
            if (claim.priority > reservedConflict.claim.priority) {
                mBlockedStrategies.put(reservedConflict.strategy, Boolean.TRUE);
                reserved.remove(reservedConflict);
                reserved.add(new ActiveResource(strategy, claim));
            } else {
                mBlockedStrategies.put(strategy, Boolean.TRUE);
            }
        }
    }

    // 收敛已经 active 的冲突资源，优先级较低者被终止。
    private void resolveExistingActiveConflicts(ActiveResourceSnapshot snapshot) {
        // Each pair is compared once, and children already blocked are skipped on either side.
        for (int i = 0; i < snapshot.resources.size(); i++) {
            ActiveResource first = snapshot.resources.get(i);
            if (mBlockedStrategies.containsKey(first.strategy)) {
                continue;
            }
            for (int j = i + 1; j < snapshot.resources.size(); j++) {
                ActiveResource second = snapshot.resources.get(j);
                if (mBlockedStrategies.containsKey(second.strategy)) {
                    continue;
                }
                if (!first.claim.conflictsWith(second.claim)) {
                    continue;
                }
                // On equal priority the later child in the list loses.
                ActiveResource loser = second.claim.priority > first.claim.priority ? first : second;
                loser.strategy.kill();
                mBlockedStrategies.put(loser.strategy, Boolean.TRUE);
                // Once first is killed it has nothing left to lose, so the inner scan stops and
                // moves to the next entry.
                if (loser == first) {
                    break;
                }
            }
        }
    }

    /**
     * Returns the first accepted request from another child whose claim conflicts, or null when
     * none does.
     */
    private ActiveResource findConflictingRequest(
            List<ActiveResource> requests,
            HstSchedule self,
            HstSchedule.ResourceClaim claim) {
        for (ActiveResource request : requests) {
            if (request.strategy == self) {
                continue;
            }
            if (claim.conflictsWith(request.claim)) {
                return request;
            }
        }
        return null;
    }

    @Override
    public String getDiagnosticsSummary() {
        // Gives the base summary followed by each child's summary, comma-separated, e.g. base,a,b
        // for two children.
        StringBuilder summary = new StringBuilder(super.getDiagnosticsSummary());
        for (HstSchedule strategy : mStrategies) {
            summary.append(',').append(strategy.getDiagnosticsSummary());
        }
        return summary.toString();
    }

    @Override
    public List<Diagnostics> getStrategyDiagnostics() {
        // One entry per non-null child, in list order.
        List<Diagnostics> result = new ArrayList<Diagnostics>();
        for (HstSchedule strategy : mStrategies) {
            if (strategy != null) {
                result.add(strategy.getDiagnostics());
            }
        }
        return result;
    }

    /**
     * Returns the first child in list order that reports being in transition, or null.
     */
    private HstSchedule findTransitionStrategy() {
        for (HstSchedule strategy : mStrategies) {
            if (strategy != null && strategy.isInTransition()) {
                return strategy;
            }
        }
        return null;
    }

    /**
     * Adapts one child to the base schedule's Action. It reads the outer scene's block map and
     * prepared flag, so it depends on onEvent having run for the current event.
     */
    private final class StrategyRunAction implements Action {
        private final HstSchedule mStrategy;

        StrategyRunAction(HstSchedule strategy) {
            mStrategy = strategy;
        }

        @Override
        public ActionResult execute(Event event) {
            // A child is not dispatched, and reports SUCC, when it is stopped, blocked this round,
            // or waiting on another child's transition.
            if (!mStrategy.isStarted()) {
                return ActionResult.SUCC;
            }
            if (mBlockedStrategies.containsKey(mStrategy)) {
                return ActionResult.SUCC;
            }

            // While one child is in transition, only that child is dispatched.
            HstSchedule transitionStrategy = findTransitionStrategy();
            if (transitionStrategy != null && transitionStrategy != mStrategy) {
                return ActionResult.SUCC;
            }

            DispatchResult dispatchResult = mChildrenPrepared
                    ? mStrategy.dispatchPreparedForResult(event)
                    : mStrategy.dispatchForResult(event);
            // FAIL, WAIT, or the child still being in transition after dispatch all map to WAIT;
            // any other result maps to SUCC.
            if (dispatchResult == DispatchResult.FAIL || dispatchResult == DispatchResult.WAIT
                    || mStrategy.isInTransition()) {
                return ActionResult.WAIT;
            }
            return ActionResult.SUCC;
        }

        @Override
        public ActionResult kill() {
            // Only a WAIT from the child's kill becomes WAIT; any other result becomes SUCC.
            ActionResult killResult = mStrategy.kill() == HandleResult.WAIT
                    ? ActionResult.WAIT
                    : ActionResult.SUCC;
            return killResult;
        }
    }

    /**
     * Pairs a child with one of its claims; arbitration compares children by reference with ==.
     */
    private static final class ActiveResource {
        final HstSchedule strategy;
        final HstSchedule.ResourceClaim claim;

        ActiveResource(HstSchedule strategy, HstSchedule.ResourceClaim claim) {
            this.strategy = strategy;
            this.claim = claim;
        }
    }

    // 事件内临时活动资源集合，用于本轮仲裁。
    private static final class ActiveResourceSnapshot {
        final List<ActiveResource> resources = new ArrayList<ActiveResource>();

        void add(HstSchedule strategy, HstSchedule.ResourceClaim claim) {
            if (strategy == null || claim == null) {
                return;
            }
            resources.add(new ActiveResource(strategy, claim));
        }

        /**
         * Skips the caller's own active claim, so a child is never blocked by a resource it
         * already holds.
         */
        List<ActiveResource> conflicts(HstSchedule self, HstSchedule.ResourceClaim claim) {
            List<ActiveResource> result = new ArrayList<ActiveResource>();
            for (ActiveResource resource : resources) {
                if (resource.strategy == self) {
                    continue;
                }
                if (claim.conflictsWith(resource.claim)) {
                    result.add(resource);
                }
            }
            return result;
        }
    }
}
