/*
 * Drives the login screen and its separate authorization-code form, with both reporting their
 * commands to one onCommand handler that branches first on the source screen and then on the
 * command. Login, memory cleanup, code authorization, data reload and update each run on a helper
 * thread (LoginThread, CleanupThread, AuthTask, ReloadTask, UpdateTask), and these reach the
 * screen's private state through the static accessors at the end of the class. checkVersion reads
 * a descriptor URL from an application property and scans the fetched text line by line for
 * MIDlet-Version. When the remote version is higher, it raises an update dialog whose yes branch
 * hands jadUrl to platformRequest. release refills the login and terminal ID fields from settings
 * before showing the screen, while releaseBase shows it as it is.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

public final class LoginScreen extends BaseScreen {
    /**
     * The same static commands sit on both the login form and authForm, so onCommand can only tell
     * them apart by checking the source object.
     */
    private static final Command closeCommand;
    private static final Command loginCommand;
    private static final Command authCommand;
    private static final Command clearMemoryCommand;
    private final EditField usernameField;
    private final EditField passwordField;
    private final EditorScreen terminalIdField;
    private final EditorScreen iconField;
    private final EditorScreen loginButton;
    private final StoreController app;
    final PaymentMenu mainMenu;
    private MenuScreen updateAlert;
    private MenuScreen exitAlert;
    /**
     * Set by checkVersion and read by the updateAlert yes branch; it stays null until checkVersion
     * has run.
     */
    private String jadUrl;
    private final MenuScreen authForm;
    private final FormItem hintField;
    private final EditField codeField;
    private MenuScreen confirmAlert;
    /**
     * Only read and written through the static accessors below; nothing in this class acts on it
     * directly.
     */
    private boolean passwordExpired;

    public LoginScreen(final StoreController app) {
        super("\u0412\u0445\u043E\u0434 \u0432 \u0441\u0438\u0441\u0442\u0435\u043C\u0443", app.getMidletHost(), null);
        usernameField = new EditField(canvas, "\u0418\u043C\u044F \u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u0442\u0435\u043B\u044F:", "", 32, 0);
        passwordField = new EditField(canvas, "\u041F\u0430\u0440\u043E\u043B\u044C:", "", 32, 65536);
        terminalIdField = new EditorScreen(canvas, "ID \u0442\u0435\u0440\u043C\u0438\u043D\u0430\u043B\u0430:", "");
        iconField = new EditorScreen(canvas, "", "");
        loginButton = new EditorScreen(canvas, "", "\u0412\u043E\u0439\u0442\u0438", 3);
        authForm = new MenuScreen(canvas, "\u041A\u043E\u0434 \u0430\u0432\u0442\u043E\u0440\u0438\u0437\u0430\u0446\u0438\u0438");
        hintField = new EditorScreen(canvas, "", "\u0414\u043B\u044F \u0430\u0432\u0442\u043E\u0440\u0438\u0437\u0430\u0446\u0438\u0438 \u0442\u0435\u0440\u043C\u0438\u043D\u0430\u043B\u0430 \u0432\u0432\u0435\u0434\u0438\u0442\u0435 8 \u0446\u0438\u0444\u0440. \u041A\u043E\u0434 \u0432\u044B\u0434\u0430\u0435\u0442\u0441\u044F \u0432\u0430\u0448\u0438\u043C \u0434\u0438\u043B\u0435\u0440\u043E\u043C");
        codeField = new EditField(canvas, "\u041A\u043E\u0434:", "", 8, 2);
        this.app = app;
        // Registers this screen with the controller so that controller-level commands such as
        // StoreController.loginChangedCommand reach onCommand.
        this.app.addCommandListener(this);
        mainMenu = new PaymentMenu(app, this);
        usernameField.setCaseMode(6);
        // The password field switches to case mode 7 when the settings flag is on; otherwise it
        // uses mode 6, the same as the username field.
        passwordField.setCaseMode(app.getSettings().isPasswordFieldNums() ? 7 : 6);
        loginButton.setCommand(LoginScreen.loginCommand);
        this.addItem(iconField);
        this.addItem(usernameField);
        this.addItem(passwordField);
        this.addItem(loginButton);
        iconField.setImage(GameCanvas.loadImage("/i/favico.png"));
        // Focus starts on the password field because refreshFields fills the username from
        // settings.
        this.selectItem(passwordField);
        this.addCommand(LoginScreen.clearMemoryCommand);
        this.addCommand(LoginScreen.authCommand);
        this.addCommand(LoginScreen.closeCommand);
        this.addCommand(LoginScreen.loginCommand);
        authForm.addItem(hintField);
        authForm.addItem(codeField);
        authForm.addCommand(LoginScreen.closeCommand);
        authForm.addCommand(LoginScreen.authCommand);
        // authForm sends its commands to this same listener, which is why onCommand tests o ==
        // authForm before any command-only branch.
        authForm.setCommandListener(this);
    }

    public final void onCommand(final Command command, final Object o) {
        // Order matters here: dialogs and forms share commands, so a command-only test placed
        // above a source test would catch that dialog's commands.
        if (o == authForm) {
            if (command == LoginScreen.closeCommand) {
                this.release();
            }
            else if (command == LoginScreen.authCommand) {
                try {
                    // Only a code of exactly 8 characters starts an AuthTask; any other length
                    // returns silently with no message. If getText gives null, the
                    // NullPointerException skips the return and the format-error message below is
                    // shown with authForm as its screen.
                    if (codeField.getText().length() == 8) {
                        final String code = codeField.getText();
                        new AuthTask(this, code).start();
                    }
                    return;
                }
                catch (NumberFormatException ex) {}
                catch (NullPointerException ex2) {}
                app.loadData("\u041E\u0448\u0438\u0431\u043A\u0430 \u0444\u043E\u0440\u043C\u0430\u0442\u0430", "\u041E\u0448\u0438\u0431\u043A\u0430 \u0444\u043E\u0440\u043C\u0430\u0442\u0430 \u043A\u043B\u044E\u0447\u0430 \u0430\u0432\u0442\u043E\u0440\u0438\u0437\u0430\u0446\u0438\u0438", null, authForm);
            }
        }
        else if (o == confirmAlert && command == GameCanvas.yesCommand) {
            this.release();
            this.runUpdate(true);
        }
        else if (o == confirmAlert && command == GameCanvas.noCommand) {
            this.release();
            this.runUpdate(false);
        }
        else if (command == LoginScreen.closeCommand) {
            // A fresh dialog is built on each request and kept in exitAlert so that its reply can
            // be matched in the next branch.
            exitAlert = canvas.createConfirmDialog("\u0412\u044B\u0445\u043E\u0434", "\u0417\u0430\u043A\u0440\u044B\u0442\u044C \u043F\u0440\u043E\u0433\u0440\u0430\u043C\u043C\u0443?", this);
            canvas.setScreen(exitAlert);
        }
        else if (o == exitAlert) {
            // Only yes exits the program; any other command from the exit dialog returns to the
            // login screen.
            if (command == GameCanvas.yesCommand) {
                app.getMidletHost().exit();
                return;
            }
            this.release();
        }
        else if (command == LoginScreen.authCommand) {
            // From the login form, authCommand shows the authorization-code form.
            authForm.release();
        }
        else if (command == LoginScreen.loginCommand) {
            // Login starts only once the settings hold an IMEI; otherwise a message is shown and
            // this screen is passed back to loadData.
            if (app.getSettings().hasImei()) {
                new LoginThread(this).start();
            }
            else {
                app.loadData("\u0412\u0445\u043E\u0434 \u0432 \u0441\u0438\u0441\u0442\u0435\u043C\u0443", "\u041F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u0435 \u043D\u0435 \u0437\u0430\u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438\u0440\u043E\u0432\u0430\u043D\u043E", null, this);
            }
        }
        else if (command == StoreController.loginChangedCommand) {
            // After the login changes elsewhere, the username is reloaded from settings and any
            // typed password is cleared.
            usernameField.setText(app.getSettings().getLogin());
            passwordField.setText("");
        }
        else if (command == LoginScreen.clearMemoryCommand) {
            new CleanupThread(this).start();
        }
        else if (o == updateAlert && command == GameCanvas.yesCommand) {
            final MIDlet midlet;
            try {
                // In MIDP, platformRequest returns true when the MIDlet must exit before the
                // request is served, so the MIDlet destroys itself. On false, or with no MIDlet,
                // the login screen is shown again.
                if ((midlet = this.canvas.getMidlet()) == null || !midlet.platformRequest(this.jadUrl)) {
                    this.release();
                }
                else {
                    midlet.notifyDestroyed();
                }
            }
            catch (ConnectionNotFoundException ex3) {
                // The error text joins the URL that was tried with the exception message.
                app.loadData("\u041E\u0448\u0438\u0431\u043A\u0430 \u043E\u0431\u043D\u043E\u0432\u043B\u0435\u043D\u0438\u044F", new StringBuffer().append("\u041E\u0448\u0438\u0431\u043A\u0430 \u043E\u0431\u043D\u043E\u0432\u043B\u0435\u043D\u0438\u044F \u0438\u0437 \u0430\u0434\u0440\u0435\u0441\u0430 ").append(this.jadUrl).append(" ").append(ex3.getMessage()).toString(), null, this);
            }
        }
        else if (o == updateAlert && command == GameCanvas.noCommand) {
            this.release();
        }
    }

    /**
     * The flag passes straight through to UpdateTask: true from the confirm dialog's yes and false
     * from its no.
     */
    private void runUpdate(final boolean b) {
        new UpdateTask(this, b).start();
    }

    /**
     * The fields are refreshed before super.release so the screen shows current settings when it
     * appears.
     */
    public final void release() {
        this.refreshFields();
        super.release();
    }

    // shows the screen without refreshing its fields
    private void releaseBase() {
        super.release();
    }

    /**
     * Removing the row and then inserting it keeps exactly one terminal ID row at index 4, right
     * after the icon, username, password and login button (indices 0 to 3), however many times
     * this runs.
     */
    private void refreshFields() {
        usernameField.setText(app.getSettings().getLogin());
        this.removeItem(terminalIdField);
        this.insertItem(4, terminalIdField);
        terminalIdField.setText(app.getSettings().getImei());
    }

    /**
     * Fields are refreshed at once on the calling thread, and the reload itself runs on a
     * ReloadTask thread.
     */
    public final void reloadData() {
        this.refreshFields();
        new ReloadTask(this).start();
    }

    /**
     * Returns null for a blank URL without opening a connection. Otherwise it reads characters one
     * at a time, testing each completed line with parseVersion and returning the first non-blank
     * version. The reader, stream and connection close in reverse order through nested finally
     * blocks, even on an early return.
     */
    private String fetchVersionFromUrl(final String s) throws IOException {
        if (Base64Util.isBlank(s)) {
            return null;
        }
        final HttpConnection httpConnection = (HttpConnection)Connector.open(s);
        try {
            final InputStream inputStream = httpConnection.openInputStream();
            try {
                final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                try {
                    final StringBuffer sb = new StringBuffer();
                    int read;
                    while ((read = inputStreamReader.read()) != -1) {
                        // Either LF or CR ends a line, so a CRLF pair yields an extra empty line,
                        // which parseVersion rejects.
                        if (read == 10 || read == 13) {
                            final String parseVersion;
                            if (!Base64Util.isBlank(parseVersion = parseVersion(sb.toString()))) {
                                return parseVersion;
                            }
                            // The buffer is cleared so the next line starts empty.
                            sb.delete(0, sb.length());
                        }
                        else {
                            sb.append((char)read);
                        }
                    }
                    // The final line has no line end of its own, so it is tested here after end of
                    // stream.
                    final String parseVersion2;
                    if (!Base64Util.isBlank(parseVersion2 = parseVersion(sb.toString()))) {
                        return parseVersion2;
                    }
                    return null;
                }
                finally {
                    inputStreamReader.close();
                }
            }
            finally {
                inputStream.close();
            }
        }
        finally {
            httpConnection.close();
        }
    }

    /**
     * Example: "MIDlet-Version: 1.2.3" gives "1.2.3". The match is case-sensitive and must start
     * at the first character, so a line with leading spaces gives null.
     */
    private static String parseVersion(final String s) {
        if (s.startsWith("MIDlet-Version:")) {
            return s.substring("MIDlet-Version:".length()).trim();
        }
        return null;
    }

    static void checkVersion(final LoginScreen loginScreen) {
        // The status is cleared in the finally block below, whether the fetch succeeds or throws
        // IOException.
        loginScreen.app.setStatus("\u041F\u0440\u043E\u0432\u0435\u0440\u043A\u0430 \u0432\u0435\u0440\u0441\u0438\u0438");
        String latestVersion;
        String currentVersion;
        try {
            loginScreen.jadUrl = loginScreen.canvas.getMidlet().getAppProperty("PaysME-Jad-URL");
            latestVersion = loginScreen.fetchVersionFromUrl(loginScreen.jadUrl);
            currentVersion = loginScreen.canvas.getMidlet().getAppProperty("MIDlet-Version");
        }
        catch (IOException ex) {
            // On IOException the error message is shown and the method returns before releaseBase,
            // so the login screen is not shown from here.
            loginScreen.app.loadData("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0438 \u0432\u0435\u0440\u0441\u0438\u0438", new StringBuffer().append("\u041E\u0448\u0438\u0431\u043A\u0430 \u043F\u0440\u043E\u0432\u0435\u0440\u043A\u0438 \u0432\u0435\u0440\u0441\u0438\u0438 \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u044F ").append(ex.getMessage()).toString(), null, loginScreen);
            return;
        }
        finally {
            loginScreen.app.clearStatus();
        }
        // The login screen is shown without refreshing its fields; if an update is offered, the
        // dialog then replaces it.
        loginScreen.releaseBase();
        // An update is offered only when the fetched version is after the installed one, compared
        // part by part as numbers. A missing remote version offers nothing.
        if (!Base64Util.isBlank(latestVersion) && compareVersions(latestVersion, currentVersion) > 0) {
            loginScreen.updateAlert = loginScreen.canvas.createConfirmDialog("\u0414\u043E\u0441\u0442\u0443\u043F\u043D\u0430 \u043D\u043E\u0432\u0430\u044F \u0432\u0435\u0440\u0441\u0438\u044F", "\u0414\u043E\u0441\u0442\u0443\u043F\u043D\u0430 \u043D\u043E\u0432\u0430\u044F \u0432\u0435\u0440\u0441\u0438\u044F \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u044F " + latestVersion + ". \u0412\u0430\u0448\u0430 \u0432\u0435\u0440\u0441\u0438\u044F " + currentVersion + ". \u0417\u0430\u043F\u0443\u0441\u0442\u0438\u0442\u044C \u043E\u0431\u043D\u043E\u0432\u043B\u0435\u043D\u0438\u0435?", loginScreen);
            loginScreen.canvas.setScreen(loginScreen.updateAlert);
        }
    }

    /**
     * Dotted versions compared part by part as numbers, so 1.0.10 is after 1.0.9; a missing part
     * counts as 0.
     */
    private static int compareVersions(final String a, final String b) {
        // Example: "2.1" against "2.1.0" gives 0 for each of the three parts, so the result is 0.
        // The sign carries the order and the size is the first differing part's difference. A
        // non-numeric part makes Integer.parseInt throw NumberFormatException.
        final String[] x = TextUtil.split(a, '.');
        final String[] y = TextUtil.split(b, '.');
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            final int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /**
     * These static accessors give the helper thread classes access to private fields and methods
     * of a given screen.
     */
    static StoreController getApp(final LoginScreen loginScreen) {
        return loginScreen.app;
    }

    static EditField getUsernameField(final LoginScreen loginScreen) {
        return loginScreen.usernameField;
    }

    static EditField getPasswordField(final LoginScreen loginScreen) {
        return loginScreen.passwordField;
    }

    static void setPasswordExpired(final LoginScreen loginScreen, final boolean passwordExpired) {
        loginScreen.passwordExpired = passwordExpired;
    }

    static boolean isPasswordExpired(final LoginScreen loginScreen) {
        return loginScreen.passwordExpired;
    }

    static MenuScreen getConfirmAlert(final LoginScreen loginScreen) {
        return loginScreen.confirmAlert;
    }

    /**
     * Stores the dialog whose yes or no onCommand later answers by starting UpdateTask.
     */
    static void setConfirmAlert(final LoginScreen loginScreen, final MenuScreen confirmAlert) {
        loginScreen.confirmAlert = confirmAlert;
    }

    static void refreshFields(final LoginScreen loginScreen) {
        loginScreen.refreshFields();
    }

    static {
        // Priorities 1 to 4 set the order of the four commands; closeCommand is typed EXIT and
        // clearMemoryCommand is typed STOP.
        closeCommand = new Command("\u0417\u0430\u043A\u0440\u044B\u0442\u044C", Command.EXIT, 1);
        loginCommand = new Command("\u0412\u043E\u0439\u0442\u0438", Command.SCREEN, 2);
        authCommand = new Command("\u0410\u0432\u0442\u043E\u0440\u0438\u0437\u0438\u0440\u043E\u0432\u0430\u0442\u044C", Command.SCREEN, 3);
        clearMemoryCommand = new Command("\u041E\u0447\u0438\u0441\u0442\u0438\u0442\u044C \u043F\u0430\u043C\u044F\u0442\u044C", Command.STOP, 4);
        new Command("\u041F\u0440\u0438\u043D\u0442\u0435\u0440", Command.SCREEN, 5);
    }
}
