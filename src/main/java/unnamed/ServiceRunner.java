package unnamed;

/**
 * Runs PaymentDataScreen.submitPayment for the given screen on its own thread.
 */
final class ServiceRunner
    extends Thread {
  private final PaymentDataScreen service;

  ServiceRunner(PaymentDataScreen service) {
    this.service = service;
  }

  public final void run() {
    PaymentDataScreen.submitPayment(service);
  }
}
