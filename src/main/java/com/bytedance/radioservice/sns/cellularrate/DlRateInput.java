/*
 * Immutable snapshot of one downlink request's radio measurements, created through Builder. Every
 * float field starts as NaN, meaning missing, and band starts at 0, so any value left unset stays
 * marked as missing in the built object. The RSRP and SINR arrays are copied when set, when built
 * and when read, so neither the builder nor a caller can change a built input afterwards.
 * Builder(DlRateInput) copies an existing input so a few fields can be changed to produce a new
 * one.
 */
package com.bytedance.radioservice.sns.cellularrate;

/** Complete model input for one downlink prediction request. */
public final class DlRateInput {
    /** NR band number, for example {@code 28} or {@code 78}. */
    public final int band;

    /** Carrier bandwidth in MHz, for example {@code 20}, {@code 30}, or {@code 100}. */
    public final float bandwidthMhz;

    /** Maximum MIMO layer count. */
    public final float maxLayer;

    /**
     * Array length is never checked; the defaults hold four entries, but a setter may store an
     * array of any length.
     */
    private final float[] mRsrpDbm;
    private final float[] mSinrDb;

    public final float mcsMost;
    public final float mcsBest;
    public final float mcsAvg;
    public final float rankAvg;
    public final float rankMost;
    public final float rankBest;
    public final float cqiAvg;
    public final float cqiMost;
    public final float cqiBest;

    private DlRateInput(Builder builder) {
        band = builder.band;
        bandwidthMhz = builder.bandwidthMhz;
        maxLayer = builder.maxLayer;
        // Cloning here lets the same builder be changed and built again without altering this
        // instance.
        mRsrpDbm = builder.rsrpDbm.clone();
        mSinrDb = builder.sinrDb.clone();
        mcsMost = builder.mcsMost;
        mcsBest = builder.mcsBest;
        mcsAvg = builder.mcsAvg;
        rankAvg = builder.rankAvg;
        rankMost = builder.rankMost;
        rankBest = builder.rankBest;
        cqiAvg = builder.cqiAvg;
        cqiMost = builder.cqiMost;
        cqiBest = builder.cqiBest;
    }

    /** Returns a defensive copy of the RSRP values in dBm. */
    public float[] getRsrpDbm() {
        return mRsrpDbm.clone();
    }

    /** Returns a defensive copy of the SINR values in dB. */
    public float[] getSinrDb() {
        return mSinrDb.clone();
    }

    public static final class Builder {
        /**
         * Defaults to 0, and no value is checked against any band list before build.
         */
        private int band;

        private float bandwidthMhz = Float.NaN;

        private float maxLayer = Float.NaN;

        private float[] rsrpDbm = {Float.NaN, Float.NaN, Float.NaN, Float.NaN};

        private float[] sinrDb = {Float.NaN, Float.NaN, Float.NaN, Float.NaN};

        private float mcsMost = Float.NaN;
        private float mcsBest = Float.NaN;
        private float mcsAvg = Float.NaN;
        private float rankAvg = Float.NaN;
        private float rankMost = Float.NaN;
        private float rankBest = Float.NaN;
        private float cqiAvg = Float.NaN;
        private float cqiMost = Float.NaN;
        private float cqiBest = Float.NaN;

        public Builder() {
        }

        /**
         * Copies every field, taking fresh copies of both arrays, so changing this builder never
         * affects the input it came from.
         */
        public Builder(DlRateInput input) {
            band = input.band;
            bandwidthMhz = input.bandwidthMhz;
            maxLayer = input.maxLayer;
            rsrpDbm = input.mRsrpDbm.clone();
            sinrDb = input.mSinrDb.clone();
            mcsMost = input.mcsMost;
            mcsBest = input.mcsBest;
            mcsAvg = input.mcsAvg;
            rankAvg = input.rankAvg;
            rankMost = input.rankMost;
            rankBest = input.rankBest;
            cqiAvg = input.cqiAvg;
            cqiMost = input.cqiMost;
            cqiBest = input.cqiBest;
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

        /** Stores a copy of the given values; {@code NaN} marks a missing value. */
        public Builder setRsrpDbm(float[] rsrpDbm) {
            // A null array throws NullPointerException from clone before anything is stored.
            this.rsrpDbm = rsrpDbm.clone();
            return this;
        }

        /** Stores a copy of the given values; {@code NaN} marks a missing value. */
        public Builder setSinrDb(float[] sinrDb) {
            this.sinrDb = sinrDb.clone();
            return this;
        }

        public Builder setMcsMost(float mcsMost) {
            this.mcsMost = mcsMost;
            return this;
        }

        public Builder setMcsBest(float mcsBest) {
            this.mcsBest = mcsBest;
            return this;
        }

        public Builder setMcsAvg(float mcsAvg) {
            this.mcsAvg = mcsAvg;
            return this;
        }

        public Builder setRankAvg(float rankAvg) {
            this.rankAvg = rankAvg;
            return this;
        }

        public Builder setRankMost(float rankMost) {
            this.rankMost = rankMost;
            return this;
        }

        public Builder setRankBest(float rankBest) {
            this.rankBest = rankBest;
            return this;
        }

        public Builder setCqiAvg(float cqiAvg) {
            this.cqiAvg = cqiAvg;
            return this;
        }

        public Builder setCqiMost(float cqiMost) {
            this.cqiMost = cqiMost;
            return this;
        }

        public Builder setCqiBest(float cqiBest) {
            this.cqiBest = cqiBest;
            return this;
        }

        /**
         * No field is validated, so NaN or out-of-range values pass through unchanged.
         */
        public DlRateInput build() {
            return new DlRateInput(this);
        }
    }

}
