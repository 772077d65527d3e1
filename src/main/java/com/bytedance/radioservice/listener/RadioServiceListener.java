/*
 * Provides a process-wide publish/subscribe hub for radio, device and scenario events. make
 * publishes one instance, then builds the state trackers and platform sources. These push events
 * back through package-private notify methods or the ListenerCallback, and destroy stops them in
 * roughly reverse order. Each event fans out through a RegistrantList, so subscribers get a
 * Message on their own Handler carrying an AsyncResult; per-slot events choose the list by slot
 * index. A few last-reported values are cached in volatile fields for getters and a JSON debug
 * snapshot, and modem diagnostics are also forwarded to other managers.
 */
package com.bytedance.radioservice.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.RegistrantList;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.util.SparseArray;

import com.bytedance.radioservice.modemrecord.ModemInfoRecordManager;
import com.bytedance.radioservice.scenario.hst.HstScenarioServiceManager;
import com.bytedance.radioservice.sns.DualSimCellStateTracker;
import com.bytedance.radioservice.sns.RadioServiceContextManager;
import com.bytedance.radioservice.sns.airport.AirportStatsUtils;
import com.qti.extphone.BdDiagInfo;
import com.qti.extphone.BdDiagProto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's event bus. Each event has a RegistrantList; a subscriber registers a Handler with its
 * own what and obj, and gets each event as Message.obj = AsyncResult(obj, payload, null). Events
 * marked per slot keep one list per slot. The listener-package parts report through
 * {@link #getListenerCallback()}, so the instance is published before they are built.
 */
public class RadioServiceListener {
    private static final String TAG = "RadioServiceListener";
    private static final String DIAG_REASON = "modem_diag";

    /**
     * Written only inside the synchronized make and destroy; volatile lets getInstance read it
     * without the lock.
     */
    private static volatile RadioServiceListener sInstance;
    /**
     * Set and cleared together with sInstance.
     */
    private static volatile Context sContext;

    private final Context mContext;

    /**
     * One list per event. The register/unregister pairs below add or remove a Handler, and the
     * notify methods post to every Handler in the list.
     */
    private final RegistrantList mActiveDataSubscriptionIdRegistrants = new RegistrantList();
    private final RegistrantList mAirplaneModeRegistrants = new RegistrantList();
    private final RegistrantList mAppQoeRegistrants = new RegistrantList();
    private final RegistrantList mAppQoeEventRegistrants = new RegistrantList();
    private final RegistrantList mAppTypeRegistrants = new RegistrantList();
    private final RegistrantList mHstAppTypeRegistrants = new RegistrantList();
    private final RegistrantList mBatteryRegistrants = new RegistrantList();
    private final RegistrantList mBluetoothStateRegistrants = new RegistrantList();
    private final RegistrantList mCallStateRegistrants = new RegistrantList();
    private final RegistrantList mCellRelativeMobilityStateRegistrants = new RegistrantList();
    private final RegistrantList mCommandAckRegistrants = new RegistrantList();
    private final RegistrantList mDataEnabledRegistrants = new RegistrantList();
    private final RegistrantList mDiagInfoRegistrants = new RegistrantList();
    private final RegistrantList mFeatureIndicationRegistrants = new RegistrantList();
    private final RegistrantList mGameTGPAInfoRegistrants = new RegistrantList();
    private final RegistrantList mHstSceneRegistrants = new RegistrantList();
    private final RegistrantList mHstStateRegistrants = new RegistrantList();
    private final RegistrantList mScreenRotationRegistrants = new RegistrantList();
    private final RegistrantList mScreenStateRegistrants = new RegistrantList();
    private final RegistrantList mSleepModeRegistrants = new RegistrantList();
    private final RegistrantList mStepCountRegistrants = new RegistrantList();
    private final RegistrantList mAbCellularSnsConfigRegistrants = new RegistrantList();
    // Scenario events: the simulation broadcasts and the scene sources report these.
    private final RegistrantList mElevatorStateRegistrants = new RegistrantList();
    private final RegistrantList mSubwayStateRegistrants = new RegistrantList();
    private final RegistrantList mFenceRegistrants = new RegistrantList();
    private final RegistrantList mAirportSensorStateRegistrants = new RegistrantList();
    private final RegistrantList mQcomAirportSensorStateRegistrants = new RegistrantList();
    private final RegistrantList mSimulatedAirportLocationRegistrants = new RegistrantList();
    private final RegistrantList mScenarioDebugPopupRegistrants = new RegistrantList();
    private final RegistrantList mLocationRegistrants = new RegistrantList();

    /**
     * Per-slot events: a subscriber hears only the slot it registered for.
     */
    private final SlotRegistrants mAllowedNetworkTypesRegistrants = new SlotRegistrants();
    private final SlotRegistrants mOverdueStateRegistrants = new SlotRegistrants();
    private final SlotRegistrants mServiceStateRegistrants = new SlotRegistrants();
    private final SlotRegistrants mSignalStrengthRegistrants = new SlotRegistrants();
    private final SlotRegistrants mSimApplicationStateRegistrants = new SlotRegistrants();
    private final SlotRegistrants mSimStateRegistrants = new SlotRegistrants();

    /**
     * Last values from the callback or the HST adapter. They are volatile because reporters write
     * them and getters read them from any thread, and they stay null or 0 until the first report.
     */
    private volatile CellRelativeMobilityState.MobilityStateInfo mCellRelativeMobilityStateInfo;
    private volatile RadioServiceContextManager.AppTypeInfo mHstAppTypeInfo;
    private volatile int mHstState;
    private volatile int mHstScene;
    private volatile boolean mHstServiceConnected;

    /**
     * Handed to the parts and scenario sources; it is how they reach the private registrant lists
     * and the cached fields.
     */
    private final phoneListenerCallback mListenerCallback = new ListenerCallback();

    /**
     * Assigned in start and used again in stop, so they are null until start has run for the
     * published instance.
     */
    private AppTypeState mAppTypeState;
    private GameState mGameState;
    private QoeState mQoeState;
    private CellRelativeMobilityState mCellRelativeMobilityState;
    private OverdueSimState mOverdueSimState;
    private HstScenarioListenerAdapter mHstScenarioListenerAdapter;
    private TelephonyStateSource mTelephonyStateSource;
    private DeviceStateSource mDeviceStateSource;
    private LocationState mLocationState;
    private AirportScenarioController mAirportScenarioController;
    /**
     * Simulation intents go to ScenarioSimulateDispatcher with the same callback the real sources
     * use, so simulated events reach the same subscriber lists.
     */
    private final BroadcastReceiver mScenarioSimulateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ScenarioSimulateDispatcher.handleIntent(context, intent, mListenerCallback);
        }
    };

    private RadioServiceListener(Context context) {
        mContext = context;
    }

    /** Null until {@link #make(Context)} has run, and again after {@link #destroy()}. */
    public static RadioServiceListener getInstance() {
        return sInstance;
    }

    /**
     * Same lifetime as getInstance: null before make and after destroy.
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * Publishes the bus, then builds and starts the listener-package parts, which read the
     * instance in their constructors. Must run on a thread with a Looper (OverdueSimState's
     * handler binds to it). A second call returns the existing bus.
     */
    public static synchronized RadioServiceListener make(Context context) {
        if (sInstance != null) {
            return sInstance;
        }
        // Falls back to the given context when getApplicationContext returns null. Keeping the
        // application context in a static avoids holding a short-lived component.
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        RadioServiceListener listener = new RadioServiceListener(appContext);
        sContext = appContext;
        // Assigned before listener.start(); moving this after start would leave getInstance null
        // inside the parts' constructors.
        sInstance = listener;
        listener.start();
        return listener;
    }

    /** Stops the parts in reverse order and withdraws the instance. */
    public static synchronized void destroy() {
        // Read under the class lock, so it cannot race a concurrent make.
        RadioServiceListener listener = sInstance;
        if (listener == null) {
            return;
        }
        // The parts stop while the instance is still published, so code they run on the way down
        // can still reach it through getInstance.
        listener.stop();
        sInstance = null;
        sContext = null;
    }

    private void start() {
        mAppTypeState = new AppTypeState(mContext);
        mGameState = new GameState();
        mQoeState = new QoeState(mContext);
        mCellRelativeMobilityState = new CellRelativeMobilityState(mContext);
        // A shared instance taken from getInstance and not started here; stop only calls cleanup
        // on it.
        mOverdueSimState = OverdueSimState.getInstance(mContext);
        // This start order is reversed in stop: mobility, then QoE, game and app type.
        mAppTypeState.start();
        mGameState.start();
        mQoeState.start();
        mCellRelativeMobilityState.start();
        mHstScenarioListenerAdapter = new HstScenarioListenerAdapter(
                new HstScenarioListenerAdapter.Callback() {
                    @Override
                    public void onHstStateChanged(int state) {
                        // State goes through the callback so mHstState is cached the same way for
                        // every reporter. The scene is cached and sent directly here.
                        mListenerCallback.notifyHstStateChanged(state);
                    }

                    @Override
                    public void onHstSceneChanged(int scene) {
                        mHstScene = scene;
                        notifyRegistrants(mHstSceneRegistrants, scene);
                    }
                });
        // Registered before the sources start, so simulation intents are handled as soon as make
        // returns.
        ScenarioSimulateDispatcher.registerReceiver(mContext, mScenarioSimulateReceiver);
        // Sources start last, once every part that consumes or caches their events exists.
        startSources();
        Log.d(TAG, "started");
    }

    private void stop() {
        stopSources();
        // unregisterReceiver throws IllegalArgumentException for an unregistered receiver; it is
        // only logged, so the rest of the shutdown still runs.
        try {
            mContext.unregisterReceiver(mScenarioSimulateReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "scenario simulate receiver was not registered", e);
        }
        // Clears the adapter's service and the connected flag even if connect was never called.
        disconnectHstScenarioService();
        mCellRelativeMobilityState.stop();
        // The context manager, and the cell tracker it makes, started with the bus (its mobility
        // state starts them) and stop with it, after the app's other users.
        RadioServiceContextManager.getInstance(mContext).stop();
        // Null when no tracker was ever created, in which case destroy is skipped.
        if (DualSimCellStateTracker.getInstance() != null) {
            DualSimCellStateTracker.getInstance().destroy();
        }
        mQoeState.stop();
        mGameState.stop();
        mAppTypeState.stop();
        // Last step; the shared OverdueSimState is cleaned up rather than stopped.
        mOverdueSimState.cleanup();
        Log.d(TAG, "stopped");
    }

    /**
     * Subscribes the HST adapter to the published hst_scenario_service; call once the service is
     * in ServiceManager. Its state and scene reports become HstStateChanged and HstSceneChanged.
     */
    public void connectHstScenarioService() {
        // Uses whatever HstScenarioServiceManager returns at this moment. mHstServiceConnected
        // only records that this method ran, and it shows in the debug snapshot.
        mHstScenarioListenerAdapter.setService(HstScenarioServiceManager.getService());
        mHstServiceConnected = true;
    }

    public void disconnectHstScenarioService() {
        mHstScenarioListenerAdapter.clearService();
        mHstServiceConnected = false;
    }

    /**
     * Returns the single ListenerCallback built with the bus.
     */
    public phoneListenerCallback getListenerCallback() {
        return mListenerCallback;
    }

    public int getActiveDataSubscriptionId() {
        // Asked of the platform on every call rather than cached; the platform returns
        // SubscriptionManager.INVALID_SUBSCRIPTION_ID when there is no active data subscription.
        return SubscriptionManager.getActiveDataSubscriptionId();
    }

    /** The last state CellRelativeMobilityState reported, or null. */
    public CellRelativeMobilityState.MobilityStateInfo getCellRelativeMobilityStateInfo() {
        return mCellRelativeMobilityStateInfo;
    }

    /** The last HST app type AppTypeState reported, or null. */
    public RadioServiceContextManager.AppTypeInfo getHstAppTypeInfo() {
        return mHstAppTypeInfo;
    }

    /** The last HST state the HST service reported (1 HST, 2 not), or 0 before any. */
    public int getHstState() {
        return mHstState;
    }

    public JSONObject getHstDebugSnapshot() throws JSONException {
        // A fresh object on each call, built from separate volatile reads, so its values may come
        // from different moments if reports arrive while it runs.
        JSONObject snapshot = new JSONObject();
        snapshot.put("hstState", mHstState);
        snapshot.put("hstScene", mHstScene);
        snapshot.put("hstServiceConnected", mHstServiceConnected);
        // Counts of registered handlers, which show whether any HST subscriber is attached.
        snapshot.put("hstStateRegistrants", mHstStateRegistrants.size());
        snapshot.put("hstSceneRegistrants", mHstSceneRegistrants.size());
        // String.valueOf turns a null info into the text null. org.json drops a key whose put
        // value is null, so this keeps both keys present.
        snapshot.put("hstAppType", String.valueOf(mHstAppTypeInfo));
        snapshot.put("mobilityState", String.valueOf(mCellRelativeMobilityStateInfo));
        return snapshot;
    }

    /**
     * Registering the same Handler again replaces its what and obj rather than adding a second
     * entry.
     */
    public void registerForActiveDataSubscriptionIdChanged(Handler h, int what, Object obj) {
        register(mActiveDataSubscriptionIdRegistrants, h, what, obj);
    }

    public void unregisterForActiveDataSubscriptionIdChanged(Handler h) {
        unregister(mActiveDataSubscriptionIdRegistrants, h);
    }

    public void registerForAirplaneModeChanged(Handler h, int what, Object obj) {
        register(mAirplaneModeRegistrants, h, what, obj);
    }

    public void unregisterForAirplaneModeChanged(Handler h) {
        unregister(mAirplaneModeRegistrants, h);
    }

    /**
     * For slot-based pairs, unregister must pass the same slot used to register. Removing from
     * another slot leaves the first registration in place.
     */
    public void registerForAllowedNetworkTypesChanged(Handler h, int what, Object obj, int slot) {
        mAllowedNetworkTypesRegistrants.add(h, what, obj, slot);
    }

    public void unregisterForAllowedNetworkTypesChanged(Handler h, int slot) {
        mAllowedNetworkTypesRegistrants.remove(h, slot);
    }

    public void registerForAppQoeChanged(Handler h, int what, Object obj) {
        register(mAppQoeRegistrants, h, what, obj);
    }

    public void unregisterForAppQoeChanged(Handler h) {
        unregister(mAppQoeRegistrants, h);
    }

    public void registerForAppQoeEvent(Handler h, int what, Object obj) {
        register(mAppQoeEventRegistrants, h, what, obj);
    }

    public void unregisterForAppQoeEvent(Handler h) {
        unregister(mAppQoeEventRegistrants, h);
    }

    public void registerForAppTypeChanged(Handler h, int what, Object obj) {
        register(mAppTypeRegistrants, h, what, obj);
    }

    public void unregisterForAppTypeChanged(Handler h) {
        unregister(mAppTypeRegistrants, h);
    }

    public void registerForHstAppTypeChanged(Handler h, int what, Object obj) {
        register(mHstAppTypeRegistrants, h, what, obj);
    }

    public void unregisterForHstAppTypeChanged(Handler h) {
        unregister(mHstAppTypeRegistrants, h);
    }

    public void registerForBatteryChanged(Handler h, int what, Object obj) {
        register(mBatteryRegistrants, h, what, obj);
    }

    public void unregisterForBatteryChanged(Handler h) {
        unregister(mBatteryRegistrants, h);
    }

    public void registerForBluetoothStateChanged(Handler h, int what, Object obj) {
        register(mBluetoothStateRegistrants, h, what, obj);
    }

    public void unregisterForBluetoothStateChanged(Handler h) {
        unregister(mBluetoothStateRegistrants, h);
    }

    public void registerForCallStateChanged(Handler h, int what, Object obj) {
        register(mCallStateRegistrants, h, what, obj);
    }

    public void unregisterForCallStateChanged(Handler h) {
        unregister(mCallStateRegistrants, h);
    }

    public void registerForCellRelativeMobilityStateChanged(Handler h, int what, Object obj) {
        register(mCellRelativeMobilityStateRegistrants, h, what, obj);
    }

    public void unregisterForCellRelativeMobilityStateChanged(Handler h) {
        unregister(mCellRelativeMobilityStateRegistrants, h);
    }

    public void registerForCommandAck(Handler h, int what, Object obj) {
        register(mCommandAckRegistrants, h, what, obj);
    }

    public void unregisterForCommandAck(Handler h) {
        unregister(mCommandAckRegistrants, h);
    }

    public void registerForDataEnabledChanged(Handler h, int what, Object obj) {
        register(mDataEnabledRegistrants, h, what, obj);
    }

    public void unregisterForDataEnabledChanged(Handler h) {
        unregister(mDataEnabledRegistrants, h);
    }

    public void registerForDiagInfoChanged(Handler h, int what, Object obj) {
        register(mDiagInfoRegistrants, h, what, obj);
    }

    public void unregisterForDiagInfoChanged(Handler h) {
        unregister(mDiagInfoRegistrants, h);
    }

    public void registerForFeatureIndication(Handler h, int what, Object obj) {
        register(mFeatureIndicationRegistrants, h, what, obj);
    }

    public void unregisterForFeatureIndication(Handler h) {
        unregister(mFeatureIndicationRegistrants, h);
    }

    public void registerForGameTGPAInfoChanged(Handler h, int what, Object obj) {
        register(mGameTGPAInfoRegistrants, h, what, obj);
    }

    public void unregisterForGameTGPAInfoChanged(Handler h) {
        unregister(mGameTGPAInfoRegistrants, h);
    }

    public void registerForHstSceneChanged(Handler h, int what, Object obj) {
        register(mHstSceneRegistrants, h, what, obj);
    }

    public void unregisterForHstSceneChanged(Handler h) {
        unregister(mHstSceneRegistrants, h);
    }

    public void registerForHstStateChanged(Handler h, int what, Object obj) {
        register(mHstStateRegistrants, h, what, obj);
    }

    public void unregisterForHstStateChanged(Handler h) {
        unregister(mHstStateRegistrants, h);
    }

    /**
     * The slot here is the slotId OverdueSimState passes with each report.
     */
    public void registerForOverdueStateChanged(Handler h, int what, Object obj, int slot) {
        mOverdueStateRegistrants.add(h, what, obj, slot);
    }

    public void unregisterForOverdueStateChanged(Handler h, int slot) {
        mOverdueStateRegistrants.remove(h, slot);
    }

    public void registerForScreenRotationChanged(Handler h, int what, Object obj) {
        register(mScreenRotationRegistrants, h, what, obj);
    }

    public void unregisterForScreenRotationChanged(Handler h) {
        unregister(mScreenRotationRegistrants, h);
    }

    public void registerForScreenStateChanged(Handler h, int what, Object obj) {
        register(mScreenStateRegistrants, h, what, obj);
    }

    public void unregisterForScreenStateChanged(Handler h) {
        unregister(mScreenStateRegistrants, h);
    }

    public void registerForServiceStateChanged(Handler h, int what, Object obj, int slot) {
        mServiceStateRegistrants.add(h, what, obj, slot);
    }

    public void unregisterForServiceStateChanged(Handler h, int slot) {
        mServiceStateRegistrants.remove(h, slot);
    }

    public void registerForSignalStrengthChanged(Handler h, int what, Object obj, int slot) {
        mSignalStrengthRegistrants.add(h, what, obj, slot);
    }

    public void unregisterForSignalStrengthChanged(Handler h, int slot) {
        mSignalStrengthRegistrants.remove(h, slot);
    }

    public void registerForSimApplicationStateChanged(Handler h, int what, Object obj, int slot) {
        mSimApplicationStateRegistrants.add(h, what, obj, slot);
    }

    public void unregisterForSimApplicationStateChanged(Handler h, int slot) {
        mSimApplicationStateRegistrants.remove(h, slot);
    }

    public void registerForSimStateChanged(Handler h, int what, Object obj, int slot) {
        mSimStateRegistrants.add(h, what, obj, slot);
    }

    public void unregisterForSimStateChanged(Handler h, int slot) {
        mSimStateRegistrants.remove(h, slot);
    }

    public void registerForSleepModeChanged(Handler h, int what, Object obj) {
        register(mSleepModeRegistrants, h, what, obj);
    }

    public void unregisterForSleepModeChanged(Handler h) {
        unregister(mSleepModeRegistrants, h);
    }

    public void registerForStepCountChanged(Handler h, int what, Object obj) {
        register(mStepCountRegistrants, h, what, obj);
    }

    public void unregisterForStepCountChanged(Handler h) {
        unregister(mStepCountRegistrants, h);
    }

    public void registerForAbCellularSnsConfig(Handler h, int what, Object obj) {
        register(mAbCellularSnsConfigRegistrants, h, what, obj);
    }

    public void unregisterForAbCellularSnsConfig(Handler h) {
        unregister(mAbCellularSnsConfigRegistrants, h);
    }

    /** Payload Integer: the elevator sensor state. */
    public void registerForElevatorStateChanged(Handler h, int what, Object obj) {
        register(mElevatorStateRegistrants, h, what, obj);
    }

    public void unregisterForElevatorStateChanged(Handler h) {
        unregister(mElevatorStateRegistrants, h);
    }

    /** Payload {@link SubwaySensorStateEvent}. */
    public void registerForSubwayStateChanged(Handler h, int what, Object obj) {
        register(mSubwayStateRegistrants, h, what, obj);
    }

    public void unregisterForSubwayStateChanged(Handler h) {
        unregister(mSubwayStateRegistrants, h);
    }

    /** Payload {@link FenceInfo}. */
    public void registerForFenceChanged(Handler h, int what, Object obj) {
        register(mFenceRegistrants, h, what, obj);
    }

    public void unregisterForFenceChanged(Handler h) {
        unregister(mFenceRegistrants, h);
    }

    /** Payload {@link AirportStatsUtils.SensorStateEvent} of the OEM airport sensor. */
    public void registerForAirportSensorStateChanged(Handler h, int what, Object obj) {
        register(mAirportSensorStateRegistrants, h, what, obj);
    }

    public void unregisterForAirportSensorStateChanged(Handler h) {
        unregister(mAirportSensorStateRegistrants, h);
    }

    /** Payload {@link AirportStatsUtils.SensorStateEvent} of the Qualcomm airport sensor. */
    public void registerForQcomAirportSensorStateChanged(Handler h, int what, Object obj) {
        register(mQcomAirportSensorStateRegistrants, h, what, obj);
    }

    public void unregisterForQcomAirportSensorStateChanged(Handler h) {
        unregister(mQcomAirportSensorStateRegistrants, h);
    }

    /** Payload Bundle with the string keys airport_latitude and airport_longitude. */
    public void registerForSimulatedAirportLocationChanged(Handler h, int what, Object obj) {
        register(mSimulatedAirportLocationRegistrants, h, what, obj);
    }

    public void unregisterForSimulatedAirportLocationChanged(Handler h) {
        unregister(mSimulatedAirportLocationRegistrants, h);
    }

    /** Payload Boolean: whether the scenario debug popup shows. */
    public void registerForScenarioDebugPopupChanged(Handler h, int what, Object obj) {
        register(mScenarioDebugPopupRegistrants, h, what, obj);
    }

    public void unregisterForScenarioDebugPopupChanged(Handler h) {
        unregister(mScenarioDebugPopupRegistrants, h);
    }

    /** Payload android.location.Location, a copy for each notification. */
    public void registerForLocationChanged(Handler h, int what, Object obj) {
        register(mLocationRegistrants, h, what, obj);
    }

    public void unregisterForLocationChanged(Handler h) {
        unregister(mLocationRegistrants, h);
    }

    /** A null handler is ignored; one entry is kept per handler. */
    private static void register(RegistrantList list, Handler h, int what, Object obj) {
        if (h == null) {
            return;
        }
        list.addUnique(h, what, obj);
    }

    /**
     * Removes every entry for this Handler in the list, whatever what it used.
     */
    private static void unregister(RegistrantList list, Handler h) {
        if (h == null) {
            return;
        }
        list.remove(h);
    }

    /** Each registrant gets its own obj back as AsyncResult.userObj. */
    private static void notifyRegistrants(RegistrantList list, Object result) {
        // The exception is always null. The result may itself be null, as clearGameTGPAInfo sends,
        // and primitive payloads arrive boxed, for example a rotation int as Integer.
        list.notifyRegistrants(new AsyncResult(null, result, null));
    }

    /**
     * Builds and starts the platform sources of the bus. The scene sensors report through the
     * callback; the airport controller registers the airport sensors and owns the LocationState.
     */
    private void startSources() {
        // Both sources are built before either starts, and each gets this bus for its notify
        // calls.
        mTelephonyStateSource = new TelephonyStateSource(mContext, this);
        mDeviceStateSource = new DeviceStateSource(mContext, this);
        mTelephonyStateSource.start();
        mDeviceStateSource.start();
        // Built before the controller, which receives it in its constructor.
        mLocationState = new LocationState(mContext, mListenerCallback);
        mAirportScenarioController = new AirportScenarioController(new ScenarioState(mContext,
                mListenerCallback, result -> mAirportScenarioController
                        .reportAirportSensorRegistrationResult(result)), mLocationState);
        // Enables both the OEM and the Qualcomm airport sensor registration at start.
        mAirportScenarioController.setAirportSensorReg(true);
        mAirportScenarioController.setQcomAirportSensorReg(true);
    }

    private void stopSources() {
        // Reverse of startSources: the airport controller is released first, then the device
        // source, then the telephony source.
        mAirportScenarioController.release();
        mDeviceStateSource.stop();
        mTelephonyStateSource.stop();
    }

    /**
     * Package-private entry points for this package's sources. A slot-based notify reaches only
     * that slot's subscribers, and its list is created on first use.
     */
    void notifyServiceStateChanged(int slot, ServiceState serviceState) {
        mServiceStateRegistrants.notify(slot, serviceState);
    }

    void notifySignalStrengthChanged(int slot, SignalStrength signalStrength) {
        mSignalStrengthRegistrants.notify(slot, signalStrength);
    }

    void notifyAllowedNetworkTypesChanged(int slot, long allowedNetworkTypes) {
        // The long arrives boxed as Long in AsyncResult.result.
        mAllowedNetworkTypesRegistrants.notify(slot, allowedNetworkTypes);
    }

    /**
     * SIM state travels as a String, not an int constant.
     */
    void notifySimStateChanged(int slot, String simState) {
        mSimStateRegistrants.notify(slot, simState);
    }

    void notifySimApplicationStateChanged(int slot, int simApplicationState) {
        mSimApplicationStateRegistrants.notify(slot, simApplicationState);
    }

    void notifyActiveDataSubscriptionIdChanged(int subId) {
        notifyRegistrants(mActiveDataSubscriptionIdRegistrants, subId);
    }

    void notifyCallStateChanged(int callState) {
        notifyRegistrants(mCallStateRegistrants, callState);
    }

    void notifyDataEnabledChanged(boolean enabled) {
        notifyRegistrants(mDataEnabledRegistrants, enabled);
    }

    void notifyAirplaneModeChanged(boolean on) {
        notifyRegistrants(mAirplaneModeRegistrants, on);
    }

    void notifyScreenStateChanged(boolean screenOn) {
        notifyRegistrants(mScreenStateRegistrants, screenOn);
    }

    /**
     * level is a percentage, or -1 when DeviceStateSource could not compute one from the battery
     * extras.
     */
    void notifyBatteryChanged(int level) {
        notifyRegistrants(mBatteryRegistrants, level);
    }

    /**
     * state is the raw BluetoothAdapter state value, or BluetoothAdapter.ERROR when the broadcast
     * had none.
     */
    void notifyBluetoothStateChanged(int state) {
        notifyRegistrants(mBluetoothStateRegistrants, state);
    }

    /**
     * rotation is a Display rotation value from 0 to 3, sent only when it differs from the last
     * one.
     */
    void notifyScreenRotationChanged(int rotation) {
        notifyRegistrants(mScreenRotationRegistrants, rotation);
    }

    void notifySleepModeChanged(boolean on) {
        notifyRegistrants(mSleepModeRegistrants, on);
    }

    void notifyStepCountChanged(int stepCount) {
        notifyRegistrants(mStepCountRegistrants, stepCount);
    }

    /**
     * The payload is the received Intent itself; subscribers read its extras.
     */
    void notifyAbCellularSnsConfig(Intent intent) {
        notifyRegistrants(mAbCellularSnsConfigRegistrants, intent);
    }

    /**
     * A modem diagnostic report: to the subscribers, its serving cell to the snapshot tracker and
     * the cell record of the data SIM, its throughput and uplink power to the radio context.
     */
    public void notifyDiagInfoChanged(BdDiagInfo info) {
        // Subscribers hear every report first, including one without a log; the forwarding below
        // needs a log.
        notifyRegistrants(mDiagInfoRegistrants, info);
        BdDiagProto.diagLogInfo log = info.getLog();
        if (log == null) {
            return;
        }
        // All forwarding below is tagged with the slot from the log.
        int slot = log.getSlotId();
        if (log.getRf().hasCellInfo()) {
            // The snapshot tracker is optional and skipped when it was never created; the modem
            // record manager always receives the cell info.
            DualSimCellStateTracker tracker = DualSimCellStateTracker.getInstance();
            if (tracker != null) {
                tracker.getDiagForwarder().onModemDiagCellInfo(slot, log.getRf().getCellInfo(),
                        System.currentTimeMillis());
            }
            ModemInfoRecordManager.getInstance().onCellInfoReported(slot,
                    log.getRf().getCellInfo());
        }
        RadioServiceContextManager contextManager = RadioServiceContextManager.getInstance(mContext);
        if (log.getRf().hasTputInfo()) {
            // Downlink PDSCH throughput in kbps, cast to long and reported with the reason
            // modem_diag.
            contextManager.updatePcellThroughput(
                    (long) log.getRf().getTputInfo().getDlTputPdschKbps(), slot, DIAG_REASON);
        }
        if (log.hasPower()) {
            // Any power field the report lacks is sent as INVALID_VALUE, and the first metric is
            // always INVALID_VALUE here. Pathloss is rounded to the nearest whole number, so 97.6
            // becomes 98 and 97.4 becomes 97.
            int invalid = RadioServiceContextManager.HstContext.ModemLinkMetricInfo.INVALID_VALUE;
            BdDiagProto.powerInfo power = log.getPower();
            contextManager.updateModemLinkMetrics(invalid,
                    power.hasPowerinfo() ? power.getPowerinfo().getPuschPower() : invalid,
                    power.hasPathloss() ? Math.round(power.getPathloss()) : invalid,
                    slot, DIAG_REASON);
        }
    }

    /** A modem command acknowledgement from the extended telephony wrapper. */
    public void notifyCommandAck(CommandAckInfo info) {
        notifyRegistrants(mCommandAckRegistrants, info);
    }

    /** An unsolicited OEM feature indication from the OEM-hook wrapper. */
    public void notifyFeatureIndication(FeatureIndicationInfo info) {
        notifyRegistrants(mFeatureIndicationRegistrants, info);
    }

    /** One RegistrantList per slot, made on first use. */
    private static final class SlotRegistrants {
        /**
         * Keyed by slot index. Lists are created on demand and never removed, so a remove or
         * notify on an unused slot still leaves an empty list behind.
         */
        private final SparseArray<RegistrantList> mLists = new SparseArray<>();

        /**
         * SparseArray is not thread-safe. The lock covers only lookup and creation; the
         * RegistrantList calls run outside it.
         */
        private synchronized RegistrantList get(int slot) {
            RegistrantList list = mLists.get(slot);
            if (list == null) {
                list = new RegistrantList();
                mLists.put(slot, list);
            }
            return list;
        }

        void add(Handler h, int what, Object obj, int slot) {
            register(get(slot), h, what, obj);
        }

        void remove(Handler h, int slot) {
            unregister(get(slot), h);
        }

        void notify(int slot, Object result) {
            notifyRegistrants(get(slot), result);
        }
    }

    /** The reports of the listener-package parts and the scenario sources. */
    public interface phoneListenerCallback {
        void notifyAppQoeEvent(AppQoeEvent event);

        void notifyAppQoeChanged(AppQoeInfo info);

        void notifyAppTypeChanged(AppTypeInfo info);

        void notifyHstAppTypeChanged(RadioServiceContextManager.AppTypeInfo info);

        void notifyCellRelativeMobilityStateChanged(
                CellRelativeMobilityState.MobilityStateInfo info);

        void notifyGameTGPAInfoChanged(GameTGPAInfo info);

        void clearGameTGPAInfo();

        void notifyLocationChanged(Location location);

        void notifyOverdueStateChanged(int slotId, OverdueSimState.OverdueState state);

        void notifyHstStateChanged(int state);

        void notifyElevatorSensorStateChanged(int state);

        void notifyScenarioDebugPopupChanged(boolean visible);

        /**
         * The one-argument form reports no oucid or fence name.
         */
        void notifyFenceChanged(int type);

        void notifyFenceChanged(int type, String oucid, String fenceName);

        /**
         * Routed to the subway state subscribers as a SubwaySensorStateEvent.
         */
        void notifySensorStateChanged(int modeState);

        void notifyAirportSensorStateChanged(AirportStatsUtils.SensorStateEvent event);

        void notifyQcomAirportSensorStateChanged(AirportStatsUtils.SensorStateEvent event);

        void notifySimulatedAirportLocationChanged(Bundle locationData);
    }

    private final class ListenerCallback implements phoneListenerCallback {
        @Override
        public void notifyAppQoeEvent(AppQoeEvent event) {
            notifyRegistrants(mAppQoeEventRegistrants, event);
        }

        @Override
        public void notifyAppQoeChanged(AppQoeInfo info) {
            notifyRegistrants(mAppQoeRegistrants, info);
        }

        @Override
        public void notifyAppTypeChanged(AppTypeInfo info) {
            notifyRegistrants(mAppTypeRegistrants, info);
        }

        @Override
        public void notifyHstAppTypeChanged(RadioServiceContextManager.AppTypeInfo info) {
            // Cached before the subscribers are posted to, so a subscriber that calls
            // getHstAppTypeInfo while handling the message sees this value.
            mHstAppTypeInfo = info;
            notifyRegistrants(mHstAppTypeRegistrants, info);
        }

        @Override
        public void notifyCellRelativeMobilityStateChanged(
                CellRelativeMobilityState.MobilityStateInfo info) {
            // Same order as above: the cache is written before the subscribers are notified.
            mCellRelativeMobilityStateInfo = info;
            notifyRegistrants(mCellRelativeMobilityStateRegistrants, info);
        }

        @Override
        public void notifyGameTGPAInfoChanged(GameTGPAInfo info) {
            notifyRegistrants(mGameTGPAInfoRegistrants, info);
        }

        /** GameState stopped: subscribers get null, as QoeState sends on its stop. */
        @Override
        public void clearGameTGPAInfo() {
            notifyRegistrants(mGameTGPAInfoRegistrants, null);
        }

        @Override
        public void notifyLocationChanged(Location location) {
            notifyRegistrants(mLocationRegistrants, location);
        }

        @Override
        public void notifyOverdueStateChanged(int slotId, OverdueSimState.OverdueState state) {
            // Per slot: only subscribers registered for slotId hear this.
            mOverdueStateRegistrants.notify(slotId, state);
        }

        @Override
        public void notifyHstStateChanged(int state) {
            // Cached first, for getHstState and the debug snapshot; the HST adapter callback in
            // start also arrives here.
            mHstState = state;
            notifyRegistrants(mHstStateRegistrants, state);
        }

        @Override
        public void notifyElevatorSensorStateChanged(int state) {
            notifyRegistrants(mElevatorStateRegistrants, state);
        }

        @Override
        public void notifyScenarioDebugPopupChanged(boolean visible) {
            notifyRegistrants(mScenarioDebugPopupRegistrants, visible);
        }

        @Override
        public void notifyFenceChanged(int type) {
            // Delegates to the three-argument form with a null oucid and a null fence name.
            notifyFenceChanged(type, null, null);
        }

        @Override
        public void notifyFenceChanged(int type, String oucid, String fenceName) {
            // Each report wraps the three values in a new FenceInfo.
            notifyRegistrants(mFenceRegistrants, new FenceInfo(type, oucid, fenceName));
        }

        @Override
        public void notifySensorStateChanged(int modeState) {
            // Each subway mode report is wrapped in a new SubwaySensorStateEvent.
            notifyRegistrants(mSubwayStateRegistrants, new SubwaySensorStateEvent(modeState));
        }

        @Override
        public void notifyAirportSensorStateChanged(AirportStatsUtils.SensorStateEvent event) {
            notifyRegistrants(mAirportSensorStateRegistrants, event);
        }

        @Override
        public void notifyQcomAirportSensorStateChanged(AirportStatsUtils.SensorStateEvent event) {
            notifyRegistrants(mQcomAirportSensorStateRegistrants, event);
        }

        @Override
        public void notifySimulatedAirportLocationChanged(Bundle locationData) {
            notifyRegistrants(mSimulatedAirportLocationRegistrants, locationData);
        }
    }

    /** An unsolicited OEM feature indication from the modem of one phone. */
    public static final class FeatureIndicationInfo {
        public final int phoneId;
        /**
         * The array reference is stored as given, so the sender and every subscriber share one
         * array.
         */
        public final byte[] featureEnvelope;

        public FeatureIndicationInfo(int phoneId, byte[] featureEnvelope) {
            this.phoneId = phoneId;
            this.featureEnvelope = featureEnvelope;
        }
    }

    /** Subway mode state: 1 entered the subway, 2 left it. */
    public static final class SubwaySensorStateEvent {
        public final int modeState;

        public SubwaySensorStateEvent(int modeState) {
            this.modeState = modeState;
        }
    }

    /** A fence change: type 1 inside a subway fence, 0 outside; oucid and name may be null. */
    public static final class FenceInfo {
        /**
         * All fields are final; one object is built per report and shared by every subscriber.
         */
        public final int type;
        public final String oucid;
        public final String fenceName;

        public FenceInfo(int type, String oucid, String fenceName) {
            this.type = type;
            this.oucid = oucid;
            this.fenceName = fenceName;
        }
    }
}
