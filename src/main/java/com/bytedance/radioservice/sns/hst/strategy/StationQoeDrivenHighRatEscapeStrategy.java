/*
 * A QoeDrivenHighRatEscapeStrategy under its own name that changes one decision: the LTE run
 * should exit when the LTE primary cell's RAT evaluation is bad or isLteLowSignal reports low
 * signal.
 */
package com.bytedance.radioservice.sns.hst.strategy;

import com.bytedance.radioservice.sns.RadioServiceContextManager;
import com.bytedance.radioservice.sns.RadioServiceContextManager.HstContext.PcellInfo;

public final class StationQoeDrivenHighRatEscapeStrategy extends QoeDrivenHighRatEscapeStrategy {
    public StationQoeDrivenHighRatEscapeStrategy(RadioServiceContextManager contextManager) {
        super(contextManager, "StationQoeDrivenHighRatEscapeStrategy");
    }

    @Override
    protected boolean shouldExitRunOnLte(PcellInfo ltePcell, long nowMillis) {
        return isBad(ltePcell.ratServiceEvaluation) || isLteLowSignal(ltePcell);
    }
}
