/*
 * Builds a separate form on the running canvas with a button row, a text field, a numeric field
 * and a phone field, then feeds raw key codes to it through Emulator. Each command the form fires
 * stores its label in heard; press clears heard before the key and returns it afterwards, so every
 * assertion sees only what that one key fired. The tests cover soft-key and fire codes, caret
 * moves and deletion, multi-tap letters with case modes, and numeric and phone input.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyMapTest {
    private static MenuScreen form;
    private static EditorScreen button;
    private static EditField text, numeric, phone;
    private static String heard;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
        // The form is built only after the login screen appears, that is, once the canvas is
        // running.
        Emulator.waitFor("Вход в систему");
        GameCanvas c = Emulator.canvas;
        form = new MenuScreen(c, "Keys");
        button = new EditorScreen(c, "", "Button", 3);
        button.setCommand(new Command("F", Command.ITEM, 1));
        text = new EditField(c, "Text", "", 32, 0);
        // The numeric and phone fields accept at most 10 and 13 characters.
        numeric = new EditField(c, "Numeric", "", 10, 2);
        phone = new EditField(c, "Phone", "", 13, 3);
        form.addItem(button);
        form.addItem(text);
        form.addItem(numeric);
        form.addItem(phone);
        form.addCommand(new Command("L", Command.BACK, 1));
        form.addCommand(new Command("R", Command.OK, 1));
        form.setCommandListener(new CommandListener2() {
            public void onCommand(Command command, Object source) {
                heard = command.getLabel();
            }
        });
        form.release();
    }

    private static String press(int code) {
        heard = null;
        Emulator.key(code);
        // Null when the key fired no command.
        return heard;
    }

    private static int arrow(int action) {
        return Emulator.canvas.getKeyCode(action);
    }

    @Test
    public void rawKeysMapToSoftKeysAndGameActions() {
        form.selectItem(button);
        Emulator.paint();
        // -6 and 57345 both fire the left command, -7 and 57346 the right one, and -5 and 10 both
        // fire the button's item command.
        assertEquals("L", press(-6));
        assertEquals("L", press(57345));
        assertEquals("R", press(-7));
        assertEquals("R", press(57346));
        assertEquals("F", press(-5));
        assertEquals("F", press(10));
        Emulator.key(arrow(Canvas.DOWN));
        Emulator.key(arrow(Canvas.DOWN));
        assertEquals(numeric, form.getFocusedItem());
        // Typing 123, stepping left twice, inserting 9 and then 4 after one step right gives
        // 19243; -8 and 127 each delete the character before the caret, first the 4 and then the
        // 2, which leaves 193.
        Emulator.keys("123");
        Emulator.key(arrow(Canvas.LEFT));
        Emulator.key(arrow(Canvas.LEFT));
        Emulator.keys("9");
        Emulator.key(arrow(Canvas.RIGHT));
        Emulator.keys("4");
        assertEquals("19243", numeric.getText());
        Emulator.key(-8);
        Emulator.key(127);
        assertEquals("193", numeric.getText());
        Emulator.key(arrow(Canvas.UP));
        assertEquals(text, form.getFocusedItem());
    }

    @Test
    public void multiTapLettersAndCaseModes() throws Exception {
        form.selectItem(text);
        // Two presses of 2 give a capital B as the first letter; the 1.1 s pause ends the letter,
        // so the next 3 starts a new d instead of cycling, and the keys 1, # and 4 add ". G".
        Emulator.keys("22");
        Emulator.keys("3");
        Thread.sleep(1100);
        Emulator.keys("3");
        Emulator.keys("1#4");
        assertEquals("Bdd. G", text.getText());
        // '*' steps the case mode: mode 4 after one press and mode 5 after three more, with the
        // letters typed in between giving A, 2 and d.
        Emulator.keys("*");
        assertEquals(4, text.getCaseMode());
        Emulator.keys("2");
        Emulator.keys("*");
        Emulator.keys("2");
        Emulator.keys("*");
        Emulator.keys("3");
        Emulator.keys("*");
        assertEquals(5, text.getCaseMode());
        Emulator.keys("7777");
        assertEquals("Bdd. GA2ds", text.getText());
        // A fifth press of 7 in the same run cycles past s to the digit 7, which replaces it.
        Emulator.keys("7");
        assertEquals("Bdd. GA2d7", text.getText());
    }

    @Test
    public void numericAndPhoneFields() {
        form.selectItem(numeric);
        numeric.setText("");
        // In the numeric field, * and # add nothing.
        Emulator.keys("2*#5");
        assertEquals("25", numeric.getText());
        form.selectItem(phone);
        // In the phone field, holding 0 gives '+', * is kept, and holding 3 adds two 3s.
        Emulator.hold('0');
        Emulator.keys("67*");
        assertEquals("+67*", phone.getText());
        Emulator.hold('3');
        assertEquals("+67*33", phone.getText());
    }
}
