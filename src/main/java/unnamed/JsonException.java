package unnamed;

/**
 * Malformed JSON text, or a missing or mistyped member.
 */
public class JsonException extends Exception {
    public JsonException(String message) {
        super(message);
    }
}
