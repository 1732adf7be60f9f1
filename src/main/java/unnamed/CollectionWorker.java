package unnamed;

final class CollectionWorker extends Thread {

	CollectionWorker(ReportScreen parent) {
		this.parentScreen = parent;
	}

	private final ReportScreen parentScreen;

	/**
	 * Fetches collection names off the UI thread and lists each one with a close command. On
	 * ApiException it shows the error instead. The status is cleared in every case.
	 */
	public final void run() {
		ReportScreen.getOwner(parentScreen).setStatus(parentScreen.getTitle());
		try {
			String[] list = ReportScreen.getOwner(parentScreen).getUpdater().getCollectionNames();

			ReportScreen.rebuild(parentScreen);

			for (int i = 0; i < list.length; i++) {
				parentScreen.addItem(new EditorScreen(ReportScreen.getOwner(parentScreen).getMidletHost(), "", list[i]));
			}
			parentScreen.refresh();
			parentScreen.addCommand(ReportScreen.getCloseCommand());
		} catch (ApiException e) {
			ReportScreen.getOwner(parentScreen).loadData("Ошибка инкассации", e.getMessage(), null, parentScreen);
			return;
		} finally {
			ReportScreen.getOwner(parentScreen).clearStatus();
		}
	}

}
