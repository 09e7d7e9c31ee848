package ashy.earl.module;

import java.util.HashMap;
import java.util.Map;

// Creates the hosted modules once and hands them out by name
public final class ModuleManager {

    private static ModuleManager sInstance;

    private final Map<String, BaseService> modules = new HashMap<>();

    private ModuleManager() {
    }

    public static synchronized ModuleManager get() {
        if (sInstance == null) {
            // Set before the modules are built: the wifi module asks for "activity" while it is
            // being built and must get this instance
            sInstance = new ModuleManager();
            sInstance.register(new ActivityManagerHost());
            sInstance.register(new WifiManagerHost());
            sInstance.register(new UpdateEngineHost());
        }
        return sInstance;
    }

    private void register(BaseService module) {
        modules.put(module.name, module);
    }

    public BaseService getLocalModule(String name) {
        return modules.get(name);
    }
}
