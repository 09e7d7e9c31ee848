package events;

// The arguments an event hands to its method
public interface MethodArgs {
}
