/*
 * Calls cancelPayment on the processor's current payment from its own thread.
 */
package unnamed;

final class ProcessSaveThread extends Thread {

	private final SaleConfirmScreen processor;

	ProcessSaveThread(final SaleConfirmScreen processor) {
		this.processor = processor;
	}

	public final void run() {
		processor.cancelPayment(SaleConfirmScreen.getPayment(processor));
	}
}
