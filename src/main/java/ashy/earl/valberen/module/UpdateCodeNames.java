package ashy.earl.valberen.module;

import android.os.UpdateEngine;

// Names of update_engine's error and status codes, for the log
public final class UpdateCodeNames {

    private UpdateCodeNames() {
    }

    public static String errorName(int code) {
        return ConstantNames.nameOf(UpdateEngine.ErrorCodeConstants.class, "", code);
    }

    public static String statusName(int code) {
        return ConstantNames.nameOf(UpdateEngine.UpdateStatusConstants.class, "", code);
    }
}
