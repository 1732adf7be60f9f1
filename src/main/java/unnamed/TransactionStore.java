package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * The "Изменить учетные данные" form: the current login and password and the new ones. Save sends
 * them to the server on a ChangeLoginThread.
 */
public final class TransactionStore extends BaseScreen {
	static final String TITLE = "Изменить учетные данные";
	private static final Command backCommand = new Command("Назад", Command.BACK, 5);
	private static final Command saveCommand = new Command("Сохранить", Command.OK, 5);

	private final StoreController controller;
	private final EditField loginField;
	private final EditField passwordField;
	private final EditField newLoginField;
	private final EditField newPasswordField;

	public TransactionStore(StoreController controller, MenuScreen parent) {
		super(TITLE, controller.getMidletHost(), parent);
		this.controller = controller;
		// Like the login screen's fields: at most 32 characters.
		loginField = new EditField(canvas, "Логин:", "", 32, TextField.ANY);
		passwordField = new EditField(canvas, "Пароль:", "", 32, TextField.PASSWORD);
		newLoginField = new EditField(canvas, "Новый логин:", "", 32, TextField.ANY);
		newPasswordField = new EditField(canvas, "Новый пароль:", "", 32, TextField.PASSWORD);
		addItem(loginField);
		addItem(passwordField);
		addItem(newLoginField);
		addItem(newPasswordField);
		addCommand(backCommand);
		addCommand(saveCommand);
	}

	/**
	 * Puts the stored login in the login field and empties the other three.
	 */
	public final void refresh() {
		String login = controller.getSettings().getLogin();
		loginField.setText(login == null ? "" : login);
		passwordField.setText("");
		newLoginField.setText("");
		newPasswordField.setText("");
		// Case modes as on the login screen: lower case letters, digits for passwords when the
		// settings ask for them.
		int passwordMode = controller.getSettings().isPasswordFieldNums() ? 7 : 6;
		loginField.setCaseMode(6);
		newLoginField.setCaseMode(6);
		passwordField.setCaseMode(passwordMode);
		newPasswordField.setCaseMode(passwordMode);
	}

	public final void open() {
		refresh();
		release();
	}

	public final void onCommand(Command c, Object source) {
		if (c == backCommand) {
			parentScreen.release();
		} else if (c == saveCommand) {
			new ChangeLoginThread(controller, this, parentScreen, loginField.getText(), passwordField.getText(),
				newLoginField.getText(), newPasswordField.getText()).start();
		}
	}
}
