package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stub.PaymentServer;

/**
 * Runs the MIDlet in MicroEmulator (headless, RMS in memory) against the server stand-in started
 * in-process, and drives it as a user does: keys, soft keys, commands, taps.
 */
final class Emulator {
    static PaymentServer server;
    static MIDlet midlet;
    static GameCanvas canvas;

    /** Starts the stand-in and the MIDlet; the descriptor offers the given newest version. */
    static void start(String offeredVersion) throws Exception {
        server = new PaymentServer();
        server.offeredVersion = offeredVersion;
        server.start(0);
        String url = "http://localhost:" + server.getPort() + "/";
        File jad = File.createTempFile("paysme", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: PaysME, /i/favico.png, midp.PaysMEmidlet\nMIDlet-Name: PaysME\n"
            + "MIDlet-Vendor: PaysME\nMIDlet-Version: 1.0.9\nMicroEdition-Profile: MIDP-2.0\n"
            + "MicroEdition-Configuration: CLDC-1.1\nSvr-URL: " + url + "\nPaysME-Jad-URL: " + url + "PaysME.jad\n");
        out.close();
        Headless.main(new String[] {"--propertiesjad", jad.getPath(), "--rms", "memory", "--appclassloader", "system",
            "midp.PaysMEmidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = GameCanvas.getInstance(midlet);
    }

    static void start() throws Exception {
        start("1.0.9");
    }

    static Object field(Object owner, String name) {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static MenuScreen screen() {
        return (MenuScreen) field(canvas, "currentScreen");
    }

    static Object current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits for a screen with this title to be shown, with no progress popup over it and its thread done. */
    static MenuScreen waitFor(String title) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            MenuScreen s = screen();
            if (s != null && title.equals(s.getTitle()) && field(canvas, "progressPopup") == null && settle() == s) {
                return s;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("screen '" + title + "' not shown; now '" + (screen() == null ? current() : screen().getTitle() + "': " + text(screen())));
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out on " + screen().getTitle() + ": " + text(screen()));
        }
    }

    /** Waits until no thread of the program runs (the work a command started); returns the screen then. */
    static MenuScreen settle() throws InterruptedException {
        for (boolean busy = true; busy;) {
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getClass().getName().startsWith("unnamed.")) {
                    t.join();
                    busy = true;
                }
            }
        }
        return screen();
    }

    static void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    static void hold(int code) {
        canvas.keyPressed(code);
        canvas.keyRepeated(code);
        canvas.keyReleased(code);
    }

    /** Presses each character's key once: digits, '*', '#' (no multi-tap pauses). */
    static void keys(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            key(keys.charAt(i));
        }
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            key(key);
        }
    }

    /** Types into the focused field: digits at once, letters by multi-tap (pausing on a repeated key). */
    static void type(String text) throws InterruptedException {
        String[] keys = GameCanvas.platform.digitLetters();
        int last = -1;
        for (int i = 0; i < text.length(); i++) {
            char ch = Character.toLowerCase(text.charAt(i));
            FormItem item = screen().getFocusedItem();
            if (ch >= '0' && ch <= '9' && item instanceof EditField && !((EditField) item).isTextMode()) {
                key(ch);
                continue;
            }
            for (int k = 0; k < keys.length; k++) {
                int n = keys[k].indexOf(ch);
                if (n >= 0) {
                    if (k == last) {
                        Thread.sleep(1100);
                    }
                    for (int j = 0; j <= n; j++) {
                        key('0' + k);
                    }
                    last = k;
                    break;
                }
            }
        }
        Thread.sleep(1100);
    }

    static Command command(MenuScreen s, String label) {
        Vector commands = s.commands;
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        throw new AssertionError("no command " + label + " on " + s.getTitle());
    }

    /** Picks a command of the current screen from its command menu. */
    static void command(String label) {
        MenuScreen s = screen();
        s.notifyCommand(command(s, label), s);
    }

    static void focus(String label) {
        for (Object item : items(screen())) {
            if (label.equals(((FormItem) item).value)) {
                screen().selectItem((FormItem) item);
                return;
            }
        }
        throw new AssertionError("no row " + label + ": " + text(screen()));
    }

    /** Picks the row of the current screen that opens the screen of the same title. */
    static MenuScreen open(String title) throws InterruptedException {
        choose(title);
        return waitFor(title);
    }

    /** Opens the product's form and types the number and, one row below, the amount in грн. */
    static MenuScreen fill(String product, String number, String amount) throws InterruptedException {
        choose(product);
        MenuScreen form = waitFor("Данные платежа");
        keys(number);
        key(canvas.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        keys(amount);
        return form;
    }

    /** From the main menu: pays 100 грн for "Мобильная связь" and comes back once it is performed. */
    static void pay(String number) throws InterruptedException {
        fill("Мобильная связь", number, "100");
        command("Оплатить");
        if (!text(settle()).contains("Проведен")) {
            throw new AssertionError(text(screen()));
        }
        command("Назад");
        waitFor("Платежи");
    }

    static Vector items(MenuScreen s) {
        return (Vector) field(s, "items");
    }

    /** Focuses the row whose label or text is this and presses fire on it. */
    static void choose(String label) {
        MenuScreen s = screen();
        Vector items = items(s);
        for (int i = 0; i < items.size(); i++) {
            FormItem item = (FormItem) items.elementAt(i);
            if (label.equals(item.value) || (item instanceof EditorScreen && label.equals(field(item, "text")))) {
                s.selectItem(item);
                key(-5);
                return;
            }
        }
        throw new AssertionError("no row " + label + " on " + s.getTitle() + ": " + text(s));
    }

    /** Every label and text of the screen's rows, one per line. */
    static String text(MenuScreen s) {
        StringBuffer sb = new StringBuffer();
        Vector items = items(s);
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            if (((FormItem) item).value != null) {
                sb.append(((FormItem) item).value).append('\n');
            }
            if (item instanceof EditorScreen && field(item, "text") != null) {
                sb.append(field(item, "text")).append('\n');
            } else if (item instanceof EditField) {
                sb.append(((EditField) item).getText()).append('\n');
            }
        }
        return sb.toString();
    }

    /** Answers the dialog now shown with its OK, yes or no. */
    static void answer(String label) throws InterruptedException {
        command(label);
        Thread.sleep(100);
    }

    /** Paints the current screen as the canvas does; a row that throws is reported. */
    static Image paint() {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        return image;
    }

    /** Registers the terminal with the stand-in's code and logs in; ends on the main menu. */
    static void registerAndLogIn() throws Exception {
        waitFor("Вход в систему");
        command("Авторизировать");
        waitFor("Код авторизации");
        type("12345678");
        command("Авторизировать");
        waitFor("Регистрация");
        answer("ОК");
        waitFor("Вход в систему");
        screen().selectItem((FormItem) items(screen()).elementAt(1));
        type("kassir");
        screen().selectItem((FormItem) items(screen()).elementAt(2));
        type("1111");
        command("Войти");
    }
}
