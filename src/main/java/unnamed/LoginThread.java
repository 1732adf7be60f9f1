/*
 * Logs in on a background thread for a LoginScreen. It shows a status, sends the credentials
 * through the updater's login, stores the result as the screen's password-expired state, and saves
 * the user name and the password field mode in the settings. Either failure shows its message
 * through loadData with the screen and ends the thread, and the status is cleared on every path.
 * After a successful login it starts an UpdateTask when transaction history is stored, and
 * otherwise shows a confirm dialog asking whether to load the history.
 */
package unnamed;

final class LoginThread
    extends Thread {
  private final LoginScreen owner;

  LoginThread(LoginScreen owner) {
    this.owner = owner;
  }

  public final void run() {
    LoginScreen.getApp(owner).setStatus("Вход в систему");
    try {
      // Sends the user name and password texts, the stored terminal id and the MIDlet-Version app
      // property.
      LoginScreen.setPasswordExpired(this.owner,
          LoginScreen.getApp(this.owner).getUpdater().login(LoginScreen.
          getUsernameField(owner).getText(),
          LoginScreen.getPasswordField(owner).getText(),
          LoginScreen.getApp(this.owner).getSettings().getImei(),
          this.owner.getCanvas().getMidlet().getAppProperty(
          "MIDlet-Version")));
      LoginScreen.getApp(this.owner).getSettings().setLogin(LoginScreen.
          getUsernameField(owner).getText());
      // Stores true only when the password field's case mode is 7, and false for any other mode.
      LoginScreen.getApp(this.owner).getSettings().setPasswordFieldNums(LoginScreen.
          getPasswordField(this.owner).getCaseMode() == 7);
    }
    catch (AppException e) {
      // A failure saving the settings is shown with its message after a fixed prefix, and the
      // thread ends without starting any update.
      LoginScreen.getApp(this.owner).loadData("Вход в систему",
                                              "Ошибка сохранения: " + e.
                                              getMessage(),
                                              null, this.owner);
      return;
    }
    catch (ApiException e) {
      LoginScreen.getApp(this.owner).loadData("Вход в систему", e.
                                              getMessage(), null,
                                              this.owner);
      return;
    }
    finally {
      // The finally block runs before the returns in both catch blocks, so the status is cleared
      // on success and on failure alike.
      LoginScreen.getApp(owner).clearStatus();
    }
    // Reached only after a successful login, since both catch blocks return.
    if (LoginScreen.getApp(this.owner).getSettings().isStoreTransHistory()) {
      new UpdateTask(this.owner, false).start();
    }
    else {
      // The dialog is created once per screen and reused on later logins by the same screen.
      if (LoginScreen.getConfirmAlert(this.owner) == null) {
        LoginScreen.setConfirmAlert(this.owner, this.owner.getCanvas().createConfirmDialog(
            "Загрузка транзакций",
            "Загрузить историю транзакций с сервера?",
            this.owner));
      }
      LoginScreen.getConfirmAlert(owner).release();
      return;
    }
  }
}
