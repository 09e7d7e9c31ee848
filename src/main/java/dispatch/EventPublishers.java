package dispatch;

import android.os.Looper;

import publish.EventPublisher;

public final class EventPublishers {

    private EventPublishers() {
    }

    // A publisher for the calling thread's looper
    public static EventPublisher create() {
        return new EventPublisher(Looper.myLooper());
    }
}
