package unnamed;

/**
 * Same body as ProcessPaymentThread: performPayment with the current payment.
 */
final class ProcessFinalThread extends Thread {

	private final PaymentProcessor processor;

	ProcessFinalThread(final PaymentProcessor processor) {
		this.processor = processor;
	}

	public final void run() {
		PaymentProcessor.performPayment(processor, PaymentProcessor.getPayment(processor));
	}
}
