/*
 * Groups two station strategies under one scene schedule, each wrapped in a StrategyRunAction
 * registered with the base schedule. The scene enters run only on event types 1 and 5. It does no
 * resource arbitration: each action just dispatches its started child unless another child is in
 * transition. onStart and onStop fan out to the children, and onStop then releases leftover
 * controller state under the scene name.
 */
package com.bytedance.radioservice.sns.hst.scene;

import com.bytedance.radioservice.sns.RadioServiceContextManager;
import com.bytedance.radioservice.sns.hst.schedule.HstSchedule;
import com.bytedance.radioservice.sns.hst.strategy.HstNrFrequencySwitchCarrierPolicy;
import com.bytedance.radioservice.sns.hst.strategy.StationNonHstFrequencyEscapeStrategy;
import com.bytedance.radioservice.sns.hst.strategy.StationQoeDrivenHighRatEscapeStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HstStationScene extends HstSchedule {

    private final CopyOnWriteArrayList<HstSchedule> mStrategies = new CopyOnWriteArrayList<>();

    public HstStationScene(RadioServiceContextManager contextManager) {
        // When the caller gives no carrier policy, one built with a null argument is used.
        this(contextManager, new HstNrFrequencySwitchCarrierPolicy(null));
    }

    public HstStationScene(RadioServiceContextManager contextManager, HstNrFrequencySwitchCarrierPolicy nrCarrierPolicy) {
        super("HstStationScene");

        // Insertion order decides which child comes first in dispatch and in the transition
        // lookup.
        addStrategy(new StationQoeDrivenHighRatEscapeStrategy(contextManager));
        addStrategy(new StationNonHstFrequencyEscapeStrategy(contextManager, nrCarrierPolicy));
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
        // Runs only after every child has stopped.
        HstSceneCleanup.releaseResidualConfigs(getName());
    }

    @Override
    protected void onEvent(Event event) {
        int eventType = event.getType();
        // All other event types leave the scene's state unchanged.
        if (eventType != 1 && eventType != 5) {
            return;
        }
        transitionToRun();
    }

    @Override
    public String getDiagnosticsSummary() {
        // Gives the base summary followed by each child's summary, comma-separated.
        StringBuilder summary = new StringBuilder(super.getDiagnosticsSummary());
        for (HstSchedule strategy : mStrategies) {
            summary.append(',').append(strategy.getDiagnosticsSummary());
        }
        return summary.toString();
    }

    @Override
    public List<Diagnostics> getStrategyDiagnostics() {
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

    private final class StrategyRunAction implements Action {
        private final HstSchedule mStrategy;

        StrategyRunAction(HstSchedule strategy) {
            mStrategy = strategy;
        }

        @Override
        public ActionResult execute(Event event) {
            if (!mStrategy.isStarted()) {
                return ActionResult.SUCC;
            }

            // While one child is in transition, the others are skipped and report SUCC.
            HstSchedule transitionStrategy = findTransitionStrategy();
            if (transitionStrategy != null && transitionStrategy != mStrategy) {
                return ActionResult.SUCC;
            }

            // Dispatches without a prepare phase, because this scene keeps no prepared flag.
            mStrategy.dispatch(event);
            if (mStrategy.isInTransition()) {
                return ActionResult.WAIT;
            }
            return ActionResult.SUCC;
        }

        @Override
        public ActionResult kill() {
            // Only a WAIT from the child's kill becomes WAIT; any other result becomes SUCC.
            ActionResult killResult = mStrategy.kill() == HandleResult.WAIT
                    ? ActionResult.WAIT : ActionResult.SUCC;
            return killResult;
        }
    }
}
