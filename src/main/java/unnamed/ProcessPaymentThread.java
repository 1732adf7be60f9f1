package unnamed;

/**
 * Calls performPayment with the processor's current payment on its own thread.
 */
final class ProcessPaymentThread extends Thread {

	private final PaymentProcessor processor;

	ProcessPaymentThread(final PaymentProcessor processor) {
		this.processor = processor;
	}

	
	public final void run() {
		PaymentProcessor.performPayment(processor, PaymentProcessor.getPayment(processor));
	}
}
