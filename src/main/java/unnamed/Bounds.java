package unnamed;

/**
 * A mutable rectangle given by its four edges. Nothing checks that left ≤ right or top ≤ bottom.
 */
public final class Bounds {

	private int left, top, right, bottom;

	public final int getLeft() {
		return left;
	}

	public final void setLeft(int left) {
		this.left = left;
	}

	public final int getTop() {
		return top;
	}

	public final void setTop(int top) {
		this.top = top;
	}

	public final int getRight() {
		return right;
	}

	public final void setRight(int right) {
		this.right = right;
	}

	public final int getBottom() {
		return bottom;
	}

	public final void setBottom(int bottom) {
		this.bottom = bottom;
	}

}
