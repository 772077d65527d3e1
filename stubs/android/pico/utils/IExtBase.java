/*
 * Stand-in for the vendor framework's android.pico.utils.IExtBase, the marker base of the IExt*
 * hook interfaces in com.android.server (the same pattern as the repo's
 * com.android.internal.telephony.util.IExtBase).
 */
package android.pico.utils;

public interface IExtBase {
}
