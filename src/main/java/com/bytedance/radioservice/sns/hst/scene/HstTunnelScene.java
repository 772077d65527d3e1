/*
 * Wraps a single TunnelFastFadeEscapeStrategy in one scene schedule and moves the scene to run on
 * event types 1 and 6. Its run action dispatches the child whenever the child is started and
 * always reports SUCC, with no transition gating or arbitration. onStop stops the child before
 * releasing leftover controller state.
 */
package com.bytedance.radioservice.sns.hst.scene;

import com.bytedance.radioservice.sns.RadioServiceContextManager;
import com.bytedance.radioservice.sns.hst.schedule.HstSchedule;
import com.bytedance.radioservice.sns.hst.strategy.TunnelFastFadeEscapeStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HstTunnelScene extends HstSchedule {

    private final CopyOnWriteArrayList<HstSchedule> mStrategies = new CopyOnWriteArrayList<>();

    public HstTunnelScene(RadioServiceContextManager contextManager) {
        super("HstTunnelScene");

        addStrategy(new TunnelFastFadeEscapeStrategy(contextManager));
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
        // Runs only after the child has stopped, so its leftover configs are released under this
        // scene's name.
        HstSceneCleanup.releaseResidualConfigs(getName());
    }

    @Override
    protected void onEvent(Event event) {
        int eventType = event.getType();
        // All other event types leave the scene's state unchanged.
        if (eventType != 1 && eventType != 6) {
            return;
        }
        transitionToRun();
    }

    @Override
    public String getDiagnosticsSummary() {
        // Gives the base summary followed by the child's summary, comma-separated.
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
     * Static because, unlike the other scenes, it reads no state from the outer scene.
     */
    private static final class StrategyRunAction implements Action {
        private final HstSchedule mStrategy;

        StrategyRunAction(HstSchedule strategy) {
            mStrategy = strategy;
        }

        @Override
        public ActionResult execute(Event event) {
            // The result is SUCC whether or not the child was dispatched, even when the child
            // enters a transition.
            if (mStrategy.isStarted()) {
                mStrategy.dispatch(event);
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
