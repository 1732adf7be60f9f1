package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One frame of an image strip of columns x rows equal cells; width and height are the sizes given
 * by the creator.
 */
public final class IconSprite {
	private final Image image;
	private final short frame;
	private final short columns;
	private final short rows;
	private final short width;
	private final short height;

	public IconSprite(Image image, short frame, short columns, short rows, short width, short height) {
		this.image = image;
		this.frame = frame;
		this.columns = columns;
		this.rows = rows;
		this.width = width;
		this.height = height;
	}

	public final Image getImage() {
		return image;
	}

	public final short getFrame() {
		return frame;
	}

	public final short getColumns() {
		return columns;
	}

	public final short getRows() {
		return rows;
	}

	public final short getWidth() {
		return width;
	}

	public final short getHeight() {
		return height;
	}

	/**
	 * Shows this frame as the row's image in every focus state.
	 */
	public final void attach(FormItem item) {
		item.setImageWithLayout(image, columns, rows, frame, frame, frame);
	}
}
