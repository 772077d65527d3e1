// Stand-in for the vendor framework's plug-in extension loader (android.prometheus.ext.core),
// which is not in android-all. On a device the installed extensions come from the vendor's
// plug-in packages; here they are registered by class, and each lookup builds them for the base
// object it is given.
package android.prometheus.ext.core;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExtLoader {

    private static final Map<Class<?>, List<Class<?>>> sInstalled = new ConcurrentHashMap<>();

    private ExtLoader() {
    }

    /** Installs an extension class for the type; lookups then build it in installation order. */
    public static <T> void install(Class<T> type, Class<? extends T> impl) {
        sInstalled.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(impl);
    }

    /** Removes every installed extension. */
    public static void uninstallAll() {
        sInstalled.clear();
    }

    /**
     * Builds the first installed extension of the type for the base, or the type itself when
     * none is installed. Never returns null.
     */
    public static Object get(Class<?> type, Object base) {
        List<Class<?>> impls = sInstalled.get(type);
        return create(impls == null || impls.isEmpty() ? type : impls.get(0), base);
    }

    /** Builds every installed extension of the type for the base; empty when none is installed. */
    public static <T> List<T> getAll(Class<T> type, Object base) {
        List<T> result = new ArrayList<>();
        List<Class<?>> impls = sInstalled.get(type);
        if (impls != null) {
            for (Class<?> impl : impls) {
                result.add(type.cast(create(impl, base)));
            }
        }
        return result;
    }

    /** Uses an (Object base) constructor, else one that takes the base's type, else a no-arg one. */
    private static Object create(Class<?> cls, Object base) {
        try {
            Constructor<?> noArg = null;
            Constructor<?> oneArg = null;
            for (Constructor<?> c : cls.getDeclaredConstructors()) {
                Class<?>[] params = c.getParameterTypes();
                if (params.length == 0) {
                    noArg = c;
                } else if (params.length == 1 && (params[0] == Object.class
                        || (oneArg == null && base != null && params[0].isInstance(base)))) {
                    oneArg = c;
                }
            }
            Constructor<?> c = oneArg != null ? oneArg : noArg;
            if (c == null) {
                throw new IllegalStateException("no usable constructor in " + cls.getName());
            }
            c.setAccessible(true);
            return c == oneArg ? c.newInstance(base) : c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build extension " + cls.getName(), e);
        }
    }
}
