/*
 * Lists stored payments with a status icon each, and lets the user open, delete or clear them.
 * Every open rebuilds the list from the StoreController's payment manager in manager order, so a
 * list index equals a manager index. After rebuilding, it looks for a payment still in CREATED
 * status and offers to resume it through a confirm dialog. Selecting an item or accepting the
 * dialog hands the payment to the shared SaleConfirmScreen. Deletion and clearing keep CREATED
 * payments.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class HistoryScreen
    extends ItemListScreen
{
  private final StoreController navigator;
  private final SaleConfirmScreen editor;
  private final static Command backCommand = new Command("Назад", Command.BACK, 5);
  private final static Command clearAllCommand = new Command("Очистить все", Command.ITEM, 5);
  private final static Command deleteCommand = new Command("Удалить", Command.ITEM, 5);
  /**
   * Created once per screen; onCommand tells its yes and no answers apart from other dialogs by
   * comparing d with this instance.
   */
  private final MenuScreen unfinishedAlert = canvas.createConfirmDialog("Непроведенная транзакция",  "Найдена транзакция, проведение которой  не закончено. Перейти к проведению?", this);
  /**
   * Set by open to the first CREATED payment found; the yes branch of the confirm dialog passes it
   * to the editor.
   */
  private Payment pendingPayment;

  public HistoryScreen(final StoreController navigator,
                       final MenuScreen backScreen)
  {
    super("История платежей", navigator.getMidletHost(), backScreen);
    this.navigator = navigator;
    editor = new SaleConfirmScreen(navigator, this);
    addCommand(backCommand);
    addCommand(deleteCommand);
    addCommand(clearAllCommand);
  }

  /**
   * Checks the status against each group in turn and returns the first matching icon; a status
   * found in no group gets the third icon.
   */
  public static IconSprite iconFor(final PaymentStatus status, final StoreController navigator)
  {
    if (PaymentStatus.contains(status, new PaymentStatus[] {PaymentStatus.PERFORMED, PaymentStatus.CONFIRMED}))
    {
      return navigator.getIconFifth();
    }
    else if (PaymentStatus.contains(status, new PaymentStatus[] {PaymentStatus.CANCELLED, PaymentStatus.CANCELLED_AUTO, PaymentStatus.NOT_CONFIRMED}))
    {
      return navigator.getIconFourth();
    }
    else if (PaymentStatus.contains(status, new PaymentStatus[] {PaymentStatus.FINISHED_WITH_ERROR}))
    {
      return navigator.getIconSecond();
    }
    else
    {
      return navigator.getIconThird();
    }
  }

  protected void onItemSelected(final Item item)
  {
    final Payment payment = (Payment)item.getPayload();
    editor.show(payment, this.commandListener, false);
  }

  public void open()
  {
    try
    {
      rebuildList();
      release();
      HistoryScreen screen = this;
      // Stops at the first CREATED payment, so only one dialog is shown even if several are
      // unfinished.
      for (short i = 0; i < screen.navigator.getPaymentManager().getCount(); ++i)
      {
        Payment payment = screen.navigator.getPaymentManager().get(i);
        if (payment.getType() == PaymentStatus.CREATED)
        {
          screen.pendingPayment = payment;
          screen.canvas.setScreen(screen.unfinishedAlert);
          break;
        }
      }
    }
    catch (AppException ex)
    {
      // Any failure while rebuilding or scanning is reported through loadData, with parentScreen
      // passed along.
      navigator.loadData("Load pays", ex.getMessage(), null, parentScreen);
    }
  }

  private void rebuildList()
      throws AppException
  {
    String label;
    Payment payment;
    // Sized to the current count and filled by position, so items[i] always describes manager
    // entry i.
    Item[] items = new Item[navigator.getPaymentManager().getCount()];
    for (short i = 0; i < navigator.getPaymentManager().getCount(); ++i)
    {
      payment = navigator.getPaymentManager().get(i);
      if (payment.getKind() == 3001)
      {
        label = payment.getAddress() + " " + payment.getCategory();
      }
      else
      {
        label = payment.getAccountNumber();
      }
      // A blank label, which includes an empty account number, falls back to the address plus the
      // counterparty formatted by formatShortDateTime.
      if (Base64Util.isBlank(label))
      {
        Account account = payment.getCounterparty();
        label = payment.getAddress() + " " + Base64Util.formatShortDateTime(account);
      }
      Item newItem = new Item((byte) 0, label, iconFor(payment.getType(), navigator), payment);
      // Style 2 pre-selects each item with the value 16; other styles leave items as created.
      if (navigator.getSettings().getImportantFieldsStyle() == 2)
      {
        newItem.select(16);
      }
      items[i] = newItem;
    }
    setItems(items);
  }

  public void onCommand(final Command c, final Object d)
  {
    // The superclass sees every command first; the branches below add this screen's handling.
    super.onCommand(c, d);
    if (c == backCommand)
    {
      parentScreen.release();
    }
    else if (c == clearAllCommand)
    {
      try
      {
        Payment payment;
        for (short i = 0; i < navigator.getPaymentManager().getCount(); ++i)
        {
          payment = navigator.getPaymentManager().get(i);
          if (payment.getType() != PaymentStatus.CREATED)
          {
            navigator.getPaymentManager().remove(i);
            // Removal shifts later payments down, so the index steps back to recheck the same
            // slot. With statuses [CONFIRMED, CONFIRMED, CREATED], index 0 is removed twice and
            // the CREATED payment stays.
            --i;
          }
        }
        rebuildList();
      }
      catch (AppException ex)
      {
        navigator.loadData("Pays clear", "Ошибка очистки платежей " + ex.getMessage(), null, this);
      }
    }
    else if (c == deleteCommand)
    {
      if (getItemCount() == 0)
      {
        return;
      }

      try
      {
        // The focus index can address the manager directly because rebuildList keeps both in the
        // same order.
        Payment payment = navigator.getPaymentManager().get((short)getFocusIndex());
        if (payment.getType() == PaymentStatus.CREATED)
        {
          navigator.loadData("Ошибка", "Проведение транзакции не закончено. Для удаления закончите проведение транзакции.", null, this);
        }
        else
        {
          navigator.getPaymentManager().remove(getFocusIndex());
          rebuildList();
        }
      }
      catch (AppException ex)
      {
        navigator.loadData("Pays clear", "Ошибка удаления платежа " + ex.getMessage(), null, this);
      }
    }
    else if (c == SaleConfirmScreen.getStatusChangedCommand())
    {
      // Updates only the focused item's icon to match the new status instead of rebuilding the
      // whole list.
      if (getFocusedItem() instanceof EditorScreen)
      {
        iconFor((PaymentStatus)d, navigator).attach((EditorScreen)getFocusedItem());
      }
    }
    else if (c == GameCanvas.yesCommand && d == unfinishedAlert)
    {
      editor.show(pendingPayment, this.commandListener, false);
    }
    else if (c == GameCanvas.noCommand && d == unfinishedAlert)
    {
      release();
    }
  }
}
