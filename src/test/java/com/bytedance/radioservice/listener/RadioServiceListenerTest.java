/*
 * Checks how RadioServiceListener fans events out. Each registered Handler gets an AsyncResult
 * with its own userObj and the payload, slot registrations hear only their slot, and unregistering
 * stops delivery. Other tests register binder services with ShadowServiceManager (the HST scenario
 * service, two CAE services and game_opt), or send simulation broadcasts gated by the
 * SCENARIO_SIMULATE permission. They then fire the callbacks those services were handed. Because
 * those parts work on their own threads, await idles the main looper while polling. tearDown
 * destroys the bus after every test.
 */
package com.bytedance.radioservice.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncResult;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bytedance.radioservice.scenario.hst.HstScenarioServiceManager;
import com.bytedance.radioservice.scenario.hst.IHstScenarioCallback;
import com.bytedance.radioservice.scenario.hst.IHstScenarioService;
import com.obderel.cae.libs.appqoe.AppQoeResult;
import com.obderel.cae.libs.appqoe.IAppQoeCallback;
import com.obderel.cae.libs.appscene.AppSceneInfo;
import com.obderel.cae.libs.appscene.IAppSceneCallback;
import com.obderel.cae.libs.appscene.ICaeSmartNetworkManager;
import com.obderel.cae.libs.l4NetStatus.IQoeStatusListener;
import com.obderel.cae.libs.l4NetStatus.IQoeStatusReportManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceListenerTest {
    /**
     * The permission required of simulation broadcast senders. Until the app holds it, those
     * broadcasts produce no events.
     */
    private static final String SIMULATE = "com.bytedance.radioservice.permission.SCENARIO_SIMULATE";

    private Application mApp;
    private final List<Message> mReceived = new ArrayList<>();
    private Handler mSubscriber;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mSubscriber = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copies the message because the looper recycles msg once handleMessage returns.
                mReceived.add(Message.obtain(msg));
            }
        };
    }

    @After
    public void tearDown() {
        // Also runs after tests that already destroyed the bus, so destroy must cope with there
        // being no instance.
        RadioServiceListener.destroy();
    }

    @Test
    public void eventsReachSubscribersWithTheirObjPerSlotUntilTheyUnregister() {
        RadioServiceListener bus = RadioServiceListener.make(mApp);
        // make installs the instance that getInstance returns and keeps the given context.
        assertSame(bus, RadioServiceListener.getInstance());
        assertSame(mApp, RadioServiceListener.getContext());
        Handler other = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mReceived.add(Message.obtain(msg));
            }
        };
        // Two handlers on one event, each with its own what and userObj.
        bus.registerForHstStateChanged(mSubscriber, 7, "mine");
        bus.registerForHstStateChanged(other, 8, "theirs");

        // Calls the listener callback directly, the same entry point the event sources use.
        bus.getListenerCallback().notifyHstStateChanged(1);
        idleMain();
        // Both handlers hear the event, in the order they registered.
        assertEquals(2, mReceived.size());
        assertEvent(mReceived.get(0), 7, "mine", 1);
        assertEvent(mReceived.get(1), 8, "theirs", 1);

        // Unregistering by handler removes only mSubscriber; the other handler keeps receiving.
        bus.unregisterForHstStateChanged(mSubscriber);
        bus.getListenerCallback().notifyHstStateChanged(2);
        idleMain();
        assertEquals(3, mReceived.size());
        assertEvent(mReceived.get(2), 8, "theirs", 2);

        // Per slot: one handler on both slots hears only the slot that changed.
        mReceived.clear();
        // The same handler is registered on slot 0 with what 10 and on slot 1 with what 11. The
        // userObj is the slot number itself.
        bus.registerForOverdueStateChanged(mSubscriber, 10, 0, 0);
        bus.registerForOverdueStateChanged(mSubscriber, 11, 1, 1);
        bus.getListenerCallback().notifyOverdueStateChanged(1, OverdueSimState.OverdueState.OVERDUE);
        idleMain();
        assertEquals(1, mReceived.size());
        assertEvent(mReceived.get(0), 11, 1, OverdueSimState.OverdueState.OVERDUE);
        // The slot argument removes only the slot 1 registration. The next slot 1 change is
        // dropped while the slot 0 change arrives as what 10.
        bus.unregisterForOverdueStateChanged(mSubscriber, 1);
        bus.getListenerCallback().notifyOverdueStateChanged(1, OverdueSimState.OverdueState.NORMAL);
        bus.getListenerCallback().notifyOverdueStateChanged(0, OverdueSimState.OverdueState.NORMAL);
        idleMain();
        assertEquals(2, mReceived.size());
        assertEvent(mReceived.get(1), 10, 0, OverdueSimState.OverdueState.NORMAL);

        RadioServiceListener.destroy();
        // After destroy there is no instance.
        assertNull(RadioServiceListener.getInstance());
    }

    @Test
    public void hstServiceReportsForThisClientReachTheBus() throws Exception {
        FakeHstService hst = new FakeHstService();
        // Registered under the manager's service name, so connectHstScenarioService finds this
        // binder.
        ShadowServiceManager.addBinderService(HstScenarioServiceManager.SERVICE_NAME,
                IHstScenarioService.class, hst);
        RadioServiceListener bus = RadioServiceListener.make(mApp);
        bus.registerForHstStateChanged(mSubscriber, 1, null);
        bus.registerForHstSceneChanged(mSubscriber, 2, null);
        // Connecting hands the callback to FakeHstService, which answers with CLIENT_ID 5.
        bus.connectHstScenarioService();

        hst.callback.onHstStateChanged(FakeHstService.CLIENT_ID, 1);
        // Reported for a different client id, so the bus drops it. That is why only two messages
        // arrive.
        hst.callback.onHstSceneChanged(FakeHstService.CLIENT_ID + 1, 1);
        hst.callback.onHstSceneChanged(FakeHstService.CLIENT_ID, 2);
        idleMain();
        assertEquals(2, mReceived.size());
        assertEvent(mReceived.get(0), 1, null, 1);
        assertEvent(mReceived.get(1), 2, null, 2);
        // The snapshot keeps the last accepted scene, 2, and shows the service as connected.
        JSONObject snapshot = bus.getHstDebugSnapshot();
        assertEquals(2, snapshot.getInt("hstScene"));
        assertTrue(snapshot.getBoolean("hstServiceConnected"));

        RadioServiceListener.destroy();
        // unregisterCallback clears the callback only for token 5, so null shows destroy passed
        // back the client id it was given.
        assertNull(hst.callback);
    }

    @Test
    public void simulationBroadcastsBecomeBusEventsOnlyFromPermittedSenders() {
        RadioServiceListener bus = RadioServiceListener.make(mApp);
        bus.registerForHstStateChanged(mSubscriber, 1, null);
        bus.registerForSubwayStateChanged(mSubscriber, 2, null);
        bus.registerForFenceChanged(mSubscriber, 3, null);
        bus.registerForElevatorStateChanged(mSubscriber, 4, null);

        // Sent before the permission is granted, so it is dropped.
        mApp.sendBroadcast(new Intent("com.bytedance.radioservice.SIMULATE_HST_STATE")
                .putExtra("hst_state", 1));
        idleMain();
        assertTrue(mReceived.isEmpty());

        shadowOf(mApp).grantPermissions(SIMULATE);
        mApp.sendBroadcast(new Intent("com.bytedance.radioservice.SIMULATE_HST_STATE")
                .putExtra("hst_state", 1));
        mApp.sendBroadcast(new Intent("com.bytedance.radioservice.SIMULATE_SUBWAY_MODE")
                .putExtra("subway_state", 2));
        mApp.sendBroadcast(new Intent("com.bytedance.radioservice.SIMULATE_ELEVATOR_MODE")
                .putExtra("elevator_state", 1));
        idleMain();
        // Three broadcasts yield four messages, because the subway state 2 also raises a fence
        // event.
        assertEquals(4, mReceived.size());
        assertEvent(mReceived.get(0), 1, null, 1);
        // Fence before the subway state; left-subway (2) raises fence 1.
        assertEquals(3, mReceived.get(1).what);
        assertEquals(1, ((RadioServiceListener.FenceInfo) result(mReceived.get(1))).type);
        assertEquals(2, mReceived.get(2).what);
        assertEquals(2, ((RadioServiceListener.SubwaySensorStateEvent) result(mReceived.get(2))).modeState);
        assertEvent(mReceived.get(3), 4, null, 1);
    }

    @Test
    public void appSceneAndAppQoeFromCaeReachSubscribers() throws Exception {
        FakeCae cae = new FakeCae();
        // The two CAE services are registered under the names the bus looks up.
        ShadowServiceManager.addBinderService("cae_smart_network", ICaeSmartNetworkManager.class, cae.scene);
        ShadowServiceManager.addBinderService("cae_qoe_report", IQoeStatusReportManager.class, cae.qoe);
        RadioServiceListener bus = RadioServiceListener.make(mApp);
        bus.registerForAppTypeChanged(mSubscriber, 1, null);
        bus.registerForHstAppTypeChanged(mSubscriber, 2, null);
        bus.registerForAppQoeChanged(mSubscriber, 3, null);
        // The subscriptions are made on other threads, so the test waits until both services hold
        // a callback.
        await(() -> cae.sceneCallback != null && cae.qoeCallback != null);

        cae.sceneCallback.onAppSceneChanged(new AppSceneInfo("com.example.video", AppTypeInfo.SCENE_SHORT_VIDEO,
                AppTypeInfo.STATUS_ENTER, 1, null));
        // Waits both for the HST app type the bus keeps and for the what 1 message.
        await(() -> bus.getHstAppTypeInfo() != null
                && "com.example.video".equals(bus.getHstAppTypeInfo().packageName) && last(1) != null);
        AppTypeInfo appType = (AppTypeInfo) result(last(1));
        assertEquals("com.example.video", appType.packageName);
        assertEquals(AppTypeInfo.SCENE_SHORT_VIDEO, appType.scene);
        assertEquals(AppTypeInfo.SCENE_SHORT_VIDEO, bus.getHstAppTypeInfo().scene);

        // Report source bit 0 with result true: the app is stuck.
        cae.qoeCallback.onAppQoeResult(new AppQoeResult(10123, "com.example.video", true, 2, 90, 1, 1));
        // Waits for a what 3 message with a non-null payload, not just any what 3 message.
        await(() -> last(3) != null && result(last(3)) != null);
        AppQoeInfo qoe = (AppQoeInfo) result(last(3));
        // The uid given to AppQoeResult is carried over to the AppQoeInfo payload.
        assertEquals(10123, qoe.uid);
        assertTrue(qoe.result);
    }

    @Test
    public void gameTgpaInfoReachesSubscribersAndIsClearedOnStop() {
        // game_opt only has to be present, so a plain Binder that is its own interface is enough.
        ShadowServiceManager.addBinderService("game_opt", IInterface.class, new GameOptService());
        RadioServiceListener bus = RadioServiceListener.make(mApp);
        bus.registerForGameTGPAInfoChanged(mSubscriber, 5, "game");

        // The latency value "48" arrives as the payload's value, together with the "game" userObj.
        android.app.GameOptControllerManager.notifyTGPAInfo("com.example.game", GameTGPAInfo.KEY_NETWORK_LATENCY, "48");
        idleMain();
        GameTGPAInfo info = (GameTGPAInfo) result(last(5));
        assertEquals("com.example.game", info.packageName);
        assertEquals("48", info.value);
        assertEquals("game", ((AsyncResult) last(5).obj).userObj);

        RadioServiceListener.destroy();
        idleMain();
        // Stopping delivers one last what 5 message with a null payload, which clears the info for
        // subscribers.
        assertNull(result(last(5)));
        android.app.GameOptControllerManager.notifyTGPAInfo("com.example.game", GameTGPAInfo.KEY_SCENE, "1");
        idleMain();
        // instanceof is false for null, so this holds as long as no new info reached the
        // subscriber after destroy.
        assertFalse(result(last(5)) instanceof GameTGPAInfo);
    }

    private Message last(int what) {
        Message found = null;
        for (Message m : mReceived) {
            if (m.what == what) {
                found = m;
            }
        }
        return found;
    }

    private static Object result(Message msg) {
        return ((AsyncResult) msg.obj).result;
    }

    private static void assertEvent(Message msg, int what, Object userObj, Object payload) {
        assertEquals(what, msg.what);
        assertEquals(userObj, ((AsyncResult) msg.obj).userObj);
        assertEquals(payload, result(msg));
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The parts work on their own threads; the main looper delivers to the subscriber. */
    private static void await(BooleanSupplier condition) {
        // Unlike a check-first loop, each round idles the main looper before testing the
        // condition. It sleeps 10 ms between rounds and fails after 5 s.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            idleMain();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            SystemClock.sleep(10);
        }
    }

    private static final class FakeHstService extends IHstScenarioService.Stub {
        static final int CLIENT_ID = 5;
        /**
         * volatile because registration comes in on a binder thread while the test thread reads
         * the field.
         */
        volatile IHstScenarioCallback callback;

        @Override
        public int getCurrentHstState() {
            return 0;
        }

        @Override
        public int registerCallback(IHstScenarioCallback cb) {
            // Keeps only the latest callback and always answers with CLIENT_ID as the client id.
            callback = cb;
            return CLIENT_ID;
        }

        @Override
        public void unregisterCallback(int token) {
            // Only the token handed out by registerCallback clears the callback.
            if (token == CLIENT_ID) {
                callback = null;
            }
        }

        @Override
        public String getRadioContextSnapshot() {
            return null;
        }
    }

    /** The game_opt service whose presence GameState waits for. */
    private static final class GameOptService extends Binder implements IInterface {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The CAE services that AppTypeState and QoeState subscribe to. */
    private static final class FakeCae {
        /**
         * Set on the threads that subscribe and read by the test thread in await, hence volatile.
         */
        volatile IAppSceneCallback sceneCallback;
        volatile IAppQoeCallback qoeCallback;

        final ICaeSmartNetworkManager.Stub scene = new ICaeSmartNetworkManager.Stub() {
            @Override
            public void registerAppSceneCallback(IAppSceneCallback callback) {
                sceneCallback = callback;
            }

            @Override
            public void unregisterAppSceneCallback(IAppSceneCallback callback) {
                sceneCallback = null;
            }
        };

        final IQoeStatusReportManager.Stub qoe = new IQoeStatusReportManager.Stub() {
            @Override
            public boolean registerQoeStatusListener(String pkg, IQoeStatusListener listener) {
                return true;
            }

            @Override
            public boolean unregisterQoeStatusListener(String pkg, IQoeStatusListener listener) {
                return true;
            }

            @Override
            public boolean registerAppQoeCallback(String pkg, IAppQoeCallback callback) {
                // Keeps the callback so the test can push an AppQoeResult into the bus.
                qoeCallback = callback;
                return true;
            }

            @Override
            public boolean unregisterAppQoeCallback(String pkg, IAppQoeCallback callback) {
                qoeCallback = null;
                return true;
            }
        };
    }
}
