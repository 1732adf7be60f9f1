/*
 * setMask parses the mask into an array of TextBuffer areas, each holding a start offset into the
 * full text, a content length and a char array whose size is its capacity. areaIndex and areaCaret
 * place the caret inside one area. Key input, deletion and caret moves edit only areas of type 1
 * and 2, and moveToNextArea and moveToPrevArea step over literal areas. When areas is null every
 * call is passed to the plain TextInput instead. acceptInput loads a whole value into the areas,
 * taking characters from the right end of the value.
 */
package unnamed;

import java.util.Vector;

/**
 * Text model that edits its input through a mask. Plain mask text is a
 * literal area (type 0), "{len:c}" a variable-length area (type 1) and
 * "[len:c]" a fixed-length area filled with c (type 2). Without a mask the
 * input goes to a plain text model.
 */
public class MaskedTextField implements Screen {
  /**
   * Null means no mask; when set, each area's start must equal the summed lengths of the areas
   * before it, which setMask, handleKey, clearInput and acceptInput keep up to date.
   */
  private TextBuffer[] areas;
  private final Screen plain = new TextInput();

  /**
   * In masked mode this is what isBusy reports, set from the overwrite flag of each key.
   */
  private boolean overwriteMode;
  private int areaCaret;
  private int areaIndex;

  public final void setMask(String mask) throws AreaFormatException {
    // A blank mask drops the areas first, so setText("") then reaches the plain model and clears
    // it.
    if (Base64Util.isBlank(mask)) {
      this.areas = null;
      this.setText("");
      return;
    }
    // isFillCharArea means inside "[...]", isFillLenArea inside "{...}", and isAfterColon means
    // the length digits are done and chars now collects the fill character.
    boolean isFillCharArea = false;
    boolean isFillLenArea = false;
    boolean isLiteralArea = false;
    boolean isAfterColon = false;
    int fillLen = 0;
    StringBuffer chars = new StringBuffer();
    Vector areaList = new Vector();
    for (int i = 0; i < mask.length(); i++) {
      char c;
      if ( (c = mask.charAt(i)) == '[') {
        // An opening bracket ends any pending literal area; an opening bracket inside another area
        // throws.
        if (isLiteralArea) {
          TextBuffer buf = new TextBuffer();
          buf.type = 0;
          buf.chars = chars.toString().toCharArray();
          buf.length = buf.chars.length;
          chars.delete(0, chars.length());
          areaList.addElement(buf);
          isLiteralArea = false;
        }
        else {
          if (isFillLenArea || isFillCharArea) {
            throw new AreaFormatException("Nested areas not supportet at", i);
          }
        }
        isFillCharArea = true;
        fillLen = 0;
      }
      else if (c == '{' ) {
        if (isLiteralArea) {
          TextBuffer buf = new TextBuffer();
          buf.type = 0;
          buf.chars = chars.toString().toCharArray();
          buf.length = buf.chars.length;
          chars.delete(0, chars.length());
          areaList.addElement(buf);
          isLiteralArea = false;
        }
        else {
          if (isFillLenArea || isFillCharArea) {
            throw new AreaFormatException("Nested areas not supportet at", i);
          }
        }
        isFillLenArea = true;
        fillLen = 0;
      }
      else if (!isFillCharArea && !isFillLenArea) {
        // Outside brackets every character is literal, including digits, ':' and closing brackets.
        isLiteralArea = true;
        chars.append(c);
      }
      else if (c == '}' ) {
        if (isFillCharArea) {
          throw new AreaFormatException("Unbalanced braces ", i);
        }
        if (fillLen == 0) {
          throw new AreaFormatException("Fill area len can be 0", i);
        }
        TextBuffer buf = new TextBuffer();
        buf.type = 1;
        buf.chars = new char[fillLen];
        // The fill character becomes the first content character. For example, "{3:x}" gives
        // capacity 3, length 1 and content "x", while "{3:}" starts empty.
        if (chars.length() > 0) {
          buf.fillChar = chars.charAt(0);
          buf.chars[0] = buf.fillChar;
          buf.length = 1;
        }
        else {
          buf.length = 0;
        }
        areaList.addElement(buf);
        chars.delete(0, chars.length());
        isAfterColon = false;
        isFillCharArea = false;
        isFillLenArea = false;
      }
      else if (c == ']' ) {
        if (isFillLenArea) {
          throw new AreaFormatException("Unbalanced braces ", i);
        }
        // A fixed area is full from the start. For example, "[4:0]" gives length 4 with content
        // "0000".
        TextBuffer buf = new TextBuffer();
        buf.type = 2;
        buf.length = fillLen;
        if ( buf.length == 0) {
          throw new AreaFormatException("Fill area len can be 0", i);
        }
        if (chars.length() > 0) {
          buf.fillChar = chars.charAt(0);
        }
        buf.chars = new char[buf.length];
        for (int ci = 0; ci < buf.chars.length; ci++) {
          buf.chars[ci] = buf.fillChar;
        }
        areaList.addElement(buf);
        chars.delete(0, chars.length());
        isAfterColon = false;
        isFillCharArea = false;
        isFillLenArea = false;
      }
      else if (!isAfterColon) {
        // Digits before the colon build the length in decimal: "12" gives 1, then 1*10+2 = 12.
        if ((c >= '0' && c <= '9')) {
          fillLen = fillLen * 10 + (c - '0');
        }
        else if (c==':') {
          isAfterColon = true;
        }
        else {
          throw new AreaFormatException("Fill area len can be 0", i);
        }
      }
      else {
        // Only the first character after the colon is used as the fill character; any others are
        // dropped when the area closes.
        chars.append(c);
      }
    }
    // A literal run at the end of the mask becomes the last area; an area still open when the mask
    // ends adds no area.
    if (isLiteralArea) {
      TextBuffer buf = new TextBuffer();
      buf.type = 0;
      buf.chars = chars.toString().toCharArray();
      buf.length = buf.chars.length;
      chars.delete(0, chars.length());
      areaList.addElement(buf);
    }
    this.areas = new TextBuffer[areaList.size()];
    // Start offsets are running sums of lengths; for example, "ab[2:0]" gives starts 0 and 2.
    int start = 0;
    for (short i = 0; i < areaList.size(); i++) {
      TextBuffer buf = (TextBuffer) areaList.elementAt(i);
      this.areas[i] = buf;
      buf.start = start;
      start += buf.length;
    }
    this.areaCaret = 0;
    this.areaIndex = 0;

    boolean found = false;
    TEXTAREAS:
      for (this.areaIndex = 0; this.areaIndex < this.areas.length; this.areaIndex++) {
        switch (this.areas[this.areaIndex].type) {
          case 1:
            this.areaCaret = this.areas[this.areaIndex].length;
            found = true;
            break TEXTAREAS;
          case 2:
            found = true;
            break TEXTAREAS;
        }
      }
      if (!found) {
        this.areaIndex = 0;
        this.areaCaret = 0;
      }
  }

  public final void handleKey(char chr, boolean backspace, boolean overwrite) {
    if (this.areas == null) {
      this.plain.handleKey(chr, backspace, overwrite);
      return;
    }
    this.overwriteMode = overwrite;
    TextBuffer buf = this.areas[this.areaIndex];
    // With backspace set, types 1 and 2 overwrite the character before the caret with chr and
    // leave the caret where it is.
    if (buf.type == 2 && backspace && this.areaCaret > 0) {
      buf.chars[this.areaCaret - 1] = chr;
    }
    else if (buf.type == 2 && !backspace &&
             this.areaCaret < buf.length) {
      buf.chars[this.areaCaret] = chr;
      this.areaCaret++;
    }
    else if (buf.type == 1 && backspace && this.areaCaret > 0) {
      buf.chars[this.areaCaret - 1] = chr;
    }
    else if (buf.type == 1 && !backspace && buf.length < buf.chars.length) {
      // Insertion shifts the tail right and moves every later area's start by one. For example,
      // content "ac" with caret 1 and chr 'b' becomes "abc" with caret 2.
      for (int i=buf.length; i>this.areaCaret;i--) {
        buf.chars[i] = buf.chars[i-1];
      }
      buf.chars[this.areaCaret]=chr;
      for (int i=this.areaIndex+1; i< areas.length;i++) {
        this.areas[i].start++;
      }
      buf.length++;
      this.areaCaret++;
    }
    // Outside overwrite mode, reaching the area's capacity jumps to the start of the next editable
    // area, if there is one.
    if (!overwrite &&
        this.areaCaret == buf.chars.length
        ) {
      this.moveToNextArea(this.areaIndex);
    }
  }

  public final void clearInput() {
    if (this.areas == null) {
      this.plain.clearInput();
      return;
    }
    TextBuffer buf = this.areas[this.areaIndex];
    // In type 1 the character before the caret is removed and the tail shifts left; in type 2 it
    // is reset to the fill character, since the length is fixed.
    if (buf.type == 1 && this.areaCaret > 0) {
      for (int i=this.areaCaret;i<buf.length;i++) {
        buf.chars[i-1] = buf.chars[i];
      }
      buf.length--;
      for (int i=this.areaIndex+1; i< areas.length;i++) {
        this.areas[i].start--;
      }
      this.areaCaret--;
    }
    else if (buf.type == 2 && this.areaCaret > 0) {
      buf.chars[this.areaCaret - 1] = buf.fillChar;
      this.areaCaret--;
    }
    // At caret 0, or in a literal area, the caret moves to the end of the previous editable area,
    // if there is one.
    if (buf.type == 1 && this.areaCaret == 0 ||
        buf.type == 2 && this.areaCaret == 0 ||
        buf.type == 0) {
      this.moveToPrevArea(this.areaIndex);
    }
  }

  /**
   * Sum of the capacities of all areas; for example, "ab[2:0]" gives 4. setText passes this as
   * the length limit.
   */
  public final int getMaxLength() {
    if (this.areas == null) {
      return this.plain.getMaxLength();
    }
    int tot = 0;
    for (int i = 0; i < this.areas.length; i++) {
      tot = tot + this.areas[i].chars.length;
    }
    return tot;
  }

  public final int getCaret() {
    if (this.areas == null) {
      return this.plain.getCaret();
    }
    // The caret in the full text is the area's start plus the offset inside it.
    return this.areas[this.areaIndex].start + this.areaCaret;
  }

  public final String getInputText() {
    if (this.areas == null) {
      return this.plain.getInputText();
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < this.areas.length; i++) {
      sb.append(this.areas[i].chars, 0, this.areas[i].length);
    }
    return sb.toString();
  }

  public final void setText(String text) {
    this.setText(text, this.getMaxLength());
  }

  /**
   * With a mask set, this does nothing to the areas; only acceptInput loads text into them.
   */
  public final void setText(String text, int maxLength) {
    if (this.areas == null) {
      this.plain.setText(text, maxLength);
    }
  }

  public final boolean isBusy() {
    if (this.areas == null) {
      return this.plain.isBusy();
    }
    return this.overwriteMode;
  }

  public final void setBusy(boolean b) {
    if (this.areas == null) {
      this.plain.setBusy(b);
      return;
    }
    // Turning overwrite mode off at the end of a full editable area moves on, as handleKey would
    // have done without overwrite.
    if (!b && this.overwriteMode) {
      TextBuffer buf = this.areas[this.areaIndex];
      if ((buf.type == 1 || buf.type == 2) &&
          this.areaCaret == buf.chars.length) {
        this.moveToNextArea(this.areaIndex);
      }
    }
    this.overwriteMode = b;
  }

  public final void moveCaretLeft() {
    if (this.areas == null) {
      this.plain.moveCaretLeft();
      return;
    }
    TextBuffer buf = this.areas[this.areaIndex];
    // In a literal area, or at offset 0, the caret moves to the end of the previous editable area
    // instead of stepping.
    if (buf.type != 1 && buf.type != 2
        || this.areaCaret <= 0) {
      this.moveToPrevArea(this.areaIndex);
      return;
    }
    this.areaCaret--;
  }

  public final void moveCaretRight() {
    if (this.areas == null) {
      this.plain.moveCaretRight();
      return;
    }
    TextBuffer buf = this.areas[this.areaIndex];
    // In a literal area, or at the end of the content, the caret moves to the next editable area
    // instead of stepping.
    if ( (buf.type != 1 && buf.type != 2) ||
        this.areaCaret >= buf.length) {
      this.moveToNextArea(this.areaIndex);
      return;
    }
    this.areaCaret++;
  }

  private void moveToNextArea(int index) {
    // If no later area is editable, areaIndex and areaCaret stay as they were.
    for (int i = index + 1; i < this.areas.length; i++) {
      if (this.areas[i].type == 1 ||
          this.areas[i].type == 2) {
        this.areaIndex = i;
        this.areaCaret = 0;
        return;
      }
    }
  }

  private void moveToPrevArea(int index) {
    // If no earlier area is editable, areaIndex and areaCaret stay as they were.
    for (int i = index - 1; i >= 0; i--) {
      if (this.areas[i].type == 1 ||
          this.areas[i].type == 2) {
        this.areaIndex = i;
        this.areaCaret = this.areas[i].length;
        return;
      }
    }
  }

  public final String getDisplayText() {
    return this.getInputText();
  }

  public final String getCurrentLabel() {
    if (this.areas == null) {
      return this.plain.getCurrentLabel();
    }
    // Unlike getInputText, this leaves out literal areas; for example, "ab[2:0]" holding "12"
    // gives "12" here and "ab12" there.
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < this.areas.length; i++) {
      if (this.areas[i].type == 1 ||
          this.areas[i].type == 2) {
        sb.append(this.areas[i].chars, 0, this.areas[i].length);
      }
    }
    return sb.toString();
  }

  public final boolean acceptInput(String value) {
    if (this.areas == null) {
      return this.plain.acceptInput(value);
    }
    char[] var;
    int len=value.length();
    // Walks the areas from last to first and gives each the rightmost unused characters of value;
    // literal areas use none. For example, "ab[2:0]" with "7" gives minLen 1 and content "07", so
    // the text is "ab07".
    for (int i=this.areas.length-1;i>=0;i--) {
      TextBuffer buf = this.areas[i];
      int minLen = Math.min(len, buf.chars.length);
      if (buf.type == 2) {
        var = value.substring(len - minLen , len).toCharArray();
        for (int j = 0; j < buf.chars.length-minLen; j++) {
           buf.chars[j] = buf.fillChar;
        }
        for (int j = buf.chars.length-minLen; j < buf.chars.length; j++) {
           buf.chars[j] = var[j-(buf.chars.length-minLen)];
        }
        len-=minLen;
      }
      else if (buf.type == 1) {
        var = value.substring(len - minLen , len).toCharArray();
        for (int j = 0; j < minLen; j++) {
           buf.chars[j] = var[j];
        }
        len-=minLen;
        buf.length=minLen;
      }
    }
    // The starts are rebuilt because type 1 lengths may have changed above.
    int start = 0;
    for (short i = 0; i < this.areas.length; i++) {
      this.areas[i].start = start;
      start += this.areas[i].length;
    }
    // Passing -1 puts the caret at the start of the first editable area.
    this.moveToNextArea(-1);
    return true;
  }
}
