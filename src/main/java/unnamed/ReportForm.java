/*
 * Shows the parameter fields for one of three reports and starts a ReportThread with the entered
 * dates. open picks the report's slice of the parallel static arrays fieldKinds, fieldLabels and
 * fieldNames, builds one form item per entry, and keeps the items until a different report is
 * opened. The show command turns the named date fields into Calendar values and hands them over.
 * The static accessors let other code in the package reach the controller, the current report and
 * the commands.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Command;

public final class ReportForm extends BaseScreen {

  public static final String[] reportTypes = new String[] { "Продажи за период", "Детальные продажи", "Финансовый отчет" };
  private static final Command closeCommand = new Command("Закрыть", Command.BACK, 5);
  private static final Command showCommand = new Command("Показать", Command.ITEM, 5);
  private static final Command paramsCommand = new Command("Параметры", Command.ITEM, 5);
  
  private final StoreController controller;
  private FormItem[] items3;
  /**
   * Start of each report's slice in the parallel arrays below; a slice ends at the next start, or
   * at the array end for the last report. Report 0 uses entries 0 to 2, report 1 entries 3 to 5,
   * and report 2 only entry 6.
   */
  private static final int[] typeStartIndexes = new int[] { 0, 3, 6 };
  /**
   * Kind 0 builds a plain text editor and kind 1 a masked date field. open reports any other kind
   * as an error.
   */
  private static final int[] fieldKinds = new int[] { 0, 1, 1,
      0, 1, 1,
      1 };
  private static final String[] fieldLabels = new String[] { "Период отчета", "Дата с:", "Дата по:",
      "Период отчета", "Дата с:", "Дата по:",
      "Дата отчета" };
  /**
   * A null name marks a field that is shown but not passed to the report. Here every named entry
   * is a date.
   */
  private static final String[] fieldNames = new String[] { null, "dateFrom", "dateTo",
      null, "dateFrom", "dateTo",
      "date" };
  private int firstField;
  private int endField;
  private int currentReport = -1;
  
  public ReportForm(StoreController controller, MenuScreen parent) {
    super("", controller.getMidletHost(), parent);
    this.controller = controller;
  }

  public final void onCommand(Command c, Object d) {
    if (c == closeCommand) parentScreen.release();
    else if (c == showCommand) {
      Object[] values = new Object[items3.length];
      String[] path = new String[items3.length];
      int[] typeCodes = new int[items3.length];
      // j packs the named fields to the front of the three arrays. For report 0, entry 0 has no
      // name and is skipped, so dateFrom and dateTo land at 0 and 1 and j ends at 2, the count
      // passed to ReportThread.
      int j = 0;
      for (int i = 0; i < items3.length; i++) {
        path[j] = fieldNames[i + firstField];
        if (Base64Util.isBlank(path[j])) continue;
        typeCodes[j] = fieldKinds[i + firstField];
        // kind 1 is a date parameter
        if (typeCodes[j] == 1) {
          Calendar date;
          // The cast holds because open builds an EditField for every kind 1 entry. A bad date
          // shows an error, selects that field and starts no thread.
          try { date = Account.parseCalendar(((EditField) items3[i]).getText()); }
          catch (DataFormatException ex) {
            controller.loadData("Ошибка даты", "Праметр " + fieldLabels[i + firstField] + " " + ex.getMessage(), null, ReportForm.this);
            selectItem((EditField) items3[i]);
            return;
          }
          values[j] = date;
        }
        j++;
      }
      new ReportThread(this, values, path, typeCodes, j).start();
    }
    else if (c == paramsCommand) {
      layoutItems();
    }
  }

  private void layoutItems() {
    clearItems();
    for (int i = 0; i < items3.length; i++) addItem(items3[i]);
    clearCommands();
    addCommand(closeCommand);
    addCommand(showCommand);
  }
  
  public final void open(int reportNumber) {
    // Built items are reused while the same report is reopened, so entered values survive.
    // currentReport is set only after every item is built, so a failed build is retried on the
    // next call.
    if (currentReport != reportNumber) {
      if (reportNumber >= reportTypes.length || reportNumber < 0) {
        controller.loadData("Ошибка отчета", "Неверный номер отчета " + reportNumber, null, parentScreen);
        return;
      }
      setTitle(reportTypes[reportNumber]);
      firstField = typeStartIndexes[reportNumber];
      if (reportNumber < reportTypes.length - 1) endField = typeStartIndexes[reportNumber + 1];
      else endField = fieldNames.length;
      Calendar today = Calendar.getInstance();
      // Today's date as digits only: two for the day, two for the month and four for the year. It
      // is used as the starting text of each date field.
      String todayStr = Base64Util.padLeft(today.get(Calendar.DAY_OF_MONTH) + "", 2, '0')
        + Base64Util.padLeft((today.get(Calendar.MONTH) + 1) + "", 2, '0')
        + Base64Util.padLeft(today.get(Calendar.YEAR) + "", 4, '0');
      items3 = new FormItem[endField - firstField];
      int i = firstField;
      try {
        for (; i < endField; i++) {
          FormItem item = null;
          if (fieldKinds[i] == 0) 
            item = new EditorScreen(controller.getMidletHost(), fieldLabels[i], "");
          else if (fieldKinds[i] == 1) {
            MaskedTextField mtf = new MaskedTextField();
            item = new EditField(canvas, fieldLabels[i], "", 10, 2, mtf);
            mtf.setMask("[2:0].[2:0].[4:0]");
            mtf.acceptInput(todayStr);
          }
          if (item != null) items3[i - firstField] = item;
          else {
            controller.loadData("Ошибка отчета", "Неверный тип параметра " + i, null, parentScreen);
            return;
          }
        }
        currentReport = reportNumber;
      }
      catch (AreaFormatException ex) {
        controller.loadData("Ошибка отчета", "Неверный формат текста параметра " + i, null, parentScreen);
        return;
      }
    }
    layoutItems();
    release();
  }

  static StoreController getController(ReportForm form) {
    return form.controller;
  }

  static int getCurrentReport(ReportForm form) {
    return form.currentReport;
  }

  static void clearForm(ReportForm form) {
    form.clearItems();
  }

  static Command getCloseCommand() {
    return closeCommand;
  }

  static Command getParamsCommand() {
    return paramsCommand;
  }

}
