// Stand-in for icepick's Icepick (the icepick runtime is not served): runs the target's $$Icepick class.
package icepick;

import android.os.Bundle;

public final class Icepick {

    private Icepick() {
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        Injector.Object<T> injector = injectorFor(target);
        if (injector != null) {
            injector.save(target, state);
        }
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        Injector.Object<T> injector = injectorFor(target);
        if (injector != null) {
            injector.restore(target, state);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Injector.Object<T> injectorFor(T target) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return (Injector.Object<T>) Class.forName(c.getName() + "$$Icepick").newInstance();
            } catch (ClassNotFoundException e) {
                // no @State fields in this class: try its superclass
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to inject state for " + target, e);
            }
        }
        return null;
    }
}
