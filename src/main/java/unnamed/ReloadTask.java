/*
 * Runs LoginScreen.checkVersion on its own thread instead of the caller's.
 */
package unnamed;

final class ReloadTask extends Thread {
    private final LoginScreen app;

    ReloadTask(LoginScreen app) {
        this.app = app;
    }

    @Override
    public final void run() {
        LoginScreen.checkVersion(this.app);
    }
}
