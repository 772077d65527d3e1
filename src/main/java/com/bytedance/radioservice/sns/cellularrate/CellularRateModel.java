/*
 * Holds one tree-ensemble rate model for a single band and direction. Nodes are stored as parallel
 * arrays that share one index, next to per-feature imputation values. The constructor checks only
 * array lengths and throws IllegalArgumentException on a mismatch. All arrays are stored as
 * passed, without copying, so later changes by the caller show through.
 */
package com.bytedance.radioservice.sns.cellularrate;

public final class CellularRateModel {
    public enum Direction {
        DL,
        UL
    }

    public final int band;
    public final Direction direction;
    public final int featureCount;
    public final String version;
    public final float baselineKbps;
    public final int[] treeRoots;
    public final int[] featureIndex;
    public final float[] threshold;
    public final int[] leftChild;
    public final int[] rightChild;
    public final float[] leafValueKbps;
    public final boolean[] isLeaf;
    public final boolean[] missingGoToLeft;
    public final float[] imputationValues;

    public CellularRateModel(int band,
                      Direction direction,
                      int featureCount,
                      String version,
                      int[] featureIndex,
                      float[] threshold,
                      int[] leftChild,
                      int[] rightChild,
                      float[] leafValueKbps,
                      boolean[] isLeaf,
                      boolean[] missingGoToLeft,
                      int[] treeRoots,
                      float baselineKbps,
                      float[] imputationValues) {
        // Node count comes from featureIndex. For example, 7 nodes and featureCount 5 need six
        // arrays of length 7 and an imputationValues array of length 5. treeRoots and the values
        // inside the arrays are taken as given.
        int nodeCount = featureIndex.length;
        if (threshold.length != nodeCount
                || leftChild.length != nodeCount
                || rightChild.length != nodeCount
                || leafValueKbps.length != nodeCount
                || isLeaf.length != nodeCount
                || missingGoToLeft.length != nodeCount
                || imputationValues.length != featureCount) {
            throw new IllegalArgumentException("Inconsistent tree-node array lengths");
        }
        this.band = band;
        this.direction = direction;
        this.featureCount = featureCount;
        this.version = version;
        // The array references are kept directly, so the final fields fix the references but not
        // the contents.
        this.featureIndex = featureIndex;
        this.threshold = threshold;
        this.leftChild = leftChild;
        this.rightChild = rightChild;
        this.leafValueKbps = leafValueKbps;
        this.isLeaf = isLeaf;
        this.missingGoToLeft = missingGoToLeft;
        this.treeRoots = treeRoots;
        this.baselineKbps = baselineKbps;
        this.imputationValues = imputationValues;
    }
}
