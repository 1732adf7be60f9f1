package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Vector;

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
            + "MIDlet-Vendor: PaysME\nMIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\n"
            + "MicroEdition-Configuration: CLDC-1.1\nSvr-URL: " + url + "\nPaysME-Jad-URL: " + url + "PaysME.jad\n");
        out.close();
        Headless.main(new String[] {"--propertiesjad", jad.getPath(), "--rms", "memory", "--appclassloader", "system",
            "midp.PaysMEmidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = GameCanvas.getInstance(midlet);
    }

    static void start() throws Exception {
        start("1.0.0");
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

    /** Waits for a screen with this title to be shown (and no progress popup over it). */
    static MenuScreen waitFor(String title) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            MenuScreen s = screen();
            if (s != null && title.equals(s.getTitle()) && field(canvas, "progressPopup") == null) {
                return s;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("screen '" + title + "' not shown; now '" + (screen() == null ? current() : screen().getTitle() + "': " + text(screen())));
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
