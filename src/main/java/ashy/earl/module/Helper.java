package ashy.earl.module;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

final class Helper {

    private Helper() {
    }

    // The process's name: its command line up to the first NUL, or null when it can't be read
    static String getProcessName(int pid) {
        try (InputStream in = new FileInputStream("/proc/" + pid + "/cmdline")) {
            byte[] buffer = new byte[256];
            int length = Math.max(in.read(buffer), 0);
            int end = 0;
            while (end < length && buffer[end] != 0) {
                end++;
            }
            return new String(buffer, 0, end);
        } catch (IOException e) {
            return null;
        }
    }
}
