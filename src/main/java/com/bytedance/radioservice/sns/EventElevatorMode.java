/*
 * Watches a hardware elevator-detection sensor and, after the phone leaves an elevator, asks the
 * modem on the default-data (DDS) subscription to recover service or to move from LTE back to NR.
 * Sensor readings, simulated broadcasts, the settings observer and radio-listener callbacks all
 * become messages on mHandler, so every state change runs on that handler's thread.
 * shouldStartElevatorMode turns sensor listening on or off from the setting, airplane mode, sleep
 * mode and whether a valid DDS subscription exists. An exit event schedules a recovery action
 * after 3 s and a result check after 4 s. Success counters are reported as protobuf events on each
 * later state change. The cached radio state is held in static volatile fields, so it is shared by
 * every instance.
 */
package com.bytedance.radioservice.sns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.AccessNetworkConstants;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.EventsUtils;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.phoneinfoservice.phoneinfoproto;
import com.bytedance.radioservice.RadioServiceHookInterface;
import com.bytedance.radioservice.listener.RadioServiceListener;
import com.bytedance.radioservice.util.RadioConstants;
import com.bytedance.radioservice.util.RadioUtils;
import com.qti.extphone.Client;
import com.qti.extphone.ExtPhoneCallbackBase;
import com.qti.extphone.ExtTelephonyManager;
import com.qti.extphone.ServiceCallback;
import com.qti.extphone.Status;
import com.qti.extphone.Token;

import java.util.Arrays;
import java.util.List;

public class EventElevatorMode implements IEventCollector {
  /**
   * Every log call adds the current mDdsSlotId to this tag, so lines logged before a DDS event
   * show slot -1.
   */
  private static String TAG = "EventElevatorMode";
  /**
   * These are the only sensor values accepted from the sensor listener and from the test
   * broadcast; anything outside 1..2 is dropped.
   */
  public static final int ELEVATOR_ENTER  = 1;
  public static final int ELEVATOR_EXIT   = 2;
  /**
   * Set by startListen when a matching sensor is found. onSensorChanged uses the type to filter
   * events, and the toasts show the type and name.
   */
  public static int mElevatorSensorTypeID = -1;
  public static String mElevatorSensorName = "UNKNOWN";
  private static final int SLOT_0 = 0;
  private static final int SLOT_1 = 1;
  /**
   * Passed as the wakeUp argument of SensorManager.getDefaultSensor, so only the wake-up variant
   * of each sensor type is looked up.
   */
  private static final boolean QTI_ELEVATOR_DETECTION_WAKEUP_TYPE = true;
  private static final boolean BYTEDANCE_ELEVATOR_DETECTION_WAKEUP_TYPE = true;

  /** Handler events */
  private static final int EVENT_ELEVATOR_OPT_ENABLE_CHANGED       = 1;
  /**
   * Message codes posted to mHandler; eventToString maps them to names for logging.
   */
  private static final int EVENT_ELEVATOR_SENSOR_CHANGED           = 2;
  private static final int EVENT_SIMULATE_ELEVATOR_SENSOR_CHANGED  = 3;
  private static final int EVENT_EXIT_ELEVATOR_DELAYED_ACTION      = 4;
  private static final int EVENT_ENTER_ELEVATOR_ACTION             = 5;
  private static final int EVENT_AIRPLANE_MODE_CHANGED             = 6;
  private static final int EVENT_SLEEP_MODE_CHANGED                = 7;
  private static final int EVENT_SCREEN_STATE_CHANGED              = 8;
  private static final int EVENT_DDS_CHANGED                       = 9;
  private static final int EVENT_SERVICE_STATE_CHANGED             = 10;
  private static final int EVENT_UPDATE_DATA_REG_AND_RAT           = 11;
  private static final int EVENT_DATA_ENABLED_CHANGED              = 12;
  private static final int EVENT_ALLOWED_NETWORK_TYPES_CHANGED     = 13;
  private static final int EVENT_EXIT_ELEVATOR_DELAYED_ACTION_RESULT_CHECK = 14;

  private static final int INVALID_VALUE = -1;
  private static final int INVALID_SUB_ID = -1;
  private static final int ELEVATORMODE_ENABLE = 1;

  // Bytedance Sensor Type
  private static final int BYTEDANCE_SENSOR_TYPE_ELEVATOR_DETECTION = 33171014;
  // Qualcomm Sensor Type
  private static final int QTI_SENSOR_TYPE_BASE = 33171000;
  private static final int QTI_SENSOR_TYPE_ELEVATOR_DETECTION =
      (QTI_SENSOR_TYPE_BASE + 9);

  /**
   * The result check (4000 ms) runs one second after the delayed exit action (3000 ms), giving the
   * modem that second to act before success is judged.
   */
  private static final int DELAYED_ACTION_EXIT_ELEVATOR_TIME_MS = 3000;

  private static final int DELAYED_ACTION_RESULT_CHECK_EXIT_ELEVATOR_TIME_MS = 4000;

  /**
   * Broadcast action handled by mTestReceiver; it injects a fake elevator state through the same
   * path as a real sensor reading.
   */
  private static final String ACTION_SIMULATE_ELEVATOR_MODE =
      "com.bytedance.radioservice.SIMULATE_ELEVATOR_MODE";

  private static final String EXTRA_ELEVATOR_STATE = "elevator_state";

  private ExtTelephonyManager mExtTelephonyManager;
  private SubscriptionManager mSubscriptionMgr;
  private TelephonyManager mTelephonyMgr;


  /**
   * Pairs a sensor type with the wake-up flag used to look it up.
   */
  private static class ElevatorSensorInfo {
    final int type;
    final boolean wakeup;

    ElevatorSensorInfo(int type, boolean wakeup) {
      this.type = type;
      this.wakeup = wakeup;
    }
  }

  /**
   * startListen tries these entries in list order and stops at the first sensor whose name
   * contains "elevator", so the first entry wins when both are present.
   */
  private static final List<ElevatorSensorInfo> ELEVATOR_SENSOR_LIST =
      Arrays.asList(
          new ElevatorSensorInfo(BYTEDANCE_SENSOR_TYPE_ELEVATOR_DETECTION, BYTEDANCE_ELEVATOR_DETECTION_WAKEUP_TYPE),
          new ElevatorSensorInfo(QTI_SENSOR_TYPE_ELEVATOR_DETECTION, QTI_ELEVATOR_DETECTION_WAKEUP_TYPE));

  /**
   * Set true in onConnected and false in onDisconnected of mExtTelManagerServiceCallback.
   */
  private boolean mServiceConnected = false;

  private boolean isMonitoring;

  /**
   * Set when shouldStartElevatorMode stops listening, so the next start knows it must register the
   * per-slot listeners for the current DDS again.
   */
  private boolean mPerSlotListenersStopped = false;

  /**
   * mIsBusy is true exactly while mSensorEventListener is registered; startListen and stopListen
   * check it so that each call acts only once.
   */
  private static volatile boolean mShouldElevatorModeEnable = true;
  private static volatile boolean mIsBusy = false;
  private static volatile boolean mIsSleepModeEnabled = false;
  private static volatile boolean mIsAirplaneModeEnabled = false;
  private static volatile boolean mIsMobileDataOn = false;
  private static volatile boolean mIsScreenOn = false;
  /**
   * All three DDS ids stay -1 until an EVENT_DDS_CHANGED with a valid subscription arrives, and
   * they go back to -1 when the DDS becomes invalid.
   */
  private static volatile int mDdsSubId = INVALID_SUB_ID;
  private static volatile int mDdsSlotId = INVALID_SUB_ID;
  private static volatile int mDdsPhoneId = INVALID_SUB_ID;
  private static volatile ServiceState mDdsServiceState = null;
  /**
   * Filled only from EVENT_UPDATE_DATA_REG_AND_RAT; the RAT is an AccessNetworkType value, not a
   * RIL radio technology.
   */
  private static volatile int mDdsDataRegState = INVALID_VALUE;
  private static volatile int mDdsDataRat = INVALID_VALUE;
  /**
   * Starts as true, so 5G counts as allowed until the first allowed-network-types event says
   * otherwise.
   */
  private static volatile boolean mIs5gOn = true;
  private static volatile boolean mIsSimAvailable = false;
  private static final int ACTION_L2NR_SELECTION = 1;
  private static final int ACTION_NAS_FORCE_LTE_SCAN = 2;

  /**
   * Tracks one recovery action. action_taken_count goes up when the action is issued,
   * action_check_pending stays true until checkElevatorActionResults judges it, and
   * action_success_count goes up when that check passes. For example, taken 4 and success 3 is
   * reported as a rate of 0.75.
   */
  private class ElevatorOptAction {
    int action_id;
    int action_taken_count;
    boolean action_check_pending;
    int action_success_count;
    int last_slot_id;

    ElevatorOptAction(int id) {
      this.action_id = id;
      this.action_taken_count = 0;
      this.action_check_pending = false;
      this.action_success_count = 0;
      this.last_slot_id = INVALID_SUB_ID;
    }

    void reset() {
      this.action_taken_count = 0;
      this.action_check_pending = false;
      this.action_success_count = 0;
      this.last_slot_id = INVALID_SUB_ID;
    }
  }

  /**
   * One tracker for each recovery action. Both hold running totals for the life of this instance.
   */
  private final ElevatorOptAction mL2NrSelectionAction = new ElevatorOptAction(ACTION_L2NR_SELECTION);
  private final ElevatorOptAction mNasForceLteScanAction = new ElevatorOptAction(ACTION_NAS_FORCE_LTE_SCAN);
  /**
   * Last value forwarded from the real sensor. Starting at -1 means the first valid reading is
   * always forwarded, and repeats of the same value are dropped.
   */
  private int mElevatorSensorValue = INVALID_VALUE;
  private long minInterval = 1000;

  private Context mContext;
  private Client mClient;
  private RadioServiceListener mRadioServiceListener;

  /**
   * Binding is asynchronous. Only after onConnected does mCallback get registered and mClient
   * become available for setL2NrSelection.
   */
  private ServiceCallback mExtTelManagerServiceCallback = new ServiceCallback() {
    @Override
    public void onConnected() {
      logd("mExtTelManagerServiceCallback connected");
      mServiceConnected = true;
      mClient = mExtTelephonyManager.registerCallback(mContext.getPackageName(), mCallback);
      logd("Client = " + mClient);
    }

    @Override
    public void onDisconnected() {
      logd("mExtTelManagerServiceCallback disconnected");
      if (mExtTelephonyManager != null) {
        mExtTelephonyManager.unRegisterCallback(mCallback);
      }
      mServiceConnected = false;
      mClient = null;
    }
  };

  /**
   * Receives the asynchronous result of setL2NrSelection and only logs it. Reading the status is
   * wrapped so that an exception there is logged instead of thrown.
   */
  private ExtPhoneCallbackBase mCallback =
      new ExtPhoneCallbackBase() {

        @Override
        public void onSetL2NrSelection(int slotId, Token token, Status status)
            throws RemoteException {
          try {
            log("setL2NrSelection result " + status.get() + ", on slot " + slotId);
          } catch (Exception e) {
            loge(e.toString());
          }
        }
      };

  /**
   * Every call into RadioServiceHookInterface below is skipped while this is false, so actions
   * taken before the hook connects do nothing but still update their counters.
   */
  private volatile boolean mIsOemHookConnected = false;

  /**
   * Keeps mIsOemHookConnected in step with the hook service; the name identifies this callback to
   * the hook interface.
   */
  private final RadioServiceHookInterface.RadioServiceOemHookCallback mOemHookCallback = new RadioServiceHookInterface.RadioServiceOemHookCallback() {
    @Override
    public String getCallBackName() {
      return "EventElevatorMode";
    }

    @Override
    public void onOemHookConnected() {
      logd("QcRilHook Service ready");
      mIsOemHookConnected = true;
    }

    @Override
    public void onOemHookDisconnected() {
      logd("QcRilHook Service disconnected");
      mIsOemHookConnected = false;
    }
  };

  /**
   * Registers the listeners and starts elevator detection if enabled.
   *
   * @param context
   */
  public EventElevatorMode(Context context) {
    // Only the application context is kept, so this object does not hold on to a caller's Activity
    // or Service context.
    log("enter EventElevatorMode");
    mContext = context.getApplicationContext();
    mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    mSubscriptionMgr = (SubscriptionManager)
            mContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    mExtTelephonyManager = ExtTelephonyManager.getInstance(mContext);
    logd("connectService(mExtTelManagerServiceCallback)");
    mExtTelephonyManager.connectService(mExtTelManagerServiceCallback);

    if (RadioServiceHookInterface.getInstance() != null) {
      RadioServiceHookInterface.getInstance().registerOemHookCallback(mOemHookCallback);
    }

    if (mElevatorModeEnableObserver != null) {
      mContext.getContentResolver().registerContentObserver(
          Settings.Global.getUriFor("elevator_mode_enable"),
          false, mElevatorModeEnableObserver);
    }
    // When the setting is absent, getInt returns the default 1, so the feature counts as enabled.
    // Any value other than 1 disables it.
    mShouldElevatorModeEnable = ELEVATORMODE_ENABLE == Settings.Global.getInt(
        mContext.getContentResolver(), "elevator_mode_enable",
        ELEVATORMODE_ENABLE);

    // The receiver and the global radio listeners are registered before the first gate check.
    // Per-slot listeners are added later, when the DDS event arrives.
    regTestReceiver();
    registerRadioServiceListeners();
    // On a fresh process mIsSimAvailable is still false, so this call does nothing. Listening then
    // starts from the EVENT_DDS_CHANGED branch once a valid subscription is reported.
    shouldStartElevatorMode();
  }

  /**
   * Uses mClient, which stays null until onConnected runs. Any exception from the call is logged
   * and swallowed, and the result arrives in mCallback.onSetL2NrSelection.
   */
  public void setL2NrSelection(int slot) {
    try {
      mExtTelephonyManager.setL2NrSelection(slot, mClient);
    } catch (Exception e) {
      loge(e.toString());
    }
  }

  /**
   * Used only for the log line in handleMessage; unknown codes map to "EVENT_UNKNOWN".
   */
  private String eventToString(int event) {
    switch (event) {
      case EVENT_ELEVATOR_OPT_ENABLE_CHANGED: {
        return "EVENT_ELEVATOR_OPT_ENABLE_CHANGED";
      }
      case EVENT_ELEVATOR_SENSOR_CHANGED: {
        return "EVENT_ELEVATOR_SENSOR_CHANGED";
      }
      case EVENT_SIMULATE_ELEVATOR_SENSOR_CHANGED: {
        return "EVENT_SIMULATE_ELEVATOR_SENSOR_CHANGED";
      }
      case EVENT_EXIT_ELEVATOR_DELAYED_ACTION: {
        return "EVENT_EXIT_ELEVATOR_DELAYED_ACTION";
      }
      case EVENT_ENTER_ELEVATOR_ACTION: {
        return "EVENT_ENTER_ELEVATOR_ACTION";
      }
      case EVENT_AIRPLANE_MODE_CHANGED: {
        return "EVENT_AIRPLANE_MODE_CHANGED";
      }
      case EVENT_SLEEP_MODE_CHANGED: {
        return "EVENT_SLEEP_MODE_CHANGED";
      }
      case EVENT_SCREEN_STATE_CHANGED: {
        return "EVENT_SCREEN_STATE_CHANGED";
      }
      case EVENT_DDS_CHANGED: {
        return "EVENT_DDS_CHANGED";
      }
      case EVENT_SERVICE_STATE_CHANGED: {
        return "EVENT_SERVICE_STATE_CHANGED";
      }
      case EVENT_UPDATE_DATA_REG_AND_RAT: {
        return "EVENT_UPDATE_DATA_REG_AND_RAT";
      }
      case EVENT_DATA_ENABLED_CHANGED: {
        return "EVENT_DATA_ENABLED_CHANGED";
      }
      case EVENT_ALLOWED_NETWORK_TYPES_CHANGED: {
        return "EVENT_ALLOWED_NETWORK_TYPES_CHANGED";
      }
      case EVENT_EXIT_ELEVATOR_DELAYED_ACTION_RESULT_CHECK: {
        return "EVENT_EXIT_ELEVATOR_DELAYED_ACTION_RESULT_CHECK";
      }
      default:
        return "EVENT_UNKNOWN";
    }
  }

  /**
   * Registers the listener on the first matching sensor and sets mIsBusy. If no sensor matches,
   * mIsBusy stays false and a later shouldStartElevatorMode call will try the lookup again.
   */
  public void startListen() {
    // already listening to the sensor
    if (mIsBusy)
      return;
    mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);

    if (mSensorManager != null) {
      for (ElevatorSensorInfo elevatorSensorInfo : ELEVATOR_SENSOR_LIST) {
        // mSensor is overwritten on every step of the loop, so after a failed search it holds the
        // last lookup result.
        mSensor = mSensorManager.getDefaultSensor(elevatorSensorInfo.type, elevatorSensorInfo.wakeup);
        if (mSensor != null) {
          // Sensor found, save the elevator sensor values for sensor listener registration
          String sensorName = mSensor.getName();
          // A type match alone is not enough: the sensor name must also contain "elevator",
          // ignoring case, before it is used.
          if (sensorName != null && sensorName.toLowerCase().contains("elevator")) {
            mElevatorSensorTypeID = mSensor.getType();
            mElevatorSensorName = mSensor.getName();
            log("[ELEVATOR DEBUG] " +  mElevatorSensorName + " elevator sensor found: " + " (sensorTypeId: " + mElevatorSensorTypeID + ")");
            mSensorManager.registerListener(mSensorEventListener,
                    mSensor, SensorManager.SENSOR_DELAY_NORMAL );
            mIsBusy = true;
            log("start listen ElevatorSensorEvent");
            return;
          }
          else {
            logd("[ELEVATOR DEBUG] " + "elevatorSensorInfo.type " + elevatorSensorInfo.type + " sensorName " + sensorName);
          }
        }
        else {
          logd("[ELEVATOR DEBUG] " + "elevatorSensorInfo.type: " + elevatorSensorInfo.type + " is null");
        }
      }
    }
    else {
      loge("[ELEVATOR DEBUG] mSensorManager is null");
    }
  }

  /**
   * unregisterListener(listener) removes the listener from all sensors at once, so the sensor that
   * was chosen does not need to be remembered.
   */
  public void stopListen() {
    if (!mIsBusy)
      return;
    if (mSensorManager != null && mSensorEventListener != null)
      mSensorManager.unregisterListener(mSensorEventListener);
    mIsBusy = false;
    logd("stop listen ElevatorSensorEvent");
  }

  /**
   * Undoes the constructor's and the DDS handler's registrations. The final
   * removeCallbacksAndMessages(null) drops any pending delayed exit action or result check, so
   * none runs after cleanup.
   */
  public void cleanup() {
    logd("cleanup");
    stopListen();

    mContext.getContentResolver().unregisterContentObserver(mElevatorModeEnableObserver);
    mContext.unregisterReceiver(mTestReceiver);

    if (mTelephonyMgr != null) {
      mTelephonyMgr = null;
    }

    if (mExtTelephonyManager != null) {
      mExtTelephonyManager.disconnectService(mExtTelManagerServiceCallback);
    }

    if (RadioServiceHookInterface.getInstance() != null) {
      RadioServiceHookInterface.getInstance().unregisterOemHookCallback(mOemHookCallback);
    }

    // Only IllegalArgumentException from these unregistrations is caught and logged; the per-slot
    // unregister uses whatever DDS sub id is cached at this point.
    try {
      mRadioServiceListener.unregisterForActiveDataSubscriptionIdChanged(mHandler);
      mRadioServiceListener.unregisterForDataEnabledChanged(mHandler);
      mRadioServiceListener.unregisterForAirplaneModeChanged(mHandler);
      mRadioServiceListener.unregisterForSleepModeChanged(mHandler);
      unregisterRadioServiceListenersPerSlot(mDdsSubId);
    } catch (IllegalArgumentException e) {
      loge("Receiver not registered: " +e);
    }

    mHandler.removeCallbacksAndMessages(null);
  }

  /**
   * Only sets the flag; sensor listening is controlled separately by shouldStartElevatorMode.
   */
  @Override
  public void startMonitoring() {
    if(!isMonitoring){
      isMonitoring = true;
    }
  }

  @Override
  public void pauseMonitoring() {
    isMonitoring = false;
  }

  /**
   * Also runs cleanup. A later startMonitoring only sets the flag again and registers nothing.
   */
  @Override
  public void stopMonitoring() {
    isMonitoring = false;
    cleanup();
  }

  @Override
  public boolean isMonitoring() {
    return isMonitoring;
  }

  @Override
  public void setMinInterval(long interval) {
    minInterval = interval;
  }

  /**
   * Constructed with a null handler, so onChange runs on whichever thread delivers it. The new
   * value is therefore posted to mHandler instead of being applied here.
   */
  private final ContentObserver mElevatorModeEnableObserver = new ContentObserver(null) {
    @Override
    public void onChange(boolean selfChange) {
      logd("initializing ElevatorMode with uri: " + "elevator_mode_enable");
      int elevatorModeEnable = Settings.Global.getInt(
          mContext.getContentResolver(), "elevator_mode_enable",
          ELEVATORMODE_ENABLE);
      // Parsed as (1 == value) != current flag. For example, value 0 while the flag is true gives
      // false != true, which is true, so a change is posted; value 1 while the flag is true posts
      // nothing.
      if (ELEVATORMODE_ENABLE == elevatorModeEnable
          != mShouldElevatorModeEnable) {
        log("new elevatorModeEnable: " + elevatorModeEnable);
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_ELEVATOR_OPT_ENABLE_CHANGED,
            elevatorModeEnable, 0));
      }
    }
  };

  /**
   * Bound to the constructing thread's Looper, so the constructor must run on a thread that has
   * one. All handler cases below run there.
   */
  private final Handler mHandler = new Handler(Looper.myLooper()) {
    @Override
    public void handleMessage(Message msg) {
      int event = msg.what;
      logd("handle msg: " + eventToString(event));
      AsyncResult ar;
      switch (event) {
        case EVENT_ELEVATOR_OPT_ENABLE_CHANGED : {
          // arg1 carries the raw setting value; only 1 enables the feature.
          mShouldElevatorModeEnable = (msg.arg1 == ELEVATORMODE_ENABLE);
          shouldStartElevatorMode();
          break;
        }
        case EVENT_ELEVATOR_SENSOR_CHANGED :
        // Real and simulated readings take the same path, but simulated ones skip the
        // mElevatorSensorValue de-duplication in the sensor listener.
        case EVENT_SIMULATE_ELEVATOR_SENSOR_CHANGED : {
          onElevatorSensorChanged(msg.arg1);
          break;
        }
        case EVENT_EXIT_ELEVATOR_DELAYED_ACTION : {
          // call handleExitElevator after configured time in Exit Elevator state
          handleExitElevatorDelayedAction();
          break;
        }
        case EVENT_DDS_CHANGED: {
          int nextActiveSubId  = INVALID_SUB_ID;
          ar = (AsyncResult) msg.obj;
          if (ar != null && ar.exception == null && ar.result != null) {
            nextActiveSubId = (int) ar.result;
          }
          // This runs before mDdsSubId is updated, so registerRadioServiceListenersPerSlot can
          // compare the old and new ids and unregister the old slot's listeners first.
          registerRadioServiceListenersPerSlot(nextActiveSubId);
          // A missing or failed result leaves -1, which goes to the invalid branch: the ids are
          // cleared and the SIM is marked unavailable. The gate is not checked again on this path.
          if (SubscriptionManager.isValidSubscriptionId(nextActiveSubId)) {
            mIsSimAvailable = true;
            shouldStartElevatorMode();
            if (nextActiveSubId != mDdsSubId) {
              mDdsSubId = nextActiveSubId;
              mDdsSlotId = SubscriptionManager.getSlotIndex(mDdsSubId);
              mDdsPhoneId = SubscriptionManager.getPhoneId(mDdsSubId);
            }
          } else {
            mDdsSubId = INVALID_SUB_ID;
            mDdsSlotId = INVALID_SUB_ID;
            mDdsPhoneId = INVALID_SUB_ID;
            mIsSimAvailable = false;
          }
          log("dds subid = " + mDdsSubId + " slot = " + mDdsSlotId + ", phoneId = " + mDdsPhoneId
                  + ", sim available = " + mIsSimAvailable);
          break;
        }
        case EVENT_AIRPLANE_MODE_CHANGED : {
          ar = (AsyncResult) msg.obj;
          boolean isAirplane = false;
          if (ar != null && ar.exception == null && ar.result != null) {
            isAirplane = (boolean) ar.result;
          }
          onAirplaneModeChanged(isAirplane);

          // The gate is re-checked only when the cached airplane state actually flips, so repeated
          // identical events are cheap.
          if (mIsAirplaneModeEnabled != isAirplane) {
            mIsAirplaneModeEnabled = isAirplane;
            shouldStartElevatorMode();
          }
          break;
        }
        case EVENT_SLEEP_MODE_CHANGED : {
          ar = (AsyncResult) msg.obj;
          boolean sleepmode = false;
          if (ar != null && ar.exception == null && ar.result != null) {
            sleepmode = (boolean) ar.result;
          }
          onSleepModeChanged(sleepmode);

          if (mIsSleepModeEnabled != sleepmode) {
            mIsSleepModeEnabled = sleepmode;
            shouldStartElevatorMode();
          }
          break;
        }
        case EVENT_SCREEN_STATE_CHANGED: {
          ar = (AsyncResult) msg.obj;
          boolean isScreenOn = false;
          if (ar != null && ar.exception == null && ar.result != null) {
            isScreenOn = (boolean) ar.result;
          }
          // Only the cached value is updated. Screen state feeds shouldTriggerL2NrApi and does not
          // start or stop listening.
          if (mIsScreenOn != isScreenOn) {
            mIsScreenOn = isScreenOn;
            onScreenStateChanged(isScreenOn);
          }
          break;
        }
        case EVENT_SERVICE_STATE_CHANGED: {
          ar = (AsyncResult) msg.obj;
          ServiceState serviceState = null;
          if (ar != null && ar.exception == null && ar.result != null) {
            serviceState = (ServiceState) ar.result;
          }
          // A null or failed result keeps the previous cached ServiceState rather than clearing
          // it.
          if (serviceState != null) {
            mDdsServiceState = serviceState;
          }
          onServiceStateChanged(serviceState);
          break;
        }
        case EVENT_UPDATE_DATA_REG_AND_RAT: {
          // arg1 is the data registration state and arg2 the access network type, both packed by
          // onServiceStateChanged.
          mDdsDataRegState = msg.arg1;
          mDdsDataRat = msg.arg2;
          break;
        }
        case EVENT_DATA_ENABLED_CHANGED: {
          ar = (AsyncResult) msg.obj;
          boolean dataEnabled = false;
          if (ar != null && ar.exception == null && ar.result != null) {
            dataEnabled = (boolean) ar.result;
          }
          onDataEnabledChanged(dataEnabled);
          mIsMobileDataOn = dataEnabled;
          break;
        }
        case EVENT_ALLOWED_NETWORK_TYPES_CHANGED: {
          ar = (AsyncResult) msg.obj;
          // When no result is available, Long.MIN_VALUE is used. It is not -1, and it has no bit
          // in common with 524288, so is5gAllowed returns false and 5G counts as off.
          long allowedNetworkTypes = Long.MIN_VALUE;
          if (ar != null && ar.exception == null && ar.result != null) {
            allowedNetworkTypes = (long) ar.result;
          }
          onAllowedNetworkTypesChanged(allowedNetworkTypes);
          mIs5gOn = is5gAllowed(allowedNetworkTypes);
          break;
        }
        case EVENT_EXIT_ELEVATOR_DELAYED_ACTION_RESULT_CHECK: {
          // Check results of L2NR selection and NAS force LTE scan actions
          checkElevatorActionResults();
          break;
        }
        default:
          break;
      }
    }
  };

  /**
   * Registered with a sender permission and mHandler, so only permitted senders reach it and
   * onReceive runs on the handler thread. A missing extra defaults to -1 and is rejected by the
   * range check.
   */
  private final BroadcastReceiver mTestReceiver = new BroadcastReceiver () {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        String action = intent.getAction();
        logd("mTestReceiver, onReceive : " + action);
        switch (action) {
          case ACTION_SIMULATE_ELEVATOR_MODE: {
            int simulatedState = intent.getIntExtra(EXTRA_ELEVATOR_STATE, -1);
            if (simulatedState >= ELEVATOR_ENTER && simulatedState <= ELEVATOR_EXIT) {
              logd("[ELEVATOR DEBUG] Simulated elevator state: " + simulatedState);
              mHandler.sendMessage(mHandler.obtainMessage(EVENT_SIMULATE_ELEVATOR_SENSOR_CHANGED, simulatedState, 0));
            } else {
              logd("[ELEVATOR DEBUG] Invalid simulated state received: " + simulatedState);
            }
            break;
          }
          default: {
          }
        }
      }
    }
  };

  private SensorManager mSensorManager;
  private Sensor mSensor;
  /**
   * Registered only by startListen and removed by stopListen.
   */
  private final SensorEventListener mSensorEventListener = new SensorEventListener() {

    @Override
    public void onSensorChanged(SensorEvent event) {
      // Events from any other sensor type are ignored, including those that arrive before
      // startListen has set mElevatorSensorTypeID.
      if (mSensor == null || event.sensor.getType() != mElevatorSensorTypeID)
        return;

      // The float reading is truncated to int, so a reading of 2.0 becomes 2 and 2.9 would also
      // become 2.
      int sensorValue = (int)event.values[0];
      logd("[ELEVATOR DEBUG] Sensor event received: value = " + sensorValue);

      // Validate sensor value (should be either 1 or 2)
      if (sensorValue < ELEVATOR_ENTER || sensorValue > ELEVATOR_EXIT) {
        loge("[ELEVATOR DEBUG] Invalid sensor value received: " + sensorValue);
        return;
      }

      // Only real changes are posted, so repeated readings of the same state do not schedule more
      // exit actions.
      if (sensorValue != mElevatorSensorValue) {
        log("[ELEVATOR DEBUG] Sensor value changed from " + mElevatorSensorValue + " to " + sensorValue);
        mElevatorSensorValue = sensorValue;
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_ELEVATOR_SENSOR_CHANGED, sensorValue, 0));
      }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
      logd("sensor accuracy changed to: " + accuracy);
    }
  };

  /**
   * Runs on the handler thread. The protobuf record is written before the hook is told, and an
   * exit schedules two delayed messages while an entry only shows a toast.
   */
  public void onElevatorSensorChanged(int elevatorState) {
    log("elevator state: " + elevatorStateToString(elevatorState));

    // Record elevator state change as a protobuf event
    recordElevatorStateChanged(elevatorState);
    try {
      if (RadioServiceHookInterface.getInstance() != null && mIsOemHookConnected) {
        RadioServiceHookInterface.getInstance().setElevatorStatus(elevatorState);
      }
    } catch (Exception ex) {
      loge("setElevatorStatus, ex:" + ex);
    }

    // Each exit event schedules its own pair of messages, so two exits within 3 s trigger two
    // actions and two result checks.
    if (elevatorState == ELEVATOR_EXIT) {
      showToast("Exiting Elevator: " + mElevatorSensorName + ", elevatortype:" + mElevatorSensorTypeID);
      mHandler.sendMessageDelayed(mHandler.obtainMessage(EVENT_EXIT_ELEVATOR_DELAYED_ACTION),
              DELAYED_ACTION_EXIT_ELEVATOR_TIME_MS);
      // Schedule a delayed check of action results 4 seconds after exiting the elevator
      mHandler.sendMessageDelayed(mHandler.obtainMessage(EVENT_EXIT_ELEVATOR_DELAYED_ACTION_RESULT_CHECK),
              DELAYED_ACTION_RESULT_CHECK_EXIT_ELEVATOR_TIME_MS);
    } else {
      //Enter elevator
      showToast("Entering Elevator: " + mElevatorSensorName + ", elevatortype:" + mElevatorSensorTypeID);
    }
  }

  // Protobuf-related methods for recording elevator state changes
  private void recordElevatorStateChanged(int elevatorState) {
    // Builds an ElevatorInfo inside a SmartScenarioInfo inside a PhoneInfoList, serialises it and
    // hands the bytes to EventsUtils.writePbEvent.
    phoneinfoproto.ElevatorInfo.Builder ElevatorPB =
      phoneinfoproto.ElevatorInfo.newBuilder();

    // Record basic information
    ElevatorPB.setTime(System.currentTimeMillis());
    ElevatorPB.setSensorType("ELEVATOR_DETECTION");

    ElevatorPB.setElevatorState(elevatorState);

    // Record L2NR action results
    ElevatorPB.setLnrOptTakenCount(mL2NrSelectionAction.action_taken_count);
    ElevatorPB.setLnrOptValidCount(mL2NrSelectionAction.action_success_count);
    // The rate is set only when at least one action was taken, which avoids dividing by zero. For
    // example, 3 taken and 2 successful gives 2/3, about 0.667.
    if (mL2NrSelectionAction.action_taken_count > 0) {
      float l2nrSuccessRate = (float) mL2NrSelectionAction.action_success_count / mL2NrSelectionAction.action_taken_count;
      ElevatorPB.setLnrOptValidRate(l2nrSuccessRate);
    }

    // Record NAS Force LTE Scan action results
    ElevatorPB.setNasOptTakenCount(mNasForceLteScanAction.action_taken_count);
    ElevatorPB.setNasOptValidCount(mNasForceLteScanAction.action_success_count);
    if (mNasForceLteScanAction.action_taken_count > 0) {
      float nasSuccessRate = (float) mNasForceLteScanAction.action_success_count / mNasForceLteScanAction.action_taken_count;
      ElevatorPB.setNasOptValidRate(nasSuccessRate);
    }

    phoneinfoproto.SmartScenarioInfo.Builder SmartScenarioInfoPB =
      phoneinfoproto.SmartScenarioInfo.newBuilder();
    SmartScenarioInfoPB.setElevatorInfo(ElevatorPB);

    // write to protobuf and report
    phoneinfoproto.PhoneInfoList.Builder PhoneInfoListPB =
            phoneinfoproto.PhoneInfoList.newBuilder();
    PhoneInfoListPB.addSmartScenarioInfo(SmartScenarioInfoPB);

    byte[] byteArray = PhoneInfoListPB.build().toByteArray();

    EventsUtils.writePbEvent(System.currentTimeMillis(),
            92,
            byteArray);
  }

  /**
   * Picks one recovery from the cached DDS ServiceState: anything other than STATE_IN_SERVICE gets
   * the NAS force LTE scan, and in service gets the L2NR check. With no cached state, nothing is
   * done.
   */
  private void handleExitElevatorDelayedAction() {
    // Check DDS subscription's service state and take appropriate action
    if (mDdsServiceState != null) {
      if (mDdsServiceState.getState() != ServiceState.STATE_IN_SERVICE){
        handleOutOfServiceScenario(SubscriptionManager.getPhoneId(mDdsSubId));
      }
      // If DDS sub is in service, check for 5GNR scenario
      else if (mDdsServiceState.getState() == ServiceState.STATE_IN_SERVICE) {
        handleL2NrScenario(SubscriptionManager.getPhoneId(mDdsSubId));
      }
    }
    else {
        log("exit elevator, no action due to dds sub service state unknown");
    }
  }

  /**
   * The counters are updated before the hook call. The action therefore counts as taken, and will
   * be checked, even when the hook is disconnected or the call throws.
   */
  private void handleOutOfServiceScenario(int ddsSlot) {
    Boolean setNasForceLteScan = false;
    // Apply NAS force LTE scan optimization
    log("exit elevator, applying nas_force_lte_scan due to OOS");
    // Increment action taken count
    mNasForceLteScanAction.action_taken_count++;
    mNasForceLteScanAction.action_check_pending = true;
    // last_slot_id records the cached DDS slot index, while the hook call receives the phone id
    // passed in by the caller.
    mNasForceLteScanAction.last_slot_id = mDdsSlotId;
    try {
      if (RadioServiceHookInterface.getInstance() != null && mIsOemHookConnected) {
        setNasForceLteScan = RadioServiceHookInterface.getInstance().setNasForceLteScan(ddsSlot);
      }
    } catch (Exception ex) {
      loge("setNasForceLteScan, ex:" + ex);
    }
  }

  /**
   * The L2NR action is taken only when shouldTriggerL2NrApi passes; as with the NAS action,
   * counting happens before the hook call.
   */
  private void handleL2NrScenario(int ddsSlot) {
    Boolean setL2Nr = false;
    // Check if we should trigger L2NR opt api calling
    if (shouldTriggerL2NrApi()) {
      log("exit elevator, applying L2NR optimization after 3s delay.");
      // Increment action taken count
      mL2NrSelectionAction.action_taken_count++;
      mL2NrSelectionAction.action_check_pending = true;
      mL2NrSelectionAction.last_slot_id = mDdsSlotId;
      try {
        if (RadioServiceHookInterface.getInstance() != null && mIsOemHookConnected){
          setL2Nr = RadioServiceHookInterface.getInstance().setL2NrOemhook(ddsSlot);
        }
      } catch (Exception ex) {
        loge("setL2NrSelection, ex:" + ex);
      }
    } else {
      log("exit elevator, L2NR conditions not met");
    }
  }

  /**
   * All four must hold: mobile data on, the current data RAT is EUTRAN (LTE), NR allowed and
   * screen on. For example, data on, RAT NGRAN, 5G allowed and screen on gives false, because the
   * phone is already on NR.
   */
  public boolean shouldTriggerL2NrApi() {
      boolean result;
      result = mIsMobileDataOn && mDdsDataRat == AccessNetworkConstants.AccessNetworkType.EUTRAN
                 && mIs5gOn && mIsScreenOn;
      log("check shouldTriggerL2NrApi, result = " + result + ", mIsMobileDataOn = " +
              mIsMobileDataOn + ", mDdsDataRat = " + mDdsDataRat + ", mIs5gOn = " + mIs5gOn +
              ", mIsScreenOn = " + mIsScreenOn);
      return result;
  }

  /**
   * Runs 4 s after an exit. Each pending action is judged once and its pending flag is cleared, so
   * a later check does not count it again.
   */
  private void checkElevatorActionResults() {
    // Check L2NR Selection results
    if (mL2NrSelectionAction.action_check_pending) {
      boolean success = isL2NrSelectionSuccessful();
      if (success) {
        mL2NrSelectionAction.action_success_count++;
      }
      log("L2NR Selection - Taken: " + mL2NrSelectionAction.action_taken_count +
              ", Success: " + mL2NrSelectionAction.action_success_count);
      mL2NrSelectionAction.action_check_pending = false;
    }

    // Check NAS Force LTE Scan results
    if (mNasForceLteScanAction.action_check_pending) {
      boolean success = isNasForceLteScanSuccessful();
      if (success) {
        mNasForceLteScanAction.action_success_count++;
      }
      log("NAS Force LTE Scan - Taken: " + mNasForceLteScanAction.action_taken_count +
              ", Success: " + mNasForceLteScanAction.action_success_count);
      mNasForceLteScanAction.action_check_pending = false;
      // Go on to check 5gnr case if we are in service after OOS action is received
      if (mDdsServiceState != null && mDdsServiceState.getState() == ServiceState.STATE_IN_SERVICE) {
		  handleL2NrScenario(SubscriptionManager.getPhoneId(mDdsSubId));
      }
    }
  }

  /**
   * Success means the last reported data registration is in service and the data RAT is NGRAN
   * (NR).
   */
  private boolean isL2NrSelectionSuccessful() {
    // Check if PS data state is in service and NR is in use
    if (mDdsDataRegState == ServiceState.STATE_IN_SERVICE &&
        mDdsDataRat == AccessNetworkConstants.AccessNetworkType.NGRAN) {
      logd("L2NR Selection successful - Data RAT is now NR");
      return true;
    }
    logd("L2NR Selection check - Data state: " + mDdsDataRegState + ", RAT: " + mDdsDataRat);
    return false;
  }

  /**
   * Success means the cached DDS ServiceState is STATE_IN_SERVICE at check time, one second after
   * the scan was requested.
   */
  private boolean isNasForceLteScanSuccessful() {
    // Check if the DDS sub is back in service
    if (mDdsServiceState != null &&
        mDdsServiceState.getState() == ServiceState.STATE_IN_SERVICE) {
      logd("NAS Force LTE Scan successful - Service is now IN_SERVICE");
      return true;
    }
    logd("NAS Force LTE Scan check - Service state: " +
         (mDdsServiceState != null ? mDdsServiceState.getState() : "null"));
    return false;
  }

  /**
   * Exported so that other apps can send the broadcast, but only senders holding the given
   * permission are delivered. Delivery happens on mHandler's thread.
   */
  private void regTestReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_SIMULATE_ELEVATOR_MODE);
    mContext.registerReceiver(mTestReceiver, filter,
          "com.bytedance.radioservice.permission.SCENARIO_SIMULATE", mHandler,
          Context.RECEIVER_EXPORTED);
  }

  /**
   * The listener singleton is fetched once and kept. If it is unavailable, nothing is registered
   * and the per-slot and gate code later skips its own listener calls.
   */
  private void registerRadioServiceListeners(){
    logd("register RadioServiceListeners");
    if (mRadioServiceListener == null) {
      logd("get RadioServiceListener");
      mRadioServiceListener = RadioServiceListener.getInstance();
      if (mRadioServiceListener == null) {
        loge("get RadioServiceListener failed");
        return;
      }
    }
    if (mRadioServiceListener != null) {
      mRadioServiceListener.registerForActiveDataSubscriptionIdChanged(mHandler, EVENT_DDS_CHANGED, null);
      mRadioServiceListener.registerForDataEnabledChanged(mHandler, EVENT_DATA_ENABLED_CHANGED, null);
      mRadioServiceListener.registerForAirplaneModeChanged(mHandler, EVENT_AIRPLANE_MODE_CHANGED, null);
      mRadioServiceListener.registerForSleepModeChanged(mHandler, EVENT_SLEEP_MODE_CHANGED, null);
      mRadioServiceListener.registerForScreenStateChanged(mHandler, EVENT_SCREEN_STATE_CHANGED, null);
    }
  }

  /**
   * Any id above -1 counts as valid here, so sub id 0 passes this check.
   */
  private static boolean isValidSubId(int subId) {
    return (subId > INVALID_SUB_ID) ? true : false;
  }

  /**
   * Listeners are re-registered only when the DDS actually changes. The old subscription's
   * service-state and allowed-types listeners are removed first, so events for only one phone id
   * reach mHandler.
   */
  private void registerRadioServiceListenersPerSlot(int subId) {
    int phoneId = SubscriptionManager.getPhoneId(subId);
    logd("registerRadioServiceListenersPerSlot, subId = " + subId + ", phoneId = " + phoneId);
    if (isValidSubId(subId)) {
      if (mDdsSubId != subId) {
        if (isValidSubId(mDdsSubId)) {
          unregisterRadioServiceListenersPerSlot(mDdsSubId);
        }
        // register per-slot listeners for the new dds
        if (mRadioServiceListener != null) {
          logd("start registerRadioServiceListenersPerSlot");
          mRadioServiceListener.registerForServiceStateChanged(mHandler, EVENT_SERVICE_STATE_CHANGED, null, phoneId);
          mRadioServiceListener.registerForAllowedNetworkTypesChanged(mHandler, EVENT_ALLOWED_NETWORK_TYPES_CHANGED, null, phoneId);
          mPerSlotListenersStopped = false;
        }
      }
    } else {
      // An invalid new id only removes the listeners of the cached DDS, which is still the old one
      // because EVENT_DDS_CHANGED clears it after this call.
      unregisterRadioServiceListenersPerSlot(mDdsSubId);
    }
  }

  /**
   * Converts the sub id to a phone id for the listener calls and does nothing for an id of -1 or
   * below.
   */
  private void unregisterRadioServiceListenersPerSlot(int subId) {
    int slotId = SubscriptionManager.getSlotIndex(subId);
    int phoneId = SubscriptionManager.getPhoneId(subId);
    logd("unregisterRadioServiceListenersPerSlot, subId = " + subId + ", phoneId = " + phoneId + ", slotId = " + slotId);
    if (isValidSubId(subId)) {
      if (mRadioServiceListener != null) {
        logd("start unregisterPhoneListeners");
        mRadioServiceListener.unregisterForServiceStateChanged(mHandler, phoneId);
        mRadioServiceListener.unregisterForAllowedNetworkTypesChanged(mHandler, phoneId);
      }
    }
  }

  /**
   * Converts the RIL data radio technology into an AccessNetworkType and posts it together with
   * the data registration state. This keeps the cached RAT in the units that shouldTriggerL2NrApi
   * and isL2NrSelectionSuccessful compare against.
   */
  private void onServiceStateChanged(ServiceState serviceState) {
    if (serviceState == null) {
      return;
    }
    logd("onServiceStateChanged  " + serviceState);
    int dataRegState = serviceState.getDataRegState();
    int radioTechnology = serviceState.getRilDataRadioTechnology();
    int accessNetworkType = ServiceState.rilRadioTechnologyToAccessNetworkType(radioTechnology);
    logd("onServiceStateChanged dataRegState = " + RadioUtils.SrvStatusToString(dataRegState) + ", accessNetworkType = " + accessNetworkType);
    mHandler.sendMessage(mHandler.obtainMessage(EVENT_UPDATE_DATA_REG_AND_RAT, dataRegState, accessNetworkType));
  }

  /**
   * -1 means unknown and gives false. Otherwise the result is whether the bit 524288 is set: for
   * example, a mask of 524288 | 4096 gives true, and 4096 alone gives false.
   */
  private boolean is5gAllowed(long allowedNetworkTypes) {
        logd("allowedNetworkTypes = " + allowedNetworkTypes);
        // allowedNetworkTypes == -1L means allowedNetworkTypes is unknown
        if (allowedNetworkTypes == -1L) {
            return false;
        }
        // NR bit of the allowed network types bitmask
        long nrBitmask = 524288L;
        boolean ret = (allowedNetworkTypes & nrBitmask) != 0L;
        logd("is5gAllowed is " + (ret ? "true" : "false"));
        return ret;
  }

  /**
   * The handlers below only log; the cached fields are updated by handleMessage.
   */
  private void onDataEnabledChanged(boolean enabled) {
    logd("onDataEnabledChanged, enabled = "+enabled);
  }

  private void onAllowedNetworkTypesChanged(long allowedNetworkTypes) {
    logd("onAllowedNetworkTypesChanged allowedNetworkTypes = "+allowedNetworkTypes + ", is5gAllowed = " + is5gAllowed(allowedNetworkTypes));
  }

  private void onSleepModeChanged(boolean sleepmode) {
    logd("onSleepModeChanged sleepmode = "+sleepmode);
  }

  private void onAirplaneModeChanged(boolean airplaneMode) {
    logd("onAirplaneModeChanged airplaneMode = "+airplaneMode);
  }

  private void onScreenStateChanged(boolean isScreenOn) {
    logd("onScreenStateChanged screenOn = " + isScreenOn);
  }

  /**
   * Start and stop need opposite values of mIsBusy, so at most one of them applies. For example,
   * if airplane mode turns on while the sensor is being listened to, shouldStop is true, and both
   * the sensor and the per-slot listeners are removed.
   */
  private void shouldStartElevatorMode() {
    boolean shouldStart = !mIsBusy && mShouldElevatorModeEnable &&
            !mIsAirplaneModeEnabled && mIsSimAvailable && !mIsSleepModeEnabled;
    boolean shouldStop = mIsBusy && !(mShouldElevatorModeEnable &&
            !mIsAirplaneModeEnabled && mIsSimAvailable && !mIsSleepModeEnabled);
    log("shouldStartElevatorMode, shouldStart = "+shouldStart +", shouldStop = "+shouldStop
            + ", check mIsBusy = "+mIsBusy + ", mShouldElevatorModeEnable = " + mShouldElevatorModeEnable
            + ", mIsAirplaneModeEnabled = "+mIsAirplaneModeEnabled + ", mIsSimAvailable = "+mIsSimAvailable
            + ", mIsSleepModeEnabled = " + mIsSleepModeEnabled);
    if (shouldStop) {
      stopListen();
      unregisterRadioServiceListenersPerSlot(mDdsSubId);
      mPerSlotListenersStopped = true;
    }
    if (shouldStart) {
      startListen();
      // Restores the per-slot listeners removed by an earlier stop, using the cached DDS phone id,
      // and clears the flag so they are not registered twice.
      if (mPerSlotListenersStopped && isValidSubId(mDdsSubId) && mRadioServiceListener != null) {
        int phoneId = SubscriptionManager.getPhoneId(mDdsSubId);
        mRadioServiceListener.registerForServiceStateChanged(mHandler, EVENT_SERVICE_STATE_CHANGED, null, phoneId);
        mRadioServiceListener.registerForAllowedNetworkTypesChanged(mHandler, EVENT_ALLOWED_NETWORK_TYPES_CHANGED, null, phoneId);
        mPerSlotListenersStopped = false;
      }
    }
  }

  // Helper functions
  public static String elevatorStateToString(int sensorValue) {
      String s = " ";

      switch (sensorValue) {
          case ELEVATOR_ENTER: s = "ELEVATOR_ENTER"; break;
          case ELEVATOR_EXIT: s = "ELEVATOR_EXIT";  break;
          default: s = "<unknown message>"; break;
      }

      return s;
  }

  private static void logd(String msg) {
          Log.d(TAG +"["+ mDdsSlotId +"]", msg);
  }

  private static void log(String msg) {
          Log.i(TAG +"["+ mDdsSlotId +"]", msg);
  }

  private void loge(String s) {
          Log.e(TAG +"["+ mDdsSlotId +"]", s);
  }

  /**
   * Shown only when RadioConstants.DEBUG is set. The toast is posted to the main looper because
   * mHandler's thread might not be the UI thread.
   */
  private void showToast(String message) {
    if (RadioConstants.DEBUG) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
      });
    }
  }
}
