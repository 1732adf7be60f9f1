package unnamed;

final class ReloadTask extends Thread {
    private final LoginForm app;

    ReloadTask(LoginForm app) {
        this.app = app;
    }

    @Override
    public final void run() {
        LoginForm.updateAlert(this.app);
    }
}
