package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Listener of a yes/no dialog: the dialog's own yes command reaches the callback as
 * GameCanvas.yesCommand, any other command as GameCanvas.noCommand, with the dialog as source.
 */
final class ConfirmAction implements CommandListener2 {
	private final GameCanvas canvas;
	private final Command yes;
	private final CommandListener2 callback;
	private final MenuScreen dialog;

	ConfirmAction(GameCanvas canvas, Command yes, CommandListener2 callback, MenuScreen dialog) {
		this.canvas = canvas;
		this.yes = yes;
		this.callback = callback;
		this.dialog = dialog;
	}

	public final void onCommand(Command command, Object source) {
		callback.onCommand(command == yes ? GameCanvas.yesCommand : GameCanvas.noCommand, dialog);
	}
}
