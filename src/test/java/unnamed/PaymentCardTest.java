/*
 * Checks the card of a payment through the commands it offers in each state. The setup logs in and
 * uses payUnperformed to leave the card of a created payment on screen. a checks the back
 * confirmations; b cancels the payment after one failed try; c makes a new unperformed payment and
 * performs it; d asks for the status of a payment still in processing. commands lists the labels
 * in screen order, and ends checks the status text, the state of the server's last transaction,
 * and that only Назад is left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;
import static unnamed.PaymentTest.last;
import static unnamed.PaymentTest.payUnperformed;
import static unnamed.PaymentTest.restartAfterError;
import static unnamed.PaymentTest.stopServer;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The payment card of a created payment (perform, cancel, back) and of a finished one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentCardTest {

    @BeforeClass
    public static void payWithoutPerforming() throws Exception {
        start();
        registerAndLogIn();
        waitFor("Платежи");
        payUnperformed("Мобильная связь", "501234567", "100");
    }

    private static String commands() {
        // Each label is followed by a space, so three commands give "Отменить Назад Провести ".
        Vector<Command> commands = screen().commands;
        StringBuilder labels = new StringBuilder();
        for (Command c : commands) {
            labels.append(c.getLabel()).append(' ');
        }
        return labels.toString();
    }

    /** Gives the card's command; the card and the stand-in then hold the end state, and only "Назад" is left. */
    private static void ends(String command, String status, int state) throws Exception {
        command(command);
        assertTrue(text(settle()).contains(status));
        assertEquals(state, last().state);
        assertEquals("Назад ", commands());
    }

    @Test
    public void a_backAsksWhileCreated() throws Exception {
        // While the payment is created, Назад asks first: Нет returns to the card, Да brings the
        // offer to perform it, and accepting that reopens the card, still created.
        assertEquals("Отменить Назад Провести ", commands());
        command("Назад");
        waitFor("Непроведенная транзакция");
        answer("Нет");
        waitFor("Продажа подтверждена");
        command("Назад");
        waitFor("Непроведенная транзакция");
        answer("Да");
        assertTrue(text(waitFor("Непроведенная транзакция")).contains("Перейти к проведению?"));
        answer("Да");
        assertTrue(text(waitFor("Продажа подтверждена")).contains("Создан"));
    }

    @Test
    public void b_cancelsCreated() throws Exception {
        // With the server stopped, the cancel ends in its error dialog and the card stays created;
        // the second cancel reaches the restarted server.
        stopServer();
        command("Отменить");
        restartAfterError("Server process error", "Ошибка отмены транзакции");
        assertTrue(text(waitFor("Продажа подтверждена")).contains("Создан"));
        ends("Отменить", "Отменен", 2);
        // The card context's progressLevel is back to -1 after the cancel.
        assertEquals(-1, field(field(screen(), "context"), "progressLevel"));
        command("Назад");
        waitFor("Платежи");
    }

    @Test
    public void c_performsCreated() throws Exception {
        payUnperformed("Домашний телефон", "441234567", "50");
        ends("Провести", "Проведен", 3);
        // The performed card shows the total with the fee, 52.00 for a payment of 50.
        assertTrue(text(screen()).contains("Итого: 52.00 грн"));
        command("Назад");
        waitFor("Платежи");
    }

    @Test
    public void d_statusRequestFinishesProcessing() throws Exception {
        // Paying for Интернет leaves the payment in processing with Статус offered, and asking for
        // the status finishes it with state 3.
        fill("Интернет", "1234567890", "100");
        command("Оплатить");
        assertTrue(text(settle()).contains("В обработке"));
        assertEquals("Назад Статус ", commands());
        ends("Статус", "Проведен", 3);
    }
}
