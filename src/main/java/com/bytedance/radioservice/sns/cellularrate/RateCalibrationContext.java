package com.bytedance.radioservice.sns.cellularrate;

import com.bytedance.radioservice.sns.qoe.RateSignalKey;

/**
 * Runtime context used by rate calibration.
 */
public final class RateCalibrationContext {
  /** Serving cell id in current update. */
  public final long cellId;
  /** QoE status of the cell. */
  public final int cellQoeStatus;
  /** Error reason code. */
  public final int errorReason;
  /** Signal key of the serving cell. */
  public final RateSignalKey servingSignalKey;
  /** Whether the serving cell is NR. */
  public final boolean servingNr;
  /** Band of the serving cell. */
  public final int servingBand;
  /** Elapsed time of current update in milliseconds. */
  public final long updateElapsedMs;

  /**
   * Private, so fromQoeContext is the only way to build an instance.
   */
  private RateCalibrationContext(
      long cellId,
      int cellQoeStatus,
      int errorReason,
      RateSignalKey servingSignalKey,
      boolean servingNr,
      int servingBand,
      long updateElapsedMs) {
    this.cellId = cellId;
    this.cellQoeStatus = cellQoeStatus;
    this.errorReason = errorReason;
    this.servingSignalKey = servingSignalKey;
    this.servingNr = servingNr;
    this.servingBand = servingBand;
    this.updateElapsedMs = updateElapsedMs;
  }

  /** Build Rate Calibration context from QoE-layer context. */
  public static RateCalibrationContext fromQoeContext(
      long cellId,
      int cellQoeStatus,
      int errorReason,
      RateSignalKey servingSignalKey,
      boolean servingNr,
      int servingBand,
      long updateElapsedMs) {
    // Several neighbouring arguments share a type: two longs, and the ints cellQoeStatus,
    // errorReason and servingBand. A swapped order still compiles, so keep this order matched to
    // the constructor. servingSignalKey is stored as passed.
    return new RateCalibrationContext(
        cellId, cellQoeStatus, errorReason, servingSignalKey, servingNr, servingBand, updateElapsedMs);
  }
}
