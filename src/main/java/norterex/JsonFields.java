/*
 * Walks a path such as "a/b/c" one segment at a time through nested JSONObjects and returns the
 * leaf cast to the requested type. getRequired builds on getOptional and turns a missing field
 * into an IOException.
 */
package norterex;

import java.io.IOException;

import org.json.simple.JSONObject;

/**
 * Reads fields of hosting JSON objects by a '/'-separated path through nested objects.
 */
final class JsonFields {

    private JsonFields() {
    }

    static <T> T getOptional(JSONObject o, String path, Class<T> type) throws IOException {
        Object value = o;
        // end starts at -1 so that the first segment begins at index 0. Each later pass starts one
        // past the previous slash.
        int end = -1;
        do {
            int start = end + 1;
            end = path.indexOf('/', start);
            // A value that is not an object partway along fails with the path up to the previous
            // slash. For example, in "a/b" where a is a string, the message names field "a".
            if (!(value instanceof JSONObject))
                throw new IOException("JSON field '" + path.substring(0, start - 1) + "' is not an object.");
            value = ((JSONObject) value).get(end < 0 ? path.substring(start) : path.substring(start, end));
            // A missing segment at any depth gives null, not an error.
            if (value == null)
                return null;
        } while (end >= 0);
        if (!type.isInstance(value))
            throw new IOException("JSON field '" + path + "' is not a " + type.getSimpleName() + ".");
        return type.cast(value);
    }

    static <T> T getRequired(JSONObject o, String path, Class<T> type) throws IOException {
        T value = getOptional(o, path, type);
        if (value == null)
            throw new IOException("Missing JSON field '" + path + "'.");
        return value;
    }
}
