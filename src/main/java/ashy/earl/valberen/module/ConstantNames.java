package ashy.earl.valberen.module;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

final class ConstantNames {

    private ConstantNames() {
    }

    // The name of the int constant of owner that starts with prefix and holds value
    static String nameOf(Class<?> owner, String prefix, int value) {
        for (Field field : owner.getFields()) {
            try {
                if (field.getType() == int.class && Modifier.isStatic(field.getModifiers())
                        && field.getName().startsWith(prefix) && field.getInt(null) == value) {
                    return field.getName();
                }
            } catch (IllegalAccessException ignored) {
                // public fields are readable
            }
        }
        return "UNKNOWN";
    }
}
