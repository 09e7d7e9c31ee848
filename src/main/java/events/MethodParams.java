/*
 * Holds the two arguments that EventFactory.statusUpdate packs for a StatusUpdateMethod.
 */
package events;

public class MethodParams implements MethodArgs {
    public final Object arg1;
    public final Object arg2;

    public MethodParams(Object arg1, Object arg2) {
        this.arg1 = arg1;
        this.arg2 = arg2;
    }
}
