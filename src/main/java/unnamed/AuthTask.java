/*
 * Registers the app with an authorization code on a background thread, showing progress, then
 * reporting success or failure through loadData and refreshing the login fields only on success.
 */
package unnamed;

final class AuthTask extends Thread {
    private final String authCode;
    private final LoginScreen app;

    AuthTask(LoginScreen app, String authCode) {
        this.app = app;
        this.authCode = authCode;
    }

    @Override
    public final void run() {
        try {
            LoginScreen.getApp(this.app).showProgress("Регистрация");
            // The MIDlet-Version application property is sent alongside the authorization code.
            LoginScreen.getApp(this.app).getUpdater().register(this.authCode, this.app.getCanvas().getMidlet().getAppProperty("MIDlet-Version"));
        } catch (ApiException apiEx) {
            LoginScreen.getApp(this.app).loadData("Регистрация", apiEx.getMessage(), null, this.app);
            return;
        } catch (AppException appEx) {
            LoginScreen.getApp(this.app).loadData("Регистрация", "Ошибка записи параметров", null, this.app);
            return;
        } finally {
            // Runs before either catch's return, so the progress status is cleared on every path.
            LoginScreen.getApp(this.app).clearStatus();
        }
        LoginScreen.getApp(this.app).loadData("Регистрация", "Приложение успешно зарегистрировано. " + LoginScreen.getApp(this.app).getSettings().getImei(), null, this.app);
        LoginScreen.refreshFields(this.app);
    }
}
