package publish;

import android.os.Handler;
import android.os.Looper;

// Runs events later, in order, on one looper's thread
public class EventPublisher {

    private final Handler handler;

    public EventPublisher(Looper looper) {
        handler = new Handler(looper);
    }

    public void publish(Runnable event) {
        handler.post(event);
    }
}
