/*
 * Computes the arithmetic mean and population standard deviation of a list of floats. Both return
 * 0 for a null or empty list, and stdDev reuses mean and divides by n, so [1, 3] gives mean 2 and
 * stdDev 1.
 */
package com.bytedance.radioservice.power;

import java.util.List;

/**
 * Simple math utilities.
 */
public class MathUtils {
    public static float mean(List<Float> values) {
        if (values == null || values.isEmpty()) {
            return 0.0f;
        }
        float sum = 0.0f;
        for (Float value : values) {
            sum += value;
        }
        return sum / values.size();
    }

    public static float stdDev(List<Float> values) {
        if (values == null || values.isEmpty()) {
            return 0.0f;
        }
        float meanValue = mean(values);
        float variance = 0.0f;
        for (Float value : values) {
            float diff = value - meanValue;
            variance += diff * diff;
        }
        return (float) Math.sqrt(variance / values.size());
    }
}
