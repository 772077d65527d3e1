package com.bytedance.radioservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

import com.bytedance.radioservice.cellpoi.CellPoiBinderService;
import com.bytedance.radioservice.cellpoi.CellPoiServiceManager;
import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.datarecovery.DataRecoveryManager;
import com.bytedance.radioservice.db.RadioServiceDatabaseManager;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.modemalarm.BufferingLogManager;
import com.bytedance.radioservice.modemrecord.ModemInfoRecordBinderService;
import com.bytedance.radioservice.modemrecord.ModemInfoRecordManager;
import com.bytedance.radioservice.modemrecord.ModemInfoRecordServiceManager;
import com.bytedance.radioservice.phoneinfo.CellularUsageService;
import com.bytedance.radioservice.phoneinfo.PhoneInfoHandler;
import com.bytedance.radioservice.scenario.hst.HstScenarioBinderService;
import com.bytedance.radioservice.scenario.hst.HstScenarioServiceManager;
import com.bytedance.radioservice.sns.NetworkBrainCenter;
import com.bytedance.radioservice.sns.cellularrate.CellularRatePredictionBinderService;
import com.bytedance.radioservice.sns.cellularrate.CellularRatePredictionServiceManager;
import com.bytedance.radioservice.util.RadioTaskExecutor;

/**
 * The radio app's start: a sticky service (started at boot by {@link BootReceiver} and by the app
 * functions) that makes the foundations, the modem wrappers, the event bus, the four binder
 * services and the network brain, in the order their constructors need, and takes them down in
 * reverse order.
 */
public class RadioService extends Service {
    private static final String TAG = "RadioService";

    private RadioTaskExecutor mTaskExecutor;
    private HstScenarioBinderService mHstScenarioService;
    private CellPoiBinderService mCellPoiService;

    @Override
    public void onCreate() {
        super.onCreate();
        Context ctx = getApplicationContext();
        Log.i(TAG, "starting");
        // Foundations: the database manager is read once by constructors that never retry.
        RadioServiceAospInterface.init(ctx);
        BufferingLogManager.getInstance(ctx);
        mTaskExecutor = new RadioTaskExecutor();
        RadioServiceDatabaseManager.make(ctx).initializeRepositoriesAsync(ctx, mTaskExecutor);
        HstConfig.initialize(ctx);

        // Modem access, then the bus, whose parts read the bus instance in their constructors.
        RadioServiceHookInterface.make(ctx);
        RadioServiceAidlInterface.make(ctx);
        RadioServiceListener listener = RadioServiceListener.make(ctx);
        PhoneInfoHandler.init(ctx);
        CellularUsageService.init(ctx);
        DataRecoveryManager.init(ctx);

        // Binder services. The HST service also starts the context manager and the cell tracker.
        mHstScenarioService = new HstScenarioBinderService(ctx);
        ServiceManager.addService(HstScenarioServiceManager.SERVICE_NAME, mHstScenarioService);
        listener.connectHstScenarioService();
        mCellPoiService = new CellPoiBinderService(ctx);
        ServiceManager.addService(CellPoiServiceManager.SERVICE_NAME, mCellPoiService);
        ServiceManager.addService(CellularRatePredictionServiceManager.SERVICE_NAME,
                new CellularRatePredictionBinderService(ctx));
        ModemInfoRecordManager.getInstance().initialize();
        ServiceManager.addService(ModemInfoRecordServiceManager.SERVICE_NAME,
                new ModemInfoRecordBinderService());

        // The brain last: its HST cloud config reaches the HST service made above.
        NetworkBrainCenter.make(ctx);
        Log.i(TAG, "started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "stopping");
        NetworkBrainCenter.destroy();
        ModemInfoRecordManager.getInstance().cleanup();
        mCellPoiService.release();
        mHstScenarioService.cleanup();
        DataRecoveryManager.destroy();
        CellularUsageService.destroy();
        PhoneInfoHandler.destroy();
        RadioServiceListener.destroy();
        RadioServiceAidlInterface.destroy();
        RadioServiceHookInterface.destroy();
        HstConfig.release();
        BufferingLogManager.getInstance(this).cleanup();
        mTaskExecutor.shutdownAsync(null);
        RadioServiceDatabaseManager.getInstance().close();
        Log.i(TAG, "stopped");
        super.onDestroy();
    }
}
