package com.bytedance.radioservice.dedicatedbearer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IDedicatedBearerDebugServiceTest {

    /** The service's binder as another process sees it: every call is marshalled. */
    private static final class Remote extends Binder {
        private final Binder mTarget;

        Remote(Binder target) {
            mTarget = target;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return mTarget.transact(code, data, reply, flags);
        }
    }

    @Test
    public void callsAndEventsCrossTheBinder() throws Exception {
        List<String> calls = new ArrayList<>();
        List<String> events = new ArrayList<>();
        IDedicatedBearerDebugService.Stub service = new IDedicatedBearerDebugService.Stub() {
            private IDedicatedBearerDebugCallback mCallback;

            @Override public void registerCallback(IDedicatedBearerDebugCallback cb) throws RemoteException {
                mCallback = cb;
                cb.onDebugEvent("{\"type\":\"registered\"}");
            }
            @Override public void unregisterCallback(IDedicatedBearerDebugCallback cb) { mCallback = null; }
            @Override public void setForegroundAppOverride(boolean on, String pkg) { calls.add("fg " + on + " " + pkg); }
            @Override public void setDouyinAndDoubaoQosProfile(int p) { calls.add("qos " + p); }
            @Override public void setDedicatedBearerDurationOverrideSec(long s) { calls.add("dur " + s); }
            @Override public int applyDedicatedBearer(long s) { calls.add("apply " + s); return 7; }
            @Override public void triggerQoeBadAfterDelay() { calls.add("qoeBad"); }
            @Override public void refreshAppConnections(int slot, String pkg) { calls.add("conn " + slot + " " + pkg); }
            @Override public void refreshIpInfo(int slot) { calls.add("ip " + slot); }
            @Override public int getDdsSlotId() { return 1; }
            @Override public String getRecentEvents() { return calls.toString(); }
        };
        IDedicatedBearerDebugService proxy =
                IDedicatedBearerDebugService.Stub.asInterface(new Remote(service));
        assertNotSame(service, proxy);

        proxy.registerCallback(new IDedicatedBearerDebugCallback.Stub() {
            @Override
            public void onDebugEvent(String payload) {
                events.add(payload);
            }
        });
        proxy.setForegroundAppOverride(true, "com.example.app");
        proxy.setDouyinAndDoubaoQosProfile(3);
        proxy.setDedicatedBearerDurationOverrideSec(1800L);
        assertEquals(7, proxy.applyDedicatedBearer(60L));
        proxy.triggerQoeBadAfterDelay();
        proxy.refreshAppConnections(1, "com.example.app");
        proxy.refreshIpInfo(0);
        assertEquals(1, proxy.getDdsSlotId());
        assertEquals("[fg true com.example.app, qos 3, dur 1800, apply 60, qoeBad, "
                + "conn 1 com.example.app, ip 0]", proxy.getRecentEvents());
        assertEquals(List.of("{\"type\":\"registered\"}"), events);
    }
}
