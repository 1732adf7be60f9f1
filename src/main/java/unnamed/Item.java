package unnamed;

import javax.microedition.lcdui.Image;

public final class Item {
  private final int type;
  private final String label;
  private final Image icon;
  private final Object payload;
  private int flags;
  private IconSprite parent;

  public Item(byte type, String label, IconSprite parent, Object payload) {
    this(type, label, null, payload, parent);
  }

  /**
   * The type argument is not used here; items built by this constructor always have type 3.
   */
  public Item(byte type, String label, Image icon, Object payload) {
    this((byte)3, label, icon, payload, null);
  }

  private Item(byte type, String label, Image icon, Object payload,
               IconSprite par) {
    this.type = type;
    this.label = label;
    this.icon = icon;
    this.parent = par;
    this.payload = payload;
    // Items start with flags 16, the value select sets, when TextStyle.styleMode is 2.
    if (TextStyle.styleMode == 2) {
      this.flags = 16;
    }
    else {
      this.flags = 0;
    }
  }

  public final int getType() {
    return this.type;
  }

  public final String getLabel() {
    return this.label;
  }

  public final Image getIcon() {
    return this.icon;
  }

  public final Object getPayload() {
    return this.payload;
  }

  public final int getFlags() {
    return this.flags;
  }

  /**
   * Whatever duration is passed, the flags become 16.
   */
  public final void select(int duration) {
    this.flags = 16;
  }

  public static int copyInto(Item[] dest, int offset, Item[] src) {
    // Uses the whole length of src as the count.
    return Item.copyInto(dest, offset, src, src.length);
  }

  /**
   * Copies src[0..length) into dest, starting at offset. Returns the index just past the last slot
   * written; for example, offset 2 and length 3 return 5.
   */
  public static int copyInto(Item[] dest, int offset, Item[] src, int length) {
    for (int i = 0; i < length; i++) {
      dest[offset + i] = src[i];
    }
    return offset + length;
  }

  public final IconSprite getParent() {
    return this.parent;
  }
}
