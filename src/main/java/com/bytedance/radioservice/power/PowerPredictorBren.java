/*
 * Loads a JSON-described neural regressor and runs it on one set of radio measurements to produce
 * a non-negative power estimate, which the debug log labels mW. loadModel parses the feature
 * order, scaler, three backbone layers and per-band low-rank experts, then checks every shape
 * before marking the model loaded. predict builds the feature vector in the model's order and
 * standardizes it. It then runs the backbone, picks the expert for the input's band number or the
 * default one, and applies that expert's low-rank head and optional affine calibration. Both
 * methods are synchronized on the instance, so a reload and a prediction never interleave.
 */
package com.bytedance.radioservice.power;

import android.util.Log;

import com.bytedance.radioservice.util.RadioConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BREN power prediction model.
 * Shared backbone with per-band LoRA experts and optional band affine calibration.
 */
public class PowerPredictorBren {
    private static final String TAG = "PowerPredictorBren";
    private static final boolean LOG_ENABLED = RadioConstants.DEBUG || RadioConstants.ROOT;

    /**
     * Mirror of featureNames for usesFeature lookups; it is refilled as soon as feature_names is
     * parsed, so after a load that fails at a later step it already holds the new names.
     */
    private final Set<String> featureNameSet = new HashSet<>();
    private String modelType;
    private String[] featureNames;
    private String[] bandNames;
    private int[] bandNumbers;

    /**
     * Set from the scaler length, not from feature_names; validateModel then requires the two to
     * agree.
     */
    private int inputDim;
    private int h1Dim;
    private int h2Dim;
    private int h3Dim;
    private int loraRank;
    private float loraScaling;
    /**
     * When true, the expert's scale and bias are applied to the LoRA output; it is also true when
     * the JSON omits use_band_affine.
     */
    private boolean useBandAffine = true;

    /**
     * Per-feature standardization stats, indexed in the same order as featureNames.
     */
    private float[] scalerMean;
    private float[] scalerStd;

    /**
     * Backbone weights are stored as [outputs][inputs], so w1 is h1Dim x inputDim, w2 is h2Dim x
     * h1Dim and w3 is h3Dim x h2Dim.
     */
    private float[][] w1;
    private float[] b1;
    private float[][] w2;
    private float[] b2;
    private float[][] w3;
    private float[] b3;

    /**
     * Experts keyed by the band number parsed from the JSON key; defaultExpert serves any band
     * without its own entry.
     */
    private final Map<Integer, Expert> experts = new HashMap<>();
    private Expert defaultExpert;

    /**
     * Only loadModel writes this, under its lock. predict reads it under the same lock, and it
     * becomes true only after validation passes.
     */
    private volatile boolean loaded = false;

    /**
     * Raw measurements for one prediction; boxed fields let null mark a missing value, which only
     * Pusch_slot_num tolerates.
     */
    public static class FeatureInput {
        public Float puschSlotNum;
        public Float rsrpMean;
        public Float rsrpStd;
        public Float sinrStd;
        public Float sinrMean;
        public Float puschPower;
        public Float pucchPower;
        public Float srsPower;
        public Float ulTput;
        public Float dlTput;
        public String band;
    }

    /**
     * Returns false on null or empty input or on any parse or validation error; in that case
     * loaded stays false, so predict returns NaN until a later load succeeds.
     */
    public synchronized boolean loadModel(String jsonString) {
        if (jsonString == null || jsonString.isEmpty()) {
            Log.w(TAG, "Invalid loadModel json");
            return false;
        }
        try {
            // Clearing first means a half-parsed model from a failed attempt is never usable, and
            // experts from a previous model never carry over.
            loaded = false;
            experts.clear();
            defaultExpert = null;
            featureNameSet.clear();

            JSONObject root = new JSONObject(jsonString);
            modelType = root.optString("model_type", "BREN");
            // parseScaler and parseArchitecture set the dimensions that validateModel checks the
            // parsed arrays against; any missing required key throws and is caught below.
            parseFeatureNames(root.getJSONArray("feature_names"));
            parseBandConfig(root);
            parseScaler(root.getJSONObject("scaler"));
            parseArchitecture(root.getJSONObject("architecture"));
            parseBackbone(root.getJSONObject("backbone"));
            parseExperts(root.getJSONObject("experts"));
            validateModel();

            loaded = true;
            if (LOG_ENABLED) {
                Log.d(TAG, "BREN model loaded: type=" + modelType
                        + " input=" + inputDim
                        + " backbone=[" + h1Dim + "," + h2Dim + "," + h3Dim + "]"
                        + " lora_rank=" + loraRank
                        + " experts=" + experts.size()
                        + " useBandAffine=" + useBandAffine);
            }
            return true;
        } catch (Exception e) {
            loaded = false;
            Log.e(TAG, "Failed to load BREN model", e);
            return false;
        }
    }

    /**
     * Returns NaN when no model is loaded. A missing or non-finite required feature, or a feature
     * name the resolver does not know, throws IllegalArgumentException out of this method instead.
     */
    public synchronized float predict(FeatureInput input) {
        if (!loaded) {
            Log.w(TAG, "Model not loaded");
            return Float.NaN;
        }

        long start = System.nanoTime();
        float[] features = new float[inputDim];
        // featureNames fixes the vector order the weights expect, so the input object is read by
        // name rather than by field order.
        for (int i = 0; i < inputDim; i++) {
            features[i] = resolveFeatureValue(featureNames[i], input);
        }

        for (int i = 0; i < inputDim; i++) {
            float std = scalerStd[i];
            // A zero std would divide by zero; treating it as 1 just centers the value. With mean
            // 3, a value of 5 becomes 1 when std is 2 and 2 when std is 0.
            if (std == 0.0f) {
                std = 1.0f;
            }
            features[i] = (features[i] - scalerMean[i]) / std;
        }

        // Two ReLU layers, then a plain linear third layer, so h may contain negative values.
        float[] hidden = linearRelu(features, w1, b1, h1Dim);
        hidden = linearRelu(hidden, w2, b2, h2Dim);
        float[] h = linear(hidden, w3, b3, h3Dim);

        // Band strings such as "n78" or " N78 " become 78; null or unparsable text becomes 0,
        // which uses an expert keyed 0 if one exists and otherwise the default.
        int bandNum = parseBand(input.band);
        Expert expert = experts.get(bandNum);
        if (expert == null) {
            expert = defaultExpert;
        }
        if (expert == null) {
            Log.w(TAG, "No expert available for band=" + input.band + "(" + bandNum + ")");
            return Float.NaN;
        }

        // Low-rank head: mid = loraA · h gives loraRank values, then delta = loraB row 0 · mid,
        // scaled; validation guarantees loraB is 1 x loraRank.
        float[] mid = new float[loraRank];
        for (int r = 0; r < loraRank; r++) {
            float sum = 0.0f;
            for (int i = 0; i < h3Dim; i++) {
                sum += h[i] * expert.loraA[r][i];
            }
            mid[r] = sum;
        }

        float delta = 0.0f;
        for (int r = 0; r < loraRank; r++) {
            delta += mid[r] * expert.loraB[0][r];
        }
        // Worked example: mid [1, 2] and loraB[0] [0.5, 0.25] give 1.0; with loraScaling 2, delta
        // is 2, and scale 3 with bias 1 yields 7.
        delta *= loraScaling;

        float pred = useBandAffine ? (expert.scale * delta + expert.bias) : delta;
        // Clamp keeps the estimate non-negative; a negative result is reported as 0.
        if (pred < 0.0f) {
            pred = 0.0f;
        }

        if (LOG_ENABLED) {
            long end = System.nanoTime();
            long timeUs = (end - start) / 1000;
            Log.d(TAG, "BREN predict: band=" + input.band + "(" + bandNum + ")"
                    + " rsrp=" + input.rsrpMean
                    + " sinr=" + input.sinrMean
                    + " pusch=" + input.puschPower
                    + " pucch=" + input.pucchPower
                    + " srs=" + input.srsPower
                    + " ul=" + input.ulTput
                    + " dl=" + input.dlTput
                    + " slot=" + input.puschSlotNum
                    + " -> " + pred + "mW"
                    + " (" + timeUs + "us)");
        }

        return pred;
    }

    /**
     * Not synchronized; it reads whatever feature set the most recent parse left.
     */
    public boolean usesFeature(String feature) {
        return feature != null && featureNameSet.contains(feature);
    }

    private void parseFeatureNames(JSONArray features) throws Exception {
        featureNames = new String[features.length()];
        featureNameSet.clear();
        for (int i = 0; i < features.length(); i++) {
            featureNames[i] = features.getString(i);
            featureNameSet.add(featureNames[i]);
        }
    }

    /**
     * Both band arrays are optional and default to empty; they are used only in the length
     * consistency check in validateModel, not for expert lookup.
     */
    private void parseBandConfig(JSONObject root) throws Exception {
        JSONArray names = root.optJSONArray("band_names");
        JSONArray numbers = root.optJSONArray("band_numbers");
        if (names != null) {
            bandNames = new String[names.length()];
            for (int i = 0; i < names.length(); i++) {
                bandNames[i] = names.getString(i);
            }
        } else {
            bandNames = new String[0];
        }
        if (numbers != null) {
            bandNumbers = new int[numbers.length()];
            for (int i = 0; i < numbers.length(); i++) {
                bandNumbers[i] = numbers.getInt(i);
            }
        } else {
            bandNumbers = new int[0];
        }
    }

    /**
     * The scaler's length defines inputDim; mismatched mean/std lengths are rejected here before
     * any array is sized.
     */
    private void parseScaler(JSONObject scalerJson) throws Exception {
        JSONArray meanArr = scalerJson.getJSONArray("mean");
        JSONArray stdArr = scalerJson.getJSONArray("std");
        if (meanArr.length() != stdArr.length()) {
            throw new IllegalArgumentException("scaler mean/std length mismatch");
        }
        inputDim = meanArr.length();
        scalerMean = new float[inputDim];
        scalerStd = new float[inputDim];
        for (int i = 0; i < inputDim; i++) {
            scalerMean[i] = (float) meanArr.getDouble(i);
            scalerStd[i] = (float) stdArr.getDouble(i);
        }
    }

    /**
     * backbone_hidden needs at least three entries; extra entries are ignored, and a shorter array
     * throws.
     */
    private void parseArchitecture(JSONObject archJson) throws Exception {
        JSONArray hidden = archJson.getJSONArray("backbone_hidden");
        h1Dim = hidden.getInt(0);
        h2Dim = hidden.getInt(1);
        h3Dim = hidden.getInt(2);
        loraRank = archJson.getInt("lora_rank");
        loraScaling = (float) archJson.getDouble("lora_scaling");
        useBandAffine = archJson.optBoolean("use_band_affine", true);
    }

    private void parseBackbone(JSONObject bbJson) throws Exception {
        w1 = parseMatrix(bbJson.getJSONArray("layer1_weight"));
        b1 = parseVector(bbJson.getJSONArray("layer1_bias"));
        w2 = parseMatrix(bbJson.getJSONArray("layer2_weight"));
        b2 = parseVector(bbJson.getJSONArray("layer2_bias"));
        w3 = parseMatrix(bbJson.getJSONArray("layer3_weight"));
        b3 = parseVector(bbJson.getJSONArray("layer3_bias"));
    }

    /**
     * An empty experts object yields no names and returns early, which validateModel then rejects
     * as missing a default expert. Every key other than "default" must parse as an integer, or the
     * NumberFormatException fails the whole load.
     */
    private void parseExperts(JSONObject expertsJson) throws Exception {
        JSONArray keys = expertsJson.names();
        if (keys == null) {
            return;
        }
        for (int i = 0; i < keys.length(); i++) {
            String key = keys.getString(i);
            JSONObject expertJson = expertsJson.getJSONObject(key);
            Expert expert = new Expert();
            expert.loraA = parseMatrix(expertJson.getJSONArray("lora_A"));
            expert.loraB = parseMatrix(expertJson.getJSONArray("lora_B"));
            expert.scale = (float) expertJson.getDouble("scale");
            expert.bias = (float) expertJson.getDouble("bias");
            if ("default".equals(key)) {
                defaultExpert = expert;
            } else {
                // Keys parse as plain integers, so "78" and "078" map to the same band and the one
                // processed later replaces the other.
                int bandNum = Integer.parseInt(key);
                experts.put(bandNum, expert);
            }
        }
    }

    /**
     * Checks every parsed array against the declared dimensions so predict can index without
     * bounds checks; each failure throws, and loadModel reports false.
     */
    private void validateModel() {
        if (featureNames == null || featureNames.length == 0) {
            throw new IllegalArgumentException("feature_names is empty");
        }
        if (featureNames.length != inputDim) {
            throw new IllegalArgumentException("feature_names/inputDim mismatch");
        }
        if (scalerMean.length != inputDim || scalerStd.length != inputDim) {
            throw new IllegalArgumentException("scaler/inputDim mismatch");
        }
        validateMatrix("w1", w1, h1Dim, inputDim);
        validateVector("b1", b1, h1Dim);
        validateMatrix("w2", w2, h2Dim, h1Dim);
        validateVector("b2", b2, h2Dim);
        validateMatrix("w3", w3, h3Dim, h2Dim);
        validateVector("b3", b3, h3Dim);

        if (defaultExpert == null) {
            throw new IllegalArgumentException("default expert missing");
        }
        validateExpert("default", defaultExpert);
        for (Map.Entry<Integer, Expert> entry : experts.entrySet()) {
            validateExpert(String.valueOf(entry.getKey()), entry.getValue());
        }

        // The band lists are compared only when both are present.
        if (bandNames.length != 0 && bandNumbers.length != 0 && bandNames.length != bandNumbers.length) {
            throw new IllegalArgumentException("band_names/band_numbers length mismatch");
        }
    }

    /**
     * Each expert must project h3Dim values to loraRank (loraA) and loraRank values to one output
     * (loraB).
     */
    private void validateExpert(String name, Expert expert) {
        validateMatrix("expert " + name + " loraA", expert.loraA, loraRank, h3Dim);
        validateMatrix("expert " + name + " loraB", expert.loraB, 1, loraRank);
    }

    private void validateMatrix(String name, float[][] matrix, int rows, int cols) {
        if (matrix == null || matrix.length != rows) {
            throw new IllegalArgumentException(name + " row mismatch");
        }
        for (int i = 0; i < matrix.length; i++) {
            if (matrix[i] == null || matrix[i].length != cols) {
                throw new IllegalArgumentException(name + " col mismatch at row " + i);
            }
        }
    }

    private void validateVector(String name, float[] vec, int size) {
        if (vec == null || vec.length != size) {
            throw new IllegalArgumentException(name + " length mismatch");
        }
    }

    /**
     * The column count comes from row 0. An empty array throws, longer rows are read only up to
     * that count, and shorter rows throw when a missing entry is read; validateMatrix then checks
     * the shape.
     */
    private float[][] parseMatrix(JSONArray matrix) throws Exception {
        int rows = matrix.length();
        int cols = matrix.getJSONArray(0).length();
        float[][] weights = new float[rows][cols];
        for (int i = 0; i < rows; i++) {
            JSONArray row = matrix.getJSONArray(i);
            for (int j = 0; j < cols; j++) {
                weights[i][j] = (float) row.getDouble(j);
            }
        }
        return weights;
    }

    private float[] parseVector(JSONArray array) throws Exception {
        float[] values = new float[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) array.getDouble(i);
        }
        return values;
    }

    /**
     * Computes weights · input + bias with weights indexed [output][input]; a null bias counts as
     * zero.
     */
    private float[] linear(float[] input, float[][] weights, float[] bias, int outputDim) {
        float[] output = new float[outputDim];
        for (int i = 0; i < outputDim; i++) {
            float sum = (bias != null) ? bias[i] : 0.0f;
            for (int j = 0; j < input.length; j++) {
                sum += weights[i][j] * input[j];
            }
            output[i] = sum;
        }
        return output;
    }

    private float[] linearRelu(float[] input, float[][] weights, float[] bias, int outputDim) {
        float[] output = linear(input, weights, bias, outputDim);
        for (int i = 0; i < outputDim; i++) {
            if (output[i] < 0.0f) {
                output[i] = 0.0f;
            }
        }
        return output;
    }

    /**
     * Strips surrounding whitespace and one leading N or n before parsing; "n41" gives 41, and
     * "B3" gives 0.
     */
    private static int parseBand(String bandStr) {
        if (bandStr == null) {
            return 0;
        }
        String experimentalBand = bandStr.trim();
        String cleanedBand = experimentalBand.toUpperCase();
        if (cleanedBand.startsWith("N")) {
            cleanedBand = cleanedBand.substring(1);
        }
        try {
            return Integer.parseInt(cleanedBand);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Only Pusch_slot_num may be absent or non-finite, in which case it becomes 0. BAND is fed to
     * the network as its numeric band, and any name not listed throws.
     */
    private float resolveFeatureValue(String feature, FeatureInput input) {
        switch (feature) {
            case "Pusch_slot_num":
                return optionalFinite(input.puschSlotNum, 0.0f);
            case "RSRP_MEAN":
                return requireFinite(input.rsrpMean, feature);
            case "RSRP_STD":
                return requireFinite(input.rsrpStd, feature);
            case "SSB_SNR_STD":
                return requireFinite(input.sinrStd, feature);
            case "SSB_SNR_MEAN":
                return requireFinite(input.sinrMean, feature);
            case "PUSCH_TxPower":
                return requireFinite(input.puschPower, feature);
            case "PUCCH_TxPower":
                return requireFinite(input.pucchPower, feature);
            case "SRS_TxPower":
                return requireFinite(input.srsPower, feature);
            case "UL_TPUT":
                return requireFinite(input.ulTput, feature);
            case "DL_TPUT":
                return requireFinite(input.dlTput, feature);
            case "BAND":
                return (float) parseBand(input.band);
            default:
                throw new IllegalArgumentException("Unsupported feature: " + feature);
        }
    }

    /**
     * Null, NaN and both infinities all count as missing.
     */
    private float requireFinite(Float value, String feature) {
        if (value == null || Float.isNaN(value) || Float.isInfinite(value)) {
            throw new IllegalArgumentException("Missing feature: " + feature);
        }
        return value;
    }

    private float optionalFinite(Float value, float fallback) {
        if (value == null || Float.isNaN(value) || Float.isInfinite(value)) {
            return fallback;
        }
        return value;
    }

    /**
     * One per-band head: loraA is loraRank x h3Dim, loraB is 1 x loraRank, and scale and bias are
     * the affine calibration applied when useBandAffine is set.
     */
    private static class Expert {
        float[][] loraA;
        float[][] loraB;
        float scale;
        float bias;
    }

}
