package unnamed;

/**
 * Calls DataLoader.load for this loader on its own thread.
 */
final class DataLoaderThread extends Thread {

	private final DataLoader loader;

	DataLoaderThread(final DataLoader loader) {
		this.loader = loader;
	}

	public final void run() {
		DataLoader.load(loader);
	}
}
