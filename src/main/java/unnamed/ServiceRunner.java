package unnamed;

/**
 * Runs PaymentScreen.submitPayment for the given screen on its own thread.
 */
final class ServiceRunner
    extends Thread {
  private final PaymentScreen service;

  ServiceRunner(PaymentScreen service) {
    this.service = service;
  }

  public final void run() {
    PaymentScreen.submitPayment(service);
  }
}
