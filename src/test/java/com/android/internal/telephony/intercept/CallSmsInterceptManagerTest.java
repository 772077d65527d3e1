/*
 * Drives CallSmsInterceptManager against an in-process fake of the intercept service, which
 * Robolectric returns whenever the manager binds to that component. The manager singleton is
 * cleared before and after each test, so every run binds afresh. The test follows the manager's
 * life in order. A call check is refused before the binding is delivered. Call and SMS verdicts
 * come back once it is connected, and records are routed to the service. After unbinding, checks
 * are refused again.
 */
package com.android.internal.telephony.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.Call;
import com.android.internal.telephony.Connection;
import com.android.internal.telephony.Phone;
import com.obderel.security.nodisturbapi.ICallInterceptCallback;
import com.obderel.security.nodisturbapi.ICallSmsIntercept;
import com.obderel.security.nodisturbapi.ISmsInterceptCallback;
import com.obderel.security.nodisturbapi.InterceptResult;
import com.obderel.security.nodisturbapi.SmsData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallSmsInterceptManagerTest {

    /** The security center's service: blocks numbers starting with 170, keeps the records. */
    static class FakeInterceptService extends ICallSmsIntercept.Stub {
        /**
         * Saved calls and SMS are kept as strings in arrival order, so the test can compare the
         * whole list at once.
         */
        final List<String> records = new ArrayList<>();

        private InterceptResult judge(String number, int type) {
            // Result 1 means intercept for any number starting with 170 and 0 otherwise. The type
            // is echoed back so the test can see which type the manager asked for: 25 for the
            // all-rules SMS check and 2 for the blacklist check.
            return new InterceptResult(number.startsWith("170") ? 1 : 0, type);
        }

        @Override
        public void shouldInterceptCallAsync(String number, int callType,
                ICallInterceptCallback callback) throws RemoteException {
            // The fake answers inside the request itself, so a verdict is already in the test's
            // list when checkAllCallInterceptAsync returns.
            callback.onResult(number, callType, judge(number, callType));
        }

        @Override
        public void saveInterceptedCall(String number, int slotId, InterceptResult ret) {
            records.add("call " + number + " slot " + slotId + " " + ret.result);
        }

        @Override
        public void shouldInterceptSmsAsync(SmsData smsData, int smsType,
                ISmsInterceptCallback callback) throws RemoteException {
            // An empty body gets no answer at all, which is how the test makes the manager's
            // bounded wait run out.
            if (!smsData.body.isEmpty()) {
                callback.onResult(judge(smsData.address, smsType));
            }
        }

        @Override
        public void saveInterceptedSms(SmsData smsData, InterceptResult ret) {
            records.add("sms " + smsData.address + " " + ret.result);
        }
    }

    private Application mApp;
    private FakeInterceptService mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Clearing the cached instance forces getInstance to build a new manager, which binds to
        // the fake registered below.
        ReflectionHelpers.setStaticField(CallSmsInterceptManager.class, "sInstance", null);
        mService = new FakeInterceptService();
        // Binding to this component now connects to mService, but the connection callback still
        // goes through the main looper.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(
                "com.obderel.security",
                "com.obderel.securitycenter.nodisturb.service.CallSmsInterceptService"),
                mService);
    }

    @After
    public void tearDown() {
        // Stops the instance bound to this test's fake from reaching later tests.
        ReflectionHelpers.setStaticField(CallSmsInterceptManager.class, "sInstance", null);
    }

    @Test
    public void callAndSmsChecksAndRecordsReachTheService() {
        CallSmsInterceptManager manager = CallSmsInterceptManager.getInstance(mApp);
        List<String> verdicts = new ArrayList<>();
        CallInterceptCallback callback = new CallInterceptCallback() {
            @Override
            public void onResult(String number, int callType, InterceptResult ret) {
                verdicts.add(number + " " + callType + " " + ret.result);
            }
        };
        // Not connected yet: the check is refused.
        assertFalse(manager.checkAllCallInterceptAsync("17012345678", callback));
        // Running the main looper delivers the service connection, so the next check reaches the
        // fake.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(manager.checkAllCallInterceptAsync("17012345678", callback));
        // An empty number is refused without asking the service, so no verdict is added for it.
        assertFalse(manager.checkAllCallInterceptAsync("", callback));
        // Only the accepted check produced a verdict: the number starts with 170, giving result 1,
        // and the manager asked with call type 7.
        assertEquals(List.of("17012345678 7 1"), verdicts);

        SmsData spam = new SmsData("17099990000", "win", 1, 0L);
        // With a non-empty body and a 170 sender, the fake answers at once, so the verdict arrives
        // well inside the wait bound.
        assertEquals(1, manager.checkSmsAllIntercept(spam, 500).result);
        assertEquals(25, manager.checkSmsAllIntercept(spam, 500).type);
        assertEquals(2, manager.checkSmsBlackList(spam, 500).type);
        // The service never answers: the wait times out.
        assertNull(manager.checkSmsAllIntercept(new SmsData("10086", "", 1, 0L), 50));

        // Subscription 3 sits in slot 0, so recording a call on a phone whose sub id is 3 stores
        // slot 0.
        shadowOf(mApp.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0)
                        .buildSubscriptionInfo());
        Phone phone = mock(Phone.class);
        when(phone.getSubId()).thenReturn(3);
        Call call = mock(Call.class);
        when(call.getPhone()).thenReturn(phone);
        Connection conn = mock(Connection.class);
        when(conn.getCall()).thenReturn(call);
        when(conn.getAddress()).thenReturn("17012345678");
        manager.recordInterceptedCall(conn, new InterceptResult(1, 7));
        manager.recordInterceptedSms(spam, new InterceptResult(1, 25));
        // No slot for the subscription: nothing is recorded.
        when(phone.getSubId()).thenReturn(9);
        manager.recordInterceptedCall(conn, new InterceptResult(1, 7));
        // The sub id 9 call left no entry, and the entries follow the order of the record calls.
        assertEquals(List.of("call 17012345678 slot 0 1", "sms 17099990000 1"), mService.records);

        manager.unbindService();
        // unbindService released exactly one service connection.
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
        assertFalse(manager.checkAllCallInterceptAsync("17012345678", callback));
    }
}
