/*
 * Static helpers over org.json. getValue chooses how to read a key from the type of the default;
 * parseList and getObject build DataModel objects through newModel, which runs the no-arg
 * constructor and then parse; readFromFile and saveToFile move a JSONObject to and from a UTF-8
 * file in the app's files directory. Read errors end in the default, in null or in a partly filled
 * list.
 */
package obnerel.li.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obnerel.li.data.model.DataModel;

/**
 * Reads values, lists and models from JSON, and keeps JSON objects in the app's files dir.
 */
public class JsonUtils {

    /**
     * The value under key, of the default's type (Integer, Long, Float, Boolean or String); a
     * missing, null or unreadable value gives the default.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(JSONObject json, String key, T defaultValue) {
        // isNull is true both for a missing key and for a JSON null; a null default gives no type
        // to read by, so null comes back.
        if (json == null || defaultValue == null || json.isNull(key)) {
            return defaultValue;
        }
        try {
            // The default's runtime type decides the read: getValue(json, "port", 0) on
            // {"port":8388} gives 8388, and on {"port":"x"} getInt throws, so the default 0 comes
            // back.
            if (defaultValue instanceof Integer) {
                return (T) Integer.valueOf(json.getInt(key));
            } else if (defaultValue instanceof Long) {
                return (T) Long.valueOf(json.getLong(key));
            } else if (defaultValue instanceof Float) {
                return (T) Float.valueOf((float) json.getDouble(key));
            } else if (defaultValue instanceof Boolean) {
                return (T) Boolean.valueOf(json.getBoolean(key));
            } else if (defaultValue instanceof String) {
                return (T) json.getString(key);
            }
        } catch (JSONException e) {
            // Unreadable as that type: the default stands.
        }
        return defaultValue;
    }

    /**
     * Appends the array under key to out: strings when element is String, otherwise a new impl
     * (an iface) parsed from each object. A missing key leaves out as it is.
     */
    public static <T> void parseList(JSONObject json, String key, List<? super T> out, Class<T> element,
                                     Class<?> iface, Class<?> impl) {
        if (json == null || out == null) {
            return;
        }
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return;
        }
        try {
            for (int i = 0; i < array.length(); i++) {
                // The comparison is by identity, so only exactly String.class reads strings; any
                // other element type expects a JSON object at every index.
                if (element == String.class) {
                    out.add(element.cast(array.getString(i)));
                } else {
                    // A model that is not an element fails element.cast with ClassCastException,
                    // which this catch does not take.
                    out.add(element.cast(newModel(array.getJSONObject(i), iface, impl)));
                }
            }
        } catch (JSONException e) {
            // An unreadable element stops the loop, leaving the elements before it in out.
            e.printStackTrace();
        }
    }

    /**
     * A new impl (an iface) parsed from the object under key, or null when there is none.
     */
    public static <T> T getObject(JSONObject json, String key, Class<T> iface, Class<? extends T> impl) {
        JSONObject object = json == null ? null : json.optJSONObject(key);
        if (object == null) {
            return null;
        }
        return newModel(object, iface, impl);
    }

    /**
     * The JSON object saved under name, or null when there is none or it does not parse.
     */
    public static JSONObject readFromFile(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized to the file's length when reading starts; read can return fewer
            // bytes than asked, hence the loop.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int count = in.read(data, read, data.length - read);
                // End of stream before the buffer fills means the file shrank, so only the bytes
                // read are decoded.
                if (count < 0) {
                    break;
                }
                read += count;
            }
            return new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the object under name; a null object writes nothing.
     */
    public static void saveToFile(Context context, String name, JSONObject json) {
        if (json == null) {
            return;
        }
        // FileOutputStream truncates an existing file, so the new content replaces the old; write
        // errors are only printed.
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static <T> T newModel(JSONObject object, Class<T> iface, Class<?> impl) {
        try {
            Object model = impl.getDeclaredConstructor().newInstance();
            ((DataModel) model).parse(object);
            // An impl that is not a DataModel or not an iface throws ClassCastException, outside
            // the catch.
            return iface.cast(model);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + impl.getName(), e);
        }
    }
}
