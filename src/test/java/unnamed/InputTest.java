/*
 * Drives the running application with key and pointer events through Emulator to check input on
 * the login, authorization-code and payment-data forms. begin starts the application, waits for
 * the login screen and focuses its second row, the user field, which b, d and e type into. The
 * tests run in name order because each one starts from the screen and text the previous one left:
 * a returns to the login screen, d leaves "дd" for e to read back, f logs in, and g starts from
 * the payments menu. Tap positions are computed from the painted layout, and private state is read
 * through Emulator.field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Input on the login, code and payment forms. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InputTest {
    /**
     * Set once in begin and shared by the ordered tests, so its text carries over from one test to
     * the next.
     */
    static EditField user;

    @BeforeClass
    public static void begin() throws Exception {
        start();
        waitFor("Вход в систему");
        user = (EditField) items(screen()).elementAt(1);
        screen().selectItem(user);
    }

    /**
     * Reads the canvas menu's private selection index; the tests take -1 to mean that no command
     * menu is open.
     */
    static int menuIndex() {
        return (Integer) field(screen(), "selectedCommandIndex");
    }

    /** Taps at a height inside the row: a fraction of its content, or its top for -1. */
    static void tap(FormItem row, double at) {
        // Paints first so that the layout values read below describe what is on screen.
        paint();
        // The y is the content top plus the row's offset, then either 1 pixel into the row or
        // contentY plus the fraction of contentHeight, truncated; for example, at 0.75 with
        // contentY 4 and contentHeight 40 it is 4 + 30 = 34 pixels into the row.
        int y = (Integer) field(screen(), "contentTop") + screen().getItemOffset(items(screen()).indexOf(row))
            + (at < 0 ? 1 : row.contentY + (int) (row.contentHeight * at));
        canvas.pointerPressed(10, y);
        canvas.pointerReleased(10, y);
    }

    static void tapBar(boolean left) {
        // A point 2 pixels in from either edge and 2 up from the bottom hits the soft-key bar; g
        // shows that the right side opens the menu and the left side closes it.
        int x = left ? 2 : canvas.getWidth() - 2;
        canvas.pointerPressed(x, canvas.getHeight() - 2);
        canvas.pointerReleased(x, canvas.getHeight() - 2);
    }

    /** Fire on the focused field opens the full-screen editor: this types text there and presses its OK. */
    static String editor(String text) throws Exception {
        // The display may not switch at once, so the loop polls up to 100 times at 20 ms; if no
        // TextBox appears, the cast below throws ClassCastException.
        key(-5);
        for (int i = 0; i < 100 && !(current() instanceof TextBox); i++) {
            Thread.sleep(20);
        }
        TextBox box = (TextBox) current();
        String before = box.getString();
        box.setString(text);
        // getCommands is reached by reflection and made accessible; its first command is handed
        // straight to the box's listener in place of a key press.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        ((CommandListener) field(box, "listener")).commandAction((Command) ((Vector) commands.invoke(box)).elementAt(0), box);
        return before;
    }

    @Test
    public void a_commandMenuAndNumericField() throws Exception {
        paint();
        // The right soft key opens the menu with index 3 selected, UP moves it to 0, and the left
        // soft key closes it.
        key(-7);
        assertEquals(3, menuIndex());
        key(canvas.getKeyCode(Canvas.UP));
        assertEquals(0, menuIndex());
        key(-6);
        assertEquals(-1, menuIndex());
        key(-7);
        key(canvas.getKeyCode(Canvas.DOWN));
        key(-7);
        waitFor("Код авторизации");
        EditField code = (EditField) screen().getFocusedItem();
        // Nine digits are typed but only eight stay, so the code field holds eight characters at
        // most.
        keys("123456789");
        assertEquals("12345678", code.getText());
        // Fire on this field does not leave the code form.
        key(-5);
        assertEquals("Код авторизации", screen().getTitle());
        paint();
        key(-7);
        key(-7);
        waitFor("Регистрация");
        // a tap below the dialog's text, with no row focused, does nothing
        canvas.pointerPressed(10, canvas.getHeight() - 20);
        answer("ОК");
        waitFor("Вход в систему");
    }

    @Test
    public void b_erasingTheOnlyLetterKeepsTheFieldPainted() {
        // '9' types one letter and the left soft key erases it, leaving the field empty.
        key('9');
        key(-6);
        assertEquals("", user.getText());
        // System.err is redirected only around paint and restored before the assert, so an empty
        // buffer means that painting the empty field printed nothing.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed));
        paint();
        System.setErr(err);
        assertEquals("", printed.toString());
    }

    @Test
    public void d_holdingStarSwitchesToCyrillicAndBack() {
        // The first hold puts a CharTable in GameCanvas.platform with case mode 6, and the second
        // restores T9KeyMap, so the two '3' presses give a Cyrillic and then a Latin letter.
        hold('*');
        assertTrue(GameCanvas.platform instanceof CharTable);
        assertEquals(6, user.getCaseMode());
        key('3');
        hold('*');
        assertEquals(T9KeyMap.class, GameCanvas.platform.getClass());
        key('3');
        assertEquals("дd", user.getText());
    }

    @Test
    public void e_fullScreenEditorBringsTheTextBack() throws Exception {
        assertEquals("дd", editor("kassir"));
        assertEquals("kassir", user.getText());
        waitFor("Вход в систему");
    }

    @Test
    public void f_inputIsIgnoredWhileTheServerWorks() throws Exception {
        focus("Пароль:");
        keys("1111");
        FormItem button = (FormItem) items(screen()).elementAt(3);
        // Everything in this block runs while the test holds the server object's monitor, and the
        // progress popup is awaited inside it; the two taps at the button's top check that a
        // repeated tap does no harm.
        synchronized (server) {
            tap(button, -1);
            tap(button, -1);
            for (int i = 0; i < 100 && field(canvas, "progressPopup") == null; i++) {
                Thread.sleep(20);
            }
            assertNotNull(field(canvas, "progressPopup"));
            // Key presses made while the popup is shown are ignored: the menu stays closed and the
            // password stays "1111".
            key('5');
            key(-7);
            assertEquals(-1, menuIndex());
            assertEquals("1111", ((EditField) items(screen()).elementAt(2)).getText());
        }
        // Leaving the block releases the monitor, and the login goes on to the payments menu.
        waitFor("Платежи");
    }

    @Test
    public void g_maskedFieldsSoftKeyBarAndChoiceTaps() throws Exception {
        choose("Мобильная связь");
        waitFor("Данные платежа");
        EditField number = (EditField) screen().getFocusedItem();
        keys("501234567");
        assertEquals("(050)123-45-67", number.getText());
        // The editor opens with the typed digits alone, without the mask, and the new number comes
        // back reformatted.
        assertEquals("501234567", editor("671112233"));
        waitFor("Данные платежа");
        assertEquals("(067)111-22-33", number.getText());

        focus("Сумма на счет");
        keys("100");
        // RIGHT moves the caret from the hryvnia part of the amount to the kopeck part.
        key(canvas.getKeyCode(Canvas.RIGHT));
        keys("55");
        assertEquals("100 грн 55 коп", ((EditField) screen().getFocusedItem()).getText());
        assertTrue(text(screen()).contains("Сумма от клиента\n102 грн 06 коп\n"));
        paint();
        // The right side of the bar opens the menu at index 1 and the left side closes it; with
        // the menu closed, a further left tap acts on the field and turns 55 kopecks into 50.
        tapBar(false);
        assertEquals(1, menuIndex());
        tapBar(true);
        assertEquals(-1, menuIndex());
        tapBar(true);
        assertEquals("100 грн 50 коп", ((EditField) screen().getFocusedItem()).getText());

        ChoiceItem type = (ChoiceItem) items(screen()).elementAt(1);
        // The first tap at the row's top focuses the choice; the second, three quarters down its
        // content, selects option 1.
        tap(type, -1);
        tap(type, 0.75);
        assertEquals(1, type.getSelectedIndex());
    }
}
