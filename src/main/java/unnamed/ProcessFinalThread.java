/*
 * Runs SaleConfirmScreen.performPayment on the processor's current payment, on a separate thread.
 */
package unnamed;

final class ProcessFinalThread extends Thread {

	private final SaleConfirmScreen processor;

	ProcessFinalThread(final SaleConfirmScreen processor) {
		this.processor = processor;
	}

	public final void run() {
		SaleConfirmScreen.performPayment(processor, SaleConfirmScreen.getPayment(processor));
	}
}
