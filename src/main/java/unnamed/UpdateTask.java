package unnamed;

final class UpdateTask extends Thread {
    private final boolean force;
    private final LoginForm app;

    UpdateTask(LoginForm app, boolean force) {
        this.app = app;
        this.force = force;
    }

    @Override
    public final void run() {
        if (this.force) {
            LoginForm.getApp(this.app).showProgress("Загрузка платежей");
        }
        try {
            LoginForm.getApp(this.app).loadPayments(this.force);
        } catch (StorageException appEx) {
            LoginForm.getApp(this.app).showAlert("Store error", "Ошибка сохранения: " + appEx.getMessage(), null, this.app);
            return;
        } catch (ServiceException apiEx) {
            LoginForm.getApp(this.app).showAlert("Post login error", apiEx.getMessage(), null, this.app);
            return;
        } finally {
            LoginForm.getApp(this.app).hideProgress();
        }
        if (LoginForm.isPasswordExpired(this.app)) {
            this.app.mainMenu.getDisplay().refresh();
            LoginForm.getApp(this.app).showAlert("Пароль устарел", "Ваш пароль устарел, требуется установить новый", null, this.app.mainMenu.getDisplay());
            return;
        }
        this.app.mainMenu.show();
    }
}
