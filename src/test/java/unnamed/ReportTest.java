/*
 * Checks the report forms against the server's replies after one payment, made once in payFirst,
 * so every expected count and sum refers to that single 101.50 payment. Each test opens a form by
 * title and gives a command, and run polls until the screen text changes. close returns to the
 * Платежи menu. Methods run in name order, which puts d_ last; d_ stops the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The reports, computed by the stand-in from a payment made first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReportTest {
    static final SimpleDateFormat DAY = new SimpleDateFormat("dd.MM.yyyy");
    static final String TODAY = DAY.format(new Date());
    /**
     * 24 hours back from now, formatted like TODAY; the detailed report uses it as its start date.
     */
    static final String YESTERDAY = DAY.format(new Date(System.currentTimeMillis() - 86400000L));

    /**
     * Runs once for the whole class, so every test sees the same single payment and the performed
     * counts below are all 1.
     */
    @BeforeClass
    public static void payFirst() throws Exception {
        start();
        registerAndLogIn();
        waitFor("Платежи");
        pay("501234567");
    }

    /** Gives the command and returns the screen's lines once the server's answer has replaced them. */
    static String run(String command, String title) throws InterruptedException {
        // Snapshot taken before the command, so the loop can tell the server's answer apart from
        // the form already on screen.
        String before = text(screen());
        command(command);
        // At most 100 polls 50 ms apart, about 5 seconds; if nothing changes, the old text is
        // returned and the caller's assertion fails on it.
        for (int i = 0; i < 100 && text(waitFor(title)).equals(before); i++) {
            Thread.sleep(50);
        }
        // Runs of newlines collapse to one and the ends are trimmed, so expected strings carry no
        // blank lines; text read straight from screen() elsewhere keeps them.
        return text(screen()).replaceAll("\n+", "\n").trim();
    }

    static String report(String title) throws InterruptedException {
        open(title);
        return run("Показать", title);
    }

    /**
     * Leaves a form and waits for the menu, so the next open starts from the same screen.
     */
    static void close() throws InterruptedException {
        command("Закрыть");
        waitFor("Платежи");
    }

    /**
     * The default period is today to today; the expected lines match what PaymentServer.report
     * builds for one performed payment of 101.50.
     */
    @Test
    public void a_parameterReportsShowTheServersLines() throws Exception {
        assertEquals("Продажи за период " + TODAY + " - " + TODAY + "\n101 Мобильная связь: 1 шт., 101.50 грн\n"
            + "Итого: 1 шт., 101.50 грн", report("Продажи за период"));
        // The Параметры screen text is read raw, so the blank line after its title stays in the
        // expected string.
        command("Параметры");
        assertEquals("Период отчета\n\nДата с:\n" + TODAY + "\nДата по:\n" + TODAY + "\n", text(screen()));
        close();

        open("Детальные продажи");
        focus("Дата с:");
        // The date is typed as eight digits without dots, yet the report header below shows it
        // with dots.
        keys(YESTERDAY.replace(".", ""));
        String lines = run("Показать", "Детальные продажи");
        // Only the start and end are checked because the middle holds the payment's time; 1001
        // matches the first transaction number PaymentServer hands out.
        assertTrue(lines, lines.startsWith("Детальные продажи за период " + YESTERDAY + " - " + TODAY + "\nN 1001 "));
        // The account digits 501234567 appear laid out as (050)123-45-67.
        assertTrue(lines, lines.endsWith(" Мобильная связь (050)123-45-67 101.50 грн Проведен\nВсего транзакций: 1"));
        close();

        // The fee line is the difference of the two sums: 101.50 received minus 100.00 to accounts
        // gives 1.50.
        assertEquals("Финансовый отчет за " + TODAY + "\nПроведено платежей: 1\nСумма на счета: 100.00 грн\n"
            + "Принято от клиентов: 101.50 грн\nКомиссия: 1.50 грн", report("Финансовый отчет"));
        close();
    }

    @Test
    public void b_badDateIsRefusedAndFocused() throws Exception {
        open("Детальные продажи");
        focus("Дата по:");
        // 31 February does not exist, so the form must refuse this date.
        keys("31022026");
        command("Показать");
        waitFor("Ошибка даты");
        assertEquals("Праметр Дата по: Неверная дата 31.02.2026\n", text(screen()));
        answer("ОК");
        // After ОК, focus goes back to the offending field, which keeps the rejected text so it
        // can be corrected.
        FormItem focused = waitFor("Детальные продажи").getFocusedItem();
        assertEquals("Дата по:", focused.value);
        assertEquals("31.02.2026", ((EditField) focused).getText());
        close();
    }

    @Test
    public void c_shiftReportAndEncashmentShowTheServersLines() throws Exception {
        // The single payment counts as performed, so the created and cancelled lines stay at 0 and
        // the total equals the payment.
        open("Отчёт за смену");
        assertEquals("Отчет за смену " + TODAY + "\nТерминал T1\nСоздан: 0 шт., 0.00 грн\nОтменен: 0 шт., 0.00 грн\n"
            + "Проведен: 1 шт., 101.50 грн\nИтого проведено: 101.50 грн, комиссия 1.50 грн", run("Отчёт", "Отчёт за смену"));
        close();

        open("Инкассация");
        // The Период line holds times down to the minute, so only its start and the totals are
        // checked.
        String lines = run("Инкассация", "Инкассация");
        assertTrue(lines, lines.startsWith("Инкассация терминала T1\nПериод: "));
        assertTrue(lines, lines.endsWith("\nПроведено платежей: 1\nСумма: 101.50 грн"));
        close();
    }

    /**
     * Runs last by name order because it stops the server and nothing here restarts it.
     */
    @Test
    public void d_serverFailureShowsTheError() throws Exception {
        server.stop();
        // Each row gives the form title, the command that sends the request, and the title of the
        // expected error dialog.
        String[][] cases = {{"Отчёт за смену", "Отчёт", "Ошибка формирования отчета"},
            {"Инкассация", "Инкассация", "Ошибка инкассации"}, {"Финансовый отчет", "Показать", "Ошибка формирования отчета"}};
        for (String[] c : cases) {
            open(c[0]);
            command(c[1]);
            String error = text(waitFor(c[2]));
            // A stopped server refuses the connection, and the dialog passes that text on.
            assertTrue(error, error.contains("Connection refused"));
            answer("ОК");
            // Waits for the form again before closing, so Закрыть reaches the form and not the
            // dialog.
            waitFor(c[0]);
            close();
        }
    }
}
