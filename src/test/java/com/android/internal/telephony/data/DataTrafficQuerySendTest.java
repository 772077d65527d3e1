/*
 * Drives DataTrafficQuery end to end on the query side. setUp aligns the fake clock with real time
 * and clears the singleton. It installs a mocked SmsController behind PhoneFactory's statics and
 * gives subscription 1 a TelephonyManager with a SIM operator. The test broadcasts a query and
 * waits for the SMS send and the saved daily count. It then feeds the carrier reply so it is
 * intercepted. A second query must be answered from the cache, with no further SMS.
 */
package com.android.internal.telephony.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.ProxyController;
import com.android.internal.telephony.SmsController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The query side of the data-traffic job; DataTrafficQueryTest covers a reply on its own. */
@RunWith(RobolectricTestRunner.class)
public class DataTrafficQuerySendTest {
    private static final String QUERY = "com.android.internal.telephony.sms.TRAFFIC_QUERY";
    private static final String RESPONSE =
            "com.android.internal.telephony.sms.TRAFFIC_QUERY_RESPONSE";

    private Application mApp;
    private SmsController mSms;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The cache mixes the clock with Calendar dates, so the host clock shows the real time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ReflectionHelpers.setStaticField(DataTrafficQuery.class, "mInstance", null);
        // The phone process has made its default phones.
        mSms = mock(SmsController.class);
        ProxyController proxy = mock(ProxyController.class);
        when(proxy.getSmsController()).thenReturn(mSms);
        // PhoneFactory hands out the SmsController through the ProxyController, so the mock is
        // reached through this static.
        ReflectionHelpers.setStaticField(PhoneFactory.class, "sProxyController", proxy);
        ReflectionHelpers.setStaticField(PhoneFactory.class, "sMadeDefaults", true);
        TelephonyManager tm = mApp.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimOperator("46000");
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(DataTrafficQuery.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PhoneFactory.class, "sMadeDefaults", false);
        ReflectionHelpers.setStaticField(PhoneFactory.class, "sProxyController", null);
    }

    /**
     * Counts every RESPONSE broadcast the application has sent so far. The value is cumulative, so
     * later checks compare against earlier totals.
     */
    private long responses() {
        return shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> RESPONSE.equals(i.getAction())).count();
    }

    @Test
    public void queryBroadcastSendsCarrierSmsThenAnswersFromCache() throws Exception {
        DataTrafficQuery query = DataTrafficQuery.getInstance(mApp);
        mApp.sendBroadcast(new Intent(QUERY).putExtra("subId", 1));
        shadowOf(Looper.getMainLooper()).idle();
        // The timeout lets the send finish off the main thread; all null and false arguments must
        // match exactly.
        verify(mSms, timeout(5000)).sendTextForSubscriber(eq(1), isNull(), isNull(),
                eq("10086"), isNull(), eq("CXLL"), isNull(), isNull(), eq(false), eq(0L),
                eq(false), eq(false));
        // The query count is written right after the send.
        for (int i = 0; i < 100 && mApp.getSharedPreferences("data_traffic_query", 0)
                .getInt("query_count_today_1", 0) == 0; i++) {
            Thread.sleep(20);
        }

        // The carrier's reply to our own query is swallowed.
        assertTrue(query.shouldInterceptDataTrafficSms("10086",
                "您当月常用流量已用2.0G，套餐内可用8.0G。", 1));
        // By this point two RESPONSE broadcasts exist in total.
        assertEquals(2, responses());

        // A second request is answered from the saved reply without another SMS.
        mApp.sendBroadcast(new Intent(QUERY).putExtra("subId", 1));
        shadowOf(Looper.getMainLooper()).idle();
        // The cached answer adds two more RESPONSE broadcasts, bringing the total from 2 to 4.
        assertEquals(4, responses());
        Intent cached = shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> RESPONSE.equals(i.getAction())).reduce((x, y) -> y).get();
        // The cached values are formatted with two decimals and a "GB" suffix, unlike the raw
        // "1.5G" form of a directly parsed reply.
        assertEquals("2.00GB", cached.getStringExtra("usedTraffic"));
        assertEquals("8.00GB", cached.getStringExtra("remainingTraffic"));
        // Gives any delayed send time to happen, so the plain verify below, which expects exactly
        // one call, would catch a second SMS.
        Thread.sleep(200);
        verify(mSms).sendTextForSubscriber(anyInt(), any(), any(), anyString(), any(),
                anyString(), any(), any(), anyBoolean(), anyLong(), anyBoolean(), anyBoolean());
    }
}
