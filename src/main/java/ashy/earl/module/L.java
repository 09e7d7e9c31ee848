/*
 * Sends module log lines to android.util.Log, log at info level and logFormat at debug after
 * String.format.
 */
package ashy.earl.module;

import android.util.Log;

final class L {

    private L() {
    }

    static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void logFormat(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }
}
