package unnamed;

/**
 * Calls cancelPayment with the processor's current payment on its own thread.
 */
final class ProcessSaveThread extends Thread {

	private final PaymentProcessor processor;

	ProcessSaveThread(final PaymentProcessor processor) {
		this.processor = processor;
	}

	public final void run() {
		processor.cancelPayment(PaymentProcessor.getPayment(processor));
	}
}
