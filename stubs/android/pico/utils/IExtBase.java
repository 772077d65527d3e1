package android.pico.utils;

/**
 * Stand-in for the vendor framework's marker interface of the extension hooks (IExt*). Minimal
 * form: the marker only.
 */
public interface IExtBase {
}
