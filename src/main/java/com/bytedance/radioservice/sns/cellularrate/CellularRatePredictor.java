package com.bytedance.radioservice.sns.cellularrate;

/**
 * Evaluates a tree-ensemble rate model.
 *
 * <p>Sums the baseline and the leaf value reached in every tree; a missing feature is replaced by
 * its imputation value and, if still missing, follows the node's missing-value direction. The
 * result is the predicted rate in Kbps, clamped at zero.
 */
public final class CellularRatePredictor {
    public float predictRawOutput(CellularRateModel model, float[] features) {
        if (model == null || features == null || features.length != model.featureCount) {
            throw new IllegalArgumentException("Invalid model or feature vector");
        }

        float rawOutputKbps = model.baselineKbps;
        for (int tree = 0; tree < model.treeRoots.length; tree++) {
            int node = model.treeRoots[tree];
            // Node indices come straight from the model file. Each walk ends only when it reaches
            // a leaf.
            while (!model.isLeaf[node]) {
                int feature = model.featureIndex[node];
                float value = features[feature];
                if (Float.isNaN(value)) {
                    value = model.imputationValues[feature];
                }
                // Comparisons with NaN are false, so without this branch a missing value would
                // always go right.
                boolean goLeft = Float.isNaN(value)
                        ? model.missingGoToLeft[node]
                        : value <= model.threshold[node];
                node = goLeft ? model.leftChild[node] : model.rightChild[node];
            }
            rawOutputKbps += model.leafValueKbps[node];
        }
        // For example, baseline 100 plus leaves totalling -150 gives -50, which is returned as 0.
        return Math.max(0f, rawOutputKbps);
    }
}
