/*
 * Checked exception for a bad mask, whose message ends with the position.
 */
package unnamed;

public final class AreaFormatException
    extends Exception {
  public AreaFormatException(String msg, int i) {
    super(msg + " " + i);
  }
}
