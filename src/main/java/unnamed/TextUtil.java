/*
 * Static string helpers: unescape turns backslash escapes into characters, isEmpty defers to
 * Base64Util.isBlank, readLine reads one line from a Reader, and split cuts a string at a single
 * separator character.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

public final class TextUtil {
  static {
    new Boolean(true);
    new Boolean(false);
  }

  private TextUtil() {
  }

  public static String unescape(String value) {
    // Without any backslash, the same String object is returned unchanged.
    if (value.indexOf('\\') == -1)
      return value;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < value.length(); i++) {
      if (value.charAt(i) == '\\') {
        i++;
        switch (value.charAt(i)) {
          case '\\':
            sb.append('\\');
            break;
          case 'r':
            sb.append('\r');
            break;
          case 'n':
            sb.append('\n');
            break;
          case 't':
            sb.append('\t');
            break;
          case 'u':
            sb.append( (char) Integer.parseInt(value.substring(i + 1, i + 5),
                                               16));
            i += 4;
            break;
          default:
            sb.append('\\');
            sb.append(value.charAt(i));
            break;
        }
      }
      else {
        sb.append(value.charAt(i));
      }
    }
    return sb.toString();
  }

  public static boolean isEmpty(String value) {
    return Base64Util.isBlank(value);
  }

  public static String readLine(Reader reader) throws IOException {
    StringBuffer sb = new StringBuffer();
    int v;
    while (true) {
      // End of stream with nothing read returns null, and a last line without '\n' is still
      // returned.
      if ( (v = reader.read()) == -1) {
        if (sb.length() == 0) {
          return null;
        }
        else {
          break;
        }
      }
      if (v == '\n') {
        break;
      }
      else if (v == '\r') {
        // '\r' is dropped wherever it appears, so "\r\n" line ends read the same as "\n".
        continue;
      }
      sb.append( (char) v);
    }
    return sb.toString();
  }

  public static String[] split(String value, char separator) {
    // separator positions are collected as chars of a buffer
    StringBuffer indexes = new StringBuffer();
    int index = 0;
    do {
      if ( (index = value.indexOf(separator, index)) != -1) {
        indexes.append( (char) index);
        index++;
      }
    }
    while (index != -1);
    // n separators give n+1 parts, and adjacent separators give empty strings; for example, "a,,b"
    // split on ',' gives "a", "" and "b".
    String[] ret = new String[indexes.length() + 1];
    int start = 0;
    for (int i = 0; i < indexes.length(); i++) {
      ret[i] = value.substring(start, indexes.charAt(i));
      start = indexes.charAt(i) + 1;
    }
    // The text after the last separator, or the whole value when there is none, fills the final
    // slot.
    ret[indexes.length()] = value.substring(start);
    return ret;
  }
}
