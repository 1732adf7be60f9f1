/*
 * Wraps an org.json array so callers see only this package's JSON types. Object elements come back
 * wrapped as JsonObject, and each JSONException is rethrown as the checked JsonException with the
 * same message.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSON array of the server protocol, handed to org.json.
 */
public final class JsonArray {
    private final JSONArray array;

    JsonArray(JSONArray array) {
        this.array = array;
    }

    public final int length() {
        return array.length();
    }

    public final JsonObject getObject(int index) throws JsonException {
        try {
            return new JsonObject(array.getJSONObject(index));
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public final String getString(int index) throws JsonException {
        try {
            return array.getString(index);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    /**
     * Never throws: a missing index gives org.json's default instead of an exception.
     */
    public final String optString(int index) {
        return array.optString(index);
    }
}
