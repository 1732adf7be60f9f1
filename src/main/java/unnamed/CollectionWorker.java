/*
 * Background thread that fills a report screen with the collection report. It shows the screen
 * title as status, loads the report lines from the updater, resets the screen, adds one
 * EditorScreen per line and then the close command. An ApiException opens an error dialog instead,
 * and the finally block clears the status on both paths.
 */
package unnamed;

final class CollectionWorker extends Thread {

	CollectionWorker(ReportScreen parent) {
		this.parentScreen = parent;
	}

	private final ReportScreen parentScreen;

	public final void run() {
		ReportScreen.getController(parentScreen).setStatus(parentScreen.getTitle());
		try {
			String[] list = ReportScreen.getController(parentScreen).getUpdater().loadCollectionReport();

			ReportScreen.resetScreen(parentScreen);

			for (int i = 0; i < list.length; i++) {
				parentScreen.addItem(new EditorScreen(ReportScreen.getController(parentScreen).getMidletHost(), "", list[i]));
			}
			parentScreen.release();
			parentScreen.addCommand(ReportScreen.getCloseCommand());
		} catch (ApiException e) {
			ReportScreen.getController(parentScreen).loadData("Ошибка инкассации", e.getMessage(), null, parentScreen);
			return;
		} finally {
			ReportScreen.getController(parentScreen).clearStatus();
		}
	}

}
