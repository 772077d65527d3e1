/*
 * Abstract factory for hook objects whose interfaces live across the server packages (am, wm, pm,
 * power, display and others), paired with a lazily loaded singleton.
 * getZswSystemServiceFactoryImpl resolves the subclass named by implClass by reflection, caches it
 * in mFactoryImpl and returns it; callers then invoke that instance's create methods. Most create
 * methods accept their argument as a plain Object, so no type check on it happens at this layer.
 * Nothing here caches a created object; whether each call builds a new one is left to the
 * subclass.
 */
package com.android.server;

import android.content.Context;
import android.os.Handler;
import android.os.IZswPowerManagerInternal;
import android.util.Slog;

import com.android.server.accounts.IZswAccountManagerService;
import com.android.server.am.IZswActiveServices;
import com.android.server.am.IZswActivityManagerConstants;
import com.android.server.am.IZswActivityManagerService;
import com.android.server.am.IZswAppErrors;
import com.android.server.am.IZswBatteryStatsService;
import com.android.server.am.IZswBroadcastController;
import com.android.server.am.IZswBroadcastProcessQueue;
import com.android.server.am.IZswBroadcastQueueImpl;
import com.android.server.am.IZswBroadcastRecord;
import com.android.server.am.IZswBroadcastSkipPolicy;
import com.android.server.am.IZswCachedAppOptimizer;
import com.android.server.am.IZswContentProviderHelper;
import com.android.server.am.IZswLowMemDetector;
import com.android.server.am.IZswOomAdjuster;
import com.android.server.am.IZswPendingIntentController;
import com.android.server.am.IZswPendingIntentRecord;
import com.android.server.am.IZswProcessCachedOptimizerRecord;
import com.android.server.am.IZswProcessErrorStateRecord;
import com.android.server.am.IZswProcessList;
import com.android.server.am.IZswProcessRecord;
import com.android.server.am.IZswProcessServiceRecord;
import com.android.server.am.IZswUserController;
import com.android.server.connectivity.IZswVpn;
import com.android.server.content.IZswContentService;
import com.android.server.display.IZswDisplayDeviceRepository;
import com.android.server.display.IZswDisplayManagerService;
import com.android.server.display.IZswDisplayPowerController;
import com.android.server.display.IZswDisplayPowerState;
import com.android.server.display.IZswLocalDisplayAdapter;
import com.android.server.location.provider.IZswLocationProviderManager;
import com.android.server.media.IZswMediaRoute2ProviderServiceProxy;
import com.android.server.notification.IZswNotificationManagerService;
import com.android.server.notification.IZswNotificationRecord;
import com.android.server.notification.IZswZenModeHelper;
import com.android.server.om.IZswIdmapManager;
import com.android.server.om.IZswOverlayManagerService;
import com.android.server.om.IZswOverlayManagerServiceImpl;
import com.android.server.permission.access.permission.IZswPermissionService;
import com.android.server.pinner.IZswPinnerService;
import com.android.server.pm.IZswComputerEngine;
import com.android.server.pm.IZswDeletePackageHelper;
import com.android.server.pm.IZswInstallPackageHelper;
import com.android.server.pm.IZswPackageInstallerSession;
import com.android.server.pm.IZswPackageManagerService;
import com.android.server.pm.IZswPackageManagerShellCommand;
import com.android.server.pm.permission.IZswPermissionManagerServiceImpl;
import com.android.server.pm.resolution.IZswComponentResolver;
import com.android.server.policy.IZswPhoneWindowManager;
import com.android.server.power.IZswPowerGroup;
import com.android.server.power.IZswPowerManagerService;
import com.android.server.power.IZswShutdownThread;
import com.android.server.power.IZswThermalManagerService;
import com.android.server.power.batterysaver.IZswBatterySaverPolicy;
import com.android.server.storage.IZswDeviceStorageMonitorService;
import com.android.server.uri.IZswUriGrantsManagerService;
import com.android.server.wm.ActivityTaskManagerService;
import com.android.server.wm.ActivityTaskSupervisor;
import com.android.server.wm.IZswAbsAppSnapshotController;
import com.android.server.wm.IZswActivityMetricsLogger;
import com.android.server.wm.IZswActivityRecord;
import com.android.server.wm.IZswActivityStartController;
import com.android.server.wm.IZswActivityStarter;
import com.android.server.wm.IZswActivityTaskManagerService;
import com.android.server.wm.IZswActivityTaskSupervisor;
import com.android.server.wm.IZswBackgroundActivityStartController;
import com.android.server.wm.IZswDisplayContent;
import com.android.server.wm.IZswDisplayPolicy;
import com.android.server.wm.IZswDragState;
import com.android.server.wm.IZswImeInsetsSourceProvider;
import com.android.server.wm.IZswInputMonitor;
import com.android.server.wm.IZswInsetsPolicy;
import com.android.server.wm.IZswKeyGuardController;
import com.android.server.wm.IZswPointerEventDispatcher;
import com.android.server.wm.IZswRootWindowContainer;
import com.android.server.wm.IZswTask;
import com.android.server.wm.IZswTaskDisplayArea;
import com.android.server.wm.IZswTaskFragment;
import com.android.server.wm.IZswWindowAnimator;
import com.android.server.wm.IZswWindowManagerInternal;
import com.android.server.wm.IZswWindowManagerService;
import com.android.server.wm.IZswWindowState;

public abstract class BaseZswSystemServiceFactory {
    /**
     * Log tag for the messages written while loading the subclass.
     */
    static final String TAG = "BaseZswSystemServiceFactory";
    /**
     * Fully qualified name resolved at runtime with this class's own loader; the named class must
     * extend this one and have an accessible no-argument constructor, or loading fails and the
     * getter returns null. Renaming or moving that class breaks loading without any compile error.
     */
    static final String implClass = "com.android.server.ZswSystemServiceFactoryImpl";
    /**
     * Null until the first successful load, then never reassigned because later calls take the
     * fast path; every read and write of it happens under the class monitor.
     */
    private static BaseZswSystemServiceFactory mFactoryImpl;

    /**
     * Each create method is supplied by the subclass; this class adds no null check, so a caller
     * gets back exactly what the subclass returns, including null.
     */
    public abstract IZswAbsAppSnapshotController createZswAbsAppSnapshotController();

    public abstract IZswAccountManagerService createZswAccountManagerService(Object obj);

    public abstract IZswActiveServices createZswActiveServices(Object obj);

    public abstract IZswActivityManagerConstants createZswActivityManagerConstants(Object obj);

    public abstract IZswActivityManagerService createZswActivityManagerService(Object obj);

    public abstract IZswActivityMetricsLogger createZswActivityMetricsLogger();

    public abstract IZswActivityRecord createZswActivityRecord();

    public abstract IZswActivityStartController createZswActivityStartController();

    /**
     * Unlike most create methods this one is typed, taking the task manager service and the
     * supervisor directly, so a call site needs both instances.
     */
    public abstract IZswActivityStarter createZswActivityStarter(
            ActivityTaskManagerService activityTaskManagerService,
            ActivityTaskSupervisor activityTaskSupervisor);

    public abstract IZswActivityTaskManagerService createZswActivityTaskManagerService(
            Object obj);

    public abstract IZswActivityTaskSupervisor createZswActivityTaskSupervisor();

    public abstract IZswAppErrors createZswAppErrors(Object obj);

    public abstract IZswBackgroundActivityStartController createZswBackgroundActivityStartController(
            Object obj);

    /**
     * Takes only a Context rather than an untyped owner object.
     */
    public abstract IZswBatterySaverPolicy createZswBatterySaverPolicy(Context context);

    public abstract IZswBatteryService createZswBatteryService(Object obj);

    public abstract IZswBatteryStatsService createZswBatteryStatsService();

    public abstract IZswBroadcastController createZswBroadcastController();

    public abstract IZswBroadcastProcessQueue createZswBroadcastProcessQueue(Object obj);

    public abstract IZswBroadcastQueueImpl createZswBroadcastQueueImpl(Object obj);

    public abstract IZswBroadcastRecord createZswBroadcastRecord(Object obj);

    public abstract IZswBroadcastSkipPolicy createZswBroadcastSkipPolicy();

    public abstract IZswCachedAppOptimizer createZswCachedAppOptimizer(Object obj);

    public abstract IZswComponentResolver createZswComponentResolver();

    public abstract IZswComputerEngine createZswComputerEngine();

    public abstract IZswContentProviderHelper createZswContentProviderHelper();

    public abstract IZswContentService createZswContentService();

    public abstract IZswDeletePackageHelper createZswDeletePackageHelper();

    public abstract IZswDeviceStorageMonitorService createZswDeviceStorageMonitorService();

    public abstract IZswDisplayContent createZswDisplayContent(Object obj);

    public abstract IZswDisplayDeviceRepository createZswDisplayDeviceRepository();

    public abstract IZswDisplayManagerService createZswDisplayManagerService(Object obj);

    public abstract IZswDisplayPolicy createZswDisplayPolicy(Object obj);

    public abstract IZswDisplayPowerController createZswDisplayPowerController(Object obj);

    public abstract IZswDisplayPowerState createZswDisplayPowerState();

    public abstract IZswDragState createZswDragState(Object obj);

    public abstract IZswIdmapManager createZswIdmapManager();

    public abstract IZswImeInsetsSourceProvider createZswImeInsetsSourceProvider();

    public abstract IZswInputMonitor createZswInputMonitor();

    public abstract IZswInsetsPolicy createZswInsetsPolicy(Object obj);

    public abstract IZswInstallPackageHelper createZswInstallPackageHelper(Object obj);

    public abstract IZswKeyGuardController createZswKeyGuardController();

    public abstract IZswLocalDisplayAdapter createZswLocalDisplayAdapter();

    public abstract IZswLocationProviderManager createZswLocationProviderManager();

    public abstract IZswLowMemDetector createZswLowMemDetector();

    public abstract IZswMediaRoute2ProviderServiceProxy createZswMediaRoute2ProviderServiceProxy();

    public abstract IZswMountServiceIdler createZswMountServiceIdler();

    public abstract IZswNotificationManagerService createZswNotificationManagerService(
            Object obj);

    public abstract IZswNotificationRecord createZswNotificationRecord();

    public abstract IZswOomAdjuster createZswOomAdjuster();

    public abstract IZswOverlayManagerService createZswOverlayManagerService();

    public abstract IZswOverlayManagerServiceImpl createZswOverlayManagerServiceImpl();

    public abstract IZswPackageInstallerSession createZswPackageInstallerSession();

    public abstract IZswPackageManagerService createZswPackageManagerService(Object obj);

    public abstract IZswPackageManagerShellCommand createZswPackageManagerShellCommand();

    public abstract IZswPendingIntentController createZswPendingIntentController();

    public abstract IZswPendingIntentRecord createZswPendingIntentRecord(Object obj);

    public abstract IZswPermissionManagerServiceImpl createZswPermissionManagerServiceImpl();

    public abstract IZswPermissionService createZswPermissionService();

    public abstract IZswPhoneWindowManager createZswPhoneWindowManager(Object obj);

    public abstract IZswPinnerService createZswPinnerService();

    public abstract IZswPointerEventDispatcher createZswPointerEventDispatcher();

    /**
     * The int is passed to the subclass unchecked; this layer imposes no range on it.
     */
    public abstract IZswPowerGroup createZswPowerGroup(int i);

    public abstract IZswPowerManagerInternal createZswPowerManagerInternal(Object obj);

    /**
     * Widest signature in the factory: besides two untyped objects it receives a Context, a
     * Handler and a callback of the PrivateMethodCaller type nested in the returned interface
     * itself, so the hook and its creator share that type.
     */
    public abstract IZswPowerManagerService createZswPowerManagerService(Object obj,
            Context context, Handler handler, Object obj2,
            IZswPowerManagerService.PrivateMethodCaller privateMethodCaller);

    public abstract IZswProcessCachedOptimizerRecord createZswProcessCachedOptimizerRecord(
            Object obj);

    public abstract IZswProcessErrorStateRecord createZswProcessErrorStateRecord(Object obj);

    public abstract IZswProcessList createZswProcessList(Object obj);

    public abstract IZswProcessRecord createZswProcessRecord();

    public abstract IZswProcessServiceRecord createZswProcessServiceRecord();

    public abstract IZswRootWindowContainer createZswRootWindowContainer(Object obj);

    public abstract IZswShutdownThread createZswShutdownThread();

    public abstract IZswStorageManagerService createZswStorageManagerService(Object obj);

    public abstract IZswTask createZswTask();

    public abstract IZswTaskDisplayArea createZswTaskDisplayArea();

    public abstract IZswTaskFragment createZswTaskFragment();

    public abstract IZswThermalManagerService createZswThermalManagerService();

    public abstract IZswUriGrantsManagerService createZswUriGrantsManagerService();

    public abstract IZswUserController createZswUserController();

    public abstract IZswVpn createZswVpn();

    public abstract IZswWindowAnimator createZswWindowAnimator();

    public abstract IZswWindowManagerInternal createZswWindowManagerInternal(Object obj);

    public abstract IZswWindowManagerService createZswWindowManagerService(Object obj);

    public abstract IZswWindowState createZswWindowState();

    public abstract IZswZenModeHelper createZswZenModeHelper();

    /**
     * Returns the shared subclass instance. The first call, and any call after a failed attempt,
     * runs the reflective load; once it succeeds, later calls return the cached object without
     * reflection, so all callers share one factory. A null result means loading failed and callers
     * must handle it.
     */
    public static synchronized BaseZswSystemServiceFactory getZswSystemServiceFactoryImpl() {
        // Each path below assigns this before returning it.
        BaseZswSystemServiceFactory baseZswSystemServiceFactory;
        // The static synchronized modifier, this block and the inner one all lock the same class
        // monitor; it is reentrant, so nesting cannot deadlock, and two threads can never both run
        // the load and create two instances.
        synchronized (BaseZswSystemServiceFactory.class) {
            // Fast path: a previous call already loaded the subclass.
            if (mFactoryImpl != null) {
                baseZswSystemServiceFactory = mFactoryImpl;
            } else {
                synchronized (BaseZswSystemServiceFactory.class) {
                    try {
                        // Class.forName resolves implClass through this class's loader and
                        // newInstance runs its no-argument constructor; the cast throws
                        // ClassCastException if the class does not extend this one. The field is
                        // assigned only after the cast, so a failed attempt leaves mFactoryImpl
                        // null and the next call tries again.
                        mFactoryImpl = (BaseZswSystemServiceFactory) Class.forName(implClass)
                                .newInstance();
                        if (mFactoryImpl != null) {
                            // Logged once per successful load, since later calls never reach this
                            // block.
                            Slog.i(TAG, "Instance implClass " + implClass);
                            baseZswSystemServiceFactory = mFactoryImpl;
                        } else {
                            Slog.i(TAG, "Instance implClass com.android.server.ZswSystemServiceFactoryImpl failed!");
                            baseZswSystemServiceFactory = null;
                        }
                    } catch (Exception e) {
                        // Catches exceptions from lookup, construction or the cast, such as
                        // ClassNotFoundException, InstantiationException or
                        // IllegalAccessException; Errors like NoClassDefFoundError or
                        // ExceptionInInitializerError are not Exceptions and propagate to the
                        // caller.
                        Slog.i(TAG, "Instance implClass com.android.server.ZswSystemServiceFactoryImpl failed with exception", e);
                        baseZswSystemServiceFactory = null;
                    }
                }
                // Slow-path return, still inside the lock; failed loads return null from here.
                return baseZswSystemServiceFactory;
            }
        }
        // Fast-path return of the cached instance.
        return baseZswSystemServiceFactory;
    }
}
