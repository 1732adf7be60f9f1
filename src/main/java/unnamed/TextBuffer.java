/*
 * Holds a character array with its used length, type, start and fill character.
 */
package unnamed;

final class TextBuffer {
  public char[] chars;
  public int length;
  byte type;
  int start;
  char fillChar = ' ';

  private TextBuffer(byte mode) {
  }

  TextBuffer() {
    this((byte) 0);
  }
}
