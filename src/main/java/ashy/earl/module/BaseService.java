package ashy.earl.module;

import android.os.IInterface;
import android.util.Log;

// A module hosted by this process; asBinder() is the binder its clients call
public abstract class BaseService implements IInterface {
    static final boolean DEBUG = Log.isLoggable("ValbeRenService", Log.DEBUG);

    final String name;

    BaseService(String name) {
        this.name = name;
    }
}
