/*
 * Abstract form item that lays itself out and paints on a GameCanvas column, and takes styles and
 * command dispatch from its owning MenuScreen. A kind code picks the layout branch, the style base
 * and default flags. Setters mark the layout stale with layoutHeight -1, and paint lays out again
 * before drawing. Subclasses supply the content through measureHeight and paintContent. An
 * optional image is a sprite sheet of imageCols by imageRows frames, and the frame shown depends
 * on the focus state.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class FormItem {

	/**
	 * Read by layout, getLayoutMode and the alignment default, so changing it after construction
	 * switches the layout branch but not styleBase.
	 */
	protected int kind;

	// 1 when this item has the owner's focus, 0 otherwise
	public final int getFocusState() {
		if (owner != null) if (owner.getFocusedItem() == this) return 1;
		return 0;
	}

	/**
	 * -1 marks the layout as stale. Any positive value is the item's full height in pixels, used
	 * by paint for the border.
	 */
	int layoutHeight = -1;

	/**
	 * textBounds is painted with the hover style, and frameBounds with the frame style, except for
	 * kind 9.
	 */
	private RangeFee textBounds = new RangeFee();
	private RangeFee frameBounds = new RangeFee();

	/**
	 * styleBase is 13 for kind 3, 7 for kinds 6 and 8, and 1 otherwise. A focused kind 3 item
	 * therefore falls back to owner styles 14 (frame) and 17 (hover). setValue runs here with no
	 * owner yet, so it does not request a repaint.
	 */
	protected FormItem(GameCanvas host, Object value, int kind) {
		this.screen = host;
		this.kind = kind;
		switch (kind) {
			case 3 :
				styleBase = 13;
				break;
			case 6 :
			case 8 :
				styleBase = 7;
				break;
			default :
				styleBase = 1;
		}
		setValue(value);
	}

	/**
	 * Per-item overrides: slots 0–2 hold frame styles and slots 3–5 hold hover styles, indexed by
	 * focus state. A null slot falls back to the owner's style.
	 */
	private TextStyle[] styles;

	public Image image;

	/**
	 * Frame indexes into the image grid, counted row by row, for normal, focused and pressed
	 * states.
	 */
	private int normalOffset;
	private int focusOffset;
	private int pressedOffset;

	protected int imageCols;
	protected int imageRows;
	protected int imageX;
	protected int imageY;

	/**
	 * Built during layoutContent from the value text and the hover style. It stays null when there
	 * is no value.
	 */
	protected ProgressPopup labelLayout;

	protected int contentX;
	protected int contentY;
	protected int contentWidth;
	protected int contentHeight;

	protected final RangeFee labelBounds = new RangeFee();

	private final int styleBase;

	/**
	 * The layout mode comes from the style's layoutFlags masked with 13. With none set, kind 3
	 * falls back to 1 (stacked) and other kinds to 4.
	 */
	final int getLayoutMode() {
		int flags;
		if ((flags = (getStyle(getFocusState()).layoutFlags & 13)) == 0) {
			if (kind == 3) return 1;
			return 4;
		}
		return flags;
	}

	/**
	 * Sets layoutHeight, textBounds and frameBounds, and the content box, from the column width
	 * and padding. The branch is chosen by kind.
	 */
	final void layout() {
		textBounds.x = 0;
		textBounds.y = 0;
		textBounds.width = screen.columnWidth;

		if (kind == 3) {
			int dw = 0;
			TextStyle t = getStyle(getFocusState());
			if (t != null && t.borderColors != null && t.borderColors.length > 2) {
				dw = getStyle(getFocusState()).borderColors[2];
			}
			frameBounds.x = screen.padding + dw;
			frameBounds.y = screen.padding / 2 + dw;
			// The frame leaves x on both sides. For a 100 column with padding 4 and border
			// 2, the width is 100 - 2*6 = 88.
			frameBounds.width = screen.columnWidth - (frameBounds.x << 1);
			frameBounds.height = screen.padding
				+ layoutContent(frameBounds.x, (frameBounds.y + screen.padding / 2), frameBounds.width, false);
			// The frame margin is added above and below: with padding 4 and border 2, frame y is
			// 4, so the height grows by 8.
			layoutHeight = frameBounds.height + (frameBounds.y << 1);
		} else if (kind == 6) {
			// Content fills the column inside padding on every side, and the frame covers the
			// whole item.
			contentX = screen.padding;
			contentY = screen.padding;
			contentWidth = screen.columnWidth - 2 * screen.padding;
			contentHeight = measureHeight(contentWidth);
			layoutHeight = contentHeight + 2 * screen.padding;
			frameBounds.x = 0;
			frameBounds.y = 0;
			frameBounds.width = screen.columnWidth;
			frameBounds.height = layoutHeight;
		} else if (kind == 5) {
			// Content is laid out edge to edge with no padding.
			layoutHeight = layoutContent(0, 0, screen.columnWidth, false);
			frameBounds.x = 0;
			frameBounds.y = 0;
			frameBounds.width = screen.columnWidth;
			frameBounds.height = layoutHeight;
		} else if (kind == 9) {
			// The height is fixed at 2. The branch returns early, so the shared textBounds.height
			// assignment at the end is not reached.
			layoutHeight = layoutContent(0, 0, screen.columnWidth, false);
			layoutHeight = 2;
			frameBounds.x = 0;
			frameBounds.y = 0;
			frameBounds.width = screen.columnWidth;
			frameBounds.height = layoutHeight;
			textBounds.height = layoutHeight;

			int pcClue = screen.columnWidth * 1000;
			int imWidth = pcClue / 100;
			imWidth = 0 / 1000;
			imWidth = screen.columnWidth - imWidth;
			textBounds.x = imWidth / 2;
			textBounds.width = 0;
			return;
		} else if ((kind == 4 || kind == 8) && value != null) {
			boolean pop = kind == 4;
			// setContent is true, so layoutContent places only the image and label. The content is
			// placed below.
			layoutHeight = screen.padding + layoutContent(screen.padding, screen.padding / 2, screen.columnWidth - (screen.padding << 1), true);
			String valueStr = value.toString();
			// A value shorter than 4 characters with no image puts the content beside it in kind
			// 4. With padding 4, symbolWidth 10 and a 14-pixel value, contentX is 8 + 14 = 22.
			if (valueStr.length() < 4 && this.image == null && pop) {
				Font font = getHoverStyle(getFocusState()).getFont(screen);
				contentX = (screen.padding << 1) + Math.max(GameCanvas.symbolWidth, font.stringWidth(valueStr));
				contentWidth = screen.columnWidth - screen.padding - contentX;

				contentHeight = measureHeight(contentWidth);
				// measureHeight returning 0 means no content, so the frame and height keep the
				// label-only values.
				if (contentHeight != 0) {
					contentY = screen.padding / 2;

					layoutHeight = Math.max(layoutHeight, contentHeight + screen.padding);
					frameBounds.x = contentX;
					frameBounds.y = 0;
					frameBounds.height = contentHeight + screen.padding;
					frameBounds.width = contentWidth;
				}
			} else {
				// Content goes below the label. Kind 4 also reserves a symbol column, so
				// contentWidth is the column width minus 3 padding and symbolWidth.
				contentWidth = screen.columnWidth - (pop ? screen.padding * 3 + GameCanvas.symbolWidth : screen.padding << 1);

				contentHeight = measureHeight(contentWidth);
				if (contentHeight != 0) {
					contentY = layoutHeight + screen.padding / 2;
					contentX = pop ? (screen.padding << 1) + GameCanvas.symbolWidth : screen.padding;

					frameBounds.x = contentX - screen.padding;
					frameBounds.y = contentY - screen.padding / 2;
					frameBounds.height = contentHeight + screen.padding;
					frameBounds.width = contentWidth + 2 * screen.padding;
					layoutHeight += frameBounds.height;
				}
			}
		} else if (kind == 7) {
			// Content sits at the top at full width. The label and text area are pushed down by
			// contentHeight, and the early return keeps this textBounds.height.
			layoutHeight = screen.padding
				+ layoutContent(screen.padding, screen.padding / 2, screen.columnWidth - (screen.padding << 1), false);
			contentWidth = screen.columnWidth;
			contentHeight = measureHeight(contentWidth);
			frameBounds.x = 0;
			frameBounds.y = 0;
			frameBounds.width = screen.columnWidth;
			frameBounds.height = measureHeight(contentWidth);
			labelBounds.y += contentHeight;
			contentX = 0;
			contentY = 0;
			textBounds.y = contentHeight;
			textBounds.height = labelLayout == null ? 0 : screen.padding + labelLayout.getHeight();
			return;
		} else {
			// Default kinds: the frame spans the whole item when there is an image or no value,
			// and otherwise wraps only the content.
			layoutHeight = screen.padding
				+ layoutContent(screen.padding, screen.padding / 2, screen.columnWidth - (screen.padding << 1), false);
			frameBounds.x = 0;
			frameBounds.width = screen.columnWidth;
			if (this.image != null || this.value == null) {
				frameBounds.y = 0;
				frameBounds.height = layoutHeight;
			} else {
				frameBounds.y = contentY - screen.padding / 2;
				frameBounds.height = contentHeight + screen.padding;
			}
		}
		textBounds.height = layoutHeight;

	}

	/**
	 * Returns the height used from y. In stacked mode it is the sum of the parts and their gaps.
	 * Otherwise it is the taller of the image column and the label-and-content column. The label
	 * layout and the content box are stored as side effects.
	 */
	protected int layoutContent(int x, int y, int width, boolean setContent) {
		int mode = getLayoutMode();
		int dy = 0;
		int dy2 = 0;
		// mode 1 stacks image, label and content vertically; otherwise the image sits to the left
		if (mode == 1) {
			if (this.image != null) {
				// Centers one frame: a 60-pixel image with 3 columns in width 100 gives x + 40.
				imageX = x + (width - (this.image.getWidth() / imageCols)) / 2;
				imageY = y;
				dy = dy + (this.image.getHeight() / imageRows);
			}
			if (this.value != null) {
				// Gaps are added only between parts that are present: half padding before the
				// label and full padding before the content.
				if (dy != 0) dy = dy + (screen.padding / 2);
				labelBounds.x = x;
				labelBounds.y = y + dy;
				labelBounds.width = width;
				this.labelLayout = new ProgressPopup(screen, getHoverStyle(getFocusState()), value.toString(), width);
				dy = dy + labelLayout.getHeight();
			}
			if (!setContent) {
				contentHeight = measureHeight(width);
				if (contentHeight != 0) {
					contentX = x;
					if (dy != 0) dy = dy + (screen.padding);
					contentY = y + dy;
					dy = dy + contentHeight;
					contentWidth = width;
				}
			}
		} else {
			if (this.image != null) {
				imageX = x;
				imageY = y;
				// The symbol image stays at the left of the label line and moves down below the
				// label by the label height plus padding.
				if (this.image == GameCanvas.symbolImage) {
					++imageY;
					if (value != null) {
						labelBounds.x = x;
						labelBounds.y = y;
						labelBounds.width = width;
						this.labelLayout = new ProgressPopup(screen, getHoverStyle(getFocusState()), value.toString(), width);
						imageY += labelLayout.getHeight() + screen.padding;
					}
				} else {
					// An ordinary image takes a column of frame width plus padding, and the label
					// and content move right by that much.
					int newX = screen.padding + (this.image.getWidth() / imageCols);
					x += newX;
					width -= newX;
				}
				dy = this.image.getHeight() / imageRows;
			}
			if (this.value != null) {
				labelBounds.x = x;
				labelBounds.y = y;
				labelBounds.width = width;
				this.labelLayout = new ProgressPopup(screen, getHoverStyle(getFocusState()), value.toString(), width);
				dy2 = this.labelLayout.getHeight();
			}
			if (!setContent) {
				// For the symbol image, only the content is shifted past the image column, so the
				// label above keeps its full width.
				if (this.image == GameCanvas.symbolImage) {
					int newX = screen.padding + (this.image.getWidth() / imageCols);
					x += newX;
					width -= newX;
				}
				contentHeight = measureHeight(width);
				if (contentHeight != 0) {
					contentX = x;
					if (dy2 != 0) dy2 = dy2 + (screen.padding);
					contentY = y + dy2;
					dy2 = dy2 + contentHeight;
					contentWidth = width;
				}
			}
			int maxHeight = Math.max(dy, dy2);
			// Alignment bits are layoutFlags masked with 50. The default is 16 for kind 4 and 2
			// otherwise.
			int align = getStyle(getFocusState()).layoutFlags & 50;
			if (align == 0) align = (this.kind == 4 ? 16 : 2);

			// vertically center image, label and content within the row
			if (align == 2) {
				// Images set through the '>' prefix use normalOffset 4 and keep their computed y.
				if (normalOffset != 4) imageY += (maxHeight - dy) / 2;
				// Centering example: an image 20 high and a label 12 high give maxHeight 20, so
				// the label moves down 4.
				labelBounds.y += (maxHeight - dy2) / 2;
				contentY += (maxHeight - dy2) / 2;
			}
			dy = maxHeight;
		}
		return dy;
	}

	/**
	 * Returns the content height for the given width. Layout treats 0 as no content.
	 */
	protected abstract int measureHeight(int width);

	public final String getValueText() {
		if (value != null) {
			return value.toString();
		} else return "null";
	}

	/**
	 * A touch acts like the FIRE key.
	 */
	public void onClick(int x, int y) {
		notifyCommand(Canvas.FIRE);
	}

	/**
	 * Only Canvas.FIRE is forwarded, and only when a command is set. The owner must be non-null then.
	 */
	protected void notifyCommand(int keyCode) {
		if (keyCode == Canvas.FIRE && command != null) {
			owner.notifyCommand(command, this);
		}
	}

	/**
	 * Synchronized with setValue's update of value, so a value change cannot interleave with
	 * layout and drawing.
	 */
	final synchronized void paint(Graphics g) {
		if (kind != 6 && value != null) {
			// The text shown has changed since the last layout, so the layout is rebuilt.
			if (labelLayout == null || !value.toString().equals(labelLayout.toString())) {
				layoutHeight = -1;
			}
		}
		if (layoutHeight == -1) {
			layout();
		}
		int focusState = getFocusState();

		TextStyle t2 = getHoverStyle(focusState);
		TextStyle t1 = getStyle(focusState);

		// Backgrounds are painted first, then the image, label and content, and the border last,
		// so each later layer draws over the earlier ones.
		t2.paint(g, textBounds, screen);
		if (kind != 9) t1.paint(g, frameBounds, screen);

		if (image != null) {
			// The frame size is rounded to the nearest pixel: width 61 with 2 columns gives (61 +
			// 1) / 2 = 31.
			int iw = (image.getWidth() + imageCols / 2) / imageCols;
			int ih = (image.getHeight() + imageRows / 2) / imageRows;
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			// The clip is narrowed to one frame so only that cell of the sheet shows. It is
			// restored after the draw.
			g.setClip(imageX, imageY, iw, ih);

			// pick the image frame for the current focus state
			int imsOffset = normalOffset;
			switch (focusState) {
				case 1 :
					imsOffset = focusOffset;
					break;
				case 2 :
					imsOffset = pressedOffset;
					break;
			}
			// The whole sheet is shifted so the chosen frame lands at imageX, imageY. For the
			// symbol sheet 150 high in 15 rows, frame 4 draws at imageY - (600 + 7) / 15 = imageY
			// - 40.
			g.drawImage(
				image,
				imageX - (image.getWidth() * (imsOffset % imageCols) + imageCols / 2) / imageCols,
				imageY - (image.getHeight() * (imsOffset / imageCols) + imageRows / 2) / imageRows,
				Graphics.LEFT | Graphics.TOP);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		if (labelLayout != null) {
			labelLayout.paint(g, labelBounds.x, labelBounds.y, 4, t2);
			// underline flag
			if ((t2.fontIndex & 0x200) != 0) {
				// The underline goes half padding below the label in the frame style's
				// underlineColor, and the previous color is restored afterwards.
				int color = g.getColor();
				g.setColor(t1.underlineColor);
				g.drawLine(
					labelBounds.x,
					labelBounds.y + labelLayout.getHeight() + screen.padding / 2,
					labelBounds.x + labelBounds.width,
					labelBounds.y + labelLayout.getHeight() + screen.padding / 2);
				g.setColor(color);
			}
		}

		// The origin is translated so that paintContent draws from 0,0, and then translated back.
		g.translate(contentX, contentY);
		paintContent(g, contentWidth, contentHeight);
		g.translate(-contentX, -contentY);

		t2.drawBorder(g, 0, 0, screen.columnWidth, layoutHeight, screen);
	}

	protected abstract void paintContent(Graphics g, int contentWidth, int contentHeight);

	/**
	 * Equal or both-null values return early without a relayout. A string starting with '>'
	 * selects symbol frames 4 and 5 and drops the '>'; a lone ">" leaves a null value. "*" selects
	 * frame 6 with a null value.
	 */
	public final void setValue(Object value) {
		if (this.value == null) {
			if (value == null) return;
		} else if (this.value.equals(value)) return;

		String ivalue;
		// a leading '>' or a lone '*' selects a symbol image
		if (value != null && (ivalue = value.toString()) != null && ivalue.length() > 0 && ivalue.charAt(0) == '>') {
			image = GameCanvas.symbolImage;
			imageCols = 1;
			imageRows = 15;
			normalOffset = 4;
			focusOffset = 5;
			if (ivalue.length() > 1) {
				value = ivalue.substring(1);
			} else value = null;

		} else if ("*".equals(value)) {
			image = GameCanvas.symbolImage;
			imageCols = 1;
			imageRows = 15;
			normalOffset = 6;
			focusOffset = 6;
			value = null;
		}
		synchronized (this) {
			this.value = value;
			layoutHeight = -1;
		}

		// A repaint is requested only once the item belongs to an owner.
		if (owner != null) GameCanvas.resetPaintTime();
	}

	protected MenuScreen owner;

	protected Object value;

	protected Command command;

	protected final GameCanvas screen;

	public final void setCommand(Command value) {
		this.command = value;
	}

	/**
	 * Returns false when there is no command or the item has focus, and true otherwise.
	 */
	public boolean onKeyEvent(int input, int args[]) {
		if (command == null || getFocusState() == 1) {
			return false;
		} else return true;
	}

	public final void setImage(Image image) {
		setImageWithLayout(image, 1, 1, 0, 0, 0);
	}

	/**
	 * cols and rows split the image into a grid. normal, focus and press are row-major frame
	 * indexes, so frame 5 in a 2-column grid is column 1, row 2.
	 */
	public final void setImageWithLayout(Image image, int cols, int rows, int normal, int focus, int press) {
		this.image = image;
		this.imageCols = cols;
		this.imageRows = rows;
		this.normalOffset = normal;
		this.focusOffset = focus;
		this.pressedOffset = press;

		layoutHeight = -1;
		if (owner != null) GameCanvas.resetPaintTime();
	}

	/**
	 * Fills the hover slot itemState + 3, so itemState must be 0 to 2.
	 */
	public final void setLabelStyle(int itemState, TextStyle value) {
		if (styles == null) {
			styles = new TextStyle[6];
		}
		styles[itemState + 3] = value;
	}

	/**
	 * Without an override, owner must be non-null. The style comes from owner index styleBase +
	 * itemState.
	 */
	public final TextStyle getStyle(int itemState) {
		TextStyle s = null;
		if (styles != null) {
			s = styles[itemState];
		}
		if (s == null) {
			return owner.getStyle(styleBase + itemState);
		} else {
			return s;
		}
	}

	/**
	 * Same lookup as getStyle, three slots and owner indexes further on.
	 */
	public final TextStyle getHoverStyle(int itemState) {
		TextStyle s = null;
		if (styles != null) {
			s = styles[itemState + 3];
		}
		if (s == null) {
			return owner.getStyle(styleBase + itemState + 3);
		} else {
			return s;
		}
	}

	protected void handleKeyPress(int code) {
		notifyCommand(code);
	}

}
