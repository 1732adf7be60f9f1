/*
 * Stored record holding a string key and value, where matches compares the key with another
 * object.
 */
package unnamed;

public final class KeyValue extends Ranked
{
    private String key;
    private String value;

    public final String getKey() {
        return key;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    /**
     * Uses String.equals, so only a String with the same characters as the key matches.
     */
    public final boolean matches(Object other) {
        return key.equals(other);
    }
}
