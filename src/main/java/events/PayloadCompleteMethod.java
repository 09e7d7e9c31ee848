/*
 * The EventMethod subtype that EventFactory.payloadComplete takes; it adds nothing beyond owner
 * and name.
 */
package events;

// Called with PayloadCompleteParams
public abstract class PayloadCompleteMethod extends EventMethod {

    public PayloadCompleteMethod(Class<?> owner, String name) {
        super(owner, name);
    }
}
