package ashy.earl.module;

import android.os.IBinder;

import standin.UpdateEngineStandIn;
import standin.WifiServiceStandIn;

final class Modules {

    private Modules() {
    }

    // Serves the stand-ins before the modules are first built, then hands out a module's binder
    // as a client app gets it
    static IBinder binder(String name) {
        WifiServiceStandIn.register();
        UpdateEngineStandIn.register();
        return ModuleManager.get().getLocalModule(name).asBinder();
    }
}
