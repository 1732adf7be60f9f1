/*
 * Background task that wipes stored transactions and product records, then rewrites settings and
 * product records, showing progress text at each stage and reporting a storage failure through
 * loadData.
 */
package unnamed;

final class CleanupThread extends Thread { private final LoginScreen app;

   CleanupThread(LoginScreen app) {
      this.app = app;
   }

   public final void run() {
      LoginScreen.getApp(app).setStatus("Очистка памяти");

      try {
         LoginScreen.getApp(app).showProgress("Очистка транзакций");
         // The payment manager is loaded before it is fetched and cleared.
         LoginScreen.getApp(app).loadPaymentManager();
         LoginScreen.getApp(app).getPaymentManager().clear();
         // Passing false empties the product record store but keeps the in-memory list, so
         // resetAll below can write those same entries back with level 0.
         LoginScreen.getApp(app).getProductList().clear(false);
         LoginScreen.getApp(app).getProductStore().clear(false);
         LoginScreen.getApp(app).showProgress("Перезаливка настроек");
         LoginScreen.getApp(app).getSettings().deleteAll();
         LoginScreen.getApp(app).getSettings().saveAll();
         LoginScreen.getApp(app).showProgress("Перезаливка справочника продуктов");
         LoginScreen.getApp(app).getProductList().resetAll();
         LoginScreen.getApp(app).getProductStore().resetAll();
      } catch (AppException e) {
         LoginScreen.getApp(app).loadData("Ошибка очистки памяти", e.getMessage(), null, app);
      } finally {
         LoginScreen.getApp(app).clearStatus();
      }

   }
}
