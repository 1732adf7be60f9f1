package unnamed;

/**
 * Builds a report off the UI thread and fills the owner form with one item per returned text.
 */
final class ReportThread extends Thread {
    private final ReportForm owner;
    private final Object[] values;
    private final String[] keys;
    private final int[] codes;
    private final int mode;

    ReportThread(ReportForm owner, Object[] values, String[] keys, int[] codes, int mode) {
        this.owner = owner;
        this.values = values;
        this.keys = keys;
        this.codes = codes;
        this.mode = mode;
    }

    /**
     * The status is shown before generation and cleared in finally, whether generation succeeds or
     * throws.
     */
    public final void run() {
        ReportForm.getController(owner).setStatus(owner.getStatusText());
        try {
            String[] texts = ReportForm.getController(owner).getUpdater().generateReport(ReportForm.getCurrentReport(owner), values, keys, codes, mode);

            ReportForm.refreshItems(owner);
            for (int i = 0; i < texts.length; i++)
                owner.addItem(new ReportItem(ReportForm.getController(owner).getMidletHost(), "", texts[i]));
            owner.finishLoading();
            // Close and parameter commands are added only after a successful report. On
            // ReportException the form gets only the error dialog.
            owner.addCommand(ReportForm.getCloseCommand());
            owner.addCommand(ReportForm.getParamsCommand());
        } catch (ReportException e) {
            ReportForm.getController(owner).showDialog("Ошибка формирования отчета", e.getMessage(), null, owner);
        } finally {
            ReportForm.getController(owner).clearStatus();
        }
    }
}
