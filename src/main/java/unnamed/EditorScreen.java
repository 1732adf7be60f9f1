package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A read-only form row: the label is the row's value and the text, word-wrapped to the content
 * width, is its content. Kind 3 is a button, 5 a menu row, 0 a plain row. It takes focus only
 * when it has a command.
 */
public final class EditorScreen extends FormItem {
	private String text;
	private ProgressPopup textLayout;

	public EditorScreen(GameCanvas canvas, String label, String text) {
		this(canvas, label, text, 0);
	}

	public EditorScreen(GameCanvas canvas, String label, String text, int kind) {
		super(canvas, label, kind);
		this.text = text;
	}

	/**
	 * A null or empty text has no height.
	 */
	protected final int measureHeight(int width) {
		if (text == null || text.length() == 0) {
			textLayout = null;
			return 0;
		}
		textLayout = new ProgressPopup(screen, getHoverStyle(getFocusState()), text, width);
		return textLayout.getHeight();
	}

	protected final void paintContent(Graphics g, int contentWidth, int contentHeight) {
		if (textLayout != null) {
			textLayout.paint(g, 0, 0, Graphics.LEFT, getHoverStyle(getFocusState()));
		}
	}

	/**
	 * The new text is laid out again before the next paint.
	 */
	public final void setText(String text) {
		synchronized (this) {
			this.text = text;
			layoutHeight = -1;
		}
		if (owner != null) GameCanvas.resetPaintTime();
	}
}
