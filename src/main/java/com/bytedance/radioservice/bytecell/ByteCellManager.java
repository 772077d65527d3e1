/*
 * Routes telephony, sensor and connectivity events to the ByteCell parts it builds. Bus events
 * arrive as messages on a main-looper handler, which unpacks each AsyncResult and passes it to
 * handleBusEvent. QoE, Wi-Fi, scenario and repository changes come in by direct calls from the
 * owner. DDS cell info, QoE, screen, location and Wi-Fi state reach the collector. Service-state
 * cells and the subway sensor reach the POI manager, and SIM, screen, Wi-Fi and cell context reach
 * the cloud manager. The expected order is construct, start, then release; after release a flag
 * makes the handler and each event method drop their input.
 */
package com.bytedance.radioservice.bytecell;

import android.content.Context;
import android.location.Location;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.sns.qoe.RadioQoeInfo;
import com.bytedance.radioservice.util.RadioTaskExecutor;
import com.bytedance.radioservice.util.RadioUtils;

import com.qti.extphone.BdDiagInfo;

/**
 * The ByteCell coordinator: builds the collector, the cloud sync, the subway bin, the cell POI
 * manager and the lab-mode controller, and feeds them from the bus (DDS diag cells, serving
 * cells, screen, location, SIM, subway sensor) and from the brain (QoE, Wi-Fi, scenario).
 * Created by the brain; runs on the main looper like the parts it owns.
 */
public class ByteCellManager implements ByteCellLabModeController.LabModeChanged {
    private static final String TAG = "ByteCellManager";

    /**
     * Message codes passed with each bus registration and read back as msg.what in handleBusEvent;
     * they only need to differ from one another.
     */
    private static final int EVENT_DIAG_INFO = 1;
    private static final int EVENT_SERVICE_STATE = 2;
    private static final int EVENT_SCREEN_STATE = 3;
    private static final int EVENT_LOCATION = 4;
    private static final int EVENT_SUBWAY_STATE = 5;
    private static final int EVENT_SIM_STATE = 6;
    private static final int EVENT_DDS_CHANGED = 7;

    private final Context mContext;
    /**
     * Number of SIM slots. Start and release both loop over slots 0 to mPhoneCount - 1, so each
     * slot's service-state and SIM-state registration is matched by an unregistration.
     */
    private final int mPhoneCount;
    private final ByteCellCollector mCollector;
    private final ByteCellSubwayBinManager mSubwayBinManager;
    private final ByteCellCloudManager mCloudManager;
    private final ByteCellPoiManager mPoiManager;
    private final ByteCellLabModeController mLabModeController;
    private final Handler mHandler;
    /**
     * Slot of the data SIM, used to filter diag info and service state. It stays invalid until
     * start reads it from the bus and changes only on a DDS event.
     */
    private int mDdsSlot = SubscriptionManager.INVALID_SIM_SLOT_INDEX;
    private boolean mReleased;

    public ByteCellManager(Context context, RadioTaskExecutor taskExecutor) {
        mContext = context;
        mPhoneCount = RadioUtils.getPhoneCount(context);
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The flag keeps events that are already queued from reaching parts that release
                // has torn down.
                if (!mReleased) {
                    handleBusEvent(msg.what, (AsyncResult) msg.obj);
                }
            }
        };
        mCollector = new ByteCellCollector(context.getSystemService(TelephonyManager.class));
        // The parts are built in dependency order: the POI manager goes into the subway bin
        // manager, which goes into the cloud manager, so each must exist before the next.
        mPoiManager = new ByteCellPoiManager(context, taskExecutor);
        mSubwayBinManager = new ByteCellSubwayBinManager(context, taskExecutor, mPoiManager);
        mCloudManager = new ByteCellCloudManager(context, taskExecutor, mSubwayBinManager);
        // The lab-mode controller shares this handler and reports back through onLabModeChanged on
        // this object.
        mLabModeController = new ByteCellLabModeController(context, mHandler, taskExecutor, this);
    }

    /** Starts the parts and subscribes to the bus; the bus must exist. */
    public void start() {
        ByteCellDbHelper.prewarmAirportSeedAsync(mContext);
        mPoiManager.ensureCellPoiBinderService();
        RadioServiceListener listener = RadioServiceListener.getInstance();
        // Without the bus nothing is subscribed and mDdsSlot stays invalid, but the lab-mode
        // controller is still initialized below.
        if (listener != null) {
            mDdsSlot = SubscriptionManager.getSlotIndex(listener.getActiveDataSubscriptionId());
            listener.registerForDiagInfoChanged(mHandler, EVENT_DIAG_INFO, null);
            listener.registerForScreenStateChanged(mHandler, EVENT_SCREEN_STATE, null);
            listener.registerForLocationChanged(mHandler, EVENT_LOCATION, null);
            listener.registerForSubwayStateChanged(mHandler, EVENT_SUBWAY_STATE, null);
            listener.registerForActiveDataSubscriptionIdChanged(mHandler, EVENT_DDS_CHANGED, null);
            for (int slot = 0; slot < mPhoneCount; slot++) {
                // Per-slot registrations carry the slot as their user object, which handleBusEvent
                // compares with mDdsSlot to keep only the data SIM's service state.
                listener.registerForServiceStateChanged(mHandler, EVENT_SERVICE_STATE, slot, slot);
                listener.registerForSimStateChanged(mHandler, EVENT_SIM_STATE, slot, slot);
            }
        }
        mLabModeController.initialize();
    }

    public void release() {
        // Set before anything is torn down, so handler messages and calls from the owner stop
        // forwarding to parts that are being released.
        mReleased = true;
        RadioServiceListener listener = RadioServiceListener.getInstance();
        if (listener != null) {
            listener.unregisterForDiagInfoChanged(mHandler);
            listener.unregisterForScreenStateChanged(mHandler);
            listener.unregisterForLocationChanged(mHandler);
            listener.unregisterForSubwayStateChanged(mHandler);
            listener.unregisterForActiveDataSubscriptionIdChanged(mHandler);
            for (int slot = 0; slot < mPhoneCount; slot++) {
                listener.unregisterForServiceStateChanged(mHandler, slot);
                listener.unregisterForSimStateChanged(mHandler, slot);
            }
        }
        // Parts are released in reverse order of construction, so each part goes before the part
        // it was given; pending handler messages are dropped last.
        mLabModeController.release();
        mCloudManager.release();
        mSubwayBinManager.release();
        mPoiManager.release();
        mHandler.removeCallbacksAndMessages(null);
    }

    /** A QoE report on the data network, from the brain. */
    public void onQoeInfoChanged(RadioQoeInfo qoe) {
        if (!mReleased && qoe != null) {
            // The sample is stamped with wall-clock time on arrival; a null report is dropped.
            mCollector.handleQoeInfoChanged(qoe.score, qoe.cellBadType, System.currentTimeMillis());
        }
    }

    /** The default network's transport, from the brain: Wi-Fi connected or not. */
    public void onWifiConnectivityChanged(boolean wifiConnected) {
        if (!mReleased) {
            mCollector.setWifiConnected(wifiConnected);
            mCloudManager.onWifiStateChanged(wifiConnected);
        }
    }

    /** The brain's scenario: -1 none, 4 subway, 5 elevator, 6 airport, 7 HST. */
    public void onScenarioChanged(int scenario) {
        if (!mReleased) {
            mCollector.onScenarioChanged(scenario);
            mPoiManager.onScenarioChanged(scenario);
        }
    }

    /** The cell-QoE repository was switched on or off. */
    public void onCellQoeRepoStateChanged(boolean enabled) {
        if (!mReleased) {
            mCollector.handleCellQoeRepoStateChanged(enabled);
        }
    }

    /** Lab mode brings up the subway sensor with the prebuilt subway bin; leaving it drops it. */
    @Override
    public void onLabModeChanged(boolean enabled) {
        Log.d(TAG, "lab mode " + enabled);
        if (mReleased) {
            return;
        }
        if (enabled) {
            mSubwayBinManager.writePrebuiltSubwayCellidToRfsLpass(true);
        } else {
            mPoiManager.releaseSensorNotifyService();
        }
    }

    private void handleBusEvent(int what, AsyncResult ar) {
        // Each bus event carries its payload in AsyncResult.result, and its type depends on the
        // event code, so each case casts it to its own type.
        Object result = ar.result;
        switch (what) {
            case EVENT_DIAG_INFO: {
                BdDiagInfo info = (BdDiagInfo) result;
                // Diag reports are kept only when they carry RF cell info and come from the data
                // SIM's slot; with mDdsSlot at 1, a report from slot 0 is dropped.
                if (info != null && info.getLog() != null && info.getLog().getRf().hasCellInfo()
                        && info.getLog().getSlotId() == mDdsSlot) {
                    mCollector.handleDdsCellInfoChanged(mDdsSlot,
                            info.getLog().getRf().getCellInfo());
                }
                break;
            }
            case EVENT_SERVICE_STATE: {
                // userObj is the slot that start boxed at registration; unboxing compares it by
                // value with the data slot.
                if ((Integer) ar.userObj != mDdsSlot) {
                    break;
                }
                ByteCellServiceCellInfo cell = ByteCellServiceStateParser.parse((ServiceState) result);
                // The parser may return null, and then neither the POI manager nor the cloud
                // manager hears of this state.
                if (cell != null) {
                    mPoiManager.handleServiceCellId(cell.getCellId(), cell.getTac(), cell.getRatTag());
                    mCloudManager.onCellContextChanged(cell.getRatTag(), cell.getTac(),
                            cell.getMcc(), cell.getMnc());
                }
                break;
            }
            case EVENT_SCREEN_STATE: {
                boolean screenOn = (Boolean) result;
                mCollector.onScreenStateChanged(screenOn);
                mCloudManager.onScreenStateChanged(screenOn);
                break;
            }
            case EVENT_LOCATION:
                mCollector.onLocationChanged((Location) result);
                break;
            case EVENT_SUBWAY_STATE:
                mPoiManager.onSubwaySensorStateChanged(
                        (RadioServiceListener.SubwaySensorStateEvent) result);
                break;
            case EVENT_SIM_STATE:
                mCloudManager.onSimStateChanged();
                break;
            case EVENT_DDS_CHANGED: {
                // The payload is the new data subscription id, turned here into a slot; a new
                // subscription on the same slot changes nothing.
                int slot = SubscriptionManager.getSlotIndex((Integer) result);
                if (slot != mDdsSlot) {
                    // The open record belongs to the old data SIM: upload it and start afresh.
                    mCollector.finishCurrentCellCollect(System.currentTimeMillis());
                    // Updated only after the old record is finished, so diag and service-state
                    // filtering move to the new slot from the next event on.
                    mDdsSlot = slot;
                }
                break;
            }
            default:
                break;
        }
    }
}
