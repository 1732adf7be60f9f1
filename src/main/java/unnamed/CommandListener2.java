/*
 * Callback taking a Command and the object that issued it.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface CommandListener2 {
    public void onCommand(Command command, Object source);
}
