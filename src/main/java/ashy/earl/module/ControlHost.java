package ashy.earl.module;

final class ControlHost {

    private ControlHost() {
    }

    // Records each API call of a client as one log line
    static void recordApiCall(int pid, int uid, String processName, String module, String method) {
        L.log("ControlHost", String.format("%s.%s by %s[%d] uid %d",
                module, method, processName, pid, uid));
    }
}
