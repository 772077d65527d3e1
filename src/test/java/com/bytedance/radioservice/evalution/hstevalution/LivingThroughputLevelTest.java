package com.bytedance.radioservice.evalution.hstevalution;

import static org.junit.Assert.assertEquals;

import com.bytedance.radioservice.sns.RadioCellInfo;
import com.bytedance.radioservice.sns.RadioServiceContextManager.HstContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivingThroughputLevelTest {

    @Test
    public void aLongStayWithOnlyLowThroughputSamplesIsBad() {
        HstContext context = new HstContext();
        RadioCellInfo info = new RadioCellInfo(null, null);
        info.setRatType(6);
        info.setFreq(627264);
        info.setPci(10);
        info.setCellId(1234L);
        info.setRsrp(-90);
        info.setSnr(10);
        info.setOperatorNumeric("46000");
        long now = System.currentTimeMillis();
        // A 10 s stay: long enough for the low-throughput check, too short for the residence
        // guard, so only that check can make the level BAD.
        context.updatePcell(info, now - 10_000L);
        // One sample a second, all below the 100 kbps limit, none on the window's edges.
        for (long t = now - 9_500L; t < now; t += 1_000L) {
            context.updatePcellThroughput(50L, 0, t, t);
        }
        assertEquals(LivingThroughputLevel.LEVEL_BAD,
                new LivingThroughputLevel().getFreqThroughputLevel(context, now));
    }
}
