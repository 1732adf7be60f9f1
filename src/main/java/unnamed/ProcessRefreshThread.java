/*
 * Runs SaleConfirmScreen.refreshStatus for the given processor on a separate thread.
 */
package unnamed;

final class ProcessRefreshThread extends Thread {

	private final SaleConfirmScreen processor;

	ProcessRefreshThread(final SaleConfirmScreen processor) {
		this.processor = processor;
	}

	public final void run() {
		SaleConfirmScreen.refreshStatus(processor);
	}
}
