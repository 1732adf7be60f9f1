/*
 * Shows a prompt for either the shift report or the encashment and starts a background worker when
 * the matching command is chosen. open(index) picks the mode by its position in reportTitles: 0
 * shows the shift report prompt with reportCommand, and any other index shows the encashment
 * prompt with encashmentCommand. The static helpers let the worker classes reach the controller
 * and the close command and clear the items.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/**
 * One screen serves both reports; open rebuilds title, items and commands each time it is
 * shown.
 */
public final class ReportScreen extends BaseScreen {

	public static final String[] reportTitles = { "Отчёт за смену", "Инкассация" };

	private static final Command closeCommand = new Command("Закрыть",
			Command.BACK, 5);

	private static final Command reportCommand = new Command("Отчёт",
			Command.ITEM, 5);

	private static final Command encashmentCommand = new Command("Инкассация",
			Command.ITEM, 5);

	private final StoreController controller;

	
	public ReportScreen(final StoreController controller,
									final MenuScreen owner) {
		super("", controller.getMidletHost(), owner);
		this.controller = controller;

	}


	/**
	 * index has to be 0 or 1 because reportTitles has two entries; a larger value throws
	 * ArrayIndexOutOfBoundsException before anything is cleared.
	 */
	public final void open(final int index) {
		setTitle(reportTitles[index]);
		clearItems();
		clearCommands();
		addCommand(closeCommand);
		if (index == 0) {
			addItem(new EditorScreen(controller
					.getMidletHost(), "", "Нажмите 'Отчёт'"));
			addItem(new EditorScreen(controller
					.getMidletHost(), "", "для получения данных"));
			addCommand(reportCommand);
		} else {
			addItem(new EditorScreen(controller
					.getMidletHost(), "", "Нажмите 'Инкассация'"));
			addCommand(encashmentCommand);
		}
		release();
	}

	
	public final void onCommand(final Command command, final Object source) {
		if (command == closeCommand) {
			parentScreen.release();
			return;
		}
		if (command == reportCommand) {
			// Each press starts a new worker, and the close command is the only one that returns
			// to the owner screen.
			new ReportWorker(this).start();
			return;
		}
		if (command == encashmentCommand) {
			new CollectionWorker(this).start();
		}
	}

	
	static StoreController getController(final ReportScreen report) {
		return report.controller;
	}

	
	static void clearScreen(final ReportScreen abstractmenu) {
		abstractmenu.clearItems();
	}

	
	static Command getCloseCommand() {
		return closeCommand;
	}

	
	static void resetScreen(final ReportScreen report) {
		report.clearItems();
	}
}
