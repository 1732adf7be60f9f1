package unnamed;

/**
 * Runs PaymentDataScreen.submitPayment for the given screen on its own thread.
 */
final class ServiceRunner
    extends Thread {
  private final PaymentDataScreen screen;

  ServiceRunner(PaymentDataScreen screen) {
    this.screen = screen;
  }

  public final void run() {
    PaymentDataScreen.submitPayment(screen);
  }
}
