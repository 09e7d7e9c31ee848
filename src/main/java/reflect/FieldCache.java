package reflect;

import java.lang.reflect.Field;

// A field, public or hidden, looked up on first use, so one can be created for a member that only
// some API levels have. Enum fields can be read and set by constant name.
public class FieldCache {

    private final Class<?> owner;
    private final String name;
    private final String enumClassName;
    private Field field;

    public FieldCache(Class<?> owner, String name) {
        this(owner, name, null);
    }

    // enumClassName is the field's enum type, with '.' before a nested class's name
    public FieldCache(Class<?> owner, String name, String enumClassName) {
        this.owner = owner;
        this.name = name;
        this.enumClassName = enumClassName;
    }

    private synchronized Field field() throws NoSuchFieldException {
        if (field == null) {
            field = owner.getDeclaredField(name);
            field.setAccessible(true);
        }
        return field;
    }

    public void set(Object obj, Object value) {
        try {
            field().set(obj, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // The name of the enum constant the field holds, or null when it holds none
    public String getEnumName(Object obj) {
        try {
            Enum<?> value = (Enum<?>) field().get(obj);
            return value == null ? null : value.name();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setEnumByName(Object obj, String constantName) {
        int nested = enumClassName.lastIndexOf('.');
        String binaryName = enumClassName.substring(0, nested) + '$'
                + enumClassName.substring(nested + 1);
        try {
            Class enumClass = Class.forName(binaryName, true, owner.getClassLoader());
            set(obj, Enum.valueOf(enumClass, constantName));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
