package unnamed;

/**
 * Calls refreshStatus for this processor on its own thread.
 */
final class ProcessRefreshThread extends Thread {

	private final PaymentProcessor processor;

	ProcessRefreshThread(final PaymentProcessor processor) {
		this.processor = processor;
	}

	public final void run() {
		PaymentProcessor.refreshStatus(processor);
	}
}
