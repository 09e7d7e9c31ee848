/*
 * Builds Runnables that call an EventMethod on a target, with one argument packed as
 * PayloadCompleteParams or two as MethodParams. They are meant to be run later, for example
 * through EventPublisher.publish.
 */
package events;

public final class EventFactory {

    private EventFactory() {
    }

    private static Runnable event(final EventMethod method, final Object target,
            final MethodArgs args) {
        // Nothing is invoked until run() is called, and invoke's return value is dropped.
        return () -> method.invoke(target, args);
    }

    public static Runnable payloadComplete(PayloadCompleteMethod method, Object target,
            Object arg1) {
        return event(method, target, new PayloadCompleteParams(arg1));
    }

    public static Runnable statusUpdate(StatusUpdateMethod method, Object target, Object arg1,
            Object arg2) {
        return event(method, target, new MethodParams(arg1, arg2));
    }
}
