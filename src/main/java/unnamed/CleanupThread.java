package unnamed;

final class CleanupThread extends Thread { private final LoginScreen app;

   CleanupThread(LoginScreen app) {
      this.app = app;
   }

   /**
    * Wipes stored data and reloads it. The product lists are cleared in the store only, so
    * resetAll can then save the in-memory entries back with level 0. The status line is cleared
    * even on failure.
    */
   public final void run() {
      LoginScreen.storeOf(app).setStatus("Очистка памяти");

      try {
         LoginScreen.storeOf(app).showProgress("Очистка транзакций");
         LoginScreen.storeOf(app).loadPaymentManager();
         LoginScreen.storeOf(app).getPaymentManager().reset();
         LoginScreen.storeOf(app).getImageStore().clear(false);
         LoginScreen.storeOf(app).getProductStore().clear(false);
         LoginScreen.storeOf(app).showProgress("Перезаливка настроек");
         LoginScreen.storeOf(app).getSettings().reset();
         LoginScreen.storeOf(app).getSettings().reload();
         LoginScreen.storeOf(app).showProgress("Перезаливка справочника продуктов");
         LoginScreen.storeOf(app).getImageStore().resetAll();
         LoginScreen.storeOf(app).getProductStore().load();
      } catch (AppException e) {
         LoginScreen.storeOf(app).loadData("Ошибка очистки памяти", e.getMessage(), (String[])null, app);
      } finally {
         LoginScreen.storeOf(app).clearStatus();
      }

   }
}
