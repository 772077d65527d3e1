/*
 * Interface for a game screen saver that plugs into doze and keyguard handling. It is given a
 * supplier for the keyguard shade surface, a callback for setting doze brightness, and
 * accelerometer readings. It can also claim a doze brightness override by returning true from the
 * intercept method. DozeScreenBrightness bundles the five brightness arguments so they can be
 * stored and later passed through SetDozeBrightness in one call.
 */
package com.android.server.common;

import android.view.SurfaceControl;

public interface IGameScreenSaver {
    @FunctionalInterface
    interface SetDozeBrightness {
        /**
         * Unpacks the holder's fields, in declaration order, into the five-argument call, so a
         * stored DozeScreenBrightness can be replayed. A null holder throws NullPointerException.
         */
        default void setBrightness(DozeScreenBrightness dozeScreenBrightness) {
            setBrightness(dozeScreenBrightness.mScreenState, dozeScreenBrightness.mReason,
                    dozeScreenBrightness.mScreenBrightnessFloat, dozeScreenBrightness.mScreenBrightnessInt,
                    dozeScreenBrightness.mUseNormalBrightnessForDoze);
        }
        void setBrightness(int screenState, int reason,
                           float screenBrightnessFloat, int screenBrightnessInt,
                           boolean useNormalBrightnessForDoze);
    }
    /**
     * Mutable holder with public fields. Until set is called, it holds state 0, reason 0, a NaN
     * float brightness and an int brightness of -1.
     */
    class DozeScreenBrightness {
        public int mScreenState = 0;
        public int mReason = 0;
        public float mScreenBrightnessFloat = Float.NaN;
        public int mScreenBrightnessInt = -1;
        public boolean mUseNormalBrightnessForDoze = false;

        /**
         * Overwrites all five fields at once, so no field keeps a value from an earlier set.
         */
        public void set(int screenState, int reason,
                        float screenBrightnessFloat, int screenBrightnessInt,
                        boolean useNormalBrightnessForDoze) {
            mScreenState = screenState;
            mReason = reason;
            mScreenBrightnessFloat = screenBrightnessFloat;
            mScreenBrightnessInt = screenBrightnessInt;
            mUseNormalBrightnessForDoze = useNormalBrightnessForDoze;
        }

        @Override
        public String toString() {
            return "DozeScreenBrightness{" +
                    "mScreenState=" + mScreenState +
                    ", mReason=" + mReason +
                    ", mScreenBrightnessFloat=" + mScreenBrightnessFloat +
                    ", mScreenBrightnessInt=" + mScreenBrightnessInt +
                    ", mUseNormalBrightnessForDoze=" + mUseNormalBrightnessForDoze +
                    '}';
        }
    }

    /**
     * Asked for the surface each time get is called, rather than being handed one fixed
     * SurfaceControl.
     */
    @FunctionalInterface
    interface KeyguardShade {
        SurfaceControl get();
    }
    void setKeyguardShade(KeyguardShade shade);

    void setDozeBrightnessFunction(SetDozeBrightness function);

    /**
     * Receives the same five values that SetDozeBrightness takes and returns whether the screen
     * saver handles this override itself.
     */
    boolean interceptDozeOverrideScreenBrightness(
            int state, int reason,
            float screenBrightnessFloat, int screenBrightnessInt,
            boolean useNormalBrightnessForDoze);

    void setAccelerometerData(float[] accelerometerData);
}
