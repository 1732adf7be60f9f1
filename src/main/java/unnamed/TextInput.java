/*
 * Single-line edit buffer with a caret, a maximum length and a busy flag. setText replaces the
 * text, truncates it to the limit and moves the caret to the start. handleKey types at the caret,
 * clearInput deletes before it, and the move methods step the caret within 0..length.
 */
package unnamed;

public final class TextInput implements Screen {

	private StringBuffer buffer = new StringBuffer();
	private int cursor = 0;
	private int maxLength = 10;
	private boolean busy;

	public final void setText(String text, int maxLength) {
		buffer.delete(0, buffer.length());
		buffer.append(text);
		this.cursor = 0;
		// Longer text is cut: "12345" with limit 3 keeps "123".
		if (buffer.length() > maxLength) buffer.delete(maxLength, buffer.length());
		this.maxLength = maxLength;
		if (this.cursor > maxLength) this.cursor = maxLength;
	}

	public final void setText(String text) {
		setText(text, maxLength);
	}

	public final String getInputText() {
		return buffer.toString();
	}

	public final void handleKey(char ch, boolean backspace, boolean busy) {
		if (backspace) {
			if (cursor <= buffer.length() && cursor > 0) {
				buffer.setCharAt(cursor - 1, ch);
			}
		} else {
			// At the limit, the typed character is dropped and the caret does not move.
			if (buffer.length() < maxLength) {
				if (cursor < buffer.length()) {
					buffer.insert(cursor, ch);
					cursor++;
				} else {
					buffer.append(ch);
					cursor++;
				}
			}
		}
		this.busy = busy;
	}

	public final void clearInput() {
		// Deletes the character left of the caret; nothing happens at position 0.
		if (buffer.length() >= cursor && cursor > 0) {
			buffer.delete(cursor - 1, cursor);
			cursor--;
		}
	}

	public final void moveCaretLeft() {
		if (cursor > 0) {
			cursor--;
		}
	}

	public final void moveCaretRight() {
		if (cursor < buffer.length()) {
			cursor++;
		}
	}

	public final int getMaxLength() {
		return maxLength;
	}

	public final int getCaret() {
		return cursor;
	}

	public final void setBusy(boolean flag) {
		this.busy = flag;
	}

	public final boolean isBusy() {
		return this.busy;
	}

	public final String getCurrentLabel() {
		return buffer.toString();
	}

	/**
	 * Always accepts, replacing the text while keeping the current limit.
	 */
	public final boolean acceptInput(String text) {
		setText(text);
		return true;
	}

}
