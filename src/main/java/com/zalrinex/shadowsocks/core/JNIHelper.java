/*
 * Declares static native methods for address parsing, file-descriptor passing and closing, and
 * process signalling, all backed by the "system" native library.
 */
package com.zalrinex.shadowsocks.core;

public class JNIHelper {

    public native static byte[] parseNumericAddress(String ip);

    public native static int sendFd(int fd, String name);

    public native static void close(int fd);

    public native static int sigkill(int pid);

    private native static int sigterm(Process process);

    private native static Integer getExitValue(Process process);

    private native static Object getExitValueMutex(Process process);

    static {
        // Runs once when the class is first used; if the library cannot be loaded, that first use
        // fails.
        System.loadLibrary("system");
    }
}
