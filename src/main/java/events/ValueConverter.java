/*
 * Turns boxed event arguments into primitives and maps null to zero, so unwrapFloat(null) gives
 * 0f.
 */
package events;

public final class ValueConverter {

    private ValueConverter() {
    }

    public static int unwrapInt(Integer value) {
        return value == null ? 0 : value;
    }

    public static float unwrapFloat(Float value) {
        return value == null ? 0f : value;
    }
}
