/*
 * Base for menu screens that keep a parent screen to return to and register themselves as their
 * own command listener.
 */
package unnamed;

public abstract class BaseScreen extends MenuScreen implements CommandListener2
{
    protected final MenuScreen parentScreen;

    public BaseScreen(String title, GameCanvas canvas, MenuScreen parentScreen) {
        super(canvas, title);
        this.parentScreen = parentScreen;
        setCommandListener(this);
    }
}
