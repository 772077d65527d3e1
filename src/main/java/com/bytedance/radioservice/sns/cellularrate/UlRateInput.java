/*
 * Holds one immutable set of uplink rate inputs, built through the nested Builder. Float fields
 * the Builder never sets stay NaN, and an unset band stays 0. Both arrays are cloned in the
 * constructor, in the Builder setters and copy constructor, and in the getters, so no caller
 * shares a live array with a built instance. The copy constructor lets a caller change a few
 * fields of an existing input and build a new one.
 */
package com.bytedance.radioservice.sns.cellularrate;

public final class UlRateInput {
  public final float bandwidthMhz;
  public final int band;
  public final float maxLayer;
  public final float mcsMost;
  public final float rankMost;
  public final float puschTxPowerDbm;

  /**
   * These arrays stay private and are reached only through getters that return copies. They
   * default to two NaN entries, but the setters accept an array of any length.
   */
  private final float[] rsrpDbm;
  private final float[] sinrDb;

  private UlRateInput(Builder builder) {
    this.band = builder.band;
    this.bandwidthMhz = builder.bandwidthMhz;
    this.maxLayer = builder.maxLayer;
    // Cloning here means a Builder reused after build() cannot change an instance it has already
    // built.
    this.rsrpDbm = builder.rsrpDbm.clone();
    this.sinrDb = builder.sinrDb.clone();
    this.mcsMost = builder.mcsMost;
    this.rankMost = builder.rankMost;
    this.puschTxPowerDbm = builder.puschTxPowerDbm;
  }

  /**
   * Returns a fresh copy on each call, so a caller can change the result without affecting this
   * object.
   */
  public float[] getRsrpDbm() {
    return rsrpDbm.clone();
  }

  public float[] getSinrDb() {
    return sinrDb.clone();
  }

  public static final class Builder {
    private int band;
    private float bandwidthMhz;
    private float maxLayer;
    private float mcsMost;
    private float rankMost;
    private float puschTxPowerDbm;

    private float[] rsrpDbm;
    private float[] sinrDb;

    /**
     * NaN marks a float as unset; band is an int, which has no NaN, so it defaults to 0.
     */
    public Builder() {
      this.bandwidthMhz = Float.NaN;
      this.maxLayer = Float.NaN;
      this.rsrpDbm = new float[]{Float.NaN, Float.NaN};
      this.sinrDb = new float[]{Float.NaN, Float.NaN};
      this.mcsMost = Float.NaN;
      this.rankMost = Float.NaN;
      this.puschTxPowerDbm = Float.NaN;
    }

    // Copy constructor.
    public Builder(UlRateInput ulRateInput) {
      // The private arrays of the source are read directly and cloned, so later setter calls on
      // this Builder leave the source input unchanged.
      this.band = ulRateInput.band;
      this.bandwidthMhz = ulRateInput.bandwidthMhz;
      this.maxLayer = ulRateInput.maxLayer;
      this.rsrpDbm = ulRateInput.rsrpDbm.clone();
      this.sinrDb = ulRateInput.sinrDb.clone();
      this.mcsMost = ulRateInput.mcsMost;
      this.rankMost = ulRateInput.rankMost;
      this.puschTxPowerDbm = ulRateInput.puschTxPowerDbm;
    }

    public Builder setBand(int band) {
      this.band = band;
      return this;
    }

    public Builder setBandwidthMhz(float bandwidthMhz) {
      this.bandwidthMhz = bandwidthMhz;
      return this;
    }

    public Builder setMaxLayer(float maxLayer) {
      this.maxLayer = maxLayer;
      return this;
    }

    /**
     * A null array makes clone() throw NullPointerException, so a null value cannot be stored.
     */
    public Builder setRsrpDbm(float[] rsrpDbm) {
      this.rsrpDbm = rsrpDbm.clone();
      return this;
    }

    public Builder setSinrDb(float[] sinrDb) {
      this.sinrDb = sinrDb.clone();
      return this;
    }

    public Builder setMcsMost(float mcsMost) {
      this.mcsMost = mcsMost;
      return this;
    }

    public Builder setRankMost(float rankMost) {
      this.rankMost = rankMost;
      return this;
    }

    public Builder setPuschTxPowerDbm(float puschTxPowerDbm) {
      this.puschTxPowerDbm = puschTxPowerDbm;
      return this;
    }

    /**
     * Each call builds an independent instance from the Builder's current values, so build() can
     * be called again after further changes.
     */
    public UlRateInput build() {
      return new UlRateInput(this);
    }
  }
}
