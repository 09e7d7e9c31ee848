/*
 * Holds the single argument that EventFactory.payloadComplete packs for its method.
 */
package events;

public class PayloadCompleteParams implements MethodArgs {
    public final Object arg1;

    public PayloadCompleteParams(Object arg1) {
        this.arg1 = arg1;
    }
}
