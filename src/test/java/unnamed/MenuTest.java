/*
 * Checks the main payments menu of a registered, logged-in terminal, starting from a kept payment
 * that was created but never performed. The setup saves that payment through RecordCodec before
 * logging in, so the first screen a sees is the offer to perform it. The tests run in name order
 * on one session: a stores the payments screen in menu for b to e, f goes back to the login screen
 * and closes the session, g clears memory from there, and h closes the application.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static StoreController app;
    private static MenuScreen menu;

    /** The history kept on the phone holds a payment an earlier run created but did not perform. */
    @BeforeClass
    public static void logInWithAnUnfinishedPaymentKept() throws Exception {
        start();
        app = StartTest.app();
        // Serial 1001 and account 0501234567 are what test a looks for on the payment's card.
        Payment p = new Payment();
        p.setSerial(1001);
        p.setAddress("Мобильная связь");
        p.setAccountNumber("0501234567");
        p.setQuantity(10000);
        p.setCounterparty(new Account());
        // Saved before registerAndLogIn, so the payment is already kept when the login happens.
        new RecordCodec(null).save(p);
        registerAndLogIn();
    }

    /**
     * Selects a menu row, asks for its information, checks the dialog text, and checks that the
     * same menu object comes back after OK.
     */
    private static void info(int row, String message) throws InterruptedException {
        menu.selectItem((FormItem) items(menu).elementAt(row));
        command("Информация");
        assertTrue(text(waitFor("Просмотр информации")).contains(message));
        answer("ОК");
        assertSame(menu, waitFor("Платежи"));
    }

    @Test
    public void a_unfinishedPaymentIsOfferedAndOpensItsCard() throws Exception {
        assertTrue(text(waitFor("Непроведенная транзакция")).contains("Перейти к проведению?"));
        answer("Да");
        String card = text(waitFor("Продажа подтверждена"));
        assertTrue(card, card.contains("Номер: \n0501234567\n") && card.contains("Транзакция: 1001"));
        command(screen(), "Провести");
        // Going back from the card and confirming brings the same offer again; declining it
        // reaches the payments menu, which is kept in menu for the later tests.
        command("Назад");
        answer("Да");
        assertTrue(text(waitFor("Непроведенная транзакция")).contains("Перейти к проведению?"));
        answer("Нет");
        menu = waitFor("Платежи");
    }

    @Test
    public void b_menuListsTheEntriesAndProductsWithTheirIcons() {
        assertEquals("История платежей\nМобильная связь\nДомашний телефон\nИнтернет\nКоммунальные услуги\n"
            + "Карта пополнения\nОтчёт за смену\nИнкассация\nПродажи за период\nДетальные продажи\nФинансовый отчет\n"
            + "Настройки\nО программе...\nИзменить учетные данные\nОбновить продукты\nВыход\n", text(menu));
        // Icon names for rows 1 to 5, the products after the history row; both phone products use
        // the same icon.
        String[] icons = {"mobile", "phone", "internet", "phone", "card"};
        for (int i = 0; i < icons.length; i++) {
            assertNotNull(app.getProductStore().loadImage(icons[i]));
            // Each load returns the same image object, and that object is what the row holds.
            assertSame(icons[i], app.getProductStore().loadImage(icons[i]), field(items(menu).elementAt(i + 1), "image"));
        }
    }

    @Test
    public void c_informationIsOnlyForProducts() throws Exception {
        // Row 11 is Настройки, which is not a product; row 1 is a product that has no information.
        info(11, "Просмотр информации доступен только для продуктов");
        info(1, "Недоступно");
    }

    @Test
    public void d_aboutShowsTheVersion() throws Exception {
        choose("О программе...");
        assertTrue(text(waitFor("About...")).contains("Система мобильных платежей 1.0.9"));
        answer("ОК");
        assertSame(menu, waitFor("Платежи"));
    }

    @Test
    public void e_exitFromTheMenuAsksFirst() throws Exception {
        choose("Выход");
        assertTrue(text(waitFor("Выход")).contains("Закрыть программу?"));
        answer("Нет");
        assertSame(menu, waitFor("Платежи"));
        // Declining the exit leaves the midlet running.
        assertFalse((Boolean) field(midlet, "destroyed"));
    }

    @Test
    public void f_backEndsTheSession() throws Exception {
        command("Назад");
        waitFor("Вход в систему");
        try {
            // A server call after going back must throw ApiException, which shows the session is
            // closed.
            app.getUpdater().loadDailyReport();
            fail("the session is still open");
        } catch (ApiException e) {
            assertEquals("Сессия не открыта, выполните вход в систему", e.getMessage());
        }
    }

    @Test
    public void g_clearMemoryEmptiesPaymentsAndRewritesTheStores() throws Exception {
        // Clearing memory empties the payments and codes but rewrites 5 products and 4 images, one
        // image fewer because both phone products share one, while registration, login and
        // metadata version survive in a freshly read AppSettings.
        command("Очистить память");
        settle();
        assertEquals(0, app.getPaymentManager().getCount());
        assertEquals(0, RecordStore.openRecordStore("codes", false).getNumRecords());
        assertEquals(5, RecordStore.openRecordStore("products", false).getNumRecords());
        assertEquals(4, RecordStore.openRecordStore("images", false).getNumRecords());
        AppSettings stored = new AppSettings();
        assertEquals("T1", stored.getImei());
        assertEquals("kassir", stored.getLogin());
        assertEquals(5, stored.getProductsMetadataVersion());
    }

    @Test
    public void h_closeFromTheLoginScreenDestroysTheMidlet() throws Exception {
        waitFor("Вход в систему");
        command("Закрыть");
        assertTrue(text(waitFor("Выход")).contains("Закрыть программу?"));
        answer("Да");
        assertTrue((Boolean) field(midlet, "destroyed"));
    }
}
