// Stand-in for the vendor framework's reflection helper (android.prometheus.ext.core), which
// extensions use to read private fields of the system service they extend.
package android.prometheus.ext.core;

import java.lang.reflect.Field;

public class ReflectionUtils {

    private final Object mTarget;

    public ReflectionUtils(Object target) {
        mTarget = target;
    }

    /** Value of the named field, searched from the target's class up its superclasses. */
    public Object getFieldValue(String name) {
        for (Class<?> c = mTarget.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(mTarget);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + mTarget.getClass());
    }
}
