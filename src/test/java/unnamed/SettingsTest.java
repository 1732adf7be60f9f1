/*
 * Changes the user's credentials and the application settings after one payment made in
 * logInAndPay, and checks both the screens and what was stored. Tests run in name order and build
 * on each other. a_ leaves the server's users untouched. b_ replaces kassir/1111 with anna/2222
 * and logs in again, and c_ edits settings in that new session.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Collections;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Changing the credentials and the settings, after one payment. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    static final String CREDENTIALS = "Изменить учетные данные";

    @BeforeClass
    public static void logInAndPay() throws Exception {
        start();
        registerAndLogIn();
        waitFor("Платежи");
        pay("501234567");
    }

    /**
     * Fills the credential form with the current password under test, new login anna and new
     * password 2222, then saves; the first assert pins the starting state, with the stored login
     * prefilled.
     */
    static void credentials(String password) throws InterruptedException {
        open(CREDENTIALS);
        assertEquals("Логин:\nkassir\nПароль:\n\nНовый логин:\n\nНовый пароль:\n\n", text(screen()));
        focus("Пароль:");
        keys(password);
        focus("Новый логин:");
        type("anna");
        focus("Новый пароль:");
        keys("2222");
        command("Сохранить");
    }

    /**
     * Counts the records in the codes store; with false for createIfNecessary, MIDP throws if the
     * store does not exist.
     */
    static int payments() throws Exception {
        return RecordStore.openRecordStore("codes", false).getNumRecords();
    }

    /**
     * Moves within the focused item by pressing the canvas's RIGHT key the given number of times.
     */
    static void right(String label, int steps) {
        focus(label);
        press(canvas.getKeyCode(Canvas.RIGHT), steps);
    }

    /** Waits for the answer of the change on the dialog that bears the form's title. */
    static void answered(String text) throws InterruptedException {
        // Up to 100 checks 50 ms apart; if the wait runs out, the assert that follows reports the
        // text actually shown.
        for (int i = 0; i < 100 && !text(waitFor(CREDENTIALS)).equals(text); i++) {
            Thread.sleep(50);
        }
        assertEquals(text, text(screen()));
        answer("ОК");
    }

    @Test
    public void a_wrongPasswordShowsTheServersError() throws Exception {
        credentials("9999");
        // The text matches PaymentServer.checkUser's failure, and the form afterwards keeps
        // everything typed.
        answered("Неверный логин или пароль\n");
        assertEquals("Логин:\nkassir\nПароль:\n9999\nНовый логин:\nanna\nНовый пароль:\n2222\n", text(waitFor(CREDENTIALS)));
        // The server's user map still holds only the original pair.
        assertEquals(Collections.singletonMap("kassir", "1111"), server.users);
        command("Назад");
        waitFor("Платежи");
    }

    @Test
    public void b_changeCredentials() throws Exception {
        credentials("1111");
        answered("Учетные данные изменены\n");
        waitFor("Платежи");
        // The old login is removed, not kept alongside, so the map has exactly one entry.
        assertEquals(Collections.singletonMap("anna", "2222"), server.users);
        assertEquals("anna", new AppSettings().getLogin());
        // Назад from the menu leads to the login screen, whose items 1 and 2 must now hold the new
        // login and an empty password.
        command("Назад");
        waitFor("Вход в систему");
        assertEquals("anna", ((EditField) items(screen()).elementAt(1)).getText());
        assertEquals("", ((EditField) items(screen()).elementAt(2)).getText());
        focus("Пароль:");
        keys("2222");
        command("Войти");
        waitFor("Платежи");
    }

    /**
     * The next transaction number 2 follows from the one payment made in setup.
     */
    @Test
    public void c_settingsAreShownAndSaved() throws Exception {
        open("Настройки");
        assertEquals("Записей в истории:\n20\nШрифт приложения (необходима перезагрузка):\nID терминала:\nT1\n"
            + "Следующий номер транзакции:\n2\nПлатформа:\n" + System.getProperty("microedition.platform")
            + "\nСохранять историю транзакций\n", text(screen()));
        // These edits leave a count the form rejects; saving must show the error dialog and then
        // return to the form.
        right("Записей в истории:", 2);
        press(-6, 2);
        command("Сохранить");
        assertEquals("Неверное число записей в истории\n", text(waitFor("Ошибка сохранения данных")));
        answer("ОК");
        waitFor("Настройки");
        keys("5");
        // Two steps right on the font choice store style 2, and one step on the check box turns
        // history storage off, as the reloads below confirm.
        right("Шрифт приложения (необходима перезагрузка):", 2);
        right("Сохранять историю транзакций", 1);
        command("Сохранить");
        waitFor("Платежи");
        AppSettings saved = new AppSettings();
        assertEquals(5, saved.getHistoryItemCount());
        assertEquals(2, saved.getImportantFieldsStyle());
        assertFalse(saved.isStoreTransHistory());
        // Switching history off leaves no records in codes, although setup made a payment.
        assertEquals(0, payments());
        assertTrue(text(open("Настройки")).startsWith("Записей в истории:\n5\n"));
    }
}
