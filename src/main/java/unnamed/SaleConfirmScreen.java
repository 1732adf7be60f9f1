/*
 * Shows one payment after a sale and lets the user perform it, cancel it or ask for its status,
 * reporting each status change to a listener. show copies the payment's fields into the rows,
 * stores the payment and listener, and calls refreshView, which redraws the status-dependent rows
 * and rebuilds the commands from the status. onCommand answers commands with the exit confirmation
 * or a new thread. The static helpers refreshStatus and performPayment and the method
 * cancelPayment call the updater, save through the payment manager and refresh the view. Failures
 * are reported through the controller's loadData.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class SaleConfirmScreen extends BaseScreen
{
    /**
     * Each field is one row of the screen; constructor order sets the display order, with
     * imageField first and itemsField last.
     */
    private final EditorScreen imageField = new EditorScreen(canvas, "", "");
    private final EditorScreen codeField = new EditorScreen(canvas, "", "");
    private final EditorScreen serialField = new EditorScreen(canvas, "", "");
    private final EditorScreen transactionField = new EditorScreen(canvas, "", "");
    private final EditorScreen itemsField = new EditorScreen(canvas, "", "");
    private final EditorScreen clientField = new EditorScreen(canvas, "", "");
    private final EditorScreen accountField = new EditorScreen(canvas, "", "");
    private final EditorScreen commissionField = new EditorScreen(canvas, "", "");
    private final EditorScreen commentField = new EditorScreen(canvas, "", "");
    private final EditorScreen dateField = new EditorScreen(canvas, "", "");
    private final EditorScreen statusField = new EditorScreen(canvas, "Статус", "");
    private final EditorScreen descriptionField = new EditorScreen(canvas, "", "");
    /**
     * payment and listener are replaced on each call to show and are read by the status helpers.
     */
    private Payment payment;
    private StoreController context;
    private CommandListener2 listener;
    private static final Command backCommand = new Command("Назад", Command.BACK, 2);
    private static final Command statusCommand = new Command("Статус", Command.STOP, 1);
    private static final Command performCommand = new Command("Провести", Command.OK, 2);
    private static final Command cancelCommand = new Command("Отменить", Command.CANCEL, 3);
    /**
     * Sent to the listener with the payment's current status whenever this screen updates it.
     */
    private static final Command statusChangedCommand = new Command("Статус изменен", Command.OK, 0);
    /**
     * Confirmation shown when leaving a payment still in CREATED status; its yes and no answers
     * come back to onCommand.
     */
    private final MenuScreen unperformedAlert = canvas.createConfirmDialog("Непроведенная транзакция", "Проведение транзакции не закончено.  Вы действительно хотите выйти?", this);

    public static Command getStatusChangedCommand() {
        return statusChangedCommand;
    }

    public SaleConfirmScreen(StoreController controller, MenuScreen parent) {
        super("Продажа подтверждена", controller.getMidletHost(), parent);
        this.context = controller;
        addItem(imageField);
        addItem(statusField);
        addItem(descriptionField);
        addItem(codeField);
        addItem(serialField);
        addItem(transactionField);
        addItem(clientField);
        addItem(accountField);
        addItem(commissionField);
        addItem(dateField);
        addItem(commentField);
        addItem(itemsField);
        setCommandListener(this);
        // These initial commands are replaced by refreshView as soon as show runs.
        addCommand(backCommand);
        addCommand(statusCommand);
    }

    public final void show(Payment newPayment, CommandListener2 newListener, boolean autoPerform) {
        // Kind 3001 shows the top-up code and serial from memo and category; any other kind shows
        // the account number and blanks the serial row.
        if (newPayment.getKind() == 3001) {
            codeField.setValue("Код пополнения: ");
            codeField.setText(newPayment.getMemo());
            serialField.setValue("Серийный: ");
            serialField.setText(newPayment.getCategory());
        } else {
            codeField.setValue("Номер: ");
            codeField.setText(newPayment.getAccountNumber());
            serialField.setValue("");
            serialField.setText("");
        }

        String items = "";

        // Tags are joined with a newline after each, so tags {"a", "b"} become "a\nb\n".
        for(int index = 0; index < newPayment.getTags().length; ++index) {
            items = (new StringBuffer()).append(items).append(newPayment.getTags()[index]).append("\n").toString();
        }

        itemsField.setValue(items);
        transactionField.setValue((new StringBuffer()).append("Транзакция: ").append(newPayment.getSerial()).toString());
        clientField.setValue("От клиента: ");
        // The client pays the amount plus the commission. For example, amount 100 and commission 5
        // show 105 from the client, 100 to the account and 5 as commission.
        clientField.setText(Base64Util.format(newPayment.getQuantity() + newPayment.getCommission()));
        accountField.setValue("На счет: ");
        accountField.setText(Base64Util.format(newPayment.getQuantity()));
        commissionField.setValue((new StringBuffer()).append("Комисcия: ").append(Base64Util.format(newPayment.getCommission())).toString());
        commentField.setValue((new StringBuffer()).append("Комментарий:").append(newPayment.getComment()).toString());
        descriptionField.setValue((new StringBuffer()).append("Описание: ").append(Base64Util.defaultIfNull(newPayment.getReference(), "")).toString());
        dateField.setValue((new StringBuffer()).append("Дата: ").append(Base64Util.formatDateTime(newPayment.getCounterparty())).toString());
        Settings product;
        Image image;
        // The image is looked up by the payment's product name. If there is no match or no image,
        // the default icon is attached instead.
        if ((product = context.getProductList().findByName(newPayment.getAddress())) == null) {
            image = null;
        } else {
            image = context.getProductStore().loadImage(product.getIconName());
        }

        if (image != null) {
            imageField.setImage(image);
        } else {
            context.getIconNinth().attach(imageField);
        }

        // The product name is also the image row's caption.
        imageField.setValue(newPayment.getAddress());
        payment = newPayment;
        listener = newListener;
        refreshView();
        release();
        // Automatic performing happens only for a CREATED payment that is not kind 3001, and only
        // when the caller asks for it; the work runs on a new thread.
        if (payment.getType() == PaymentStatus.CREATED && autoPerform && payment.getKind() != 3001) {
            new ProcessPaymentThread(this).start();
        }

    }

    public final void onCommand(Command command, Object source) {
        // Answering yes goes back to the parent screen and answering no stays here; neither answer
        // matches the later command checks.
        if (command == GameCanvas.yesCommand && source == unperformedAlert) {
            parentScreen.release();
        }

        if (command == GameCanvas.noCommand && source == unperformedAlert) {
            release();
        } else if (command == backCommand) {
            // A CREATED payment has not been performed yet, so leaving asks for confirmation
            // first.
            if (payment.getType() == PaymentStatus.CREATED) {
                canvas.setScreen(unperformedAlert);
            } else {
                parentScreen.release();
            }
        } else if (command == statusCommand) {
            // Status, perform and cancel each start their own thread, so the command handler
            // returns at once.
            new ProcessRefreshThread(this).start();
        } else if (command == performCommand) {
            new ProcessFinalThread(this).start();
        } else if (command == cancelCommand) {
            new ProcessSaveThread(this).start();
        }

    }

    /**
     * The updater's cancel comes first; the status is set to CANCELLED and saved only if that call
     * returns normally. Server errors and storage errors get separate messages, and clearStatus
     * runs in every case.
     */
    protected final void cancelPayment(Payment target) {
        try {
            context.setStatus("Отмена платежа");
            context.getUpdater().cancelPayment(target);
            target.setType(PaymentStatus.CANCELLED);
            context.getPaymentManager().add(target);
            if (listener != null) {
                listener.onCommand(statusChangedCommand, target.getType());
            }

            refreshView();
            release();
        } catch (ApiException e) {
            context.loadData("Server process error", (new StringBuffer()).append("Ошибка отмены транзакции ").append(e.getMessage()).toString(), null, this);
        } catch (AppException e) {
            context.loadData("Store error", (new StringBuffer()).append("Ошибка сохранения транзакции ").append(e.getMessage()).toString(), null, this);
        } finally {
            context.clearStatus();
        }

    }

    /**
     * Redraws the status-dependent rows from the current payment and rebuilds the command set.
     * CREATED offers back, perform and cancel; IN_PROCESS and UNKNOWN, or a CONFIRMED kind 3001
     * payment, offer status and back; any other status offers back alone.
     */
    private void refreshView() {
        statusField.setText(payment.getType().getLabel());
        HistoryScreen.iconFor(payment.getType(), context).attach(statusField);
        descriptionField.setValue((new StringBuffer()).append("Описание: ").append(Base64Util.defaultIfNull(payment.getReference(), "")).toString());
        // For kind 3001 the code and serial rows set in show are left as they are.
        if (payment.getKind() != 3001) {
            codeField.setValue("Номер: ");
            codeField.setText(payment.getAccountNumber());
            serialField.setValue("");
            serialField.setText("");
        }

        String items = "";

        for(int index = 0; index < payment.getTags().length; ++index) {
            items = (new StringBuffer()).append(items).append(payment.getTags()[index]).append("\n").toString();
        }

        itemsField.setValue(items);
        // The listener is told the status on every refresh, including those after perform, cancel
        // and status requests.
        if (listener != null) {
            listener.onCommand(statusChangedCommand, payment.getType());
        }

        commands.removeAllElements();
        if (payment.getType() == PaymentStatus.CREATED) {
            addCommand(backCommand);
            addCommand(performCommand);
            addCommand(cancelCommand);
            return;
        } else if (PaymentStatus.contains(payment.getType(), new PaymentStatus[]{
            PaymentStatus.IN_PROCESS, PaymentStatus.UNKNOWN})) {
            addCommand(statusCommand);
        } else if (payment.getType() == PaymentStatus.CONFIRMED && payment.getKind() == 3001) {
            addCommand(statusCommand);
        }

        addCommand(backCommand);
    }

    /**
     * Gives other classes in the package access to the private payment field.
     */
    static Payment getPayment(SaleConfirmScreen screen) {
        return screen.payment;
    }

    /**
     * Passes target to the updater, saves it through the payment manager, tells the listener its
     * status, then refreshes the view. The listener is notified once more inside refreshView.
     */
    static void performPayment(SaleConfirmScreen screen, Payment target) {
        try {
            screen.context.setStatus("Проведение платежа");
            screen.context.getUpdater().performPayment(target);
            screen.context.getPaymentManager().add(target);
            if (screen.listener != null) {
                screen.listener.onCommand(statusChangedCommand, target.getType());
            }

            screen.refreshView();
            screen.release();
        } catch (ApiException e) {
            screen.context.loadData("Server process error", (new StringBuffer()).append("Ошибка проведения транзакции ").append(e.getMessage()).toString(), null, screen);
        } catch (AppException e) {
            screen.canvas.showProgress(-1, null);
            screen.context.loadData("Store error", (new StringBuffer()).append("Ошибка сохранения транзакции ").append(e.getMessage()).toString(), null, screen);
        } finally {
            screen.context.clearStatus();
        }

    }

    /**
     * setStatus runs before the try block, and the finally block clears it even after the early
     * return. Unlike perform and cancel, errors here pass the parent screen rather than this
     * screen to loadData.
     */
    static void refreshStatus(SaleConfirmScreen screen) {
        screen.context.setStatus("Запрос статуса платежа");

        try {
            screen.context.getUpdater().requestStatus(screen.payment);
            screen.context.getPaymentManager().add(screen.payment);
            screen.refreshView();
            screen.release();
            return;
        } catch (ApiException e) {
            screen.context.loadData("Запрос статуса", e.getMessage(), null, screen.parentScreen);
        } catch (AppException e) {
            screen.context.loadData("Сохранение", e.getMessage(), null, screen.parentScreen);
        } finally {
            screen.context.clearStatus();
        }

    }
}
