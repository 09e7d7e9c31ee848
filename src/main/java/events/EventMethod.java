package events;

// A method of owner that an event calls on its target when it runs
public abstract class EventMethod {
    public final Class<?> owner;
    public final String name;

    protected EventMethod(Class<?> owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public abstract Object invoke(Object target, MethodArgs args);
}
