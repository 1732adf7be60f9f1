package unnamed;

/**
 * A storage or settings failure. Unchecked, so record store code can throw it through callers that
 * declare nothing.
 */
public class AppException extends RuntimeException {
    public AppException(String message) {
        super(message);
    }
}
