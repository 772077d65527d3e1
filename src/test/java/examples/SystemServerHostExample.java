/*
 * Acts as system_server for the project's server-side extensions under Robolectric. The setup runs
 * as the system uid. Services are published through ServiceManager.addService, which the nested
 * shadow turns into lookup-able registrations, plus a SystemServiceManager that starts a service
 * and drives it to the boot-completed phase. The code then calls each published service through
 * its binder interface, asks the game and system-service factories for their parts, and fires one
 * hook of each kind. Publishing must come before the lookups, and the main looper must be idled at
 * the end so posted callbacks print.
 */
package examples;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.withSettings;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Process;
import android.os.ServiceManager;
import android.os.UserHandle;

import com.android.server.BaseZswSystemServiceFactory;
import com.android.server.DoubleAppFeature;
import com.android.server.LocalServices;
import com.android.server.SystemService;
import com.android.server.SystemServiceManager;
import com.android.server.ZteGameServiceFactory;
import com.android.server.am.IZswProcessList;
import com.android.server.common.IGameAssistSerivce;
import com.android.server.dispatcher.SystemReadyDispatcher;
import com.android.server.notification.ZenModeHelper;
import com.android.server.notification.ZenModeHelperExtProxy;
import com.android.server.security.IObderelSecurityService;
import com.android.server.security.ObderelSecurityService;
import com.android.server.utils.TimingsTraceAndSlog;
import com.android.server.wm.IZteWindowManagerInternal;
import com.android.server.wm.SensorIconWindowHost;
import com.android.server.wm.WindowManagerService;
import com.android.server.wm.ZTEActivityEventsInternal;
import com.android.server.wm.ZTEActivityEventsService;
import com.android.server.zte.VendorConfigService;
import com.obderel.server.memorydata.MemoryManagerService;
import com.obderel.utils.ObderelImplFactory;
import com.zte.activityevent.IActivityEventsCallback;
import com.zte.activityevent.IActivityEventsServer;
import com.zte.vendorconfig.IVendorConfig;

import obderel.memorydata.IMemoryManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockMakers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plays system_server for the project's extensions: creates and publishes its services, asks the
 * factories for their parts, calls one hook of each kind and prints what comes back. Not a test:
 * run it with -Dtest=SystemServerHostExample (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemServerHostExample.PublishingServiceManager.class)
public class SystemServerHostExample {
    /** The example's name for the activity-events service (the sources name none). */
    static final String ACTIVITY_EVENTS = "activity_events";

    /** system_server's registry: a published binder can be looked up under its name. */
    @Implements(ServiceManager.class)
    public static class PublishingServiceManager extends ShadowServiceManager {
        /**
         * Loads the class named by the binder's interface descriptor, so a descriptor must be the
         * fully qualified name of a loadable interface. The binder is then registered together
         * with its local interface, which lets getService callers get the in-process object. Any
         * failure, such as an unknown class, is rethrown as IllegalArgumentException carrying the
         * service name.
         */
        @SuppressWarnings("unchecked")
        @Implementation
        protected static void addService(String name, IBinder service) {
            try {
                String descriptor = service.getInterfaceDescriptor();
                addBinderService(name, (Class<? extends IInterface>) Class.forName(descriptor),
                        service.queryLocalInterface(descriptor));
            } catch (Exception e) {
                throw new IllegalArgumentException(name, e);
            }
        }
    }

    /**
     * Every line of output carries the "[system_server]" prefix.
     */
    static void print(String what, Object value) {
        System.out.println("[system_server] " + what + " -> " + value);
    }

    /**
     * The inline mock maker can mock final classes and methods; it stands in for host objects such
     * as WindowManagerService and ZenModeHelper that the example never constructs.
     */
    static <T> T hostObject(Class<T> type) {
        return mock(type, withSettings().mockMaker(MockMakers.INLINE));
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Makes Binder.getCallingUid() report the system uid, so the services' caller checks see
        // system_server as the caller.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        DoubleAppFeature.set(true, "");

        // Services: created and published as SystemServer does.
        ServiceManager.addService(VendorConfigService.SERVICE_NAME, new VendorConfigService(context));
        ServiceManager.addService(ACTIVITY_EVENTS,
                new ZTEActivityEventsService(context, hostObject(WindowManagerService.class)));
        MemoryManagerService.start(context, new TimingsTraceAndSlog());
        // The returned flag stands for the icon window's visibility; it is flipped between the two
        // isFingerprintSensorIconShowing queries below so that both states are printed.
        AtomicBoolean sensorIcon = SensorIconWindowHost.register();
        SystemServiceManager ssm = new SystemServiceManager(context);
        // The service must be started before startBootPhase, because SystemServiceManager delivers
        // the boot phase only to services already started.
        ssm.startService(new ObderelSecurityService(context));
        // Jumps straight to the boot-completed phase; no earlier phase is delivered here.
        ssm.startBootPhase(new TimingsTraceAndSlog(), SystemService.PHASE_BOOT_COMPLETED);

        // Clients of the published services.
        IVendorConfig config = IVendorConfig.Stub.asInterface(
                ServiceManager.getService(VendorConfigService.SERVICE_NAME));
        // The set runs before the get, and the get passes "unset" as its default, so the second
        // line shows whether the value was kept.
        print("vendorconfig cfg_set(\"example_key\", \"on\")", config.cfg_set("example_key", "on"));
        print("vendorconfig cfg_get(\"example_key\")", config.cfg_get("example_key", "unset"));
        IActivityEventsServer events = IActivityEventsServer.Stub.asInterface(
                ServiceManager.getService(ACTIVITY_EVENTS));
        // Its client is a privileged app, which holds REAL_GET_TASKS.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.REAL_GET_TASKS);
        // Registers for event mask 0x1, the same event id that is fired through
        // ZTEActivityEventsInternal at the end. The callback then prints once the main looper is
        // idled.
        print("activity_events addCallBack(\"example\", resumed)", events.addCallBack("example",
                new IActivityEventsCallback.Stub() {
                    @Override
                    public void notifiyActivityEvent(int id, String pkg, String act, String r) {
                        print("activity_events callback", "event 0x" + Integer.toHexString(id)
                                + " " + pkg + "/" + act);
                    }
                }, 0x1));
        IMemoryManagerService memory = IMemoryManagerService.Stub.asInterface(
                ServiceManager.getService("memorydata"));
        print("memorydata isMemoryEnabled()", memory.isMemoryEnabled());
        IZteWindowManagerInternal wm = LocalServices.getService(IZteWindowManagerInternal.class);
        print("IZteWindowManagerInternal isFingerprintSensorIconShowing() (icon window hidden)",
                wm.isFingerprintSensorIconShowing());
        sensorIcon.set(true);
        print("IZteWindowManagerInternal isFingerprintSensorIconShowing() (icon window shown)",
                wm.isFingerprintSensorIconShowing());
        // The factory may return null, so the class name is printed only when there is an
        // implementation.
        IObderelSecurityService security = ObderelImplFactory.getImpl(IObderelSecurityService.class);
        print("security service impl", security == null ? null : security.getClass().getName());

        // Factories.
        print("BaseZswSystemServiceFactory impl",
                BaseZswSystemServiceFactory.getZswSystemServiceFactoryImpl());
        ZteGameServiceFactory game = ZteGameServiceFactory.getInstance();
        print("ZteGameServiceFactory", game.getClass().getName());
        print("display mirror enabled", game.makeDisplayMirrorStub().isEnable());
        print("key mouse", game.makeKeyMouseStub(context).getClass().getSimpleName());
        print("game ratio", game.makeIGameRatioStub(context).getClass().getSimpleName());
        // Must run before the IGameAssistSerivce lookup just below, which relies on this call
        // having published the service.
        game.startGameAssistService(context);
        print("game assist isGameScene()",
                LocalServices.getService(IGameAssistSerivce.class).isGameScene());

        // One hook of each kind.
        print("static hook IZswProcessList.getProcessRecordLocked_DoubleApp(media, uid 999/10050)",
                IZswProcessList.getProcessRecordLocked_DoubleApp("android.process.media",
                        UserHandle.getUid(999, 10050)));
        print("extension hook ZenModeHelperExtProxy applyRestrictions(zen 1, default 7)",
                ZenModeHelperExtProxy.get(hostObject(ZenModeHelper.class))
                        .applyRestrictions_overriderSuppressionBehavior(1, 7));
        // The observer has to be registered before notifySystemReady, otherwise it would never see
        // the context's package name.
        SystemReadyDispatcher.getInstance().registerObserver(
                c -> print("dispatcher SystemReady observer", c.getPackageName()));
        SystemReadyDispatcher.getInstance().notifySystemReady(context);
        // This line prints before the event fires, because delivery is posted and shows up only
        // after the idle below.
        print("local-service hook ZTEActivityEventsInternal.notifyActivityEvent(0x1, no activity)",
                "posted to the callbacks");
        LocalServices.getService(ZTEActivityEventsInternal.class)
                .notifyActivityEvent(0x1, 0, 0, null, 3);
        // Runs the posted work, which includes delivering event 0x1 to the callback registered
        // earlier.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
