/*
 * Loads data on a background thread and reports store or API errors; it then either sends the user
 * to the credentials form when the password has expired or releases the main menu.
 */
package unnamed;

final class UpdateTask extends Thread {
    private final boolean force;
    private final LoginScreen app;

    UpdateTask(LoginScreen app, boolean force) {
        this.app = app;
        this.force = force;
    }

    @Override
    public final void run() {
        // Only a forced update shows progress, but the finally block clears the status either way.
        if (this.force) {
            LoginScreen.getApp(this.app).showProgress("Загрузка платежей");
        }
        try {
            LoginScreen.getApp(this.app).updateData(this.force);
        } catch (AppException appEx) {
            LoginScreen.getApp(this.app).loadData("Store error", "Ошибка сохранения: " + appEx.getMessage(), null, this.app);
            return;
        } catch (ApiException apiEx) {
            LoginScreen.getApp(this.app).loadData("Post login error", apiEx.getMessage(), null, this.app);
            return;
        } finally {
            LoginScreen.getApp(this.app).clearStatus();
        }
        if (LoginScreen.isPasswordExpired(this.app)) {
            // The form is refreshed before it is handed to loadData with the expiry notice.
            this.app.mainMenu.getCredentialsForm().refresh();
            LoginScreen.getApp(this.app).loadData("Пароль устарел", "Ваш пароль устарел, требуется установить новый", null, this.app.mainMenu.getCredentialsForm());
            return;
        }
        this.app.mainMenu.release();
    }
}
