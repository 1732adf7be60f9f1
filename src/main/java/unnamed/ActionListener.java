/*
 * A command listener that, on any command from any source, switches the GameCanvas display to the
 * MenuScreen given at construction.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class ActionListener implements CommandListener2 {
  private final MenuScreen screen;
  private final GameCanvas display;
  
  ActionListener(GameCanvas display, MenuScreen screen) {
      this.display = display;
      this.screen = screen;
  }
  
  public final void onCommand(Command command, Object source) {
      display.setScreen(this.screen);
  }
}
