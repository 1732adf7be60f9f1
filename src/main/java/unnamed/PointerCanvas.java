/*
 * A blank Canvas used only to ask whether the device reports both pointer presses and pointer
 * drags; any exception counts as no.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PointerCanvas extends Canvas
{
    protected final void paint(final Graphics graphics) {
    }
    
    public final boolean supportsPointerEvents() {
        try {
            return this.hasPointerEvents() && this.hasPointerMotionEvents();
        }
        catch (Exception ex) {
            return false;
        }
    }
}
