/*
 * Abstract menu screen that shows an array of Item as one EditorScreen row each, all bound to
 * selectCommand. The screen is its own command listener, so selecting a row passes the matching
 * Item to onItemSelected.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public abstract class ItemListScreen extends MenuScreen implements CommandListener2 {
  protected final MenuScreen parentScreen;
  private Item[] items2 = new Item[0];

  public ItemListScreen(String title, GameCanvas canvas, MenuScreen parent) {
    super(canvas, title);
    this.parentScreen = parent;
    setCommandListener(this);
    addCommand(selectCommand);
  }

  public final Item getSelectedItem() {
    if (getFocusedItem() == null) {
      return null;
    } else if (getFocusedItem() instanceof EditorScreen) {
      // Row indexes match array indexes because setItems clears the screen and adds rows in array
      // order.
      return items2[getFocusIndex()];
    }
    return null;
  }

  protected final void setItems(Item[] itemArray) {
    if (itemArray == null) throw new NullPointerException("Items list can't be null");
    clearItems();
    this.items2 = itemArray;
    for (int i1 = 0; i1 < this.items2.length; i1++) {
      EditorScreen item = new EditorScreen(this.canvas, this.items2[i1].getLabel(), null, 5);
      item.setLabelStyle(1, new TextStyle(0, this.items2[i1].getFlags(), null, null, 0, 0));
      item.setLabelStyle(0, new TextStyle(0, this.items2[i1].getFlags(), null, null, 0, 0));
      // An item with a parent is attached to that parent, and only items without a parent get
      // their icon.
      if (this.items2[i1].getParent() != null) {
        this.items2[i1].getParent().attach(item);
      } else {
        if (this.items2[i1].getIcon() != null) {
          item.setImage(this.items2[i1].getIcon());
        }
      }
      item.setCommand(selectCommand);
      addItem(item);
    }
  }

  public void onCommand(Command cmd, Object source) {
    if (cmd == selectCommand) {
      onItemSelected(getSelectedItem());
    }
  }

  protected abstract void onItemSelected(Item item);

  /**
   * Runs garbage collection and then shows this screen again.
   */
  public void release() {
    System.gc();
    canvas.setScreen(this);
  }
}
