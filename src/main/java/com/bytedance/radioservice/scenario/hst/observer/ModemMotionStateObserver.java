/*
 * Classifies the device as stationary, in high-speed motion or in other motion from the serving
 * cell and cell history, timing advance, beam TCI and RSRP in radio context updates, then reports
 * the result to a Callback along with tunnel, station and HST-cell flags. start() registers a
 * listener on the shared RadioServiceContextManager and attaches this instance to the process-wide
 * ModemParamProvider. Static provider changes reach every started observer through switchProvider.
 * Modem parameter callbacks are passed to the context manager rather than evaluated here, so
 * evaluation only runs from context listener callbacks. stop() detaches and resets all derived
 * state.
 */
package com.bytedance.radioservice.scenario.hst.observer;

import android.content.Context;
import android.os.SystemClock;
import android.util.ArraySet;
import android.util.Log;

import com.bytedance.radioservice.config.HstConfig;
import com.bytedance.radioservice.config.HstConfigContract;
import com.bytedance.radioservice.sns.RadioServiceContextManager;
import com.bytedance.radioservice.sns.RadioServiceContextManager.HstContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ModemMotionStateObserver {

  private static final String TAG = "ModemMotionStateObserver";
  /**
   * Sentinel for a missing TA, beam TCI, RSRP or TAC value, and the starting lastBeamTci before
   * any beam sample is seen.
   */
  private static final int INVALID_VALUE = Integer.MAX_VALUE;

  /**
   * The carrier type only picks the running-history window in shouldRecognizeHighSpeedRunning; any
   * value other than CARRIER_TELECOM_UNICOM uses the mobile window.
   */
  public static final int CARRIER_MOBILE = 0;
  public static final int CARRIER_TELECOM_UNICOM = 1;

  public static final int MOTION_STATE_STATIONARY = 0;
  public static final int MOTION_STATE_RUNNING = 1;
  /**
   * OTHER is returned only after neither the stationary nor the high-speed checks have held for
   * MOTION_OTHER_CONFIRM.
   */
  public static final int MOTION_STATE_OTHER = 2;

  /**
   * Holds each observer between start() and stop() so static provider changes can reach it;
   * copy-on-write lets registerProvider iterate while other threads add or remove observers.
   */
  private static final CopyOnWriteArrayList<ModemMotionStateObserver> sStartedObservers =
      new CopyOnWriteArrayList<>();
  /**
   * One provider shared by all observers; start() attaches to whatever is set at that moment.
   */
  private static volatile ModemParamProvider sProvider;

  private final Callback mCallback;
  private final RadioServiceContextManager mContextManager;

  /**
   * The provider this instance's callback is actually registered with; null when there is none or
   * when registration threw, so a later switchProvider call can retry.
   */
  private volatile ModemParamProvider mRegisteredProvider;
  private volatile boolean mStarted;
  /**
   * Last context accepted by handleRadioContextChanged; the HST-cell calculations read it, and
   * stop() clears it so they return false.
   */
  private volatile RadioServiceContextManager.HstContext mLatestContext;

  private volatile int mMotionState = MOTION_STATE_STATIONARY;
  private volatile int mCarrierType = CARRIER_MOBILE;
  private volatile boolean mHstModeByModem;
  private volatile boolean mConsecutiveHstCellsByModem;
  private volatile boolean mTunnelByModem;
  /**
   * Set when a fast RSRP fade is seen; the next evaluation whose newest sample is still low turns
   * it into a tunnel entry.
   */
  private volatile boolean mTunnelFastFadePending;
  private volatile boolean mStationByModem;
  private volatile long mTunnelEnterMillis;
  /**
   * Start of the current run of undecided evaluations, in elapsedRealtime; zero means no run is
   * being timed.
   */
  private volatile long mNonStationaryNonHighSpeedSinceMillis;
  /**
   * Guarded by its own monitor; samples are appended in arrival order and trimmed to
   * MOTION_TUNNEL_RSRP_WINDOW.
   */
  private final ArrayList<RsrpSample> mRsrpSamples = new ArrayList<>();

  public ModemMotionStateObserver(Context context, Callback callback) {
    // Uses the application context when one is available, otherwise the context as given, which
    // may be null.
    Context appContext = context == null ? null : context.getApplicationContext();
    mContextManager = RadioServiceContextManager.getInstance(
        appContext == null ? context : appContext);
    mCallback = callback;
  }

  /**
   * Does nothing when the same instance is passed again. Otherwise every started observer moves
   * its callback from the old provider to the new one; passing null clears the provider without
   * the identity check that unregisterProvider makes.
   */
  public static void registerProvider(ModemParamProvider provider) {
    ModemParamProvider oldProvider = sProvider;
    if (oldProvider == provider) {
      return;
    }
    sProvider = provider;
    for (ModemMotionStateObserver observer : sStartedObservers) {
      observer.switchProvider(oldProvider, provider);
    }
  }

  /**
   * Only the current provider can be removed; a call with any other provider is ignored, so a late
   * unregister cannot detach a newer provider.
   */
  public static void unregisterProvider(ModemParamProvider provider) {
    if (sProvider != provider) {
      return;
    }
    sProvider = null;
    for (ModemMotionStateObserver observer : sStartedObservers) {
      observer.switchProvider(provider, null);
    }
  }

  public void start() {
    // Repeated calls while started return early, so the listener and provider are registered once.
    if (mStarted) {
      return;
    }
    mStarted = true;
    mMotionState = MOTION_STATE_STATIONARY;

    // Read before start() is called. If the manager was already running, its latest info is
    // replayed by hand so this observer evaluates at once instead of waiting for the next change.
    boolean wasStarted = mContextManager.isStarted();
    mContextManager.registerListener(
        "global",
        105,
        mContextListener);
    mContextManager.start();

    if (wasStarted) {
      RadioServiceContextManager.ContextInfo current = mContextManager.getLatestInfo(
          "global",
          105);
      if (current != null) {
        mContextListener.onContextInfoChanged(current);
      }
    }
    // Joins the static list only after mStarted is set, because switchProvider returns early for
    // an observer that is not started.
    sStartedObservers.addIfAbsent(this);
    switchProvider(null, sProvider);
    // Always publishes once so the callback gets a baseline, even when no context has arrived yet.
    publishMotionState("modem_motion_initial");
  }

  public void stop() {
    if (!mStarted) {
      return;
    }
    // Leaves the static list first so provider changes stop reaching this instance, then detaches
    // while mStarted is still true; switchProvider would return early if the flag were already
    // false.
    sStartedObservers.remove(this);
    switchProvider(mRegisteredProvider, null);
    mStarted = false;
    mContextManager.unregisterListener(
        "global",
        105,
        mContextListener);
    // Every derived field returns to its initial value, so a later start() begins from STATIONARY
    // with all flags off and no RSRP history.
    mLatestContext = null;
    mMotionState = MOTION_STATE_STATIONARY;
    mHstModeByModem = false;
    mConsecutiveHstCellsByModem = false;
    mTunnelByModem = false;
    mTunnelFastFadePending = false;
    mStationByModem = false;
    mTunnelEnterMillis = 0L;
    mNonStationaryNonHighSpeedSinceMillis = 0L;
    synchronized (mRsrpSamples) {
      mRsrpSamples.clear();
    }
  }

  public void setCarrierType(int carrierType) {
    // Any int is accepted; see CARRIER_TELECOM_UNICOM for how it is used.
    mCarrierType = carrierType;
  }

  /**
   * True for both RUNNING and OTHER.
   */
  public boolean isRunningByModem() {
    return mMotionState != MOTION_STATE_STATIONARY;
  }

  public boolean isHighSpeedRunningByModem() {
    return mMotionState == MOTION_STATE_RUNNING;
  }

  public boolean isOtherMotionByModem() {
    return mMotionState == MOTION_STATE_OTHER;
  }

  public boolean isHstModelByModem() {
    return mHstModeByModem;
  }

  public boolean isConsecutiveHstCellsByModem() {
    return mConsecutiveHstCellsByModem;
  }

  public boolean isTunnelByModem() {
    return mTunnelByModem;
  }

  public boolean isStationByModem() {
    return mStationByModem;
  }

  /**
   * Unregisters the old provider only when it is the one actually held, so a stale old value
   * cannot detach a newer registration. After a successful register, the provider's latest
   * snapshot is passed on at once so the manager gets current TA and beam values. If registration
   * throws, mRegisteredProvider stays null and the next call tries again.
   */
  private void switchProvider(ModemParamProvider oldProvider, ModemParamProvider newProvider) {
    if (!mStarted || mRegisteredProvider == newProvider) {
      return;
    }
    if (oldProvider != null && mRegisteredProvider == oldProvider) {
      try {
        oldProvider.unregisterModemParamCallback(mModemParamCallback);
      } catch (Throwable t) {
        Log.w(TAG, "unregister modem param callback failed", t);
      }
      mRegisteredProvider = null;
    }
    if (newProvider == null) {
      return;
    }
    try {
      newProvider.registerModemParamCallback(mModemParamCallback);
      mRegisteredProvider = newProvider;
      ModemParamSnapshot snapshot = newProvider.getLatestModemParamSnapshot();
      if (snapshot != null) {
        mModemParamCallback.onModemParamsChanged(snapshot.timingAdvance, snapshot.beamTci);
      }
    } catch (Throwable t) {
      mRegisteredProvider = null;
      Log.w(TAG, "register modem param callback failed", t);
    }
  }

  private final RadioServiceContextManager.Listener mContextListener =
      new RadioServiceContextManager.Listener() {
        @Override
        public void onContextInfoChanged(RadioServiceContextManager.ContextInfo info) {
          // Accepts only info type 105 for the current data slot whose payload is an HstContext;
          // anything else, including null, is dropped.
          if (info == null
              || info.infoType != 105
              || !mContextManager.isCurrentDataSlot(info.slotId)
              || !(info.payload instanceof RadioServiceContextManager.HstContext)) {
            return;
          }
          handleRadioContextChanged((RadioServiceContextManager.HstContext) info.payload);
        }
      };

  private final ModemParamCallback mModemParamCallback = new ModemParamCallback() {
    @Override
    public void onModemParamsChanged(int timingAdvance, int beamTci) {
      // Evaluation does not happen here; values are tagged with the current data slot and passed
      // to the manager.
      mContextManager.updateModemParameters(
          timingAdvance,
          beamTci,
          mContextManager.getCurrentDataSlotId(),
          "modem_motion_param_changed");
    }
  };

  /**
   * Records the RSRP sample before the tunnel update so the newest value counts, and updates the
   * tunnel before resolving the state so a publish carries the new tunnel flag. When the state is
   * unchanged, a refresh of the HST flags and a tunnel change can each publish, so one update may
   * produce two callbacks.
   */
  private void handleRadioContextChanged(RadioServiceContextManager.HstContext context) {
    if (!mStarted || context == null) {
      return;
    }
    mLatestContext = context;
    long now = SystemClock.elapsedRealtime();
    recordRsrpSample(context, now);
    boolean tunnelChanged = updateTunnelByModem(now);
    int resolvedMotionState = resolveMotionState(context, now);
    if (resolvedMotionState == mMotionState) {
      refreshHstModeByModem("radio_context_changed");
      if (tunnelChanged) {
        publishMotionState("modem_tunnel_state_changed");
      }
      return;
    }
    int oldState = mMotionState;
    // HST mode is read before it is recomputed because the station transition depends on its value
    // before this change.
    boolean oldHstMode = mHstModeByModem;
    mMotionState = resolvedMotionState;
    mHstModeByModem = calculateHstModeByModem();
    mConsecutiveHstCellsByModem = calculateConsecutiveHstCellsByModem();
    updateStationByMotionTransition(oldState, resolvedMotionState, oldHstMode);
    publishMotionState("modem_motion_state_changed");
  }

  /**
   * Stationary checks take priority over high-speed ones. Otherwise the previous state is kept
   * until the undecided run reaches MOTION_OTHER_CONFIRM. For example, with a confirm time of
   * 10000 ms, the first undecided update at 1000 starts the timer and keeps the old state; an
   * undecided update at 11000 returns OTHER. Any stationary or running result resets the timer.
   */
  private int resolveMotionState(RadioServiceContextManager.HstContext context, long now) {
    if (shouldRecognizeStationary(context)) {
      mNonStationaryNonHighSpeedSinceMillis = 0L;
      return MOTION_STATE_STATIONARY;
    }
    if (shouldRecognizeHighSpeedRunning(context)) {
      mNonStationaryNonHighSpeedSinceMillis = 0L;
      return MOTION_STATE_RUNNING;
    }
    if (mNonStationaryNonHighSpeedSinceMillis == 0L) {
      mNonStationaryNonHighSpeedSinceMillis = now;
    } else if (now - mNonStationaryNonHighSpeedSinceMillis
        >= HstConfig.getLong(HstConfigContract.MOTION_OTHER_CONFIRM)) {
      return MOTION_STATE_OTHER;
    }
    return mMotionState;
  }

  /**
   * Returns true as soon as one test holds: few stable unique PCIs with enough stable cells; low
   * TA variance on the current PCI during its residence; a long current residence; a dominant cell
   * whose neighbours share its TAC; or a stable repeated residence. Cell windows use the wall
   * clock.
   */
  private boolean shouldRecognizeStationary(RadioServiceContextManager.HstContext context) {
    long now = System.currentTimeMillis();
    long staticHistoryMillis = HstConfig.getLong(HstConfigContract.MOTION_STATIC_HISTORY);
    List<CellResidence> cells = buildRecentCells(context, now, staticHistoryMillis);
    if (countStableUniquePci(cells) <= HstConfig.getInt(HstConfigContract.MOTION_STATIC_UNIQUE_PCI_MAX)
        && countStableCells(cells) >= HstConfig.getInt(HstConfigContract.MOTION_STATIC_STABLE_CELL_MIN)) {
      return true;
    }

    HstContext.PcellInfo pcell = context.getPcellInfo();
    long currentResidence = context.getCurrentCellResidenceMillis(now);
    if (pcell != null
        && currentResidence >= HstConfig.getLong(HstConfigContract.MOTION_STATIC_TA_RESIDENCE)) {
      // Only TA samples taken since the device camped on the current cell count. With too few
      // samples the variance is Double.MAX_VALUE, which fails the less-than test.
      long taSince = now - currentResidence;
      double ta80PciVariance = calculateTaVariance(context, pcell.pci, taSince);
      if (ta80PciVariance < HstConfig.getDouble(HstConfigContract.MOTION_STATIC_TA_VARIANCE)) {
        return true;
      }
    }
    if (currentResidence >= HstConfig.getLong(HstConfigContract.MOTION_STATIC_LONG_RESIDENCE)) {
      return true;
    }
    if (hasDominantCellWithSameTacNeighbors(cells)) {
      return true;
    }
    // The repeated-residence test takes its TA variance from all PCIs over the whole static
    // history window, not just the current cell.
    return hasStableRepeatedCellResidence(context, cells, now - staticHistoryMillis);
  }

  /**
   * Returns true when any one test holds: more stable unique PCIs than allowed in the carrier's
   * window; a recent chain of fast cells; a high TA variance on the current cell; or frequent beam
   * TCI switching.
   */
  private boolean shouldRecognizeHighSpeedRunning(RadioServiceContextManager.HstContext context) {
    long now = System.currentTimeMillis();
    long runningHistoryMillis = mCarrierType == CARRIER_TELECOM_UNICOM
        ? HstConfig.getLong(HstConfigContract.MOTION_CT_RUNNING_HISTORY)
        : HstConfig.getLong(HstConfigContract.MOTION_MOBILE_RUNNING_HISTORY);
    List<CellResidence> cells = buildRecentCells(context, now, runningHistoryMillis);
    if (countStableUniquePci(cells) > HstConfig.getInt(HstConfigContract.MOTION_RUNNING_UNIQUE_PCI)) {
      return true;
    }
    if (hasRecentFiveUniqueFastCells(context, now) || hasRecentFiveSameTacFastCells(context, now)) {
      return true;
    }

    HstContext.PcellInfo pcell = context.getPcellInfo();
    long currentResidence = context.getCurrentCellResidenceMillis(now);
    if (pcell != null
        && currentResidence >= HstConfig.getLong(HstConfigContract.MOTION_RUNNING_TA_RESIDENCE)) {
      long taSince = now - currentResidence;
      double ta80PciVariance = calculateTaVariance(context, pcell.pci, taSince);
      if (ta80PciVariance > HstConfig.getDouble(HstConfigContract.MOTION_RUNNING_TA_VARIANCE)) {
        return true;
      }
    }
    return isFrequentBeamTciSwitch(context, now);
  }

  /**
   * Keeps history cells whose residence ended inside the window, using their full durations
   * without clipping them to the window, then appends the serving pcell with its residence so far
   * when that is positive. Entries that are null or have invalid cell info are skipped.
   */
  private List<CellResidence> buildRecentCells(
      RadioServiceContextManager.HstContext context,
      long now,
      long windowMillis) {
    long windowStart = now - windowMillis;
    ArrayList<CellResidence> residenceCells = new ArrayList<>();
    for (HstContext.ResidentCellInfo residentCell : context.getResidentCellInfos()) {
      if (residentCell == null
          || residentCell.cellInfo == null
          || !residentCell.cellInfo.isValid()
          || residentCell.endTimeMillis < windowStart) {
        continue;
      }
      residenceCells.add(new CellResidence(
          residentCell.cellInfo.ratType,
          residentCell.cellInfo.pci,
          residentCell.cellInfo.tac,
          residentCell.cellInfo.hstCell,
          residentCell.durationMillis));
    }
    HstContext.PcellInfo pcell = context.getPcellInfo();
    if (context.hasValidServingPcell() && pcell != null && pcell.isValid()) {
      long currentResidence = context.getCurrentCellResidenceMillis(now);
      if (currentResidence > 0L) {
        residenceCells.add(new CellResidence(
            pcell.ratType, pcell.pci, pcell.tac, pcell.hstCell, currentResidence));
      }
    }
    return residenceCells;
  }

  /**
   * A cell counts as stable when its residence is at least MOTION_STABLE_CELL_DURATION; repeat
   * visits to the same cell are counted separately.
   */
  private int countStableCells(List<CellResidence> cells) {
    int count = 0;
    for (CellResidence cell : cells) {
      if (cell.durationMillis >= HstConfig.getLong(HstConfigContract.MOTION_STABLE_CELL_DURATION)) {
        count++;
      }
    }
    return count;
  }

  /**
   * Same stability rule, but each PCI is counted once whatever its RAT or number of visits.
   */
  private int countStableUniquePci(List<CellResidence> cells) {
    ArraySet<Integer> pcis = new ArraySet<>();
    for (CellResidence cell : cells) {
      if (cell.durationMillis >= HstConfig.getLong(HstConfigContract.MOTION_STABLE_CELL_DURATION)) {
        pcis.add(cell.pci);
      }
    }
    return pcis.size();
  }

  /**
   * Counts stable visits by RAT and PCI. For example, with a repeat count of 2, stable visits A,
   * B, A give A a count of 2. That is enough only when every cell, short ones included, shares one
   * valid TAC and the TA variance across all PCIs since windowStart is within the static limit.
   */
  private boolean hasStableRepeatedCellResidence(
      RadioServiceContextManager.HstContext context,
      List<CellResidence> cells,
      long windowStart) {
    HashMap<String, Integer> residenceCountMap = new HashMap<>();
    boolean hasRepeatedCell = false;
    for (CellResidence cell : cells) {
      if (cell.durationMillis < HstConfig.getLong(HstConfigContract.MOTION_STABLE_CELL_DURATION)) {
        continue;
      }
      String key = cell.ratType + ":" + cell.pci;
      int count = residenceCountMap.containsKey(key) ? residenceCountMap.get(key) + 1 : 1;
      residenceCountMap.put(key, count);
      if (count >= HstConfig.getInt(HstConfigContract.MOTION_REPEAT_RESIDENCE_COUNT)) {
        hasRepeatedCell = true;
      }
    }
    return hasRepeatedCell
        && areAllCellsInSameTac(cells)
        && calculateTaVariance(context, windowStart)
            <= HstConfig.getDouble(HstConfigContract.MOTION_STATIC_TA_VARIANCE);
  }

  private boolean areAllCellsInSameTac(List<CellResidence> cells) {
    // An empty list or an invalid first TAC gives false; a negative TAC or the sentinel anywhere
    // also fails.
    if (cells.isEmpty() || !isValidTac(cells.get(0).tac)) {
      return false;
    }
    int targetTac = cells.get(0).tac;
    for (CellResidence cell : cells) {
      if (!isValidTac(cell.tac) || cell.tac != targetTac) {
        return false;
      }
    }
    return true;
  }

  /**
   * The dominant cell is the longest residence, and on a tie the earlier cell wins. It must be
   * longer than MOTION_STATIC_DOMINANT_DURATION and have a TAC. Every other cell must then share
   * its PCI or its TAC.
   */
  private boolean hasDominantCellWithSameTacNeighbors(List<CellResidence> cells) {
    CellResidence dominant = null;
    for (CellResidence cell : cells) {
      if (dominant == null || cell.durationMillis > dominant.durationMillis) {
        dominant = cell;
      }
    }
    if (dominant == null
        || dominant.durationMillis
            <= HstConfig.getLong(HstConfigContract.MOTION_STATIC_DOMINANT_DURATION)
        || dominant.tac == INVALID_VALUE) {
      return false;
    }
    for (CellResidence cell : cells) {
      if (cell.pci != dominant.pci && cell.tac != dominant.tac) {
        return false;
      }
    }
    return true;
  }

  /**
   * TA variance for one PCI over samples from sinceMillis on, ignoring entries with an invalid PCI
   * or the TA sentinel.
   */
  private double calculateTaVariance(
      RadioServiceContextManager.HstContext context,
      int pci,
      long sinceMillis) {
    List<Integer> taValues = new ArrayList<>();
    for (HstContext.ModemParamInfo modemParamInfo : context.getModemParamInfos()) {
      if (modemParamInfo == null
          || !RadioServiceContextManager.isValidPci(modemParamInfo.pci)
          || modemParamInfo.pci != pci
          || modemParamInfo.timestampMillis < sinceMillis
          || modemParamInfo.timingAdvance == INVALID_VALUE) {
        continue;
      }
      taValues.add(modemParamInfo.timingAdvance);
    }
    return calculateVariance(taValues);
  }

  /**
   * Same as the single-PCI form, but pools every valid PCI.
   */
  private double calculateTaVariance(RadioServiceContextManager.HstContext context, long sinceMillis) {
    List<Integer> taValues = new ArrayList<>();
    for (HstContext.ModemParamInfo modemParamInfo : context.getModemParamInfos()) {
      if (modemParamInfo == null
          || !RadioServiceContextManager.isValidPci(modemParamInfo.pci)
          || modemParamInfo.timestampMillis < sinceMillis
          || modemParamInfo.timingAdvance == INVALID_VALUE) {
        continue;
      }
      taValues.add(modemParamInfo.timingAdvance);
    }
    return calculateVariance(taValues);
  }

  /**
   * Population variance. For example, values 10, 12 and 14 have mean 12 and squared differences 4,
   * 0 and 4, so the result is 8/3, about 2.67. Lists shorter than MOTION_TA_SAMPLE_MIN return
   * Double.MAX_VALUE.
   */
  private double calculateVariance(List<Integer> values) {
    if (values.size() < HstConfig.getInt(HstConfigContract.MOTION_TA_SAMPLE_MIN)) {
      return Double.MAX_VALUE;
    }
    double sum = 0D;
    for (Integer value : values) {
      sum += value;
    }
    double avg = sum / values.size();
    double variance = 0D;
    for (Integer value : values) {
      double diff = value - avg;
      variance += diff * diff;
    }
    return variance / values.size();
  }

  /**
   * Counts value changes between consecutive accepted samples in list order and compares the
   * distinct-value ratio with a threshold. For example, TCIs 1, 2, 1, 2 give 3 switches and a
   * ratio of 2/4 = 0.5. Both thresholds must be strictly exceeded.
   */
  private boolean isFrequentBeamTciSwitch(
      RadioServiceContextManager.HstContext context,
      long now) {
    long beamTciWindow = HstConfig.getLong(HstConfigContract.MOTION_BEAM_TCI_WINDOW);
    long sinceMillis = now - beamTciWindow;
    List<Integer> beamTciValues = new ArrayList<>();
    ArraySet<Integer> uniqueBeamTciValues = new ArraySet<>();
    int switchCount = 0;
    int lastBeamTci = INVALID_VALUE;
    for (HstContext.ModemParamInfo modemParamInfo : context.getModemParamInfos()) {
      if (modemParamInfo == null
          || !RadioServiceContextManager.isValidPci(modemParamInfo.pci)
          || modemParamInfo.timestampMillis < sinceMillis
          || modemParamInfo.beamTci == INVALID_VALUE) {
        continue;
      }
      beamTciValues.add(modemParamInfo.beamTci);
      uniqueBeamTciValues.add(modemParamInfo.beamTci);
      if (lastBeamTci != INVALID_VALUE && lastBeamTci != modemParamInfo.beamTci) {
        switchCount++;
      }
      lastBeamTci = modemParamInfo.beamTci;
    }
    double uniqueBeamTciRatio =
        beamTciValues.isEmpty() ? 0D : (double) uniqueBeamTciValues.size() / beamTciValues.size();
    return switchCount
            > HstConfig.getInt(HstConfigContract.MOTION_BEAM_SWITCH_COUNT)
        && uniqueBeamTciRatio
            > HstConfig.getDouble(HstConfigContract.MOTION_UNIQUE_TCI_RATIO);
  }

  /**
   * The count N comes from MOTION_RECENT_FAST_CELL_COUNT. The newest N cells must all have fast
   * residences and all have different PCIs, and fewer than N cells gives false.
   */
  private boolean hasRecentFiveUniqueFastCells(
      RadioServiceContextManager.HstContext context,
      long now) {
    int length = HstConfig.getInt(HstConfigContract.MOTION_RECENT_FAST_CELL_COUNT);
    List<CellResidence> cells = buildLatestResidenceCells(context, now, length);
    if (cells.size() < length) {
      return false;
    }
    ArraySet<Integer> uniquePciSet = new ArraySet<>();
    for (CellResidence cell : cells) {
      if (!isFastResidenceCell(cell)) {
        return false;
      }
      uniquePciSet.add(cell.pci);
    }
    return uniquePciSet.size() == length;
  }

  /**
   * All of the newest N cells must be fast and share the newest cell's TAC. Unlike the unique
   * check, repeated PCIs are allowed as long as the distinct count reaches
   * MOTION_SAME_TAC_UNIQUE_PCI_MIN.
   */
  private boolean hasRecentFiveSameTacFastCells(
      RadioServiceContextManager.HstContext context,
      long now) {
    int length = HstConfig.getInt(HstConfigContract.MOTION_RECENT_FAST_CELL_COUNT);
    List<CellResidence> cells = buildLatestResidenceCells(context, now, length);
    if (cells.size() < length) {
      return false;
    }
    // The newest entry is the serving pcell when it is valid, because buildLatestResidenceCells
    // puts it first.
    int targetTac = cells.get(0).tac;
    if (targetTac == INVALID_VALUE) {
      return false;
    }
    ArraySet<Integer> uniquePciSet = new ArraySet<>();
    for (CellResidence cell : cells) {
      if (!isFastResidenceCell(cell) || cell.tac != targetTac) {
        return false;
      }
      uniquePciSet.add(cell.pci);
    }
    return uniquePciSet.size()
        >= HstConfig.getInt(HstConfigContract.MOTION_SAME_TAC_UNIQUE_PCI_MIN);
  }

  private boolean isFastResidenceCell(CellResidence cell) {
    // Both bounds are inclusive, so a residence exactly at the short or maximum limit counts as
    // fast.
    return cell.durationMillis >= HstConfig.getLong(HstConfigContract.MOTION_SHORT_CELL_RESIDENCE)
        && cell.durationMillis
            <= HstConfig.getLong(HstConfigContract.MOTION_HIGH_SPEED_CELL_MAX_RESIDENCE);
  }

  /**
   * Newest first, with no time window: the serving pcell with its residence so far, then history
   * walked from the end of the list backwards until maxCount entries are collected. The end of the
   * resident list is treated as the newest entry, and invalid entries are skipped without using up
   * a slot.
   */
  private List<CellResidence> buildLatestResidenceCells(
      RadioServiceContextManager.HstContext context,
      long now,
      int maxCount) {
    ArrayList<CellResidence> cells = new ArrayList<>();
    HstContext.PcellInfo pcell = context.getPcellInfo();
    long currentResidence = context.getCurrentCellResidenceMillis(now);
    if (context.hasValidServingPcell()
        && pcell != null
        && pcell.isValid()
        && currentResidence > 0L) {
      cells.add(new CellResidence(
          pcell.ratType, pcell.pci, pcell.tac, pcell.hstCell, currentResidence));
    }
    List<HstContext.ResidentCellInfo> residentCellInfos = context.getResidentCellInfos();
    for (int i = residentCellInfos.size() - 1; i >= 0 && cells.size() < maxCount; i--) {
      HstContext.ResidentCellInfo residentCell = residentCellInfos.get(i);
      if (residentCell == null
          || residentCell.cellInfo == null
          || !residentCell.cellInfo.isValid()) {
        continue;
      }
      cells.add(new CellResidence(
          residentCell.cellInfo.ratType,
          residentCell.cellInfo.pci,
          residentCell.cellInfo.tac,
          residentCell.cellInfo.hstCell,
          residentCell.durationMillis));
    }
    return cells;
  }

  /**
   * With no valid serving pcell the whole RSRP history and the pending fade are dropped. An
   * invalid RSRP keeps the history but trims it and cancels the pending fade, so a fade cannot
   * carry across a gap in readings.
   */
  private void recordRsrpSample(RadioServiceContextManager.HstContext context, long now) {
    HstContext.PcellInfo pcell = context.getPcellInfo();
    if (!context.hasValidServingPcell() || pcell == null || !pcell.isValid()) {
      synchronized (mRsrpSamples) {
        mRsrpSamples.clear();
        mTunnelFastFadePending = false;
      }
      return;
    }
    if (pcell.rsrp == INVALID_VALUE) {
      trimRsrpSamples(now);
      mTunnelFastFadePending = false;
      return;
    }
    synchronized (mRsrpSamples) {
      mRsrpSamples.add(new RsrpSample(pcell.rsrp, now));
      trimRsrpSamplesLocked(now);
    }
  }

  private boolean updateTunnelByModem(long now) {
    boolean oldValue = mTunnelByModem;
    // Once in a tunnel, the flag holds for MOTION_TUNNEL_HOLD whatever RSRP does. Leaving and
    // re-entering never happen in the same call, so re-entry can come at the next update at the
    // earliest.
    if (mTunnelByModem) {
      if (now - mTunnelEnterMillis >= HstConfig.getLong(HstConfigContract.MOTION_TUNNEL_HOLD)) {
        mTunnelByModem = false;
        mTunnelEnterMillis = 0L;
      }
      return oldValue != mTunnelByModem;
    }

    if (shouldEnterTunnelByRsrp(now)) {
      mTunnelByModem = true;
      mTunnelEnterMillis = now;
    }
    // The return value tells the caller whether to publish a tunnel change.
    return oldValue != mTunnelByModem;
  }

  /**
   * Entry takes two steps: a fast fade only sets the pending flag and returns false, and a later
   * call whose newest sample is still at or below MOTION_TUNNEL_LOW_RSRP returns true. Too few
   * samples or a newest sample above the low level cancels the pending flag.
   */
  private boolean shouldEnterTunnelByRsrp(long now) {
    synchronized (mRsrpSamples) {
      trimRsrpSamplesLocked(now);
      if (mRsrpSamples.size()
          < HstConfig.getInt(HstConfigContract.MOTION_TUNNEL_RSRP_SAMPLE_MIN)) {
        mTunnelFastFadePending = false;
        return false;
      }
      RsrpSample latest = mRsrpSamples.get(mRsrpSamples.size() - 1);
      if (latest.rsrp > HstConfig.getInt(HstConfigContract.MOTION_TUNNEL_LOW_RSRP)) {
        mTunnelFastFadePending = false;
        return false;
      }
      if (mTunnelFastFadePending) {
        mTunnelFastFadePending = false;
        return true;
      }
      int maxDrop = 0;
      double maxDropRate = 0D;
      // Compares each older sample with the newest one. For example, -80 at 0 ms and a newest
      // value of -100 at 500 ms give a drop of 20 and a rate of 20 × 1000 / 500 = 40 per second.
      for (int i = 0; i < mRsrpSamples.size() - 1; i++) {
        RsrpSample old = mRsrpSamples.get(i);
        long durationMillis = latest.timestampMillis - old.timestampMillis;
        // Samples that share the newest sample's timestamp are skipped, which avoids dividing by
        // zero.
        if (durationMillis <= 0L) {
          continue;
        }
        int drop = old.rsrp - latest.rsrp;
        if (drop > 0) {
          maxDrop = Math.max(maxDrop, drop);
          maxDropRate = Math.max(maxDropRate, drop * 1000D / durationMillis);
        }
      }
      // A fast RSRP fade marks the next low-RSRP sample as a tunnel entry.
      if (maxDrop >= HstConfig.getInt(HstConfigContract.MOTION_TUNNEL_FAST_DROP)
          || maxDropRate >= HstConfig.getDouble(HstConfigContract.MOTION_TUNNEL_DROP_RATE)) {
        mTunnelFastFadePending = true;
      }
      return false;
    }
  }

  private void trimRsrpSamples(long now) {
    synchronized (mRsrpSamples) {
      trimRsrpSamplesLocked(now);
    }
  }

  private void trimRsrpSamplesLocked(long now) {
    long sinceMillis = now - HstConfig.getLong(HstConfigContract.MOTION_TUNNEL_RSRP_WINDOW);
    // Walks backwards so removals do not shift the indices still to be visited.
    for (int i = mRsrpSamples.size() - 1; i >= 0; i--) {
      if (mRsrpSamples.get(i).timestampMillis < sinceMillis) {
        mRsrpSamples.remove(i);
      }
    }
  }

  /**
   * Station is set only on RUNNING to STATIONARY while HST mode was on before the change, and
   * cleared only on STATIONARY to RUNNING; every transition involving OTHER leaves it unchanged.
   */
  private void updateStationByMotionTransition(int oldState, int newState, boolean oldHstMode) {
    if (oldState == MOTION_STATE_RUNNING
        && newState == MOTION_STATE_STATIONARY
        && oldHstMode) {
      mStationByModem = true;
    } else if (oldState == MOTION_STATE_STATIONARY
        && newState == MOTION_STATE_RUNNING) {
      mStationByModem = false;
    }
  }

  /**
   * Publishes only when either HST flag actually changed, which keeps unchanged-state updates
   * quiet.
   */
  private void refreshHstModeByModem(String reason) {
    boolean hstMode = calculateHstModeByModem();
    boolean consecutiveHstCells = calculateConsecutiveHstCellsByModem();
    if (hstMode == mHstModeByModem && consecutiveHstCells == mConsecutiveHstCellsByModem) {
      return;
    }
    mHstModeByModem = hstMode;
    mConsecutiveHstCellsByModem = consecutiveHstCells;
    publishMotionState(reason);
  }

  /**
   * Counts HST-flagged cells among the newest MOTION_HST_HISTORY_LIMIT cells, serving pcell
   * included, and compares the count with MOTION_HST_CELL_THRESHOLD. Before any context arrives,
   * or after stop(), the result is false.
   */
  private boolean calculateHstModeByModem() {
    HstContext context = mLatestContext;
    if (context == null) {
      return false;
    }

    int hstCellCount = 0;
    List<CellResidence> cells =
        buildLatestResidenceCells(
            context,
            System.currentTimeMillis(),
            HstConfig.getInt(HstConfigContract.MOTION_HST_HISTORY_LIMIT));
    for (CellResidence cell : cells) {
      if (cell.hstCell) {
        hstCellCount++;
      }
    }
    return hstCellCount >= HstConfig.getInt(HstConfigContract.MOTION_HST_CELL_THRESHOLD);
  }

  private boolean calculateConsecutiveHstCellsByModem() {
    HstContext context = mLatestContext;
    if (context == null) {
      return false;
    }

    // Needs at least the threshold number of newest cells, all flagged HST; a shorter history
    // gives false even when every cell is HST.
    int length = HstConfig.getInt(HstConfigContract.MOTION_CONSECUTIVE_HST_CELL_THRESHOLD);
    List<CellResidence> cells =
        buildLatestResidenceCells(context, System.currentTimeMillis(), length);
    if (cells.size() < length) {
      return false;
    }
    for (CellResidence cell : cells) {
      if (!cell.hstCell) {
        return false;
      }
    }
    return true;
  }

  private void publishMotionState(String reason) {
    // The info is built from the fields at the time of the call and delivered on the caller's
    // thread; with a null callback the state is only logged.
    MotionStateInfo info = new MotionStateInfo(
        mMotionState,
        isRunningByModem(),
        mHstModeByModem,
        mConsecutiveHstCellsByModem,
        mTunnelByModem,
        mStationByModem,
        System.currentTimeMillis(),
        reason);
    if (mCallback != null) {
      mCallback.onMotionStateChanged(info);
    }
    Log.d(TAG,
        "publish motionState=" + mMotionState
            + ", hstModeByModem=" + mHstModeByModem
            + ", consecutiveHstCellsByModem=" + mConsecutiveHstCellsByModem
            + ", tunnelByModem=" + mTunnelByModem
            + ", stationByModem=" + mStationByModem
            + ", reason=" + reason);
  }

  private boolean isValidTac(int tac) {
    // Negative TACs and the sentinel are both treated as missing.
    return tac >= 0 && tac != INVALID_VALUE;
  }

  /**
   * Receives raw timing advance and beam TCI values from a provider; this class's single
   * implementation passes them to the context manager.
   */
  public interface ModemParamCallback {
    void onModemParamsChanged(int timingAdvance, int beamTci);
  }

  /**
   * switchProvider registers and unregisters the same callback instance, and a null snapshot is
   * allowed, meaning nothing is replayed.
   */
  public interface ModemParamProvider {
    void registerModemParamCallback(ModemParamCallback callback);

    void unregisterModemParamCallback(ModemParamCallback callback);

    ModemParamSnapshot getLatestModemParamSnapshot();
  }

  public interface Callback {
    /**
     * Called from publishMotionState on whichever thread delivered the context update, or on the
     * thread that called start().
     */
    void onMotionStateChanged(MotionStateInfo motionStateInfo);
  }

  public static final class ModemParamSnapshot {
    public final int timingAdvance;
    public final int beamTci;

    public ModemParamSnapshot(int timingAdvance, int beamTci) {
      this.timingAdvance = timingAdvance;
      this.beamTci = beamTci;
    }
  }

  /**
   * highSpeedRunning and otherMotion are derived from motionState in the constructor, so they
   * always agree with it.
   */
  public static final class MotionStateInfo {
    public final int motionState;
    public final boolean running;
    public final boolean highSpeedRunning;
    public final boolean otherMotion;
    public final boolean hstModeByModem;
    public final boolean consecutiveHstCellsByModem;
    public final boolean tunnelByModem;
    public final boolean stationByModem;
    public final long timestampMillis;
    public final String reason;

    /**
     * This form sets consecutiveHstCellsByModem to false.
     */
    private MotionStateInfo(
        int motionState,
        boolean running,
        boolean hstModeByModem,
        boolean tunnelByModem,
        boolean stationByModem,
        long timestampMillis,
        String reason) {
      this(
          motionState,
          running,
          hstModeByModem,
          false,
          tunnelByModem,
          stationByModem,
          timestampMillis,
          reason);
    }

    private MotionStateInfo(
        int motionState,
        boolean running,
        boolean hstModeByModem,
        boolean consecutiveHstCellsByModem,
        boolean tunnelByModem,
        boolean stationByModem,
        long timestampMillis,
        String reason) {
      this.motionState = motionState;
      this.running = running;
      this.highSpeedRunning = motionState == MOTION_STATE_RUNNING;
      this.otherMotion = motionState == MOTION_STATE_OTHER;
      this.hstModeByModem = hstModeByModem;
      this.consecutiveHstCellsByModem = consecutiveHstCellsByModem;
      this.tunnelByModem = tunnelByModem;
      this.stationByModem = stationByModem;
      this.timestampMillis = timestampMillis;
      this.reason = reason;
    }
  }

  /**
   * An RSRP value paired with the elapsedRealtime time it was recorded, used for the window trim
   * and the drop rate.
   */
  private static final class RsrpSample {
    private final int rsrp;
    private final long timestampMillis;

    private RsrpSample(int rsrp, long timestampMillis) {
      this.rsrp = rsrp;
      this.timestampMillis = timestampMillis;
    }
  }

  /**
   * A flattened cell visit. For the serving pcell, durationMillis is the residence so far; for
   * history entries it is the recorded duration.
   */
  private static final class CellResidence {
    private final int ratType;
    private final int pci;
    private final int tac;
    private final boolean hstCell;
    private final long durationMillis;

    private CellResidence(int ratType, int pci, int tac, boolean hstCell, long durationMillis) {
      this.ratType = ratType;
      this.pci = pci;
      this.tac = tac;
      this.hstCell = hstCell;
      this.durationMillis = durationMillis;
    }
  }
}
