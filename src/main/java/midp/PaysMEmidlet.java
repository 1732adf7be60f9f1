/*
 * Application entry point that, on start, sets how many lines important text fields may take, then
 * shows a loading menu and opens the login flow on the shared GameCanvas. The line count comes
 * from AppSettings; a stored style of 0 defers to the screen width. An AppException during that
 * setup shows an error alert but does not stop startup. Init errors in the login phase replace the
 * canvas screen with an error alert. Pausing and destroying do nothing.
 */
package midp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppException;
import unnamed.AppSettings;
import unnamed.GameCanvas;
import unnamed.LoginScreen;
import unnamed.MenuScreen;
import unnamed.PointerCanvas;
import unnamed.StoreController;
import unnamed.TextStyle;

public class PaysMEmidlet extends MIDlet
{
  public void startApp()
  {
    try
    {
      AppSettings settings = new AppSettings();
      int style = settings.getImportantFieldsStyle();
      // 0 means: choose by screen width
      if (style == 0)
      {
        int screenWidth = new PointerCanvas().getWidth();
        // Widths above 128 get two lines; for example 176 gives 2, while exactly 128 gives 1.
        if (screenWidth > 128)
        {
          TextStyle.currentFieldMaxLines = 2;
        }
        else
        {
          TextStyle.currentFieldMaxLines = 1;
        }
      }
      else
      {
        TextStyle.currentFieldMaxLines = style;
      }
    }
    catch (AppException ex)
    {
      // Startup is not aborted here; the code below still runs and sets its own screens on the
      // canvas.
      Alert a = new Alert("",  "Preinit: " + ex.getMessage(), null, AlertType.ERROR);
      Display display = Display.getDisplay(this);
      display.setCurrent(a);
    }

    GameCanvas canvas = GameCanvas.getInstance(this);
    try
    {
      canvas.setScreen(new MenuScreen(canvas, "Loading"));
      StoreController controller = new StoreController(canvas);
      try
      {
        LoginScreen loginScreen = new LoginScreen(controller);
        loginScreen.reloadData();
      }
      finally
      {
        // In finally so the controller's status is cleared whether the login screen builds and
        // reloads or throws.
        controller.clearStatus();
      }
    }
    catch (AppException ex)
    {
      canvas.setScreen(new Alert("Init", "Init error: " + ex.getMessage(), null, AlertType.ERROR));
    }
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean b)
  {
  }
}
