package ashy.earl.module;

import android.app.ActivityThread;
import android.os.Looper;

// The service process's entry point on a device
public final class ServiceMain {

    private ServiceMain() {
    }

    public static void main(String[] args) {
        Looper.prepareMainLooper();
        ActivityThread.systemMain();
        ModuleManager.get();
        Looper.loop();
    }
}
