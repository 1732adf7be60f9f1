package unnamed;

/**
 * Performs login off the calling thread. A status is shown for the whole attempt.
 */
final class LoginThread
    extends Thread {
  private final LoginScreen owner;

  LoginThread(LoginScreen owner) {
    this.owner = owner;
  }

  public final void run() {
    LoginScreen.getApp(owner).setStatus("Вход в систему");
    try {
      // Sends the hint and password texts, the stored login parameter and the MIDlet-Version app
      // property.
      LoginScreen.setLoginResult(this.owner,
          LoginScreen.getApp(this.owner).getUpdater().login(LoginScreen.
          getHintField(owner).getText(),
          LoginScreen.getPasswordField(owner).getText(),
          LoginScreen.getApp(this.owner).getSettings().getLoginParameter(),
          LoginScreen.getIconField(this.owner).getMidlet().getAppProperty(
          "MIDlet-Version")));
      // Cashier name and extended mode are stored only when login returns without an exception.
      LoginScreen.getApp(this.owner).getSettings().setCashierName(LoginScreen.
          getHintField(owner).getText());
      LoginScreen.getApp(this.owner).getSettings().setExtendedMode(LoginScreen.
          getPasswordField(this.owner).getMode() == 7);
    }
    catch (AppException e) {
      // An AppException is shown as a saving error. An ApiException message is shown as it is.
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
      // Runs before either early return, so the status is cleared on failure as well as on
      // success.
      LoginScreen.getApp(owner).clearStatus();
    }
    if (LoginScreen.getApp(this.owner).getSettings().isHistoryLoaded()) {
      LoginScreen.setUpdating(this.owner, false);
    }
    else {
      // The history question is created once and reused on later logins.
      if (LoginScreen.getBusy(this.owner) == null) {
        LoginScreen.setBusy(this.owner, LoginScreen.getCloseCommand(this.owner).createQuestion(
            "Загрузка транзакций",
            "Загрузить историю транзакций с сервера?",
            this.owner));
      }
      LoginScreen.getBusy(owner).release();
      return;
    }
  }
}
