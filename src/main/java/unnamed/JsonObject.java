/*
 * Adapts org.json's JSONObject to the protocol code. An object is built empty, parsed from text,
 * or wrapped by JsonArray and getArray; put methods add members and getters read them. Every
 * JSONException becomes the checked JsonException. intOrDefault and stringOrDefault check presence
 * first, so only a present but mistyped member makes them throw.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object of the server protocol, handed to org.json. Getters throw JsonException for a
 * missing or mistyped member; the opt* getters return 0, "" or null instead.
 */
public final class JsonObject {
    private final JSONObject object;

    public JsonObject() {
        object = new JSONObject();
    }

    public JsonObject(String text) throws JsonException {
        try {
            object = new JSONObject(text);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    JsonObject(JSONObject object) {
        this.object = object;
    }

    public final void putInt(String key, int value) throws JsonException {
        // Boxed because put takes an Object; org.json stores it as a numeric member.
        put(key, new Integer(value));
    }

    public final void putLong(String key, long value) throws JsonException {
        put(key, new Long(value));
    }

    public final void putString(String key, String value) throws JsonException {
        put(key, value);
    }

    /**
     * A second object under the same key turns the member into an array of both.
     */
    public final void putObject(String key, JsonObject value) throws JsonException {
        try {
            // accumulate, not put: when the key is absent the value is stored as is, so a single
            // call acts like put.
            object.accumulate(key, value.object);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    private void put(String key, Object value) throws JsonException {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public final void remove(String key) {
        object.remove(key);
    }

    public final int getInt(String key) throws JsonException {
        try {
            return object.getInt(key);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public final String getString(String key) throws JsonException {
        try {
            return object.getString(key);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public final JsonArray getArray(String key) throws JsonException {
        try {
            return new JsonArray(object.getJSONArray(key));
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    /**
     * A missing member gives defaultValue, but a present one that is not a number still throws.
     * With {"a":"x"}, intOrDefault("a", 3) throws and intOrDefault("b", 3) returns 3.
     */
    public final int intOrDefault(String key, int defaultValue) throws JsonException {
        return object.has(key) ? getInt(key) : defaultValue;
    }

    public final String stringOrDefault(String key, String defaultValue) throws JsonException {
        return object.has(key) ? getString(key) : defaultValue;
    }

    public final int optInt(String key) {
        return object.optInt(key);
    }

    public final String optString(String key) {
        return object.optString(key);
    }

    /**
     * optJSONArray gives null for a missing or non-array member; the null is passed on unwrapped,
     * so callers must check it.
     */
    public final JsonArray optArray(String key) {
        JSONArray array = object.optJSONArray(key);
        return array == null ? null : new JsonArray(array);
    }

    public final String toString() {
        return object.toString();
    }
}
