/*
 * Holds three package-visible ints, width, height and depth, all zero on creation.
 */
package unnamed;

public final class Dimensions {
  int width;
  int height;
  int depth;
  public Dimensions() {
  }
}
