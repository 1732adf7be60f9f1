/*
 * Starts the MIDlet while the server offers version 1.0.10 and checks start-up behaviour. It
 * covers the update offer, no offer for the same or an older version, rebuilding a damaged product
 * store, and an error when the version check cannot reach the server. Texts passed to Message
 * listeners are collected in requests. Tests run in name order, and d_ stops the server, so it
 * must come last.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import midp.PaysMEmidlet;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * StringBuffer is synchronized; a_ polls it because the text may arrive after the login screen
     * is up.
     */
    private static final StringBuffer requests = new StringBuffer();

    @BeforeClass
    public static void startWithNewerVersionOffered() throws Exception {
        Message.addListener((level, title, text, e) -> requests.append(text));
        start("1.0.10");
    }

    /**
     * Waits for the login screen and returns the controller behind it.
     */
    static StoreController app() throws InterruptedException {
        return LoginScreen.getApp((LoginScreen) waitFor("Вход в систему"));
    }

    @Test
    public void a_newerVersionOffersUpdateThenShowsLogin() throws Exception {
        // The dialog names both the offered 1.0.10 and the installed 1.0.9.
        assertTrue(text(waitFor("Доступна новая версия")).contains("1.0.10. Ваша версия 1.0.9"));
        answer("Да");
        assertEquals("\n\nИмя пользователя:\n\nПароль:\n\n\nВойти\nID терминала:\n\n", text(waitFor("Вход в систему")));
        // The first login item is the logo, and its image field must be set.
        assertNotNull(field(items(screen()).elementAt(0), "image"));
        // Up to 50 checks 20 ms apart for the first message, which must end with the descriptor's
        // path.
        for (int i = 0; i < 50 && requests.length() == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(requests.toString(), requests.toString().endsWith("/PaysME.jad"));
    }

    @Test
    public void b_sameOrOlderVersionOffersNothing() throws Exception {
        // 1.0.9 equals the installed version and 0.9.9 is older, so neither may bring up the
        // offer; the version string labels a failing assert.
        for (String version : new String[] {"1.0.9", "0.9.9"}) {
            server.offeredVersion = version;
            ((PaysMEmidlet) midlet).startApp();
            settle();
            assertEquals(version, "Вход в систему", screen().getTitle());
        }
    }

    @Test
    public void c_damagedProductStoreIsRebuiltAndConfigurationRequestedAgain() throws Exception {
        registerAndLogIn();
        waitFor("Платежи");
        RecordStore products = RecordStore.openRecordStore("products", false);
        // Appends a one-byte record that is not a valid product, which damages the store.
        products.addRecord(new byte[] {99}, 0, 1);
        products.closeRecordStore();
        // a restart finds every store closed (the emulator shares one open flag per store)
        RecordStore.openRecordStore("images", false).closeRecordStore();

        ((PaysMEmidlet) midlet).startApp();
        StoreController app = app();
        // The login and the terminal id survive the restart; only the products and icons are
        // dropped.
        assertTrue(text(screen()).contains("Имя пользователя:\nkassir\n"));
        assertTrue(text(screen()).endsWith("ID терминала:\nT1\n"));
        // The damaged store comes back empty, and the icon is gone with it.
        assertEquals(0, app.getProductList().getCount());
        assertNull(app.getProductStore().loadImage("mobile"));
        assertEquals(0, RecordStore.openRecordStore("products", false).getNumRecords());
        // Item 2 is the password field.
        screen().selectItem((FormItem) items(screen()).elementAt(2));
        type("1111");
        command("Войти");
        String menu = text(waitFor("Платежи"));
        // Configuration is fetched again on this login, so the product is listed once more.
        assertTrue(menu, menu.contains("Мобильная связь"));

        // damaged again, with no icon store at all: the product store is still rebuilt
        products = RecordStore.openRecordStore("products", false);
        products.addRecord(new byte[] {99}, 0, 1);
        products.closeRecordStore();
        RecordStore.openRecordStore("images", false).closeRecordStore();
        // MIDP refuses to delete an open record store, hence the close just before.
        RecordStore.deleteRecordStore("images");
        ((PaysMEmidlet) midlet).startApp();
        assertEquals(0, app().getProductList().getCount());
        assertEquals(0, RecordStore.openRecordStore("products", false).getNumRecords());
    }

    @Test
    public void d_unreachableDescriptorIsReportedThenLoginShown() throws Exception {
        server.stop();
        ((PaysMEmidlet) midlet).startApp();
        assertTrue(text(waitFor("Ошибка проверки версии")).contains("Ошибка проверки версии приложения"));
        answer("ОК");
        waitFor("Вход в систему");
    }
}
