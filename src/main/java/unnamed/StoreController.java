/*
 * Builds the app's shared state from the host canvas and hands it to other parts. The constructor
 * opens the product list and product store, recreating their record stores if opening fails, then
 * loads nine icons and the server URL. Progress text goes to the host through setStatus,
 * showProgress and clearStatus. updateData creates the payment list if it does not exist yet,
 * seeds the id counter, and asks the server client to reload product or image configuration when
 * the stored versions are too old.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class StoreController {

    /**
     * Evaluated once at class load by building a canvas only to ask whether it supports pointer
     * events.
     */
    public static final boolean supportsPointer = new PointerCanvas().supportsPointerEvents();
    public static Command loginChangedCommand = new Command("Login data changed", Command.ITEM, 0);
    /**
     * Lets numeric fields open the full-screen editor. Nothing sets it, so it stays false.
     */
    public static boolean checkPassed;

    /**
     * Listeners called by fireCommand in the order they were registered.
     */
    private final Vector commandListeners = new Vector();

    private final AppSettings settings;
    private ProductList productList;
    private ProductStore productStore;

    private final ServerClient updater;

    private final GameCanvas midletHost;
    private PaymentList paymentManager;

    /**
     * Value handed out by nextId. updateData resets it to one past the largest payment time, or to
     * 1 when there are no payments.
     */
    private long idCounter;
    /**
     * -1 means no progress is shown. setStatus sets it to 0, and each showProgress call raises it
     * by one while it is not negative.
     */
    private int progressLevel = -1;
    /**
     * Joined before each showProgress message. It stays null until setStatus is first called.
     */
    private String statusPrefix;

    private final IconSprite iconFirst, iconSecond,
            iconThird, iconFourth, iconFifth, iconSixth, iconSeventh, iconEighth, iconNinth;

    private final String serverUrl;

    public StoreController(GameCanvas midletHost) {
        this.midletHost = midletHost;

        // Runs before settings exist, so the progress display starts at level 0 with this text as
        // its prefix.
        setStatus(PaymentList.describeVersion(midletHost.getMidlet()) + ", загрузка");
        settings = new AppSettings();

        showProgress("Загрузка продуктов");

        try {
            productList = new ProductList();
            productStore = new ProductStore();
        } catch (AppException ae) {
            productList = null;
            productStore = null;
            System.gc();

            // Zeroed versions are below the thresholds in updateData, so the next update reloads
            // products and images from the server.
            settings.setProductsMetadataVersion(0);
            settings.setImagesMetadataVersion(0);

            // Each store is deleted on its own, so a missing one does not keep the others.
            String[] stores = {"images", "products", "ptemplates"};
            for (int i = 0; i < stores.length; i++) {
                try {
                    RecordStore.deleteRecordStore(stores[i]);
                } catch (RecordStoreException ex) {
                    System.out.println(ex.getMessage());
                }
            }

            // A second failure here propagates out of the constructor.
            productList = new ProductList();
            productStore = new ProductStore();
        }


        showProgress("Создание интерфейса");
        Image ims = GameCanvas.loadImage("/i/icons.png");

        // All nine sprites come from one strip image with identical arguments except the index.
        iconFirst = new IconSprite(ims, (short) 0, (short) 1, (short) 10, (short) 16, (short) 160);
        iconSecond = new IconSprite(ims, (short) 1, (short) 1, (short) 10, (short) 16, (short) 160);
        // the icon at index 2 is built but not kept
        new IconSprite(ims, (short) 2, (short) 1, (short) 10, (short) 16, (short) 160);
        iconThird = new IconSprite(ims, (short) 3, (short) 1, (short) 10, (short) 16, (short) 160);
        iconFourth = new IconSprite(ims, (short) 4, (short) 1, (short) 10, (short) 16, (short) 160);
        iconFifth = new IconSprite(ims, (short) 5, (short) 1, (short) 10, (short) 16, (short) 160);

        iconSixth = new IconSprite(ims, (short) 6, (short) 1, (short) 10, (short) 16, (short) 160);
        iconSeventh = new IconSprite(ims, (short) 7, (short) 1, (short) 10, (short) 16, (short) 160);
        iconEighth = new IconSprite(ims, (short) 8, (short) 1, (short) 10, (short) 16, (short) 160);
        iconNinth = new IconSprite(ims, (short) 9, (short) 1, (short) 10, (short) 16, (short) 160);

        // Read from the application descriptor; it is null when the property is not defined.
        serverUrl = midletHost.getMidlet().getAppProperty("Svr-URL");
        updater = new ServerClient(this);
    }

    public final void setStatus(String status) {
        this.statusPrefix = status;
        progressLevel = 0;
        midletHost.showProgress(progressLevel, status);
    }

    /**
     * Example: after setStatus("A"), showProgress("B") sends level 1 with "A : B". After
     * clearStatus the level stays -1.
     */
    public final void showProgress(String message) {
        if (progressLevel >= 0) {
            progressLevel++;
        }

        if (statusPrefix == null) {
            midletHost.showProgress(progressLevel, message);
        } else {
            midletHost.showProgress(progressLevel, statusPrefix + " : " + message);
        }
    }

    public final void clearStatus() {
        progressLevel = -1;
        midletHost.showProgress(progressLevel, null);
    }

    public final AppSettings getSettings() {
        return settings;
    }

    /**
     * Throws until updateData or loadPaymentManager has created the payment list.
     */
    public final PaymentList getPaymentManager() throws AppException {
        if (paymentManager == null) {
            throw new AppException("Платежи не инициализированны");
        }

        return paymentManager;
    }

    public final ProductList getProductList() {
        return productList;
    }

    public final ProductStore getProductStore() {
        return productStore;
    }

    public final void loadData(String title, String errorMessage, String image, MenuScreen returnTo) {
        // the image is loaded but the dialog is built without it
        GameCanvas.loadImage(image);
        midletHost.setScreen(midletHost.createDialog(title, errorMessage, returnTo));
    }

    public final void updateData(boolean skipTemplate) throws ApiException, AppException {
        if (paymentManager == null) {
            showProgress("Загрузка платежей");
            // skipTemplate has an effect only on the call that first creates the list.
            paymentManager = new PaymentList(settings, this, true, skipTemplate);
        }

        // Payments with times 100 and 250 give 251, so later ids are larger than every existing
        // payment time.
        idCounter = 1;
        for (short i = 0; i < paymentManager.getCount(); i++) {
            idCounter = Math.max(idCounter, paymentManager.get(i).getMillis() + 1);
        }

        setStatus("Обновление конфигурации");

        // Bit flags for the server client: 2 is set for products when their version is below 5,
        // and 8 for images when theirs is below 4. The matching local store is cleared first.
        int targets = 0;

        if (5 > settings.getProductsMetadataVersion()) {
            targets |= 2;
            productList.clear(true);
        }

        if (4 > settings.getImagesMetadataVersion()) {
            targets |= 8;
            productStore.clear(true);
        }

        // When both versions are current, targets stays 0 and no request is made.
        if (targets > 0) {
            updater.loadConfig(targets);
        }
    }

    public final void loadPaymentManager() throws AppException {
        if (paymentManager == null) {
            // Unlike updateData, this leaves the id counter and the configuration untouched.
            paymentManager = new PaymentList(settings, this, false, false);
        }
    }

    public final ServerClient getUpdater() {
        return updater;
    }

    public final GameCanvas getMidletHost() {
        return midletHost;
    }

    /**
     * The finally block returns the current value and then increments it. Synchronization stops
     * two callers from getting the same id.
     */
    public final synchronized long nextId() {
        try {
            return idCounter;
        } finally {
            idCounter++;
        }
    }

    public final long getIdCounter() {
        return idCounter;
    }

    public final void fireCommand(Command c) {
        for (int i = 0; i < commandListeners.size(); i++) {
            ((CommandListener) commandListeners.elementAt(i)).commandAction(c, null);
        }
    }

    public final void addCommandListener(CommandListener cl) {
        // contains compares with equals, so adding the same listener twice registers it once.
        if (!commandListeners.contains(cl)) {
            commandListeners.addElement(cl);
        }
    }

    public final IconSprite getIconFirst() {
        return iconFirst;
    }

    public final IconSprite getIconSecond() {
        return iconSecond;
    }

    public final IconSprite getIconThird() {
        return iconThird;
    }

    public final IconSprite getIconFourth() {
        return iconFourth;
    }

    public final IconSprite getIconFifth() {
        return iconFifth;
    }

    public final IconSprite getIconSixth() {
        return iconSixth;
    }

    public final IconSprite getIconSeventh() {
        return iconSeventh;
    }

    public final IconSprite getIconEighth() {
        return iconEighth;
    }

    public final IconSprite getIconNinth() {
        return iconNinth;
    }

    public final String getServerUrl() {
        return serverUrl;
    }
}
