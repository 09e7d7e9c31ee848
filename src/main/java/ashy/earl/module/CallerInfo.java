package ashy.earl.module;

// Who bound a callback: kept as the callback's cookie
final class CallerInfo {
    final int pid;
    final int uid;
    final String processName;
    final int flags;

    CallerInfo(int pid, int uid, String processName, int flags) {
        this.pid = pid;
        this.uid = uid;
        this.processName = processName;
        this.flags = flags;
    }
}
