package norterex;

import java.io.IOException;

import org.json.simple.JSONObject;

/**
 * Receives the items of paged hosting JSON arrays, one by one.
 */
abstract class JsonCallback {

    public int getPageLimit() {
        return Integer.MAX_VALUE;
    }

    public abstract void parseItem(JSONObject item) throws IOException;

    public void finish() {
    }
}
