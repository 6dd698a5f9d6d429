/*
 * Writes every event, report, screen and user property as one info line under the same tag, right
 * away.
 */
package obnerel.li.util;

import android.util.Log;

import org.json.JSONObject;

/**
 * The app's event log, written to android.util.Log under the tag "EventLogger".
 */
public class EventLogger {
    private static final String TAG = "EventLogger";

    /**
     * A user action, such as ("main", "connect", null).
     */
    public static void logEvent(String category, String action, JSONObject extra) {
        // A null extra is left out, so ("main", "connect", null) logs "event main connect";
        // otherwise the object is appended in its toString form.
        Log.i(TAG, "event " + category + " " + action + (extra == null ? "" : " " + extra));
    }

    /**
     * A report, such as ("debug", "request_config", stats).
     */
    public static void log(String level, String tag, JSONObject message) {
        Log.i(TAG, level + " " + tag + (message == null ? "" : " " + message));
    }

    public static void logScreen(String screen, JSONObject extra) {
        Log.i(TAG, "screen " + screen + (extra == null ? "" : " " + extra));
    }

    public static void setUserProperty(String name, Object value) {
        // String concatenation prints a null value as "null".
        Log.i(TAG, "property " + name + "=" + value);
    }

    /**
     * Each entry is written at once, so there is nothing left to write.
     */
    public static void flush() {
    }
}
