/*
 * Holds one process-wide status message and code; each setStatus call overwrites both, and before
 * any call the code is zero.
 */
package com.zalrinex.shadowsocks.status;

public class StatusHolder {
    private static String message = "";
    private static int code = 0;

    public static void setStatus(String msg, int ec) {
        message = msg;
        code = ec;
    }

    public static String getMessage() {
        return message;
    }

    public static int getCode() {
        return code;
    }
}
