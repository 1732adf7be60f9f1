/*
 * Logs in once and pays through the payments menu, checking what the forms refuse, what the server
 * records, and how a product update rebuilds the menu. The static, package-visible helpers also
 * serve PaymentCardTest: last reads the server's newest transaction, stopServer and
 * restartAfterError take the server down and bring it back on the same port, and payUnperformed
 * leaves a card on a payment that was recorded but not performed. The tests run in name order, and
 * each one ends back on the payments menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.PaymentServer.Tran;

/** Paying and updating the products; the pay helpers serve the card and history tests too. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentTest {

    @BeforeClass
    public static void logIn() throws Exception {
        start();
        registerAndLogIn();
        waitFor("Платежи");
    }

    static Tran last() {
        // Throws if the server has recorded no transactions yet.
        return server.transactions().get(server.transactions().size() - 1);
    }

    /**
     * Set by stopServer and read by restartAfterError, so a stop must come before each restart.
     */
    private static int port;

    static void stopServer() {
        port = server.getPort();
        server.stop();
    }

    /** Expects the error dialog of a request made while the stand-in was down; brings it back and closes the dialog. */
    static void restartAfterError(String title, String message) throws Exception {
        String error = text(waitFor(title));
        // The server is restarted before the message is checked, so a failed assertion does not
        // leave it down for the later tests.
        server.start(port);
        assertTrue(error, error.contains(message));
        answer("ОК");
    }

    /**
     * Pays while the stand-in goes down right after recording the payment: holding the card's number
     * row stops the submit thread in SaleConfirmScreen.show, after the reply and before the perform.
     * The perform fails and the card stays on the created payment.
     */
    static void payUnperformed(String product, String number, String amount) throws Exception {
        fill(product, number, amount);
        synchronized (field(field(screen(), "paymentProcessor"), "codeField")) {
            command("Оплатить");
            // The ServiceRunner thread is found by type among all live threads, and its stack
            // trace is polled until that frame appears; the server is stopped before the lock is
            // released, so the perform that follows fails.
            Thread runner = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ServiceRunner).findFirst().get();
            until(() -> Arrays.toString(runner.getStackTrace()).contains("SaleConfirmScreen.show"));
            stopServer();
        }
        restartAfterError("Server process error", "Ошибка проведения транзакции");
        assertTrue(text(waitFor("Продажа подтверждена")).contains("Создан"));
    }

    private static void refused(String title, String message) throws InterruptedException {
        // The server's transaction count is compared before and after, so a refusal must record
        // nothing.
        int recorded = server.transactions().size();
        command("Оплатить");
        assertTrue(text(waitFor(title)).contains(message));
        answer("ОК");
        waitFor("Данные платежа");
        assertEquals(recorded, server.transactions().size());
    }

    @Test
    public void a_paysAndPerforms() throws Exception {
        MenuScreen form = fill("Мобильная связь", "501234567", "100");
        // Row 0 of the payment form carries the product's icon.
        assertNotNull(((FormItem) items(form).elementAt(0)).image);
        assertTrue(text(form).contains("Сумма от клиента\n101 грн 50 коп"));
        form.selectItem((FormItem) items(form).lastElement());
        // "ok" in the last row is the comment, which the server records as "Ok".
        type("ok");
        command("Оплатить");
        assertTrue(text(settle()).contains("Проведен"));
        Tran t = last();
        // 100 грн is recorded as nominal 10000 and the 101.50 from the client as amount 10150,
        // both in kopecks.
        assertEquals(Arrays.asList(101, "(050)123-45-67", 10000L, 10150L, 1, "Ok", 3),
            Arrays.asList(t.pid, t.msisdn, t.nominal, t.amount, t.act, t.comment, t.state));
        String card = text(screen());
        assertTrue(card, card.contains("Чек N " + t.id) && card.contains("Итого: 101.50 грн"));
        command("Назад");
        waitFor("Платежи");
        choose("История платежей");
        assertEquals("(050)123-45-67", ((FormItem) items(waitFor("История платежей")).elementAt(0)).value);
        command("Назад");
        waitFor("Платежи");
    }

    @Test
    public void b_formRefusesBadInput() throws Exception {
        choose("Интернет");
        waitFor("Данные платежа");
        // An empty number is refused first; then a 1 in the amount row gives 0 грн 98 коп on the
        // account, below the 1 грн minimum.
        refused("Bad number", "Номер не может быть пустым");
        keys("1234567890");
        key(canvas.getKeyCode(Canvas.DOWN));
        keys("1");
        assertTrue(text(screen()).contains("Сумма на счет\n0 грн 98 коп"));
        refused("Bad amount", "не менее 1 грн");
        command("Назад");
        waitFor("Платежи");

        // Four digits leave the phone mask incomplete; once it is completed, 99999 in the amount
        // row exceeds the amount on the account.
        fill("Мобильная связь", "5012", "");
        refused("Bad number", "Номер заполнен не полностью");
        screen().selectItem((FormItem) items(screen()).elementAt(2));
        keys("34567");
        key(canvas.getKeyCode(Canvas.DOWN));
        keys("99999");
        refused("Bad amount", "больше суммы на счет");
        command("Назад");
        waitFor("Платежи");
    }

    @Test
    public void d_forbiddenAndCardProducts() throws Exception {
        // The server forbids this product, and after going back the menu no longer lists it.
        fill("Коммунальные услуги", "12345678", "5");
        command("Оплатить");
        assertTrue(text(waitFor("Server error")).contains("Продажа продукта запрещена"));
        answer("ОК");
        waitFor("Данные платежа");
        command("Назад");
        assertFalse(text(waitFor("Платежи")).contains("Коммунальные услуги"));

        // Card products are refused on the phone, with no payment form.
        choose("Карта пополнения");
        assertTrue(text(waitFor("Продажа карточек")).contains("Продажа карточек не поддерживается"));
        answer("ОК");
        waitFor("Платежи");
    }

    @Test
    public void e_updateProductsRebuildsMenu() throws Exception {
        choose("Обновить продукты");
        // The update's dialog has an empty title.
        assertTrue(text(waitFor("")).contains("Конфигурация обновлена"));
        answer("ОК");
        String menu = text(waitFor("Платежи"));
        assertTrue(menu, menu.contains("Интернет\nКоммунальные услуги\nКарта пополнения\n"));
        // After the rebuild, rows 1 to 5 of the private items2 array each have an icon, including
        // the product removed in d.
        Item[] rows = (Item[]) field(screen(), "items2");
        for (int i = 1; i <= 5; i++) {
            assertNotNull(rows[i].getLabel(), rows[i].getIcon());
        }
    }
}
