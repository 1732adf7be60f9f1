/*
 * Walks an unregistered terminal through a refused login, registration with an authorization code,
 * a wrong password, loading history from the server, and exit, checking each dialog by its text.
 * The tests run in name order on one application session: b registers the terminal that c and d
 * log in with, and d leaves the payments menu that e exits from. settings is the application's
 * live AppSettings object, so the tests read and change registration and history options directly.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.PaymentServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
    private static LoginScreen login;
    private static AppSettings settings;

    @BeforeClass
    public static void startUnregistered() throws Exception {
        start();
        login = (LoginScreen) waitFor("Вход в систему");
        settings = LoginScreen.getApp(login).getSettings();
    }

    /** Picks "Войти" and waits for the dialog it ends with (titled like the login screen itself). */
    private static String logInDialog() throws InterruptedException {
        command("Войти");
        settle();
        // The dialog is recognized by identity, not by title, because it has the same title as the
        // login screen.
        assertNotSame(login, screen());
        return text(screen());
    }

    @Test
    public void a_unregisteredTerminalCannotLogIn() throws Exception {
        assertTrue(logInDialog().contains("Приложение не зарегистрировано"));
        answer("ОК");
        assertSame(login, screen());
    }

    @Test
    public void b_registrationTakesEightDigitsOfTheIssuedCode() throws Exception {
        command("Авторизировать");
        waitFor("Код авторизации");
        // Seven digits are refused without leaving the code form; an eighth digit, 9, makes a
        // wrong code, which is reported, and no IMEI is stored.
        type("1234567");
        command("Авторизировать");
        settle();
        assertEquals("Код авторизации", screen().getTitle());

        key('9');
        command("Авторизировать");
        assertTrue(text(waitFor("Регистрация")).contains("Неверный код регистрации"));
        answer("ОК");
        assertFalse(settings.hasImei());

        command("Авторизировать");
        waitFor("Код авторизации");
        // The left soft key erases the 9, and 8 completes the code that the server accepts, which
        // registers terminal T1 with an 8-byte private key.
        key(-6);
        key('8');
        command("Авторизировать");
        assertTrue(text(waitFor("Регистрация")).contains("Приложение успешно зарегистрировано. T1"));
        answer("ОК");
        assertTrue(text(waitFor("Вход в систему")).endsWith("ID терминала:\nT1\n"));
        assertEquals(8, settings.getPrivateKey().length);
    }

    @Test
    public void c_wrongPasswordShowsTheServersError() throws Exception {
        login.selectItem((FormItem) items(login).elementAt(1));
        type("kassir");
        login.selectItem((FormItem) items(login).elementAt(2));
        type("1112");
        assertTrue(logInDialog().contains("Неверный логин или пароль"));
        answer("ОК");
        assertSame(login, screen());
    }

    @Test
    public void d_historyNotKeptOnThePhoneIsLoadedFromTheServerOnRequest() throws Exception {
        // With history not kept on the phone, the transaction put straight into the server's
        // private trans list is what the login offers to load.
        settings.setStoreTransHistory(false);
        PaymentServer.Tran t = new PaymentServer.Tran();
        t.id = 1001;
        t.term = settings.getImei();
        t.pid = 101;
        t.name = "Мобильная связь";
        t.msisdn = "0501234567";
        t.comment = "";
        t.nominal = 10000;
        t.amount = 10150;
        t.state = 3;
        t.date = new Date();
        ((List) field(server, "trans")).add(t);

        // Erases the last password digit and types 1, turning the wrong 1112 into 1111.
        key(-6);
        key('1');
        command("Войти");
        assertTrue(text(waitFor("Загрузка транзакций")).contains("Загрузить историю транзакций с сервера?"));
        answer("Да");
        waitFor("Платежи");
        choose("История платежей");
        // The history then holds only the server's transaction.
        assertEquals("0501234567\n", text(waitFor("История платежей")));
        command("Назад");
        open("Настройки");
        // Turns history keeping back on; afterwards exactly one payment is counted.
        SettingsTest.right("Сохранять историю транзакций", 1);
        command("Сохранить");
        waitFor("Платежи");
        assertEquals(1, SettingsTest.payments());
    }

    @Test
    public void e_exitFromTheMenuDestroysTheMidlet() throws Exception {
        choose("Выход");
        assertTrue(text(waitFor("Выход")).contains("Закрыть программу?"));
        answer("Да");
        // The midlet's private destroyed flag shows that confirming the exit destroyed it.
        assertTrue((Boolean) field(midlet, "destroyed"));
    }
}
