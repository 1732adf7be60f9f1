/*
 * Runs SaleConfirmScreen.performPayment on the processor's current payment, on its own thread.
 */
package unnamed;

final class ProcessPaymentThread extends Thread {

	private final SaleConfirmScreen processor;

	ProcessPaymentThread(final SaleConfirmScreen processor) {
		this.processor = processor;
	}

	
	public final void run() {
		SaleConfirmScreen.performPayment(processor, SaleConfirmScreen.getPayment(processor));
	}
}
