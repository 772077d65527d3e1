/*
 * Feeds one carrier traffic SMS while no query of ours is pending, and checks that it is not
 * intercepted. The test also checks that the RESPONSE broadcast carries the used and remaining
 * amounts as written in the body, plus subscription id 1.
 */
package com.android.internal.telephony.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataTrafficQueryTest {

    private static final String RESPONSE = "com.android.internal.telephony.sms.TRAFFIC_QUERY_RESPONSE";

    @Test
    public void carrierReplyIsParsedAndBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        DataTrafficQuery query = DataTrafficQuery.getInstance(app);

        String body = "尊敬的客户，您当月常用流量已用1.5G，\n套餐内可用18.5G。";
        // No query of ours is pending, so the reply is parsed and reported but not swallowed.
        assertFalse(query.shouldInterceptDataTrafficSms("10086", body, 1));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Takes the last RESPONSE intent; orElseThrow fails the test when none was sent.
        Intent reply = sent.stream().filter(i -> RESPONSE.equals(i.getAction()))
                .reduce((a, b) -> b).orElseThrow(AssertionError::new);
        assertEquals("1.5G", reply.getStringExtra("usedTraffic"));
        assertEquals("18.5G", reply.getStringExtra("remainingTraffic"));
        assertEquals(1, reply.getIntExtra("subId", -1));
    }
}
