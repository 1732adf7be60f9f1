/*
 * Edits application settings held by the controller. refreshFields copies the stored values into
 * the fields and then calls release(), and the save command writes them back. Saving the history
 * choice also drives the payment manager: turning storage on calls saveAll when the manager has no
 * storage, and turning it off calls commit. Back and save both release the parent screen, except
 * when the history count does not parse.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class SettingsForm extends BaseScreen {

  private final StoreController controller;
  private static final Command backCommand = new Command("Назад", Command.BACK, 5);
  private static final Command saveCommand = new Command("Сохранить", Command.OK, 5);
  private String[] fontSizeNames = new String[] { "Автоматический", "Нормальный", "Большой" };
  private String[] yesNoNames = new String[] { "Да", "Нет" };
  private final EditField historyField = new EditField(canvas, "Записей в истории:", "", 6, 2);
  private final EditorScreen terminalIdField = new EditorScreen(canvas, "ID терминала:", "");
  private final EditorScreen nextNumberField = new EditorScreen(canvas, "Следующий номер транзакции:", "");
  private final EditorScreen platformField = new EditorScreen(canvas, "Платформа:", "");
  /**
   * The stored font index is the position in fontSizeNames, so reordering that array changes the
   * meaning of saved values.
   */
  private final ChoiceItem fontChoice = new ChoiceItem(canvas, "Шрифт приложения (необходима перезагрузка):", 1, fontSizeNames);
  /**
   * Index 0, the first entry of yesNoNames, means history is kept; save and refreshFields both
   * rely on that.
   */
  private final ChoiceItem keepHistoryChoice = new ChoiceItem(canvas, "Сохранять историю транзакций", 1, yesNoNames);
  
  public SettingsForm(StoreController controller, MenuScreen parent) {
    super("Настройки", controller.getMidletHost(), parent);
    addItem(historyField);
    addItem(fontChoice);
    addItem(terminalIdField);
    addItem(nextNumberField);
    addItem(platformField);
    addItem(keepHistoryChoice);
    addCommand(backCommand);
    addCommand(saveCommand);
    this.controller = controller;
  }
  
  public final void onCommand(Command c, Object d) {
    if (c == backCommand) parentScreen.release();
    if (c == saveCommand) {
      try {
        // The count is parsed before any setter runs, so a non-numeric entry changes no setting
        // before the error is shown.
        controller.getSettings().setHistoryItemCount(Integer.parseInt(historyField.getText()));
        controller.getSettings().setImportantFieldsStyle(fontChoice.getSelectedIndex());
        controller.getSettings().setStoreTransHistory(keepHistoryChoice.getSelectedIndex() == 0);
        if (controller.getSettings().isStoreTransHistory()) {
          if (!controller.getPaymentManager().hasStorage()) {
            try { controller.getPaymentManager().saveAll(); }
            catch (AppException ex) {}
          }
        }
        else {
          try { controller.getPaymentManager().commit(); }
          catch (AppException ex) {}
        }
      }
      catch (NumberFormatException ex) {
        // An emptied count is refused and the form stays open.
        controller.loadData("Ошибка сохранения данных", "Неверное число записей в истории", null, this);
        return;
      }
      catch (AppException ex) {
        // Other failures are shown too, but the form still returns to the parent afterwards.
        controller.loadData("Ошибка сохранения данных", ex.getMessage(), null, this);
      }
      parentScreen.release();
    }
  }

  public final void refreshFields() {
    // A setter that rejects its value with IllegalArgumentException stops the refresh before
    // release(), leaving later fields with their old text.
    try {
      historyField.setText(controller.getSettings().getHistoryItemCount() + "");
      terminalIdField.setText(controller.getSettings().getImei());
      nextNumberField.setText(controller.getIdCounter() + "");
      // microedition.platform is the standard MIDP system property that names the device platform.
      platformField.setText(System.getProperty("microedition.platform")); 
      fontChoice.setSelectedIndex(controller.getSettings().getImportantFieldsStyle(), true);
      keepHistoryChoice.setSelectedIndex(controller.getSettings().isStoreTransHistory()?0:1, true);
      release();
    }
    catch (IllegalArgumentException ex) {
      controller.loadData("Ошибка", ex.toString(), null, this);
    }
  }

}
