package unnamed;

/**
 * A text being edited: its text and length limit, key input, the caret and the busy flag.
 */
public interface Screen {

  void setText(String text, int maxLength);

  void setText(String text);

  String getInputText();

  void handleKey(char key, boolean longPress, boolean repeat);

  void clearInput();

  void moveCaretLeft();

  void moveCaretRight();

  int getMaxLength();

  int getCaret();

  void setBusy(boolean busy);

  boolean isBusy();

  String getCurrentLabel();

  boolean acceptInput(String inputText);

}
