package unnamed;

/**
 * Plain holder of a rectangle (x, y, width, height) with no logic.
 */
public final class RangeFee {
    public int x;
    public int y;
    public int width;
    public int height;
}
