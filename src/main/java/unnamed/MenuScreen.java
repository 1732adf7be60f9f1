/*
 * Shows a vertical list of form items under an optional title, with a soft-key bar and a pop-up
 * command menu, all drawn on a shared GameCanvas. Items are added or inserted and take this screen
 * as owner. paint lays out the content area, keeps the selected item visible, and draws the items,
 * the title and the soft-key labels. handleKey and handlePointer move focus between items, scroll
 * tall items in 16-pixel steps, open and walk the command menu, and pass commands to the
 * registered CommandListener2. Layout is cached in lastLayoutHeight, and the mutators call
 * GameCanvas.resetPaintTime after changing state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * As a CommandListener, platform commands reach the same notifyCommand path as soft-key and menu
 * commands, with this screen as the source.
 */
public class MenuScreen implements CommandListener {
   /**
    * Shared command instances; commandLabel recognises them by identity and shows fixed labels for
    * them instead of getLabel.
    */
   public static final Command okCommand;
   public static final Command selectCommand;
   /**
    * -1 means the command menu is closed; otherwise it is the index in commands of the highlighted
    * menu row, and both paint and handleKey switch behaviour on it.
    */
   private int selectedCommandIndex = -1;
   /**
    * True while the focused item accepted the last key event; while set, UP and DOWN go to that
    * item before any list navigation.
    */
   private boolean itemActive;
   private String title;
   /**
    * Starts with room for 15 items; an increment of 0 lets Vector double its capacity when it
    * grows.
    */
   private final Vector items = new Vector(15, 0);
   /**
    * Index of the focused item, or -1; getFocusedItem returns null whenever it is outside the
    * list.
    */
   private int focusIndex;
   /**
    * Non-menu commands sit at the front and menu commands at the back (see addCommand); element 0
    * feeds the left soft key when commandStart is 0.
    */
   public Vector commands;
   protected CommandListener2 commandListener;
   /**
    * 0 or 1, set during paint; the menu lists indices from 1 - commandStart to the end, so with 1
    * the first command also appears in the menu instead of on the left key.
    */
   private int commandStart;
   /**
    * Content rectangle in canvas coordinates, set by updateLayout; items are clipped to it.
    */
   private int contentTop;
   private int contentBottom;
   private int contentLeft;
   private int contentRight;
   /**
    * Height returned by canvas.updateLayout at the last layout; -1 forces the next paint or
    * getContentHeight to lay out again.
    */
   private int lastLayoutHeight;
   private boolean centerWhenFits;
   private int firstVisibleItem;
   private boolean hasItemsAbove;
   private boolean hasItemsBelow;
   /**
    * Pixels scrolled inside the item at the top, used when one item is taller than the visible
    * area.
    */
   private int scrollOffset;
   /**
    * Cursor for list walks; unlike focusIndex it can rest on an item that refused focus.
    */
   int selectedItem;
   /**
    * Vertical shift that centres a short list; only computed when the list is at its start and
    * unscrolled.
    */
   private int centerOffset;
   protected final GameCanvas canvas;

   static {
      okCommand = new Command("\u041e\u041a", Command.OK, 0);
      selectCommand = new Command("\u0412\u044b\u0431\u0440\u0430\u0442\u044c", Command.ITEM, 0);
   }

   /**
    * Layout is not computed here; lastLayoutHeight of -1 defers it until the canvas is first
    * painted or measured.
    */
   public MenuScreen(GameCanvas canvas, String title) {
      this.commands = new Vector();
      this.lastLayoutHeight = -1;
      this.centerWhenFits = true;
      this.focusIndex = -1;
      this.title = title;
      this.canvas = canvas;
   }

   public final void addLabel(String text) {
      this.addItem(new EditorScreen(this.canvas, null, text));
   }

   public final void addItem(FormItem item) {
      this.insertItem(this.items.size(), item);
   }

   /**
    * Afterwards focusItem(0, ...) fails on the empty list, so focusIndex keeps its value, but
    * getFocusedItem returns null because the index is out of range.
    */
   protected final void clearItems() {
      this.items.removeAllElements();
      this.focusItem(0, Canvas.UP);
      GameCanvas.resetPaintTime();
   }

   /**
    * Matches by identity; if the item is not in the list nothing changes and no repaint is
    * requested. Focus indices are left as they are.
    */
   protected final void removeItem(FormItem item) {
      for(int i = 0; i < this.items.size(); ++i) {
         if(this.getItem(i) == item) {
            this.items.removeElement(item);
            GameCanvas.resetPaintTime();
            return;
         }
      }

   }

   /**
    * Compact layout uses the middle half of the width for content, with the left quarter for the
    * title and the right quarter for soft keys; for example width 240 gives content from 60 to
    * 180. Otherwise content spans the full width, starts below a title bar when a title exists,
    * and ends above the soft-key bar.
    */
   private void updateLayout() {
      this.lastLayoutHeight = this.canvas.updateLayout(this.lastLayoutHeight);
      if(this.canvas.compactLayout) {
         this.contentLeft = this.canvas.getWidth() / 4;
         this.contentRight = this.contentLeft * 3;
         this.contentTop = 0;
         this.contentBottom = this.lastLayoutHeight;
      } else {
         this.contentLeft = 0;
         this.contentRight = this.canvas.getWidth();
         TextStyle f = this.getStyle(19);
         Font titleFont = this.canvas.getFont(f.fontIndex);
         int gap = this.canvas.getFontOffset(f.fontIndex);
         this.contentTop = this.title == null?0:titleFont.getHeight() + gap;
         this.contentBottom = this.lastLayoutHeight;
         if(this.canvas.enabled && !this.canvas.rimPlatform) {
            f = this.getStyle(20);
            Font softKeyFont = this.canvas.getFont(f.fontIndex);
            // The bar is at least 17 pixels high; the value is stored on the canvas, where other
            // code can read it.
            this.canvas.reservedHeight = Math.max(17, softKeyFont.getHeight() + gap);
            this.contentBottom -= this.canvas.reservedHeight;
         }

      }
   }

   /**
    * Indexes the canvas theme array directly, so an id outside it throws.
    */
   public final TextStyle getStyle(int id) {
      return this.canvas.themes[id];
   }

   public final void clearCommands() {
      this.commands.removeAllElements();
      GameCanvas.resetPaintTime();
   }

   final synchronized void paint(Graphics g) {
      // Layout is redone only when the canvas height differs from the cached one.
      if(this.lastLayoutHeight != this.canvas.getHeight()) {
         this.updateLayout();
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // Clipping and translating to the content rectangle lets items paint at 0,0 and keeps them
      // off the title and soft-key areas.
      g.setClip(this.contentLeft, this.contentTop, this.contentRight - this.contentLeft, this.contentBottom - this.contentTop);
      g.translate(this.contentLeft, this.contentTop);
      int areaWidth = this.contentRight - this.contentLeft;
      int areaHeight = this.contentBottom - this.contentTop;
      this.getStyle(0).fillBackground(g, 0, 0, areaWidth, areaHeight, this.canvas);
      if(this.items.size() != 0) {
         // Clamp the selection in case items were removed since the last paint.
         if(this.selectedItem > this.items.size() - 1) {
            this.selectedItem = this.items.size() - 1;
         }

         if(this.firstVisibleItem > this.selectedItem) {
            this.firstVisibleItem = this.selectedItem;
         }

         // move the first visible item down only as far as needed to keep the selection on screen
         int remaining = areaHeight - this.getItemHeight(this.selectedItem);

         int stackOrigin;
         // Worked example: area 100, selected item 40 high, two items above it 30 high each:
         // remaining goes 60, 30, 0, all at least 0, so the origin moves up by two items, as long
         // as firstVisibleItem is at most two below the selection.
         for(stackOrigin = this.selectedItem; stackOrigin > this.firstVisibleItem && (remaining -= this.getItemHeight(stackOrigin - 1)) >= 0; --stackOrigin) {
            ;
         }

         this.firstVisibleItem = stackOrigin;
         // tailFits is true only when the list is scrolled past its start and every item from
         // firstVisibleItem to the end fits in the area.
         boolean tailFits = false;
         if(this.firstVisibleItem > 0) {
            int total = 0;
            tailFits = true;

            for(int index = this.firstVisibleItem; index < this.items.size(); ++index) {
               total += this.getItemHeight(index);
               if(total > areaHeight) {
                  tailFits = false;
                  break;
               }
            }
         }

         if(tailFits) {
            // the remaining items fit: stack them upwards from the bottom edge
            int translateX = g.getTranslateX();
            int translateY = g.getTranslateY();
            g.translate(0, areaHeight);

            // The loop goes one item past firstVisibleItem so the space above the bottom-stacked
            // items is filled by a partly clipped earlier item.
            for(int index = this.items.size() - 1; index >= this.firstVisibleItem - 1; --index) {
               g.translate(0, -this.getItemHeight(index));
               this.paintItem(index, g);
            }

            // Translating by the difference restores the exact origin, whatever the item heights
            // added up to.
            g.translate(translateX - g.getTranslateX(), translateY - g.getTranslateY());
            this.hasItemsAbove = true;
            this.hasItemsBelow = false;
         } else {
            this.centerOffset = 0;
            if(this.scrollOffset == 0 && this.firstVisibleItem == 0 && this.centerWhenFits) {
               int fitHeight = 0;

               // fitHeight includes the item that overflows, so when the list is taller than the
               // area the offset goes negative and is clamped to 0; with items 30 and 30 in area
               // 100 it is (100-60)/2 = 20.
               for(int index = this.firstVisibleItem; index < this.items.size() && (fitHeight += this.getItemHeight(index)) <= areaHeight; ++index) {
                  ;
               }

               this.centerOffset = (areaHeight - fitHeight) / 2;
               if(this.centerOffset < 0) {
                  this.centerOffset = 0;
               }
            }

            // The negative scrollOffset shows the lower part of an item taller than the area.
            g.translate(0, -this.scrollOffset + this.centerOffset);

            int total = 0;
            for(int index = this.firstVisibleItem; index < this.items.size(); ++index) {
               this.paintItem(index, g);
               int itemHeight = this.getItemHeight(index);
               total += itemHeight;
               g.translate(0, itemHeight);
               // The item that crosses the bottom edge is still painted and clipped; painting
               // stops after it.
               if(total > areaHeight) {
                  break;
               }
            }

            // Undo every translation made above, so the origin is back at the content corner.
            g.translate(0, -total + this.scrollOffset - this.centerOffset);
            this.hasItemsAbove = this.firstVisibleItem > 0;
            // hasItemsAbove and hasItemsBelow choose the arrow tiles drawn in the soft-key bar
            // below.
            this.hasItemsBelow = total > areaHeight;
         }
      }

      // Back to canvas coordinates and the caller's clip before the title and soft keys are drawn
      // outside the content rectangle.
      g.translate(-this.contentLeft, -this.contentTop);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      TextStyle titleStyle = this.getStyle(19);
      Font titleFont = this.canvas.getFont(titleStyle.fontIndex);
      int textY;
      if(this.canvas.compactLayout) {
         titleStyle.fillBackground(g, 0, 0, this.contentLeft, this.contentBottom, this.canvas);
         textY = this.canvas.applyTheme(titleStyle, g);
         if(this.title != null) {
            // Anchor 20 is Graphics.TOP | LEFT.
            g.drawString(this.title, 0, textY, 20);
         }
      } else if(this.title != null) {
         titleStyle.fillBackground(g, 0, 0, this.contentRight, this.contentTop, this.canvas);
         this.canvas.applyTheme(titleStyle, g);

         int titleX;
         // Centre the title horizontally; if it is wider than the area, start it at the canvas
         // padding instead.
         if((titleX = (this.contentRight - titleFont.stringWidth(this.title)) / 2) < 0) {
            titleX = this.canvas.padding;
         }

         textY = (this.contentTop - titleFont.getHeight()) / 2;
         titleStyle.drawText(g, this.title, titleX, textY, this.canvas);
      }

      // On rimPlatform no soft-key bar is drawn; updateLayout reserves no space for it then
      // either.
      if(!this.canvas.rimPlatform) {
         TextStyle softKeyStyle = this.getStyle(20);
         int leftX;
         int leftY;
         int rightY;
         int rightAnchor;
         int leftAnchor;
         int rightX;
         // Compact layout puts the labels in the right strip: the left label anchored TOP | RIGHT
         // (24) at the top and the right label BOTTOM | RIGHT (40) at the bottom. Otherwise they
         // go in the bottom bar, TOP | LEFT at the left padding and TOP | RIGHT at the right
         // padding.
         if(this.canvas.compactLayout) {
            softKeyStyle.fillBackground(g, this.contentRight, 0, this.canvas.width - this.contentRight, this.canvas.height, this.canvas);
            leftAnchor = 24;
            textY = this.canvas.applyTheme(softKeyStyle, g);
            leftX = this.canvas.width - this.canvas.padding;
            leftY = textY;
            rightY = this.canvas.height + textY;
            rightX = leftX;
            rightAnchor = 40;
         } else {
            softKeyStyle.fillBackground(g, 0, this.contentBottom, this.contentRight, this.canvas.height - this.contentBottom, this.canvas);
            leftAnchor = 20;
            textY = this.canvas.applyTheme(softKeyStyle, g);
            Font font = g.getFont();
            leftX = this.canvas.padding;
            // Centres the font vertically in the bar below contentBottom, then adds the y offset
            // that applyTheme returns.
            leftY = this.contentBottom + textY + (this.canvas.height - this.contentBottom - font.getHeight()) / 2;
            rightX = this.canvas.width - this.canvas.padding;
            rightY = leftY;
            rightAnchor = 24;
         }

         // While the menu is open the soft keys show the cancel and select labels, looked up in
         // Prefs with built-in defaults.
         if(this.selectedCommandIndex != -1) {
            g.drawString(Prefs.get("kui.cmd.cancel", "\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c"), leftX, leftY, leftAnchor);
            g.drawString(Prefs.get("kui.cmd.select", "\u0412\u044b\u0431\u0440\u0430\u0442\u044c"), rightX, rightY, rightAnchor);
            // open command menu, drawn upwards from the bottom of the content area
            TextStyle menuStyle = this.getStyle(23);
            TextStyle highlightStyle = this.getStyle(24);
            Font menuFont = menuStyle.getFont(this.canvas);
            Font highlightFont = highlightStyle.getFont(this.canvas);
            int maxLabelWidth = 0;
            // Row count is the number of listed commands, size - (1 - commandStart); for example 4
            // commands with commandStart 0 give 3 rows, each one font height plus padding.
            int menuHeight = (this.commands.size() - 1 + this.commandStart) * (menuFont.getHeight() + this.canvas.padding);

            // Width uses the wider of the two fonts so the menu does not change size when a row is
            // highlighted.
            for(int index = 1 - this.commandStart; index < this.commands.size(); ++index) {
               Command cmd = (Command)this.commands.elementAt(index);
               int labelWidth;
               if((labelWidth = Math.max(menuFont.stringWidth(cmd.getLabel()), highlightFont.stringWidth(cmd.getLabel()))) > maxLabelWidth) {
                  maxLabelWidth = labelWidth;
               }
            }

            int menuWidth = maxLabelWidth + 2 * this.canvas.padding;
            // The menu is right-aligned to the content edge and its bottom sits on contentBottom,
            // so it grows upwards.
            int menuX = this.contentRight - menuWidth;
            int rowY = this.contentBottom - menuHeight;
            menuStyle.fillBackground(g, menuX, rowY, menuWidth, menuHeight, this.canvas);
            menuStyle.drawBorder(g, menuX, rowY, menuWidth, menuHeight, this.canvas);

            // Rows are drawn from the last command at the top down to the first listed one at the
            // bottom; handlePointer uses the same order for hit tests.
            for(int index = this.commands.size() - 1; index >= 1 - this.commandStart; --index) {
               Command cmd = (Command)this.commands.elementAt(index);
               if(index == this.selectedCommandIndex) {
                  highlightStyle.fillBackground(g, menuX, rowY + this.canvas.padding / 2, menuWidth, menuFont.getHeight(), this.canvas);
               }

               menuStyle.drawText(g, commandLabel(cmd), menuX + this.canvas.padding, rowY + this.canvas.padding / 2, this.canvas);
               rowY += menuFont.getHeight() + this.canvas.padding;
            }
         } else {
            // With the menu closed, paint decides commandStart here; handleKey reads it later, so
            // soft-key handling follows what was last drawn.
            FormItem focused = this.getFocusedItem();
            // When deleteSoftKey is set and an ActionHost has focus, the left key shows a fixed
            // label and handleKey sends -8 to that item instead of running command 0.
            if(GameCanvas.deleteSoftKey != null && GameCanvas.deleteSoftKey.length() > 0 && focused instanceof ActionHost) {
               g.drawString("\u0421\u0442\u0435\u0440\u0435\u0442\u044c", leftX, leftY, leftAnchor);
               this.commandStart = 1;
            } else if(this.commands.size() == 1 && GameCanvas.isMenuCommand((Command)this.commands.elementAt(0))) {
               this.commandStart = 1;
            } else {
               this.commandStart = 0;
               if(this.commands.size() > 0) {
                  g.drawString(commandLabel((Command)this.commands.elementAt(0)), leftX, leftY, leftAnchor);
               }
            }

            String rightLabel = null;
            // Right label: with exactly one command left it shows that command; with more, the
            // options label that opens the menu; with none, the focused item's own command, if
            // any.
            if(this.commands.size() == 2 - this.commandStart) {
               rightLabel = commandLabel((Command)this.commands.elementAt(1 - this.commandStart));
            } else if(this.commands.size() > 2 - this.commandStart) {
               rightLabel = Prefs.get("kui.cmd.options", "\u0411\u043e\u043b\u0435\u0435");
            } else if(focused != null && focused.command != null) {
               rightLabel = commandLabel(focused.command);
            }

            if(rightLabel != null) {
               g.drawString(rightLabel, rightX, rightY, rightAnchor);
            }

            // The arrow and input-mode indicators are drawn only when the canvas is enabled and
            // the layout is not compact.
            if(this.canvas.enabled && !this.canvas.compactLayout) {
               IconSprite modeIcon = null;
               IconSprite inputModeSprite = null;
               if(this.getFocusedItem() instanceof ActionHost) {
                  if(((ActionHost)this.getFocusedItem()).isTextMode()) {
                     modeIcon = GameCanvas.platform.createKeyLayout();
                  }

                  short s;
                  // Case modes 4, 5 and 6 give tiles 9, 10 and 11, and any other mode tile 12 of
                  // symbolImage, which is cut into 15 rows of equal height.
                  switch(((ActionHost)this.getFocusedItem()).getCaseMode()) {
                  case 4:
                     s = 9;
                     break;
                  case 5:
                     s = 10;
                     break;
                  case 6:
                     s = 11;
                     break;
                  default:
                     s = 12;
                  }

                  inputModeSprite = new IconSprite(GameCanvas.symbolImage, s, (short)1, (short)15, (short)GameCanvas.symbolImage.getWidth(), (short)(GameCanvas.symbolImage.getHeight() / 15));
               }

               // Total indicator width is the arrow width plus each present icon and its 2-pixel
               // gap; x then centres that width in the content width.
               int indicatorWidth = GameCanvas.symbolWidth;
               if(modeIcon != null) {
                  indicatorWidth += 2 + modeIcon.getWidth();
               }

               if(inputModeSprite != null) {
                  indicatorWidth += 2 + inputModeSprite.getWidth();
               }

               int x = (this.contentRight - this.contentLeft) / 2 - indicatorWidth / 2;
               if(inputModeSprite != null) {
                  GameCanvas.drawSprite(g, inputModeSprite, x, this.contentBottom + (this.canvas.height - this.contentBottom - inputModeSprite.getHeight()) / 2);
                  x += inputModeSprite.getWidth() + 2;
               }

               int arrowY = this.contentBottom + (this.canvas.height - this.contentBottom - GameCanvas.symbolHeight) / 2;
               // The up-arrow tile is 15 when items lie above and 17 otherwise; the down-arrow
               // tile below it is 14 or 16 by the same rule.
               GameCanvas.drawTiled(g, GameCanvas.symbolImage, x, arrowY, !this.hasItemsAbove?17:15, 1, 30);
               GameCanvas.drawTiled(g, GameCanvas.symbolImage, x, arrowY + GameCanvas.symbolHeight / 2 + 1, !this.hasItemsBelow?16:14, 1, 30);
               x += GameCanvas.symbolWidth + 2;
               if(modeIcon != null) {
                  GameCanvas.drawSprite(g, modeIcon, x, this.contentBottom + (this.canvas.height - this.contentBottom - modeIcon.getHeight()) / 2);
               }
            }
         }
      }
   }

   /**
    * Returns the item's y relative to the content top, starting from centerOffset and summing the
    * heights from firstVisibleItem; scrollOffset is not included, and indices at or before
    * firstVisibleItem return centerOffset.
    */
   final int getItemOffset(int itemIndex) {
      int y = this.centerOffset;

      for(int i = this.firstVisibleItem; i < itemIndex; ++i) {
         y += this.getItemHeight(i);
      }

      return y;
   }

   /**
    * Takes y in canvas coordinates and returns the first visible item whose bottom lies below y,
    * so a y above the list still maps to firstVisibleItem; -1 when y is past the last item. It
    * follows the top-down layout and ignores scrollOffset.
    */
   private int itemIndexAt(int y) {
      int listSize = this.items.size();
      int baseY = this.contentTop + this.centerOffset;

      int h;
      for(int i = this.firstVisibleItem; i < listSize; baseY += h) {
         h = this.getItemHeight(i);
         if(y < baseY + h) {
            return i;
         }

         ++i;
      }

      return -1;
   }

   /**
    * Focuses item index, passing keyCode to the item's onKeyEvent. Returns false, leaving focus
    * unchanged, for an index out of range or an item that refuses focus.
    */
   public final boolean focusItem(int index, int keyCode) {
      // After the clamp, any index at or past the end fails the range check.
      index = Math.min(index, this.items.size());
      if(index >= this.items.size() || index < 0) {
         return false;
      } else {
         FormItem item = this.getItem(index);
         // The item sees a rectangle in its own coordinates: y is -contentY, and the height is the
         // visible part of the item; it may move rect[1] to ask for scrolling.
         int[] rect = new int[]{0, -item.contentY, this.getItemWidth(), Math.min(this.getContentHeight(), item.layoutHeight) - item.contentY};
         this.getContentHeight();

         if(item.onKeyEvent(keyCode, rect)) {
            // For example contentY 10 and a returned rect[1] of 20 give scrollOffset 30.
            this.scrollOffset = rect[1] + item.contentY;
            this.itemActive = true;
            this.getFocusedItem();
            // Selection and focus move together, and only when the item accepts.
            this.focusIndex = this.selectedItem = index;
            GameCanvas.resetPaintTime();
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Finds the item by identity and focuses it as if reached with UP; nothing happens if it is
    * absent.
    */
   public final void selectItem(FormItem item) {
      for(int i = 0; i < this.items.size(); ++i) {
         if(item == this.getItem(i)) {
            this.focusItem(i, Canvas.UP);
            return;
         }
      }

   }

   private FormItem getItem(int index) {
      return (FormItem)this.items.elementAt(index);
   }

   public final int getFocusIndex() {
      return this.focusIndex;
   }

   final void handlePointer(int x, int y, int type) {
      // The bottom 16 pixels act as the soft-key bar: left of centre-8 acts as key -6, right of
      // centre+8 as -7, and the middle strip as UP in its upper half and DOWN in its lower half.
      // With width 240 the split points are 112 and 128. Only pointer type 4 triggers them.
      if(y >= this.canvas.getHeight() - 16) {
         if(type == 4) {
            int w = this.canvas.getWidth();
            if(x < w / 2 - 8) {
               this.handleKey(-6, 1);
            } else if(x > w / 2 + 8) {
               this.handleKey(-7, 1);
            } else if(y <= this.canvas.getHeight() - 8) {
               this.handleKey(this.canvas.getKeyCode(Canvas.UP), 1);
            } else {
               this.handleKey(this.canvas.getKeyCode(Canvas.DOWN), 1);
            }
         }
      } else if(this.selectedCommandIndex != -1) {
         TextStyle menuStyle = this.getStyle(23);
         TextStyle highlightStyle = this.getStyle(24);
         Font menuFont = menuStyle.getFont(this.canvas);
         Font highlightFont = highlightStyle.getFont(this.canvas);
         int maxLabelWidth = 0;
         // This geometry repeats the menu layout in paint and has to stay in step with it for hits
         // to land on the drawn rows.
         int menuHeight = (this.commands.size() - 1 + this.commandStart) * (menuFont.getHeight() + this.canvas.padding);

         for(int i = 1 - this.commandStart; i < this.commands.size(); ++i) {
            Command cmd = (Command)this.commands.elementAt(i);
            int l;
            if((l = Math.max(menuFont.stringWidth(cmd.getLabel()), highlightFont.stringWidth(cmd.getLabel()))) > maxLabelWidth) {
               maxLabelWidth = l;
            }
         }

         int menuWidth = maxLabelWidth + 2 * this.canvas.padding;
         int menuX = this.contentRight - menuWidth;
         int rowY = this.contentBottom - menuHeight;
         if(type != 4) {
            // Types 1 and 3 only move the highlight to the row under the pointer; any other type
            // except 4 is ignored.
            if(type != 1 && type != 3) {
               return;
            }

            if(x > menuX) {
               for(int index = this.commands.size() - 1; index >= 1 - this.commandStart; --index) {
                  if(y > rowY && y < rowY + menuFont.getHeight() + this.canvas.padding) {
                     this.selectedCommandIndex = index;
                     break;
                  }

                  rowY += menuFont.getHeight() + this.canvas.padding;
               }

            }
         } else {
            // Type 4 runs the command under the pointer, then closes the menu, including when the
            // pointer hits no row.
            if(x > menuX) {
               for(int index = this.commands.size() - 1; index >= 1 - this.commandStart; --index) {
                  Command cmd = (Command)this.commands.elementAt(index);
                  if(y > rowY && y < rowY + menuFont.getHeight() + this.canvas.padding) {
                     this.notifyCommand(cmd, this);
                     this.selectedCommandIndex = index;
                     break;
                  }

                  rowY += menuFont.getHeight() + this.canvas.padding;
               }
            }

            this.selectedCommandIndex = -1;
         }

         GameCanvas.resetPaintTime();
      } else {
         int index;
         // A press on another item only moves focus there (a miss gives -1, which focusItem
         // rejects); type 1 on the focused item passes it coordinates relative to the item's top.
         if((index = this.itemIndexAt(y)) != this.focusIndex) {
            this.focusItem(index, 0);
         } else if(index >= 0) {
            FormItem focused = this.getFocusedItem();
            y -= this.contentTop + this.getItemOffset(index);
            switch(type) {
            case 1:
               focused.onClick(x, y);
               return;
            default:
            }
         }

      }
   }

   /**
    * While the menu is open, type 4 is ignored; -7 or FIRE runs the highlighted command, -6 closes
    * the menu, UP and DOWN wrap within the listed range, and other keys return without a repaint.
    */
   protected final void handleKey(int keyCode, int type) {
      if(this.selectedCommandIndex != -1) {
         if(type != 4) {
            switch(keyCode) {
            case -7:
            case Canvas.FIRE:
               this.notifyCommand((Command)this.commands.elementAt(this.selectedCommandIndex), this);
               this.selectedCommandIndex = -1;
               break;
            case -6:
               this.selectedCommandIndex = -1;
               break;
            case Canvas.UP:
               ++this.selectedCommandIndex;
               if(this.selectedCommandIndex >= this.commands.size()) {
                  this.selectedCommandIndex = 1 - this.commandStart;
               }
               break;
            case Canvas.DOWN:
               --this.selectedCommandIndex;
               if(this.selectedCommandIndex < 1 - this.commandStart) {
                  this.selectedCommandIndex = this.commands.size() - 1;
               }
               break;
            default:
               return;
            }

            GameCanvas.resetPaintTime();
         }
      } else {
         FormItem focused = this.getFocusedItem();
         // Soft keys are handled only for type 1 and follow the labels paint chose; when no case
         // applies, the key goes on to list navigation.
         if(type == 1) {
            int nc = this.commands.size();
            switch(keyCode) {
            case -7:
               if(nc == 2 - this.commandStart) {
                  this.notifyCommand((Command)this.commands.elementAt(1 - this.commandStart), this);
                  return;
               }

               if(nc > 2 - this.commandStart) {
                  this.selectedCommandIndex = this.commands.size() - 1;
                  GameCanvas.resetPaintTime();
                  return;
               }

               FormItem current;
               if((current = this.getFocusedItem()) != null && current.command != null) {
                  this.notifyCommand(current.command, current);
                  return;
               }
               break;
            case -6:
               if(GameCanvas.deleteSoftKey != null && GameCanvas.deleteSoftKey.length() > 0 && focused instanceof ActionHost) {
                  focused.notifyCommand(-8);
                  return;
               }

               if(nc > 0) {
                  this.notifyCommand((Command)this.commands.elementAt(0), this);
                  return;
               }
            }
         }

         if(this.items.size() > 0) {
            // An active item gets UP and DOWN first, with a rectangle whose y comes from the
            // current scrollOffset.
            if(focused != null && this.itemActive && type != 4 && (keyCode == Canvas.UP || keyCode == Canvas.DOWN)) {
               int[] rect = new int[]{0, this.scrollOffset - focused.contentY, this.getItemWidth(), Math.min(this.getContentHeight(), focused.layoutHeight) - focused.contentY};
               this.getContentHeight();

               // The assignment stores whether the item kept the key; when it declines, navigation
               // below moves to another item.
               if(this.itemActive = focused.onKeyEvent(keyCode, rect)) {
                  this.scrollOffset = rect[1] + focused.contentY;
                  return;
               }

               // On the first item itemActive is set again, so the next UP or DOWN reaches that
               // item first.
               if(this.selectedItem == 0) {
                  this.itemActive = true;
               }
            }

            // List navigation is skipped only when the list holds a single focused item of kind 6.
            if(this.items.size() > 1 || focused == null || focused.kind != 6) {
               boolean handled = false;
               if(type == 1 || type == 2) {
                  switch(keyCode) {
                  case Canvas.UP:
                     // UP inside a scrolled item first scrolls back: 16 pixels at a time, clamped
                     // to 0, for kind 0 items, or straight to the top for other kinds.
                     if(this.scrollOffset > 0) {
                        FormItem current;
                        if((current = this.getItem(this.selectedItem)) != null && current.kind == 0) {
                           this.scrollOffset -= 16;
                           this.scrollOffset = this.scrollOffset < 0?0:this.scrollOffset;
                        } else {
                           this.scrollOffset = 0;
                        }
                     } else {
                        // Start the walk at the focused item when it lies above the cursor.
                        if(this.focusIndex >= 0 && this.focusIndex < this.selectedItem) {
                           this.selectedItem = this.focusIndex;
                        }

                        // From the first item, setting the cursor to size makes the decrement wrap
                        // it to the last item.
                        if(this.selectedItem == 0) {
                           this.selectedItem = this.items.size();
                        }

                        // walk upwards to the next focusable item, wrapping around once
                        boolean canWrap = true;

                        while(this.selectedItem > 0) {
                           --this.selectedItem;
                           if(this.focusItem(this.selectedItem, Canvas.UP)) {
                              break;
                           }

                           if(this.selectedItem == 0 && canWrap) {
                              this.selectedItem = this.items.size();
                              canWrap = false;
                           }

                           // The walk stops once the cursor goes above the visible window; after a
                           // wrap the cursor is at the end, so this does not stop it.
                           if(this.selectedItem < this.firstVisibleItem) {
                              break;
                           }
                        }
                     }

                     handled = true;
                     break;
                  case Canvas.DOWN:
                     // If the selected item's bottom lies below the visible window, DOWN scrolls
                     // within it. Example: area 100, centerOffset 0, an item at offset 40 and 120
                     // high ends at 160, so steps of 16 continue until scrollOffset reaches 64.
                     if(this.getItemHeight(this.selectedItem) + this.getItemOffset(this.selectedItem) > this.contentBottom - this.contentTop + this.scrollOffset + this.getItemOffset(this.firstVisibleItem)) {
                        this.scrollOffset += 16;
                        handled = true;
                     } else {
                        // From the last item, -1 makes the increment wrap the cursor to the first
                        // item.
                        if(this.selectedItem == this.items.size() - 1) {
                           this.selectedItem = -1;
                        }

                        // walk downwards to the next focusable item, wrapping around once
                        boolean canWrap = true;

                        while(this.selectedItem < this.items.size() - 1) {
                           // scrollOffset is cleared before each candidate, so an accepted item
                           // starts at the offset focusItem sets.
                           this.scrollOffset = 0;
                           ++this.selectedItem;
                           if(this.focusItem(this.selectedItem, Canvas.DOWN)) {
                              handled = true;
                              break;
                           }

                           int lastVisible;
                           // The walk stops, counted as handled, once the cursor reaches the item
                           // itemIndexAt finds for y = lastLayoutHeight - contentTop + 1, even if
                           // no item took focus.
                           if((lastVisible = this.itemIndexAt(this.lastLayoutHeight - this.contentTop + 1)) != -1 && lastVisible <= this.selectedItem) {
                              handled = true;
                              break;
                           }

                           if(this.selectedItem == this.items.size() - 1 && canWrap) {
                              this.selectedItem = -1;
                              canWrap = false;
                           }
                        }
                     }
                     break;
                  default:
                     break;
                  }
               }

               if(handled) {
                  GameCanvas.resetPaintTime();
                  return;
               }
            }

            // Keys not used for navigation go to the focused item: type 1 as notifyCommand, type 2
            // as handleKeyPress; other types are dropped.
            if(focused != null) {
               switch(type) {
               case 1:
                  focused.notifyCommand(keyCode);
                  break;
               case 2:
                  focused.handleKeyPress(keyCode);
               }
            }
         }

         GameCanvas.resetPaintTime();
      }
   }

   public final void notifyCommand(Command cmd, Object source) {
      // Commands are dropped when no listener is set or the command is null.
      if(this.commandListener != null && cmd != null) {
         this.commandListener.onCommand(cmd, source);
      }

   }

   public void commandAction(Command cmd, Displayable menu) {
      this.notifyCommand(cmd, this);
   }

   public final void addCommand(Command cmd) {
      // Duplicates are found with Vector.contains and skipped; non-menu commands go to the front,
      // so the most recently added one is on the left key, and menu commands are appended.
      if(cmd != null && !this.commands.contains(cmd)) {
         if(GameCanvas.isMenuCommand(cmd)) {
            this.commands.addElement(cmd);
         } else {
            this.commands.insertElementAt(cmd, 0);
         }

         if(!this.canvas.enabled) {
            throw new RuntimeException("super.addCommand(cmd);return;");
         }

         GameCanvas.resetPaintTime();
      }
   }

   public final void setCommandListener(CommandListener2 cl) {
      if(!this.canvas.enabled) {
         throw new RuntimeException("super.setCommandListener(listener);");
      }

      this.commandListener = cl;
   }

   private void paintItem(int itemIndex, Graphics g) {
      // Exceptions from one item are printed and swallowed, so the remaining items still paint.
      try {
         FormItem item = (FormItem)this.items.elementAt(itemIndex);
         item.paint(g);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private int getItemHeight(int item) {
      try {
         FormItem formItem;
         // Items are laid out lazily the first time their height is needed; a failure counts as a
         // height of 16.
         if((formItem = this.getItem(item)).layoutHeight == -1) {
            formItem.layout();
         }

         return formItem.layoutHeight;
      } catch (Exception e) {
         e.printStackTrace();
         return 16;
      }
   }

   public final int getItemCount() {
      return this.items.size();
   }

   public final void insertItem(int n, FormItem item) {
      item.owner = this;
      this.items.insertElementAt(item, n);
      GameCanvas.resetPaintTime();
   }

   public final void setTitle(String title) {
      // Only adding or removing a title changes contentTop, so only that resets the cached layout;
      // changing the text alone does not.
      if((title == null) != (this.title == null)) {
         this.lastLayoutHeight = -1;
      }

      this.title = title;
      GameCanvas.resetPaintTime();
   }

   public final String getTitle() {
      return this.title;
   }

   public final FormItem getFocusedItem() {
      return this.focusIndex >= 0 && this.focusIndex < this.items.size()?(FormItem)this.items.elementAt(this.focusIndex):null;
   }

   private static String commandLabel(Command command) {
      // Identity comparison, so another Command with the same label still shows its own getLabel
      // text.
      return command == okCommand?"\u041e\u041a":(command == selectCommand?"\u0412\u044b\u0431\u0440\u0430\u0442\u044c":command.getLabel());
   }

   protected final void updateBlink() {
      if(this.selectedCommandIndex == -1 && this.getFocusedItem() instanceof ActionHost) {
         ActionHost actionItem = (ActionHost)this.getFocusedItem();
         // The cursor is visible during the second half of each second (millis % 1000 of 500 or
         // more); it is toggled only on a mismatch, so a repaint is requested at most at each
         // change.
         if(System.currentTimeMillis() % 1000L >= 500L != actionItem.isCursorVisible()) {
            actionItem.setCursorVisible(!actionItem.isCursorVisible());
            GameCanvas.resetPaintTime();
         }
      }

   }

   private int getItemWidth() {
      return this.contentRight - this.contentLeft;
   }

   public final int getContentHeight() {
      // Lays out only if no layout exists yet; unlike paint, it does not check for a changed
      // canvas height.
      if(this.lastLayoutHeight == -1) {
         this.updateLayout();
      }

      return this.contentBottom - this.contentTop;
   }

   public final boolean isItemActive() {
      return this.itemActive;
   }

   public final GameCanvas getCanvas() {
      return this.canvas;
   }

   public void release() {
      // Requests garbage collection, then hands this screen to the canvas.
      System.gc();
      this.canvas.setScreen(this);
   }
}
