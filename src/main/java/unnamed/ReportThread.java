/*
 * Background thread that builds one report for a ReportForm. It shows the form title as status,
 * asks the controller's updater for report texts using the stored values, keys, codes and count,
 * and then replaces the form's items with one EditorScreen per text. An ApiException instead shows
 * an error dialog through loadData, and the status is cleared afterwards in every case.
 */
package unnamed;

final class ReportThread extends Thread {
    private final ReportForm owner;
    private final Object[] values;
    private final String[] keys;
    private final int[] codes;
    private final int count;

    ReportThread(ReportForm owner, Object[] values, String[] keys, int[] codes, int count) {
        this.owner = owner;
        this.values = values;
        this.keys = keys;
        this.codes = codes;
        this.count = count;
    }

    public final void run() {
        ReportForm.getController(owner).setStatus(owner.getTitle());
        try {
            String[] texts = ReportForm.getController(owner).getUpdater().loadReport(ReportForm.getCurrentReport(owner), values, keys, codes, count);

            // The old items are cleared only after loadReport returns, so a failed load keeps the
            // previous contents.
            ReportForm.clearForm(owner);
            for (int i = 0; i < texts.length; i++)
                owner.addItem(new EditorScreen(ReportForm.getController(owner).getMidletHost(), "", texts[i]));
            owner.release();
            // Close and parameter commands are added only after a successful report. On
            // ApiException the form gets only the error dialog.
            owner.addCommand(ReportForm.getCloseCommand());
            owner.addCommand(ReportForm.getParamsCommand());
        } catch (ApiException e) {
            ReportForm.getController(owner).loadData("Ошибка формирования отчета", e.getMessage(), null, owner);
        } finally {
            // Also runs when loadReport throws an exception other than ApiException, which is not
            // caught here.
            ReportForm.getController(owner).clearStatus();
        }
    }
}
