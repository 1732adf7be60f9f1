package unnamed;

/**
 * A failed server exchange. The code is the server's error code, or 0 for a local failure.
 */
public class ApiException extends Exception {
    private final int code;

    public ApiException(String message) {
        this(0, message);
    }

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
