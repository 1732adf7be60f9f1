package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * An exclusive choice row: the label, then one line per choice with the selected one marked.
 * Left picks the previous choice, right and fire the next (both wrap around); a tap on a choice
 * picks it, a tap elsewhere on the row picks the next. The listener hears
 * EditField.changeCommand, with this row as source, after each change made by the user.
 */
public final class ChoiceItem extends FormItem {
	private final String[] names;
	private int selectedIndex;
	private CommandListener2 listener;

	/**
	 * Only type 1 (exclusive) is supported; the first choice starts selected.
	 */
	public ChoiceItem(GameCanvas canvas, String label, int type, String[] names) {
		super(canvas, label, 8);
		this.names = names == null ? new String[0] : names;
		selectedIndex = this.names.length > 0 ? 0 : -1;
	}

	/**
	 * -1 when there are no choices.
	 */
	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Selects the choice at index; deselecting (selected false) leaves an exclusive choice as it
	 * is. The listener is not told.
	 */
	public final void setSelectedIndex(int index, boolean selected) {
		if (index < 0 || index >= names.length) {
			throw new IllegalArgumentException("Неверный номер варианта: " + index);
		}
		if (selected && index != selectedIndex) {
			selectedIndex = index;
			GameCanvas.resetPaintTime();
		}
	}

	public final void setListener(CommandListener2 listener) {
		this.listener = listener;
	}

	private void select(int index) {
		if (names.length == 0) return;
		// wraps around both ends
		index = (index + names.length) % names.length;
		if (index == selectedIndex) return;
		selectedIndex = index;
		GameCanvas.resetPaintTime();
		if (listener != null) {
			listener.onCommand(EditField.changeCommand, this);
		}
	}

	private int getLineHeight() {
		return getStyle(getFocusState()).getFont(screen).getHeight();
	}

	protected final int measureHeight(int width) {
		return names.length * getLineHeight();
	}

	protected final void paintContent(Graphics g, int contentWidth, int contentHeight) {
		TextStyle style = getStyle(getFocusState());
		int lineHeight = style.getFont(screen).getHeight();
		screen.applyTheme(style, g);
		for (int i = 0; i < names.length; i++) {
			style.drawText(g, (i == selectedIndex ? "(*) " : "( ) ") + names[i], screen.padding, i * lineHeight, screen);
		}
	}

	/**
	 * Takes focus when offered it; once focused, up and down move on to the next row.
	 */
	public final boolean onKeyEvent(int keyCode, int[] params) {
		return getFocusState() == 0;
	}

	public final void notifyCommand(int keyCode) {
		switch (keyCode) {
			case Canvas.LEFT :
				select(selectedIndex - 1);
				break;
			case Canvas.RIGHT :
			case Canvas.FIRE :
				select(selectedIndex + 1);
				break;
			default :
				super.notifyCommand(keyCode);
		}
	}

	/**
	 * y is in row coordinates: a tap on a choice line picks that choice.
	 */
	public final void onClick(int x, int y) {
		int lineHeight = getLineHeight();
		if (y >= contentY && lineHeight > 0) {
			int line = (y - contentY) / lineHeight;
			if (line < names.length) {
				select(line);
				return;
			}
		}
		select(selectedIndex + 1);
	}
}
