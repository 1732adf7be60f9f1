package unnamed;

/**
 * Calls PaymentMenu.updateProducts for this loader on its own thread.
 */
final class DataLoaderThread extends Thread {

	private final PaymentMenu loader;

	DataLoaderThread(final PaymentMenu loader) {
		this.loader = loader;
	}

	public final void run() {
		PaymentMenu.updateProducts(loader);
	}
}
