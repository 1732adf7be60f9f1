package unnamed;

/**
 * Sends a change of login and password off the calling thread. A status is shown for the whole
 * attempt.
 */
final class ChangeLoginThread extends Thread {
	private final StoreController controller;
	private final TransactionStore form;
	private final MenuScreen menu;
	private final String login;
	private final String password;
	private final String newLogin;
	private final String newPassword;

	ChangeLoginThread(StoreController controller, TransactionStore form, MenuScreen menu, String login, String password,
		String newLogin, String newPassword) {
		this.controller = controller;
		this.form = form;
		this.menu = menu;
		this.login = login;
		this.password = password;
		this.newLogin = newLogin;
		this.newPassword = newPassword;
	}

	public final void run() {
		controller.setStatus("Изменение учетных данных");
		try {
			controller.getUpdater().changeLogin(login, newLogin, password, newPassword);
			// The login is stored only when the server accepted the change.
			controller.getSettings().setLogin(newLogin);
		} catch (AppException e) {
			// A storage error and a server error both lead back to the form.
			controller.loadData(TransactionStore.TITLE, "Ошибка сохранения: " + e.getMessage(), null, form);
			return;
		} catch (ApiException e) {
			controller.loadData(TransactionStore.TITLE, e.getMessage(), null, form);
			return;
		} finally {
			controller.clearStatus();
		}
		// The login screen listens for this and shows the new login with an empty password.
		controller.fireCommand(StoreController.loginChangedCommand);
		controller.loadData(TransactionStore.TITLE, "Учетные данные изменены", null, menu);
	}
}
