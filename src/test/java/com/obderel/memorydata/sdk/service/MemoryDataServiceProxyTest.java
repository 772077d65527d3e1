/*
 * Drives the client SDK proxies against a FakeHub bound through Robolectric's bindService shadow.
 * MemoryDataServiceProxy binds the hub, whose queryBinder hands out per-area sub-binders keyed by
 * BinderCode ordinal, and MemoryServiceProxy, AssistantStateServiceProxy and
 * RealTimeContextServiceProxy then call through them. Each sub-binder is wrapped by across, so its
 * calls are marshalled through Parcels instead of landing directly on the stub. The single test
 * runs in a fixed order: bind, exercise memory, assistant and real-time calls, then fire the
 * stored DeathRecipient with a second hub already registered, so the proxy rebinds to that one.
 */
package com.obderel.memorydata.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.obderel.capabilitykit.entity.app.AppEntity;
import com.obderel.capabilitykit.entity.meta.MetaValue;
import com.obderel.memorydata.sdk.assistant.AssistantStateServiceProxy;
import com.obderel.memorydata.sdk.assistant.IAssistantStateService;
import com.obderel.memorydata.sdk.assistant.QueryContext;
import com.obderel.memorydata.sdk.memory.IMemoryCallback;
import com.obderel.memorydata.sdk.memory.IMemoryService;
import com.obderel.memorydata.sdk.memory.MemoryServiceProxy;
import com.obderel.memorydata.sdk.realtime.ActionContext;
import com.obderel.memorydata.sdk.realtime.IRealTimeContextCallback;
import com.obderel.memorydata.sdk.realtime.IRealTimeContextService;
import com.obderel.memorydata.sdk.realtime.RealTimeContext;
import com.obderel.memorydata.sdk.realtime.RealTimeContextResult;
import com.obderel.memorydata.sdk.realtime.RealTimeContextServiceProxy;
import com.obderel.memorydata.sdk.realtime.WebsiteActionContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The binder hub of the nova app and its sub-binders, played by fakes; calls cross real Parcels. */
@RunWith(RobolectricTestRunner.class)
public class MemoryDataServiceProxyTest {
    /**
     * Component that serve maps the SDK action intent to, so bindService for that intent connects
     * to the fake hub.
     */
    static final ComponentName NOVA = new ComponentName("com.larus.nova", "com.larus.nova.MemoryDataService");

    /** A binder without a local interface, so asInterface gives a Proxy and calls are parcelled. */
    static IBinder across(IBinder stub) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Hands the incoming data and reply Parcels to the wrapped stub's transact, so the
                // stub unmarshals arguments and writes results the same way it would for a remote
                // caller.
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * Records registered callbacks and saved entries. stateReads counts direct
     * getDialogueMemoryEnableState calls, so the test can tell whether the proxy asked the service
     * or answered from a value it already held.
     */
    static class FakeMemory extends IMemoryService.Stub {
        boolean enabled;
        int stateReads;
        final List<IMemoryCallback> callbacks = new ArrayList<>();
        final List<String> saved = new ArrayList<>();

        @Override public void registerMemoryCallback(IMemoryCallback callback) { callbacks.add(callback); }
        @Override public void saveAssistantChatMemory(String type, String memory, Bundle extras) {
            // Flattens each save to type:memory:q, so one list comparison checks that all three
            // arguments survived the Parcel trip. An extras bundle without q contributes the text
            // null.
            saved.add(type + ":" + memory + ":" + extras.getString("q"));
        }
        @Override public boolean getDialogueMemoryEnableState() { stateReads++; return enabled; }
        @Override public void syncAssistantChat(String json) { saved.add("sync:" + json); }

        /**
         * Changes the state and then pushes the new value to every registered callback, the
         * notification the proxy is expected to cache.
         */
        void switchTo(boolean on) throws RemoteException {
            enabled = on;
            for (IMemoryCallback c : callbacks) c.onDialogueMemoryEnableChanged(on);
        }
    }

    static class FakeAssistant extends IAssistantStateService.Stub {
        final List<String> seen = new ArrayList<>();
        /**
         * Logs window state and query type joined by a slash, so QueryContext(2, 1) appears as
         * query 2/1.
         */
        @Override public void onQuery(QueryContext c) { seen.add("query " + c.getWindowState() + "/" + c.getQueryType()); }
        @Override public void onActive() { seen.add("active"); }
    }

    /** Answers an assist request with a context made from the given entities, and a website action. */
    static class FakeRealtime extends IRealTimeContextService.Stub {
        final List<String> seen = new ArrayList<>();
        @Override public void onHandleAssist(AssistStructure s, List<AppEntity> e) { }
        @Override public void onHandleScreenshot(Bitmap b) { seen.add("shot " + b.getWidth() + "x" + b.getHeight()); }
        @Override public RealTimeContextResult queryRealTimeContext(String a, String b, String c) { return null; }
        @Override public void onHandleAssistWithCallback(AssistStructure s, List<AppEntity> entities, IRealTimeContextCallback cb)
                throws RemoteException {
            // Wraps the caller's callback binder with across before calling it, so the updates are
            // parcelled back instead of reaching the test's Stub directly.
            IRealTimeContextCallback remote = IRealTimeContextCallback.Stub.asInterface(across(cb.asBinder()));
            List<MetaValue> meta = List.of(new MetaValue("title", "Inbox"));
            // Passes all entities as app entities but only the first as the reference list, so the
            // caller sees a count of 2 and the first entity's content. subList(0, 1) needs at
            // least one entity.
            remote.updateRealTimeContext(new RealTimeContext(meta, entities, entities.subList(0, 1), meta,
                    "com.example.mail", "Mail", ".Inbox"), true);
            remote.updateActionContext(new WebsiteActionContext(3, "com.example.browser", ".Main", "https://example.com/a"));
        }
    }

    static class FakeHub extends IMemoryDataService.Stub {
        final FakeMemory memory = new FakeMemory();
        final FakeAssistant assistant = new FakeAssistant();
        final FakeRealtime realtime = new FakeRealtime();
        /**
         * linkToDeath is overridden to keep the recipient the proxy registers, so the test can
         * call binderDied itself.
         */
        IBinder.DeathRecipient death;

        @Override public void linkToDeath(IBinder.DeathRecipient r, int flags) { death = r; }
        @Override public IBinder queryBinder(int code) {
            // fromOrdinal turns the int code into a BinderCode. The three handled constants each
            // get a freshly wrapped sub-binder, and any other constant yields null.
            switch (BinderCode.Companion.fromOrdinal(code)) {
                case MEMORY: return across(memory);
                case ASSISTANT_STATE: return across(assistant);
                case REALTIME_CONTEXT: return across(realtime);
                default: return null;
            }
        }
    }

    /**
     * Registers hub for the SDK action intent aimed at the hub package. The death part of the test
     * calls this a second time so that later bindings reach a new hub.
     */
    private FakeHub serve(Application app) {
        FakeHub hub = new FakeHub();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.obderel.memorydata.sdk").setPackage("com.larus.nova"), NOVA, hub);
        return hub;
    }

    @Test
    public void hubBindsHandsOutSubBindersAndRebindsAfterDeath() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeHub hub = serve(app);
        // The first call starts binding and returns true. The second returns false while that
        // connection is still pending. Only idling the main looper then delivers the connection to
        // the proxy.
        assertTrue(MemoryDataServiceProxy.INSTANCE.bindService(app));
        assertFalse(MemoryDataServiceProxy.INSTANCE.bindService(app)); // binding in progress
        shadowOf(Looper.getMainLooper()).idle();

        // memory: first read asks the service, later ones follow its callback
        hub.memory.enabled = true;
        assertTrue(MemoryServiceProxy.INSTANCE.getDialogueMemoryEnableState());
        hub.memory.switchTo(false);
        assertFalse(MemoryServiceProxy.INSTANCE.getDialogueMemoryEnableState());
        // The count stays 1 across two reads, because the second read was answered from the false
        // pushed by switchTo.
        assertEquals(1, hub.memory.stateReads);
        Bundle extras = new Bundle();
        extras.putString("q", "weather");
        MemoryServiceProxy.INSTANCE.saveAssistantChatMemory("chat", "sunny", extras);
        MemoryServiceProxy.INSTANCE.syncAssistantChat("[]");
        assertEquals(List.of("chat:sunny:weather", "sync:[]"), hub.memory.saved);

        AssistantStateServiceProxy.INSTANCE.onQuery(new QueryContext(2, 1));
        AssistantStateServiceProxy.INSTANCE.onActive();
        assertEquals(List.of("query 2/1", "active"), hub.assistant.seen);

        // A 4x3 ARGB bitmap crosses the Parcel with its size intact, which the assertion below
        // checks as shot 4x3.
        RealTimeContextServiceProxy.INSTANCE.onHandleScreenshot(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        List<String> got = new ArrayList<>();
        // Passes a null assist structure. The callback stub collects, in arrival order, what the
        // realtime fake sends back through its wrapped callback.
        RealTimeContextServiceProxy.INSTANCE.onHandleAssistWithCallback(null,
                List.of(new AppEntity(1, "c1", "Alice"), new AppEntity(2, "n7", null)),
                new IRealTimeContextCallback.Stub() {
                    @Override public void updateRealTimeContext(RealTimeContext c, boolean ok) {
                        got.add(ok + " " + c.getCurTopAppPackageName() + " " + c.getAppEntities().size() + " "
                                + c.getReferenceAppEntities().get(0).getContent() + " " + c.getScreenMetaValue().get(0).getValue());
                    }
                    @Override public void updateActionContext(ActionContext c) {
                        got.add(((WebsiteActionContext) c).getUrl());
                    }
                });
        assertEquals(List.of("shot 4x3"), hub.realtime.seen);
        // The first entry reads: ok flag true, the top app package, 2 app entities, Alice as the
        // first reference entity, and Inbox as the first screen meta value. The second entry is
        // the website action's URL.
        assertEquals(List.of("true com.example.mail 2 Alice Inbox", "https://example.com/a"), got);

        // the hub dies: cached state is dropped and the proxy binds again after 5 s
        FakeHub next = serve(app);
        next.memory.enabled = true;
        // Calling the stored recipient by hand plays the hub dying. From here on, only next's
        // counters show what the proxy asks.
        hub.death.binderDied();
        // idleFor runs main-looper tasks due within the next 5 seconds, which covers the delayed
        // rebind. The following idle flushes whatever that rebind posted, such as the new
        // connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(Looper.getMainLooper()).idle();
        // True with a single read on next shows that the false cached from the dead hub was
        // discarded and the new hub was asked directly.
        assertTrue(MemoryServiceProxy.INSTANCE.getDialogueMemoryEnableState());
        assertEquals(1, next.memory.stateReads);
        // The proxies are singletons shared by every test in this process, so the binding is
        // released at the end.
        MemoryDataServiceProxy.INSTANCE.unbindService();
    }
}
