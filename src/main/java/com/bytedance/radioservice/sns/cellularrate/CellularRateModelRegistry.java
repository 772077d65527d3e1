/*
 * Maps each supported NR band, rounded bandwidth and direction to a model asset, parses that
 * asset's binary tree-ensemble format the first time it is requested, and caches the parsed model.
 * The cache holds only the DL/UL pair of one band:bandwidth route. A request for another route
 * clears the cache before the new model is stored, and a failed load, a disable or
 * releaseCurrentBandModels clears it as well. Every public method synchronizes on the registry, so
 * the cache, the loaded band and the route key always change together. get returns null until
 * setEnabled(true) has been called.
 */
package com.bytedance.radioservice.sns.cellularrate;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Lazily loads models and keeps only the DL/UL pair of one band and bandwidth resident in memory. */
public final class CellularRateModelRegistry {
    private static final String TAG = "CellularRateModelRegistry";
    private static final String MODEL_ASSET_DIR = "cellularrate_model";
    /**
     * Header words are read through DataInputStream, so they are big-endian. A mismatch in either
     * the magic word or FORMAT_VERSION rejects the file before any array is allocated.
     */
    private static final int MAGIC = 0x43524742; // CRGB
    private static final int FORMAT_VERSION = 1;
    /**
     * Bits of the per-node flag byte: bit 0 marks a leaf and bit 1 sends a missing value to the
     * left child; any other bits are ignored.
     */
    private static final int FLAG_LEAF = 1;
    private static final int FLAG_MISSING_GO_TO_LEFT = 1 << 1;

    /**
     * Keyed by band:bandwidth:direction, for example "41:100:DL". It is filled only in the
     * constructor, so get returns null for any combination not listed there.
     */
    private final Map<String, ResourceSpec> mAvailableModelResources = new LinkedHashMap<>();
    /**
     * Holds at most the two models of mLoadedModelRoute, so a cache hit in get always belongs to
     * the current route.
     */
    private final Map<String, CellularRateModel> mLoadedCurrentBandModels = new LinkedHashMap<>();
    private final Context mContext;
    /**
     * Starts false, so a new registry hands out no models until setEnabled(true) is called.
     */
    private boolean mEnabled;
    /**
     * -1 together with the empty route means nothing is resident; both are reset whenever the
     * cache is emptied.
     */
    private int mLoadedModelBand = -1;
    private String mLoadedModelRoute = "";

    public CellularRateModelRegistry(Context context) {
        mContext = context.getApplicationContext();
        // Only asset paths are registered here; a model is parsed when it is first requested for its band.
        addAsset("cellular_rate_n28_bw20_dl.bin", 28, 20, CellularRateModel.Direction.DL);
        addAsset("cellular_rate_n28_bw30_dl.bin", 28, 30, CellularRateModel.Direction.DL);
        addAsset("cellular_rate_n41_bw20_dl.bin", 41, 20, CellularRateModel.Direction.DL);
        addAsset("cellular_rate_n41_bw30_dl.bin", 41, 30, CellularRateModel.Direction.DL);
        addAsset("cellular_rate_n41_bw40_dl.bin", 41, 40, CellularRateModel.Direction.DL);
        addAsset("cellular_rate_n41_bw100_dl.bin", 41, 100, CellularRateModel.Direction.DL);
        addAsset("cellular_rate_n78_bw100_dl.bin", 78, 100, CellularRateModel.Direction.DL);

        addAsset("cellular_rate_n28_bw20_ul.bin", 28, 20, CellularRateModel.Direction.UL);
        addAsset("cellular_rate_n28_bw30_ul.bin", 28, 30, CellularRateModel.Direction.UL);
        addAsset("cellular_rate_n41_bw20_ul.bin", 41, 20, CellularRateModel.Direction.UL);
        addAsset("cellular_rate_n41_bw30_ul.bin", 41, 30, CellularRateModel.Direction.UL);
        addAsset("cellular_rate_n41_bw40_ul.bin", 41, 40, CellularRateModel.Direction.UL);
        addAsset("cellular_rate_n41_bw100_ul.bin", 41, 100, CellularRateModel.Direction.UL);
        addAsset("cellular_rate_n78_bw100_ul.bin", 78, 100, CellularRateModel.Direction.UL);
    }

    /**
     * Rounds the bandwidth and returns the cached model for the exact key if there is one.
     * Otherwise it loads the registered asset, checks it against the registration and stores it,
     * evicting the pair of any other route first. It returns null when disabled, for a NaN or
     * non-positive bandwidth, for an unregistered combination, or when loading fails. Example:
     * get(41, 99.6f, UL) rounds to 100 and looks up "41:100:UL".
     */
    public synchronized CellularRateModel get(int band,
            float bandwidthMhz,
            CellularRateModel.Direction direction) {
        if (!mEnabled) {
            return null;
        }

        // Example: 0.3f rounds to 0 and is rejected below, the same as a negative or NaN value.
        int bwMhz = normalizeBandwidthMhz(bandwidthMhz);
        if (bwMhz <= 0) {
            Log.w(TAG, "Invalid bandwidth for n" + band + " " + direction
                    + ": " + bandwidthMhz);
            return null;
        }

        String routeKey = routeKey(band, bwMhz);
        String key = key(band, bwMhz, direction);
        CellularRateModel cached = mLoadedCurrentBandModels.get(key);
        if (cached != null) {
            return cached;
        }

        ResourceSpec resourceSpec = mAvailableModelResources.get(key);
        if (resourceSpec == null) {
            Log.w(TAG, "No model for n" + band + " bw=" + bwMhz + "M " + direction);
            return null;
        }

        try {
            CellularRateModel model = load(mContext, resourceSpec.assetPath, resourceSpec.band);
            // A DL file registered under a UL key, or the reverse, is rejected here and then
            // handled like any other load failure.
            if (model.band != resourceSpec.band || model.direction != resourceSpec.direction) {
                throw new IOException("Resource metadata does not match requested model");
            }
            if (!mLoadedModelRoute.equals(routeKey)) {
                // The DL and UL trees for the same N+bandwidth form one loadable "current band" unit. They are retained
                // together and evicted together when the route changes.
                mLoadedCurrentBandModels.clear();
                mLoadedModelBand = band;
                mLoadedModelRoute = routeKey;
                Log.i(TAG, "Select model pair for " + routeKey);
            }
            mLoadedCurrentBandModels.put(key, model);
            Log.i(TAG, "Loaded n" + model.band + " " + model.direction
                    + " bw=" + resourceSpec.bandwidthMhz + "M"
                    + " version=" + model.version
                    + " trees=" + model.treeRoots.length
                    + " nodes=" + model.featureIndex.length
                    + " estimatedMemory=" + formatBytes(estimateModelBytes(model)));
            return model;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to load n" + band + " bw=" + bwMhz + "M " + direction, e);
            releaseCurrentBandModels();
            return null;
        }
    }

    /** A disabled registry never returns or retains parameter arrays. */
    public synchronized void setEnabled(boolean enabled) {
        // Repeating the current value does nothing, so enabling twice keeps the cache. Enabling
        // never loads anything; models arrive on the next get.
        if (mEnabled == enabled) {
            return;
        }
        mEnabled = enabled;
        if (!enabled) {
            releaseCurrentBandModels();
        }
    }

    /** Band of the currently resident model; {@code -1} means parameters are not held in memory. */
    public synchronized int getLoadedModelBand() {
        return mLoadedModelBand;
    }

    /** Removes all arrays owned by the current-band models. Later requests load them again on demand. */
    public synchronized void releaseCurrentBandModels() {
        // Logs only when something was resident, but resets the band and the route even when the
        // cache was already empty.
        if (!mLoadedCurrentBandModels.isEmpty()) {
            Log.i(TAG, "Release n" + mLoadedModelBand + " cellular-rate model pair");
        }
        mLoadedCurrentBandModels.clear();
        mLoadedModelBand = -1;
        mLoadedModelRoute = "";
    }

    /**
     * The map key is built from band, bandwidth and direction, so a second registration of the
     * same three values would replace the first.
     */
    private void addAsset(String fileName, int band, int bandwidthMhz, CellularRateModel.Direction direction) {
        mAvailableModelResources.put(key(band, bandwidthMhz, direction),
                new ResourceSpec(MODEL_ASSET_DIR + "/" + fileName,
                        band, bandwidthMhz, direction));
    }

    /**
     * Reads the fields in this order: magic, format version, a model version int, a direction code
     * (0 for DL, 1 for UL), the feature, tree and node counts, a baseline float, one imputation
     * float per feature and one root index per tree. Then, for each node, it reads an int feature
     * index, a float threshold, int left and right children, a float leaf value and one flag byte,
     * which is 21 bytes per node. A file that ends early raises EOFException, which is an
     * IOException. The try-with-resources block closes the asset stream on every path.
     */
    private static CellularRateModel load(Context context, String assetPath, int band)
            throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.getAssets().open(assetPath)))) {
            if (in.readInt() != MAGIC || in.readInt() != FORMAT_VERSION) {
                throw new IOException("Unsupported cellular-rate model format");
            }

            int version = in.readInt();
            int directionCode = in.readInt();
            if (directionCode != 0 && directionCode != 1) {
                throw new IOException("Invalid model direction");
            }
            CellularRateModel.Direction direction = directionCode == 0
                    ? CellularRateModel.Direction.DL
                    : CellularRateModel.Direction.UL;
            int featureCount = in.readInt();
            int numTrees = in.readInt();
            int numNodes = in.readInt();

            // Zero or negative counts are rejected, so none of the arrays below is ever empty or
            // given a negative size.
            if (featureCount <= 0 || numTrees <= 0 || numNodes <= 0) {
                throw new IOException("Invalid model dimensions");
            }

            float baseline = in.readFloat();

            float[] imputationValues = new float[featureCount];
            for (int i = 0; i < featureCount; i++) {
                imputationValues[i] = in.readFloat();
            }

            int[] treeRoots = new int[numTrees];
            for (int i = 0; i < numTrees; i++) {
                treeRoots[i] = in.readInt();
            }

            int[] featureIndex = new int[numNodes];
            float[] threshold = new float[numNodes];
            int[] leftChild = new int[numNodes];
            int[] rightChild = new int[numNodes];
            float[] leafValues = new float[numNodes];
            boolean[] isLeaf = new boolean[numNodes];
            boolean[] missingGoToLeft = new boolean[numNodes];

            for (int i = 0; i < numNodes; i++) {
                featureIndex[i] = in.readInt();
                threshold[i] = in.readFloat();
                leftChild[i] = in.readInt();
                rightChild[i] = in.readInt();
                leafValues[i] = in.readFloat();

                // Read as unsigned so that the high bit cannot make the value negative; only the
                // two flag bits are tested.
                int flags = in.readUnsignedByte();
                isLeaf[i] = (flags & FLAG_LEAF) != 0;
                missingGoToLeft[i] = (flags & FLAG_MISSING_GO_TO_LEFT) != 0;
            }

            // Band comes from the caller rather than from the file, because this layout has no
            // band field.
            return new CellularRateModel(band, direction, featureCount, "crgb-v1",
                    featureIndex, threshold, leftChild, rightChild,
                    leafValues, isLeaf, missingGoToLeft, treeRoots,
                    baseline, imputationValues);
        }
    }

    /**
     * Example: band 78 at 100 MHz gives "78:100"; key appends the direction name to make
     * "78:100:DL".
     */
    private static String routeKey(int band, int bandwidthMhz) {
        return band + ":" + bandwidthMhz;
    }

    private static String key(int band, int bandwidthMhz, CellularRateModel.Direction direction) {
        return routeKey(band, bandwidthMhz) + ":" + direction.name();
    }

    /**
     * Math.round rounds half up: 19.5f becomes 20, 0.4f becomes 0, and positive infinity becomes
     * Integer.MAX_VALUE, which matches no registered key.
     */
    private static int normalizeBandwidthMhz(float bandwidthMhz) {
        if (Float.isNaN(bandwidthMhz) || bandwidthMhz <= 0f) {
            return -1;
        }
        return Math.round(bandwidthMhz);
    }

    /**
     * Counts only the raw array payloads, at one byte per boolean and with no object headers. Each
     * node costs 5 × 4 + 2 × 1 = 22 bytes, so 1000 nodes come to 22000 bytes, plus 4 bytes per
     * tree root and 4 per imputation value.
     */
    private static long estimateModelBytes(CellularRateModel model) {
        long bytes = 0L;
        bytes += bytesOf(model.featureIndex);
        bytes += bytesOf(model.threshold);
        bytes += bytesOf(model.leftChild);
        bytes += bytesOf(model.rightChild);
        bytes += bytesOf(model.leafValueKbps);
        bytes += bytesOf(model.isLeaf);
        bytes += bytesOf(model.missingGoToLeft);
        bytes += bytesOf(model.treeRoots);
        bytes += bytesOf(model.imputationValues);
        return bytes;
    }

    private static long bytesOf(int[] array) {
        return array == null ? 0L : (long) array.length * Integer.BYTES;
    }

    private static long bytesOf(float[] array) {
        return array == null ? 0L : (long) array.length * Float.BYTES;
    }

    private static long bytesOf(boolean[] array) {
        return array == null ? 0L : (long) array.length * Byte.BYTES;
    }

    /**
     * Whole kilobytes are truncated: 2047 bytes prints as "1KB" and 1023 bytes as "1023B".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + "B";
        }
        return (bytes / 1024L) + "KB";
    }

    /**
     * Registration record for one asset. get compares its direction with the loaded model and logs
     * its bandwidth.
     */
    private static final class ResourceSpec {
        final String assetPath;
        final int band;
        final int bandwidthMhz;
        final CellularRateModel.Direction direction;

        ResourceSpec(String assetPath, int band, int bandwidthMhz,
                CellularRateModel.Direction direction) {
            this.assetPath = assetPath;
            this.band = band;
            this.bandwidthMhz = bandwidthMhz;
            this.direction = direction;
        }
    }

}
