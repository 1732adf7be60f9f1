package unnamed;

/**
 * Text that is not a date in the expected format.
 */
public class DataFormatException extends Exception {
    public DataFormatException(String message) {
        super(message);
    }
}
