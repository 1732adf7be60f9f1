package unnamed;

final class AuthTask extends Thread {
    private final String userName;
    private final LoginForm app;

    AuthTask(LoginForm app, String userName) {
        this.app = app;
        this.userName = userName;
    }

    @Override
    public final void run() {
        try {
            LoginForm.getApp(this.app).showProgress("Регистрация");
            LoginForm.getApp(this.app).getServer().register(this.userName, LoginForm.getNavigator(this.app).getMidlet().getAppProperty("MIDlet-Version"));
        } catch (ServiceException apiEx) {
            LoginForm.getApp(this.app).showAlert("Регистрация", apiEx.getMessage(), null, this.app);
            return;
        } catch (StorageException appEx) {
            LoginForm.getApp(this.app).showAlert("Регистрация", "Ошибка записи параметров", null, this.app);
            return;
        } finally {
            LoginForm.getApp(this.app).hideProgress();
        }
        LoginForm.getApp(this.app).showAlert("Регистрация", "Приложение успешно зарегистрировано. " + LoginForm.getApp(this.app).getSettings().getSessionKey(), null, this.app);
        LoginForm.jadUrl(this.app);
    }
}
