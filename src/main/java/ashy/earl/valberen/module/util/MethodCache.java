package ashy.earl.valberen.module.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// A method, public or hidden and declared on the class or a superclass, looked up on first use,
// so one can be created for a member that only some API levels have
public class MethodCache<T, R> {

    private final Class<T> owner;
    private final String name;
    private final Class<?>[] params;
    private Method method;

    public MethodCache(Class<T> owner, String name, Class<?>... params) {
        this.owner = owner;
        this.name = name;
        this.params = params;
    }

    private synchronized Method method() throws NoSuchMethodException {
        for (Class<?> c = owner; method == null && c != null; c = c.getSuperclass()) {
            try {
                method = c.getDeclaredMethod(name, params);
                method.setAccessible(true);
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(owner.getName() + "." + name);
        }
        return method;
    }

    @SuppressWarnings("unchecked")
    public R invoke(T target, Object... args) {
        try {
            return (R) method().invoke(target, args);
        } catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
