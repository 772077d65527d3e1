package android.mifavor;

/**
 * Stand-in for the vendor framework's feature utilities. Minimal form: the double-app feature
 * flag, off unless the caller (a test) turns it on.
 */
public class MFVUtils {
    public static boolean MFV_FEATURE_DOUBLEAPP = false;
}
