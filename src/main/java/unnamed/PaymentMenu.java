/*
 * Builds and runs the main payment menu: a list of history, product, report and fixed entries that
 * is rebuilt from the product list each time the menu is shown. onItemSelected dispatches first on
 * item identity for the fixed entries, then on the item type byte: 3 for products, 4 for
 * ReportForm entries and 5 for ReportScreen entries. Each target goes to a child screen created
 * once in the constructor. Each show also scans the stored payments for one still CREATED and
 * offers to resume it, until the user declines once. updateProducts clears and reloads the product
 * configuration and rebuilds the list on both sides of the load.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class PaymentMenu extends ItemListScreen {
    private final Item updateProductsItem;
    private final Item historyItem;
    private final Item changeCredentialsItem;
    private final Item aboutItem;
    private final Item settingsItem;
    private final Item exitItem;
    /**
     * Fixed slices that buildMenu copies into every rebuilt list, so these items keep the same
     * identity for the checks in onItemSelected.
     */
    private final Item[] historyItems;
    private final Item[] menuItems;
    private final Command backCommand;
    private final Command infoCommand;
    private final StoreController app;
    private final HistoryScreen historyScreen;
    private final SettingsForm settingsScreen;
    private PaymentDataScreen paymentScreen;
    private final TransactionStore credentialsForm;
    private final SaleConfirmScreen paymentForm;
    private final ReportForm reportForm;
    private final ReportScreen reportScreen;
    /**
     * True from construction until the user answers no on unfinishedAlert; after that, release
     * stops scanning for CREATED payments.
     */
    private boolean checkUnfinished;
    private MenuScreen exitConfirm;
    private final MenuScreen unfinishedAlert;
    /**
     * The first CREATED payment found by release, handed to paymentForm.show when the user answers
     * yes.
     */
    private Payment unfinishedPayment;

    public PaymentMenu(StoreController storeController, MenuScreen parentScreen) {
        super("\u041f\u043b\u0430\u0442\u0435\u0436\u0438", storeController.getMidletHost(), parentScreen);
        backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 1);
        infoCommand = new Command("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f", Command.SCREEN, 2);
        paymentScreen = null;
        // Built once and reused for every CREATED payment found, unlike exitConfirm, which is
        // rebuilt on each exit request.
        unfinishedAlert = canvas.createConfirmDialog("\u041d\u0435\u043f\u0440\u043e\u0432\u0435\u0434\u0435\u043d\u043d\u0430\u044f \u0442\u0440\u0430\u043d\u0437\u0430\u043a\u0446\u0438\u044f",
                "\u041d\u0430\u0439\u0434\u0435\u043d\u0430 \u0442\u0440\u0430\u043d\u0437\u0430\u043a\u0446\u0438\u044f, \u043f\u0440\u043e\u0432\u0435\u0434\u0435\u043d\u0438\u0435 \u043a\u043e\u0442\u043e\u0440\u043e\u0439  \u043d\u0435 \u0437\u0430\u043a\u043e\u043d\u0447\u0435\u043d\u043e. \u041f\u0435\u0440\u0435\u0439\u0442\u0438 \u043a \u043F\u0440\u043E\u0432\u0435\u0434\u0435\u043d\u0438\u044e?", this);
        app = storeController;
        // Fixed entries use type 1, which matches none of the type branches, so they are handled
        // only by the identity checks in onItemSelected.
        updateProductsItem = new Item((byte) 1, "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u043f\u0440\u043e\u0434\u0443\u043a\u0442\u044b", storeController.getIconNinth(), null);
        historyItem = new Item((byte) 1, "\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u043f\u043b\u0430\u0442\u0435\u0436\u0435\u0439", storeController.getIconSixth(), null);
        changeCredentialsItem = new Item((byte) 1, "\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u0443\u0447\u0435\u0442\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435", storeController.getIconEighth(), null);
        aboutItem = new Item((byte) 1, "\u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435...", storeController.getIconFirst(), null);
        settingsItem = new Item((byte) 1, "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043A\u0438", storeController.getIconEighth(), null);
        exitItem = new Item((byte) 1, "\u0412\u044B\u0445\u043E\u0434", storeController.getIconNinth(), null);
        historyItems = new Item[] { historyItem };
        menuItems = new Item[] { settingsItem, aboutItem, changeCredentialsItem, updateProductsItem, exitItem };
        historyScreen = new HistoryScreen(app, this);
        settingsScreen = new SettingsForm(storeController, this);
        credentialsForm = new TransactionStore(storeController, this);
        paymentForm = new SaleConfirmScreen(storeController, this);
        reportForm = new ReportForm(storeController, this);
        reportScreen = new ReportScreen(storeController, this);
        checkUnfinished = true;
        addCommand(backCommand);
        addCommand(infoCommand);
        // Until release calls buildMenu, the list holds only these fixed entries.
        setItems(menuItems);
    }

    /**
     * Shows the menu, then rebuilds it from the current product list, then looks for an unfinished
     * payment. Only the first CREATED payment is offered and the loop stops there. An AppException
     * from the payment manager shows its message with parentScreen as the screen.
     */
    public final void release() {
        super.release();
        buildMenu();
        try {
            if (checkUnfinished) {
                for (short i = 0; i < app.getPaymentManager().getCount(); ++i) {
                    final Payment element;
                    if ((element = app.getPaymentManager().get(i)).getType() == PaymentStatus.CREATED) {
                        unfinishedPayment = element;
                        canvas.setScreen(unfinishedAlert);
                        break;
                    }
                }
            }
        } catch (AppException ex) {
            app.loadData("Load transactions ", ex.getMessage(), null, parentScreen);
        }
    }

    public final void onCommand(final Command command, final Object o) {
        // The superclass handler runs first for every command, before the branches below.
        super.onCommand(command, o);
        if (command == backCommand) {
            app.getUpdater().clearSession();
            parentScreen.release();
        } else if (command == infoCommand) {
            final Item selectedItem;
            // Both paths end in a message: non-product items get one text and products get
            // another, and neither opens a detail screen.
            if ((selectedItem = super.getSelectedItem()).getType() != 3) {
                app.loadData("\u041f\u0440\u043e\u0441\u043c\u043e\u0442\u0440 \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438", "\u041F\u0440\u043E\u0441\u043C\u043E\u0442\u0440 \u0438\u043D\u0444\u043E\u0440\u043C\u0430\u0446\u0438\u0438 \u0434\u043E\u0441\u0442\u0443\u043F\u0435\u043D \u0442\u043E\u043B\u044C\u043A\u043E \u0434\u043B\u044F \u043F\u0440\u043E\u0434\u0443\u043A\u0442\u043E\u0432", null, this);
                return;
            }
            app.loadData("\u041f\u0440\u043E\u0441\u043C\u043E\u0442\u0440 \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438", "\u041D\u0435\u0434\u043E\u0441\u0442\u0443\u043F\u043D\u043E", null, this);
        } else {
            // Yes on the unfinished-payment dialog opens the payment form and returns without
            // showing the menu again.
            if (command == GameCanvas.yesCommand && o == unfinishedAlert) {
                paymentForm.show(unfinishedPayment, null, false);
                return;
            }
            if (command == GameCanvas.noCommand && o == unfinishedAlert) {
                // No turns off the scan, so the release below shows the menu without offering the
                // same payment again.
                checkUnfinished = false;
            } else {
                // Commands from any other source, apart from the exit dialog, need no more
                // handling here.
                if (o != exitConfirm) {
                    return;
                }
                if (command == GameCanvas.yesCommand) {
                    app.getMidletHost().exit();
                    return;
                }
            }
            // Reached after no on the unfinished-payment dialog or any non-yes reply to the exit
            // dialog, and shows the menu again.
            this.release();
        }
    }

    @Override
    protected final void onItemSelected(final Item item) {
        if (item == updateProductsItem) {
            // Product loading runs on its own thread rather than in this callback.
            new DataLoaderThread(this).start();
        } else if (item == historyItem) {
            historyScreen.open();
        } else if (item == settingsItem) {
            settingsScreen.refreshFields();
        } else if (item == changeCredentialsItem) {
            credentialsForm.open();
        } else if (item == aboutItem) {
            app.loadData("About...", PaymentList.describeVersion(getCanvas().getMidlet()), "/i/favico.png", this);
        } else if (item == exitItem) {
            this.exitConfirm = this.canvas.createConfirmDialog("\u0412\u044B\u0445\u043E\u0434", "\u0417\u0430\u043A\u0440\u044b\u0442\u044C \u043F\u0440\u043E\u0433\u0440\u0430\u043C\u043C\u0443?", this);
            this.canvas.setScreen(this.exitConfirm);
        } else if (item.getType() == 3) {
            // Drops any earlier PaymentDataScreen and collects garbage before building a new one, to
            // free its memory first.
            paymentScreen = null;
            System.gc();
            // Products of type 3001 (card sales) do not open a PaymentDataScreen; only a message is
            // shown for them.
            if (((Settings) item.getPayload()).getProductType() != 3001) {
                try {
                    paymentScreen = new PaymentDataScreen(app, this, (Settings) item.getPayload());
                } catch (AppException ex) {
                    paymentScreen = null;
                    return;
                }
                paymentScreen.selectService((Settings) item.getPayload());
            } else {
                app.loadData("\u041F\u0440\u043E\u0434\u0430\u0436\u0430 \u043A\u0430\u0440\u0442\u043E\u0447\u0435\u043A", "\u041F\u0440\u043E\u0434\u0430\u0436\u0430 \u043A\u0430\u0440\u0442\u043E\u0447\u0435\u043A \u043D\u0435 \u043F\u043E\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044F", null, this);
            }
            // The PaymentDataScreen is not kept after the service is selected; the menu holds no
            // reference to it.
            paymentScreen = null;
            System.gc();
        } else if (item.getType() == 4) {
            // The payload is the Integer index that buildMenu stored for this report entry.
            reportForm.open((Integer) item.getPayload());
        } else if (item.getType() == 5) {
            reportScreen.open((Integer) item.getPayload());
        }
    }

    private void buildMenu() {
        final ProductList productList;
        // There is one slot per product in the product list, and every slot is filled in the loop.
        final Item[] productItems = new Item[(productList = this.app.getProductList()).getCount()];
        for (int i = 0; i < productList.getCount(); ++i) {
            final Settings product = productList.getProduct(i);
            final Image icon;
            // The product icon is looked up by icon name; if none is found, the default icon from
            // getIconNinth() is used.
            if ((icon = this.app.getProductStore().loadImage(product.getIconName())) != null) {
                productItems[i] = new Item((byte)3, product.getOperatorName(), icon, product);
            }
            else {
                productItems[i] = new Item((byte)3, product.getOperatorName(), this.app.getIconNinth(), product);
            }
        }
        // One entry per report type, all of type 4 with the seventh icon.
        final Item[] reportFormItems = new Item[ReportForm.reportTypes.length];
        for (int i = 0; i < reportFormItems.length; ++i) {
            // Item type 4 routes to reportForm in onItemSelected; the payload is the position
            // in reportTypes.
            reportFormItems[i] = new Item((byte)4, ReportForm.reportTypes[i], this.app.getIconSeventh(), new Integer(i));
        }
        final Item[] reportScreenItems = new Item[ReportScreen.reportTitles.length];
        for (int i = 0; i < reportScreenItems.length; ++i) {
            // Item type 5 routes to reportScreen; the payload is the position in reportTitles.
            reportScreenItems[i] = new Item((byte)5, ReportScreen.reportTitles[i], this.app.getIconSeventh(), new Integer(i));
        }
        // history first, then products, both report lists and the fixed menu entries
        Item[] allItems;
        // Each copyInto call returns the next free index. Example: with 1 history item and 3
        // products, n is 1 after the history and 4 after the products. The screen-report entries
        // come before the form-report entries, and the array size counts every slice so the last
        // copy ends exactly at its end.
        int n = Item.copyInto(allItems = new Item[productItems.length + this.historyItems.length + this.menuItems.length + ReportForm.reportTypes.length + reportScreenItems.length], 0, this.historyItems);
        n = Item.copyInto(allItems, n, productItems, productItems.length);
        n = Item.copyInto(allItems, n, reportScreenItems);
        n = Item.copyInto(allItems, n, reportFormItems);
        Item.copyInto(allItems, n, this.menuItems);
        // Replaces the whole list, so items from the previous build are dropped.
        this.setItems(allItems);
    }

    public final TransactionStore getCredentialsForm() {
        return this.credentialsForm;
    }

    /**
     * Shows a status line, empties the product list and rebuilds the menu, so the products
     * disappear while loading. It then loads the configuration and rebuilds again with the new
     * products. A parse failure (ApiException) and a storage failure (AppException) each show
     * their own error title with mainMenu as the screen.
     */
    static void updateProducts(final PaymentMenu mainMenu) {
        mainMenu.app.setStatus("\u041E\u0431\u043D\u043E\u0432\u043B\u0435\u043D\u0438\u0435 \u043A\u043E\u043D\u0444\u0438\u0433\u0443\u0440\u0430\u0446\u0438\u0438");
        try {
            mainMenu.app.getProductList().clear(true);
            mainMenu.buildMenu();
            System.gc();
            // The second rebuild picks up whatever loadConfig(10) has changed.
            mainMenu.app.getUpdater().loadConfig(10);
            mainMenu.app.showProgress("\u041E\u0431\u043D\u043E\u0432\u043B\u0435\u043D\u0438\u0435 \u043F\u0440\u043E\u0434\u0443\u043A\u0442\u043E\u0432");
            mainMenu.buildMenu();
            // The success message appears only after both rebuilds and the load have finished
            // without an exception.
            mainMenu.app.loadData("", "\u041A\u043E\u043D\u0444\u0438\u0433\u0443\u0440\u0430\u0446\u0438\u044F \u043E\u0431\u043D\u043E\u0432\u043B\u0435\u043D\u0430", null, mainMenu);
        } catch (ApiException parseEx) {
            mainMenu.app.loadData("\u041E\u0448\u0438\u0431\u043A\u0430 \u0440\u0430\u0437\u0431\u043E\u0440\u0430 \u043F\u0440\u043E\u0434\u0443\u043A\u0442\u043E\u0432", parseEx.getMessage(), null, mainMenu);
        } catch (AppException ex) {
            mainMenu.app.loadData("\u041E\u0448\u0438\u0431\u043A\u0430 \u0437\u0430\u043F\u0438\u0441\u0438 \u043F\u0440\u043E\u0434\u0443\u043A\u0442\u043E\u0432", ex.getMessage(), null, mainMenu);
        }
    }
}
