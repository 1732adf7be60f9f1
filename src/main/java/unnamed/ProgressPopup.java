package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text broken into lines that fit a width in a style's font. Lines break at '\n' and
 * between words; a word wider than the width is broken between characters.
 */
public final class ProgressPopup {
	private final GameCanvas canvas;
	private final String text;
	private final String[] lines;
	private final int[] lineWidths;
	private final int lineHeight;

	/**
	 * Pixel width of the widest line.
	 */
	public int textWidth;

	/**
	 * A width of 0 or less sets no limit, so lines break only at '\n' (a canvas not yet laid out
	 * has a column width of 0).
	 */
	public ProgressPopup(GameCanvas canvas, TextStyle style, String text, int width) {
		this.canvas = canvas;
		this.text = text == null ? "" : text;
		Font font = style.getFont(canvas);
		lineHeight = font.getHeight();

		Vector v = new Vector();
		int start = 0;
		while (start < this.text.length()) {
			int end = this.text.indexOf('\n', start);
			if (end == -1) end = this.text.length();
			wrap(this.text.substring(start, end), font, width, v);
			start = end + 1;
		}

		lines = new String[v.size()];
		v.copyInto(lines);
		lineWidths = new int[lines.length];
		textWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			lineWidths[i] = font.stringWidth(lines[i]);
			if (lineWidths[i] > textWidth) textWidth = lineWidths[i];
		}
	}

	/**
	 * Adds the lines of one paragraph; an empty paragraph gives one empty line.
	 */
	private static void wrap(String s, Font font, int width, Vector out) {
		int len = s.length();
		if (width <= 0 || font.stringWidth(s) <= width) {
			out.addElement(s);
			return;
		}
		int start = 0;
		while (start < len) {
			// fit is the end of the longest run from start that fits
			int fit = start;
			int w = 0;
			while (fit < len && (w += font.charWidth(s.charAt(fit))) <= width) {
				fit++;
			}
			if (fit == len) {
				out.addElement(s.substring(start));
				return;
			}
			// break at the last space of the run, or at the space just after it
			int end = -1;
			for (int i = fit; i > start; i--) {
				if (s.charAt(i) == ' ') {
					end = i;
					break;
				}
			}
			int lineEnd = end;
			while (lineEnd > start && s.charAt(lineEnd - 1) == ' ') {
				lineEnd--;
			}
			if (end == -1 || lineEnd == start) {
				// no space to break at: the word is broken between characters
				end = fit > start ? fit : start + 1;
				lineEnd = end;
			}
			out.addElement(s.substring(start, lineEnd));
			start = end;
			while (start < len && s.charAt(start) == ' ') {
				start++;
			}
		}
	}

	/**
	 * Number of lines times the font height; 0 for an empty text.
	 */
	public final int getHeight() {
		return lines.length * lineHeight;
	}

	/**
	 * Draws the lines downwards from (x, y) in the style's font and colour. Graphics.HCENTER
	 * centres each line within the block's width (textWidth), anything else draws it at x.
	 */
	public final void paint(Graphics g, int x, int y, int align, TextStyle style) {
		canvas.applyTheme(style, g);
		for (int i = 0; i < lines.length; i++) {
			int lx = x;
			if ((align & Graphics.HCENTER) != 0) {
				lx = x + (textWidth - lineWidths[i]) / 2;
			}
			style.drawText(g, lines[i], lx, y + i * lineHeight, canvas);
		}
	}

	/**
	 * The text as given (FormItem compares it with its value to see whether the label changed).
	 */
	public final String toString() {
		return text;
	}
}
