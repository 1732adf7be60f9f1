package unnamed;

/**
 * Contract for one interactive screen: title, alerts, key input, item selection and busy state.
 */
public interface Screen {

  void showAlert(String message, int timeout);

  void showTitle(String title);

  String getInputText();

  void handleKey(char key, boolean longPress, boolean repeat);

  void clearInput();

  void selectNext();

  void selectPrevious();

  int getSelectedIndex();

  int getItemCount();

  void setBusy(boolean busy);

  boolean isBusy();

  String getCurrentLabel();

  boolean acceptInput(String inputText);

}
