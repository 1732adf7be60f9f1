/*
 * Scenario test of the history screen over one emulator session. Setup performs a mobile payment,
 * leaves a home phone payment created, and cancels an internet one. The methods run in name order,
 * each starting on the screen the previous one left, so a_ to e_ must stay in order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;
import static unnamed.PaymentTest.payUnperformed;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The history of a performed, a created and a cancelled payment, made in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HistoryTest {
    /** Frames of /i/icons.png that HistoryScreen.iconFor gives each status. */
    private static final int PERFORMED = 5, CREATED = 3, CANCELLED = 4;

    @BeforeClass
    public static void payThree() throws Exception {
        start();
        registerAndLogIn();
        waitFor("Платежи");
        pay("501234567");
        payUnperformed("Домашний телефон", "441234567", "50");
        // After Назад and Да, the unfinished-transaction prompt is declined, so this payment stays
        // created.
        command("Назад");
        answer("Да");
        waitFor("Непроведенная транзакция");
        answer("Нет");
        payUnperformed("Интернет", "1234567890", "20");
        command("Отменить");
        assertTrue(text(settle()).contains("Отменен"));
        command("Назад");
        waitFor("Платежи");
    }

    private static Object[] rows(String field) {
        // Reads the named field from every row of the current screen by reflection.
        return items(screen()).stream().map(row -> field(row, field)).toArray();
    }

    private static void delete(String row) {
        // Selects the row whose label matches, then issues the delete command on the focused row.
        for (Object item : items(screen())) {
            if (row.equals(((FormItem) item).value)) {
                screen().selectItem((FormItem) item);
            }
        }
        command("Удалить");
    }

    @Test
    public void a_listsNewestFirstWithStatusIcons() throws Exception {
        choose("История платежей");
        // While a created payment exists, opening the history first offers to resume it.
        assertTrue(text(waitFor("Непроведенная транзакция")).contains("Перейти к проведению?"));
        answer("Нет");
        waitFor("История платежей");
        // Newest first: the phone numbers are shown formatted, and the internet account as typed.
        assertArrayEquals(new Object[] {"1234567890", "(044)123-45-67", "(050)123-45-67"}, rows("value"));
        assertArrayEquals(new Object[] {CANCELLED, CREATED, PERFORMED}, rows("normalOffset"));
    }

    @Test
    public void b_opensOne() throws Exception {
        choose("(050)123-45-67");
        String card = text(waitFor("Продажа подтверждена"));
        assertTrue(card, card.contains("Проведен") && card.contains("(050)123-45-67") && card.contains("101.50"));
        command("Назад");
        waitFor("История платежей");
    }

    @Test
    public void c_deletesOneButNotCreated() throws Exception {
        delete("(044)123-45-67");
        // A created payment cannot be deleted, so the list keeps all three rows.
        assertTrue(text(waitFor("Ошибка")).contains("Для удаления закончите проведение транзакции"));
        answer("ОК");
        waitFor("История платежей");
        assertEquals(3, rows("value").length);
        delete("1234567890");
        assertArrayEquals(new Object[] {"(044)123-45-67", "(050)123-45-67"}, rows("value"));
    }

    @Test
    public void d_clearAllKeepsCreated() throws Exception {
        command("Очистить все");
        // Only the created payment survives clearing.
        assertArrayEquals(new Object[] {"(044)123-45-67"}, rows("value"));
    }

    @Test
    public void e_resumesUnfinishedAndUpdatesItsIcon() throws Exception {
        command("Назад");
        waitFor("Платежи");
        choose("История платежей");
        waitFor("Непроведенная транзакция");
        answer("Да");
        assertTrue(text(waitFor("Продажа подтверждена")).contains("(044)123-45-67"));
        command("Провести");
        assertTrue(text(settle()).contains("Проведен"));
        // The test server sees the change too: its transaction at index 1 reaches state 3.
        assertEquals(3, server.transactions().get(1).state);
        command("Назад");
        waitFor("История платежей");
        // The row's icon switches from the created frame to the performed one.
        assertArrayEquals(new Object[] {PERFORMED}, rows("normalOffset"));
    }
}
