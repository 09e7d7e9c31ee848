/*
 * The EventMethod subtype that EventFactory.statusUpdate takes, adding nothing to owner and name.
 */
package events;

// Called with MethodParams
public abstract class StatusUpdateMethod extends EventMethod {

    public StatusUpdateMethod(Class<?> owner, String name) {
        super(owner, name);
    }
}
