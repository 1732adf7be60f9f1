/*
 * GameCanvas is a full-screen canvas that shows one MenuScreen at a time, passes key and pointer
 * events to it, and can draw a modal progress popup with a spinner on top. getInstance creates one
 * canvas per MIDlet, works out a sanitized platform name from preferences or the system property,
 * starts the canvas's own thread and loads the spinner colours. The run loop on that thread
 * advances the spinner, calls updateBlink every 100 ms, and repaints whenever lastPaintTime has
 * been reset to 0 or 4 seconds have passed. setScreen and showProgress ask for a repaint by
 * zeroing lastPaintTime. It also caches fonts chosen to suit the screen height, and rotates
 * through the registered T9KeyMap instances.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
  /**
   * Maps each MIDlet to its canvas, so getInstance reuses one canvas per MIDlet and getMidlet can
   * search for the key that owns this canvas.
   */
  private static final Hashtable instances = new Hashtable();
  /**
   * Registered key maps in registration order, with no repeats by identity; cyclePlatform steps
   * through this list.
   */
  private static final Vector platforms = new Vector();

  /**
   * The symbol strip holds 15 equal-height cells stacked vertically, so symbolHeight is one cell;
   * a 150 px tall image gives 10.
   */
  public static final Image symbolImage = loadImage("kui/symbols.png");
  public static final int symbolWidth = symbolImage.getWidth();
  public static final int symbolHeight = symbolImage.getHeight() / 15;

  public static Config config = new Config();

  public static T9KeyMap platform;
  /**
   * Indexed by style & 0x1f, where bits 0-2 are the Font style bits and bits 3-4 the Font size
   * bits; getFont fills it lazily.
   */
  private final Font[] fonts = new Font[32];
  /**
   * Parallel to fonts; each entry holds the vertical centring correction from measureFontOffset
   * for that font.
   */
  final int[] fontOffsets = new int[32];
  /**
   * Both theme tables have 26 entries in the same slot order, so an index means the same role in
   * either style mode; slot 0 styles the progress popup.
   */
  TextStyle themes[];

  public static String platformName = "j2me";
  public static String deleteSoftKey = "Delete";

  /**
   * mapKeyCode checks these codes before its fixed table, turning a match into -6, -7 or -8
   * respectively.
   */
  private static int softKeyLeft = -6;
  private static int softKeyRight = -7;
  private static int softKeyClear = -8;

  /**
   * When set, setScreen copies the MenuScreen's commands onto this canvas as real Commands and
   * makes that screen the command listener.
   */
  boolean rimPlatform = false;
  private Display display;
  private MenuScreen currentScreen;
  /**
   * A value of 0 means a repaint is wanted; run repaints when it is 0 or more than 4000 ms old,
   * and paint stores the current time.
   */
  private static long lastPaintTime;
  private long lastUpdateTime;
  /**
   * Set by the first key code -1 or -4, so that path runs T9KeyMap.initKeyMap only once.
   */
  private static boolean notified;

  /**
   * Sine and cosine scaled by 1000 at 45-degree steps; they place the eight spinner dots around a
   * circle.
   */
  private static final int[] sinTable = {
      0, 707, 1000, 707, 0, -707, -1000, -707
  };
  private static final int[] cosTable = {
      1000, 707, 0, -707, -1000, -707, 0, 707
  };

  /**
   * Stays null unless the colour preference parses into 8 entries; null selects the ring spinner
   * and non-null the dot spinner.
   */
  private int[] spinnerColors;
  /**
   * -1 means the spinner has not started; run sets it on the first tick after a popup appears.
   */
  private long spinnerStartTime = -1L;
  /**
   * Ranges from 0 to 99 and goes up by one every 300 ms while the popup is shown.
   */
  private int spinnerStep = 0;
  private ProgressPopup progressPopup;
  private final Object lock = new Object();

  public boolean enabled = true;
  public int height;
  public int width;
  public int columnWidth;
  public int reservedHeight;
  public int padding = 4;
  public boolean compactLayout = false;
  static {
    // The first key map registered becomes the default platform.
    registerPlatform(new T9KeyMap());
    registerPlatform(new CharTable());
  }

  private GameCanvas(Display display) {
    // Набор стилей оформления
    if (TextStyle.styleMode == 2) {
      themes = new TextStyle[] {
	      TextStyle.SUNKEN_LIGHT,
	      TextStyle.FOCUS_NONE_ALT,
	      TextStyle.FOCUS_DARK_ALT,
	      TextStyle.FOCUS_DARK_ALT,
	      TextStyle.FOCUS_LIGHT,
	      TextStyle.FOCUS_DARK,
	      TextStyle.FOCUS_DARK,
	      TextStyle.FOCUS_NONE_ALT2,
	      TextStyle.FOCUS_WHITE,
	      TextStyle.FOCUS_WHITE,
	      TextStyle.FOCUS_LIGHT,
	      TextStyle.FOCUS_DARK,
	      TextStyle.FOCUS_DARK,
	      TextStyle.FOCUS_GRADIENT_MID_DARK,
	      TextStyle.FOCUS_GRADIENT_DARK_MID,
	      TextStyle.FOCUS_GRADIENT_DARK_MID,
	      TextStyle.FOCUS_NONE,
	      TextStyle.FOCUS_NONE,
	      TextStyle.FOCUS_NONE,
	      TextStyle.SUNKEN_MID,
	      TextStyle.SUNKEN_MID,
	      TextStyle.SUNKEN_MID,
	      TextStyle.SUNKEN_MID,
	      TextStyle.FOCUS_GRADIENT_LIGHT_FLAT,
	      TextStyle.FOCUS_GRADIENT_MID_NONE,
	      TextStyle.FOCUS_GRADIENT_MID_NONE
      };
    } else {
      themes = new TextStyle[] {
	      TextStyle.PLAIN_LIGHT,
	      TextStyle.PLAIN_NONE_ALT,
	      TextStyle.RAISED_DARK_ALT,
	      TextStyle.RAISED_DARK_ALT,
	      TextStyle.RAISED_LIGHT,
	      TextStyle.RAISED_DARK,
	      TextStyle.RAISED_DARK,
	      TextStyle.PLAIN_NONE_ALT2,
	      TextStyle.PLAIN_WHITE,
	      TextStyle.PLAIN_WHITE,
	      TextStyle.RAISED_LIGHT,
	      TextStyle.RAISED_DARK,
	      TextStyle.RAISED_DARK,
	      TextStyle.GRADIENT_MID_DARK,
	      TextStyle.GRADIENT_DARK_MID,
	      TextStyle.GRADIENT_DARK_MID,
	      TextStyle.PLAIN_NONE,
	      TextStyle.PLAIN_NONE,
	      TextStyle.PLAIN_NONE,
	      TextStyle.PLAIN_MID,
	      TextStyle.PLAIN_MID,
	      TextStyle.PLAIN_MID,
	      TextStyle.PLAIN_MID,
	      TextStyle.GRADIENT_LIGHT_FLAT,
	      TextStyle.GRADIENT_MID_NONE,
	      TextStyle.GRADIENT_MID_NONE
      };
    }

    this.display = display;
  }

  /**
   * Returns the cached canvas for this MIDlet, or builds one: full-screen mode, platform name
   * detection, render thread start, delete-label preference and spinner colours. Only the first
   * call for a MIDlet does this setup.
   */
  public static GameCanvas getInstance(MIDlet midlet) {
    GameCanvas canvas = (GameCanvas) instances.get(midlet);
    if (canvas != null) {
      return canvas;
    }
    canvas = new GameCanvas(Display.getDisplay(midlet));
    instances.put(midlet, canvas);
    canvas.setFullScreenMode(true);
    // The stored preference takes priority over the system property; if both are null the name
    // falls back to "j2me".
    platformName = Prefs.get("Joca-J2ME-Platform", System.getProperty("microedition.platform"));
    platformName = (platformName == null) ? "j2me" : platformName.trim().toLowerCase();
    // Certain platform names switch on native command mirroring through rimPlatform.
    if (platformName.toLowerCase().compareTo("intent jte") == 0
        || platformName.toLowerCase().startsWith("rim")) {
      canvas.rimPlatform = true;
    }
    new Thread(canvas).start();
    // Символы, недопустимые в имени платформы, заменяются на '-'
    StringBuffer buffer = new StringBuffer();
    // Each space, '_', '/', '&' or '?' becomes '-', so "abc def/1" turns into "abc-def-1".
    for (int i = 0; i < platformName.length(); i++) {
      char ch = platformName.charAt(i);
      buffer.append("_/&? ".indexOf(ch) == -1 ? ch : '-');
    }
    platformName = buffer.toString();
    deleteSoftKey = Prefs.get("delete-sk", deleteSoftKey);
    // An empty stored label means no delete soft key label, which the rest of the class represents
    // as null.
    if (deleteSoftKey != null && deleteSoftKey.length() == 0) {
      deleteSoftKey = null;
    }
    canvas.loadColorTable();
    return canvas;
  }

  /**
   * Does nothing if this canvas is not registered to any MIDlet.
   */
  public final void exit() {
    MIDlet midlet = getMidlet();
    if (midlet != null) {
      midlet.notifyDestroyed();
    }
  }

  public final MIDlet getMidlet() {
    Enumeration enumeration = instances.keys();
    while (enumeration.hasMoreElements()) {
      MIDlet m = (MIDlet) enumeration.nextElement();
      if (instances.get(m) == this) {
        return m;
      }
    }
    return null;
  }

  /**
   * The preference must hold exactly 8 comma-separated hex values such as "ff0000,..."; any other
   * count leaves spinnerColors null, and each entry that does not parse becomes grey 0xa0a0a0.
   */
  private void loadColorTable() {
    // Таблица цветов трактуется как 8 цветов колец спиннера в шестнадцатеричной системе счисления,
    // через запятую
    String s = Prefs.get("waitscreen.animation.colortable", null);
    spinnerColors = null;
    String[] tt;
    if (s != null && (tt = TextUtil.split(s, ',')).length == 8) {
      spinnerColors = new int[8];
      for (int i = 0; i < 8; i++) {
        try {
          spinnerColors[i] = Integer.parseInt(tt[i], 16);
        } catch (NumberFormatException e) {
          spinnerColors[i] = 0xa0a0a0;
        }
      }
    }
  }

  /**
   * Builds a one-button dialog whose ActionListener is given nextScreen, for the OK action to move
   * on to.
   */
  public final MenuScreen createDialog(String title, String text, MenuScreen nextScreen) {
    MenuScreen pw = new MenuScreen(this, title);
    if (text != null) {
      pw.addLabel(text);
    }
    pw.addCommand(pw.okCommand);
    pw.setCommandListener(new ActionListener(this, nextScreen));
    return pw;
  }

  public static final Command yesCommand = new Command("Yes", Command.ITEM, 0);
  public static final Command noCommand = new Command("No", Command.ITEM, 0);

  /**
   * The dialog creates its own Yes and No commands instead of the static ones above; ConfirmAction
   * is handed the yes command, the callback and the dialog so that it can tell the choices apart.
   */
  public final MenuScreen createConfirmDialog(String title, String text,
                                              CommandListener2 callback) {
    MenuScreen pw = new MenuScreen(this, title);
    if (text != null) {
      pw.addLabel(text);
    }
    Command yes = new Command("Да", Command.OK, 1);
    Command no = new Command("Нет", Command.CANCEL, -1);
    pw.addCommand(yes);
    pw.addCommand(no);
    pw.setCommandListener(new ConfirmAction(this, yes, callback, pw));
    return pw;
  }

  /**
   * Returns the screen that was showing before, either the current MenuScreen or the display's
   * Displayable, so a caller can go back to it.
   */
  public final Object setScreen(Object nextScreen) {
    Object previousScreen;
    previousScreen =
        (currentScreen == null) ? display.getCurrent() : (Object) currentScreen;
    // Switching screens always dismisses any progress popup.
    showProgress(-1, null);
    if (rimPlatform && currentScreen != null) {
      Vector ca = currentScreen.commands;
      setCommandListener(null);
      for (int i = 0; i < ca.size(); i++) {
        removeCommand((Command) ca.elementAt(i));
      }
    }
    if (nextScreen instanceof MenuScreen) {
      currentScreen = (MenuScreen) nextScreen;
      if (rimPlatform) {
        Vector ca = currentScreen.commands;
        for (int i = 0; i < ca.size(); i++) {
          addCommand((Command) ca.elementAt(i));
        }
        setCommandListener(currentScreen);
      }
      FormItem item = currentScreen.getFocusedItem();
      // When nothing has focus, focus goes to the first item that accepts it, and the search stops
      // once item offsets pass the content height.
      if (item == null) {
        int maxY = currentScreen.getContentHeight();
        for (int i = 0; i < currentScreen.getItemCount()
        		&& currentScreen.getItemOffset(i) <= maxY; i++) {
          if (currentScreen.focusItem(i, 0)) {
            break;
          }
        }
        currentScreen.selectedItem = 0;
      }

      lastPaintTime = 0;
    } else {
      // Other Displayables are shown directly; because currentScreen is now null, run will not
      // take the display back.
      currentScreen = null;
      display.setCurrent((Displayable) nextScreen);
      lastPaintTime = 0;
    }
    return previousScreen;
  }

  public static void resetPaintTime() {
    lastPaintTime = 0L;
  }

  /**
   * Only the sign of value matters: a negative value removes the popup and resets the spinner, and
   * any other value builds a popup that is 4/5 of the column wide (192 px for a 240 px column).
   * Null text is replaced by the "progress.text" preference.
   */
  public final void showProgress(int value, String text) {
    synchronized (lock) {
      if (value >= 0) {
        if (text == null) {
          text = Prefs.get("progress.text", "");
        }
        if (text != null) {
          progressPopup = new ProgressPopup(this, themes[0], text, columnWidth * 4 / 5);
        } else {
          progressPopup = null;
        }
      } else {
        progressPopup = null;
        spinnerStartTime = -1L;
      }
      lastPaintTime = 0L;
    }
  }

  /**
   * Synchronized with itself, and it takes lock while drawing the popup so the popup cannot be
   * replaced halfway through a frame.
   */
  protected final synchronized void paint(Graphics g) {
    lastPaintTime = System.currentTimeMillis();
    if (currentScreen != null) {
      currentScreen.paint(g);
    }

    synchronized (lock) {
      if (progressPopup != null) {
        int width = getWidth();
        int height = getHeight();
        g.setColor(0);
        // Draws black diagonals 3 px apart from twice the larger screen side down to 0, which
        // hatches the whole screen behind the popup.
        for (int i = 2 * Math.max(width, height); i > 0; i -= 3) {
          g.drawLine(0, i, i, 0);
        }
        g.setColor(themes[0].underlineColor);
        if (progressPopup != null) {
          int contentHeight = 16 + progressPopup.getHeight();
          int pw = Math.max(16, progressPopup.textWidth + 16);
          // The spinner size is the smallest of three limits: half the usable height, the height
          // left below the text box, and half the column, each less 8. For example height 320, no
          // reserved space, content 60 and column 240 give min(152, 252, 112) = 112.
          int arcSz =
              Math.min(Math.min((this.height - reservedHeight) / 2 - 8,
                  this.height - reservedHeight - contentHeight - 8),
                  this.columnWidth / 2 - 8);
          int px = (this.width - pw) / 2;
          // Centres the text box and the spinner below it as one block.
          int py = (this.height - contentHeight - arcSz) / 2;
          g.setColor(0xffffff);
          g.fillRect(px, py, pw, contentHeight);
          g.setColor(themes[0].textColor);
          g.drawRect(px, py, pw, contentHeight);

          applyTheme(themes[0], g);
          progressPopup.paint(g, px + 8, py + 8, 1, themes[0]);

          int ay = py + 8 + progressPopup.getHeight() + 8;
          // The ring style draws two circles and a pie that grows from 90 degrees by
          // spinnerStep*360/100 degrees, so step 25 sweeps 90 degrees.
          if (spinnerColors == null) {
            g.drawArc((this.width - arcSz) / 2 - 1, ay - 1, arcSz + 2, arcSz + 2, 0, 360);
            g.drawArc((this.width - arcSz) / 2 + 1, ay + 1, arcSz - 2, arcSz - 2, 0, 360);
            g.fillArc((this.width - arcSz) / 2 + 3, ay + 3, arcSz - 6, arcSz - 6, 90,
                spinnerStep * 360 / 100);
          } else {
            // The dot radius is 3/8 of the spinner size and each dot is 2/3 of that radius; size
            // 112 gives r 42 and dot 28. Offsetting the colour index by spinnerStep makes the
            // colours appear to rotate.
            int r = arcSz * 3 / 4 / 2;
            int dotSize = r * 2 / 3;
            int cx = (this.width - dotSize) / 2;
            int cy = ay + (arcSz - dotSize) / 2;
            for (int i = 0; i < 8; i++) {
              int color = (i + spinnerStep) % 8;
              g.setColor(spinnerColors[color]);
              int dx = (r * sinTable[i]) / 1000;
              int dy = (r * cosTable[i]) / 1000;
              g.fillArc(cx + dx, cy + dy, dotSize, dotSize, 0, 360);
            }
          }
        }
      }
    }
  }

  /**
   * Turns raw key codes into the codes screens expect: codes 32 to 64 pass through, then
   * directional and fire game actions, then the soft key fields, then a fixed table. In that table
   * -6, -7 and -8 are the left, right and clear results and FIRE is select; codes not listed pass
   * through.
   */
  private int mapKeyCode(int keyCode) {
    if (keyCode >= 32 && keyCode <= 64) {
      return keyCode;
    }
    try {
      int action = getGameAction(keyCode);
      switch (action) {
        case Canvas.UP:
        case Canvas.DOWN:
        case Canvas.LEFT:
        case Canvas.RIGHT:
        case Canvas.FIRE:
          // The action is used only if the device's own code for it is this key or is at least
          // '0'; getGameAction can throw for codes it does not know, and those are ignored.
          if (getKeyCode(action) == keyCode || getKeyCode(action) >= '0') {
            return action;
          }
          break;
      }
    } catch (Exception e) {
      // Do nothing
    }

    if (platformName.toLowerCase().startsWith("rim")) {
      switch (keyCode) {
        // On these platforms -8 first sends a synthetic -7 press to the current screen and then
        // returns -8 unchanged.
        case -8:
          keyPressed(-7);
          return keyCode;
      }
    }
    if (keyCode == softKeyLeft) {
      return -6;
    }
    if (keyCode == softKeyRight) {
      return -7;
    }
    if (keyCode == softKeyClear) {
      // Pressing clear turns off the delete soft key label and saves that choice at once.
      if (deleteSoftKey != null) {
        deleteSoftKey = null;
        Prefs.put("delete-sk", "", true);
        Prefs.save();
      }
      return -8;
    }
    // While the platform is still generic, some key codes store a platform-name preference that
    // getInstance reads on a later start.
    if (platformName.equals("j2me")) {
      switch (keyCode) {
        case -22:
        case -21:
        case 21:
        case 22:
          Prefs.put("Joca-J2ME-Platform", "motorola", true);
          break;
      }
    } else if (platformName.equals("jbed")) {
      switch (keyCode) {
        case -204:
        case -203:
        case -202:
          Prefs.put("Joca-J2ME-Platform", "lg", true);
          break;
      }
    } 

    // If the "J2ME-Platform" preference differs from the current name, the name is taken from it
    // and the key map is rebuilt.
    if (!platformName.equals(Prefs.get("J2ME-Platform", platformName))) {
      platformName = Prefs.get("J2ME-Platform", null);
      T9KeyMap.initKeyMap(this);
    }
    switch (keyCode) {
      // This group breaks out of the switch and so returns -7 at the end.
      case -1103:
      case -203:
      case -22:
      case -7:
      case -2:
      case 22:
      case 57346:
        break;

      case -1102:
      case -5:
      case 10:
        return Canvas.FIRE;

      // There is no break here: after the one-time key map setup, -1 falls into the group below
      // and returns -6.
      case -1:
        if (!notified) {
          notified = true;
          T9KeyMap.initKeyMap(this);
        }

      case -1101:
      case -202:
      case -21:
      case -11:
      case -6:
      case 21:
      case 57345:
        return -6;

      case -1008:
      case -204:
      case -16:
      case 8:
      case 127:
        if (deleteSoftKey != null) {
          deleteSoftKey = null;
          Prefs.put("delete-sk", "", true);
        }
        return -8;

      // After the one-time setup, -4 breaks out of the switch and returns -7.
      case -4:
        if (!notified) {
          notified = true;
          T9KeyMap.initKeyMap(this);
        }
        break;

      case 131:
        return Canvas.LEFT;

      case 132:
        return Canvas.RIGHT;

      default:
        return keyCode;
    }

    return -7;
  }

  /**
   * Keys are ignored while a progress popup is shown; handleKey gets 1 for press, 2 for repeat and
   * 4 for release.
   */
  protected final void keyPressed(int key) {
    if (currentScreen != null && progressPopup == null) {
      currentScreen.handleKey(mapKeyCode(key), 1);
    }
  }

  protected final void keyReleased(int key) {
    if (currentScreen != null && progressPopup == null) {
      currentScreen.handleKey(mapKeyCode(key), 4);
    }
  }

  protected final void keyRepeated(int key) {
    if (currentScreen != null && progressPopup == null) {
      currentScreen.handleKey(mapKeyCode(key), 2);
    }
  }

  public final void run() {
    long lastEventTime = 0;
    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    for (;;) {
      // Частота кадров
      try {
        // Sleeps 40 ms minus the time spent since the last wake-up, but never less than 20 ms; if
        // 15 ms of work was done it sleeps 25 ms. On the first pass lastEventTime is 0, so the
        // sleep is 20 ms.
        Thread.sleep(Math.max(20, 40 - (System.currentTimeMillis() - lastEventTime)));
      } catch (InterruptedException ignored) {
        Thread.yield();
      }
      lastEventTime = System.currentTimeMillis();

      synchronized (lock) {
        if (progressPopup != null) {
          // The first tick with a popup only starts the timer; after that, each tick at least 300
          // ms later advances the step, wrapping 99 to 0, and asks for a repaint.
          if (spinnerStartTime < 0) {
            spinnerStartTime = lastEventTime;
            spinnerStep = 0;
            lastPaintTime = 0;
          } else if (lastEventTime >= spinnerStartTime + 300) {
            spinnerStartTime = lastEventTime;
            spinnerStep++;
            if (spinnerStep >= 100) {
              spinnerStep = 0;
            }
            lastPaintTime = 0;
          }
        }
      }

      // Blink updates pause while a popup is shown and otherwise run at most every 100 ms.
      if (progressPopup == null
        && lastEventTime >= lastUpdateTime + 100) {
        if (currentScreen != null) {
          currentScreen.updateBlink();
        }
        lastUpdateTime = lastEventTime;
      }

      boolean needsPaint = false;
      if (lastPaintTime == 0
          || lastEventTime - lastPaintTime > 4000) {
        // The canvas takes the display back only while a MenuScreen is current.
        if (display.getCurrent() != this && currentScreen != null) {
          display.setCurrent(this);
        }
        needsPaint = true;
      }
      if (needsPaint) {
        repaint();
        serviceRepaints();
      }
    }
  }

  /**
   * A leading '/' is added when missing, so resources resolve from the JAR root; an empty path or
   * an IOException gives null.
   */
  public static Image loadImage(String path) {
    if (!TextUtil.isEmpty(path)) {
      try {
        return Image.createImage(path.charAt(0) == '/' ? path : ("/".concat(path)));
      } catch (IOException ioe) {
        ioe.printStackTrace();
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Calls getFont first so the offset for this style is filled in; while height is still 0 no
   * offsets are stored and this returns 0.
   */
  public final int getFontOffset(int style) {
    getFont(style & 0x1f);
    return fontOffsets[style & 0x1f];
  }

  /**
   * Before updateLayout sets height, system fonts are returned uncached. After that, the first
   * request for a style weight builds all three sizes at once, sorts them by pixel height, and
   * then lifts the small and medium slots to larger fonts if they are too short for the screen.
   */
  public final Font getFont(int s) {
    s &= 0x1f;
    int weight = s & 0x07;
    int size = s & 0x18;
    if (height == 0) {
      return Font.getFont(Font.FACE_SYSTEM, weight, size);
    } else {
      if (fonts[s] == null) {
        Font ft1 = Font.getFont(Font.FACE_SYSTEM, weight, Font.SIZE_SMALL);
        Font ft2 = Font.getFont(Font.FACE_SYSTEM, weight, Font.SIZE_MEDIUM);
        Font ft3 = Font.getFont(Font.FACE_SYSTEM, weight, Font.SIZE_LARGE);

        if (ft1.getHeight() > ft2.getHeight()) {
          Font temp = ft1;
          ft1 = ft2;
          ft2 = temp;
        }
        if (ft1.getHeight() > ft3.getHeight()) {
          Font temp = ft3;
          ft3 = ft1;
          ft1 = temp;
        }
        if (ft2.getHeight() > ft3.getHeight()) {
          Font temp = ft3;
          ft3 = ft2;
          ft2 = temp;
        }

        // For height 320 the limits are 16 and 21: fonts of 12, 15 and 18 px all end up as the 18
        // px font.
        if (ft1.getHeight() < height / 20) {
          ft1 = (ft2.getHeight() < height / 20) ? ft3 : ft2;
        }
        if (ft2.getHeight() < height / 15) {
          ft2 = ft3;
        }

        fonts[Font.SIZE_SMALL | weight] = ft1;
        fonts[Font.SIZE_MEDIUM | weight] = ft2;
        fonts[Font.SIZE_LARGE | weight] = ft3;

        fontOffsets[Font.SIZE_SMALL | weight] = measureFontOffset(ft1);
        fontOffsets[Font.SIZE_MEDIUM | weight] = measureFontOffset(ft2);
        fontOffsets[Font.SIZE_LARGE | weight] = measureFontOffset(ft3);
      }
      return fonts[s];
    }
  }

  /**
   * Draws a black 'H' on white and finds the first and last rows that contain a pixel with any
   * channel below 0xf0. It returns (height - (y1 + y2) - 1) / 2, the shift that centres the
   * glyph's ink in the cell; height 16, y1 2 and y2 10 give 1.
   */
  private static int measureFontOffset(Font font) {
    int width = font.charWidth('H');
    int height = font.getHeight();

    Image img = Image.createImage(width, height);
    Graphics g1 = img.getGraphics();
    g1.setColor(0x00ffffff);
    g1.fillRect(0, 0, width, height);
    g1.setFont(font);
    g1.setColor(0x00000000);
    g1.drawChar('H', 0, 0, Graphics.TOP | Graphics.LEFT);

    int[] pixels = new int[width];
    int y1 = 0;
    topScan:
    for (; y1 < height; y1++) {
      img.getRGB(pixels, 0, width, 0, y1, width, 1);
      for (int x = 0; x < width; x++) {
        if ((pixels[x] & 0x00f0f0f0) != 0x00f0f0f0) {
          break topScan;
        }
      }
    }

    int y2 = height - 1;
    for (; y2 > y1; y2--) {
      img.getRGB(pixels, 0, width, 0, y2, width, 1);
      for (int x = 0; x < width; x++) {
        if ((pixels[x] & 0x00f0f0f0) != 0x00f0f0f0) {
          return (height - (y1 + y2) - 1) / 2;
        }
      }
    }
    return (height - (y1 + y2) - 1) / 2;
  }

  /**
   * Back, cancel, stop and exit commands are not menu commands; all other types are.
   */
  public static boolean isMenuCommand(Command command) {
    switch (command.getCommandType()) {
      case Command.BACK:
      case Command.CANCEL:
      case Command.STOP:
      case Command.EXIT:
        return false;
    }
    return true;
  }

  /**
   * Returns at once if sz already equals the canvas height. Otherwise the stored height changes
   * only when the screen grows or shrinks by more than 50 px, so from 320 a new size of 290 keeps
   * 320 and 260 replaces it.
   */
  public final int updateLayout(int sz) {
    int newSize = sz;
    if (sz != getHeight()) {
      newSize = getHeight();
    } else {
      return newSize;
    }

    if (newSize > height || newSize < height - 50) {
      height = newSize;
    }
    width = getWidth();
    // Compact means the width is more than 1.5 times the height; 480x240 gives 120 < 160, which
    // splits the screen into 240 px columns.
    compactLayout = getHeight() / 2 < (getWidth() / 3);
    columnWidth = compactLayout ? width / 2 : width;
    // Division binds before the shift, so a 240 px column gives (240 / 56) << 1 = 8.
    padding = columnWidth / 56 << 1;
    return newSize;
  }

  /**
   * Sets the style's font and text colour and returns the vertical offset to add when drawing text
   * in that font.
   */
  public final int applyTheme(TextStyle style, Graphics g) {
    g.setFont(getFont(style.fontIndex));
    g.setColor(style.textColor);
    return getFontOffset(style.fontIndex);
  }

  public static void drawSprite(Graphics g, IconSprite sprite, int x, int y) {
    drawTiled(g, sprite.getImage(), x, y, sprite.getFrame(), sprite.getColumns(),
        sprite.getRows());
  }

  /**
   * Frames are numbered row by row, so frame 6 in a 4-column sheet is column 2, row 1. The clip is
   * narrowed to one cell and then restored, so callers keep their own clip.
   */
  public static void drawTiled(Graphics g, Image image, int x, int y, int frame, int cols,
                               int rows) {
    int iw = image.getWidth() / cols;
    int ih = image.getHeight() / rows;
    
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    
    int ix = frame % cols;
    int iy = frame / cols;
    g.clipRect(x, y, iw, ih);
    g.drawImage(image, x - ix * iw, y - iy * ih, Graphics.TOP | Graphics.LEFT);
    
    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * The pointer phase codes 1, 3 and 4 (press, drag, release) line up with the key phase codes.
   */
  protected final void pointerDragged(int x, int y) {
    if (currentScreen != null) {
      currentScreen.handlePointer(x, y, 3);
    }
  }

  protected final void pointerPressed(int x, int y) {
    if (currentScreen != null) {
      currentScreen.handlePointer(x, y, 1);
    }
  }

  protected final void pointerReleased(int x, int y) {
    if (currentScreen != null) {
      currentScreen.handlePointer(x, y, 4);
    }
  }

  public static boolean isNotified() {
    return notified;
  }

  /**
   * Moves to the key map after the current one and wraps to the first; if the current one is not
   * in the list it also goes to the first, and an empty list gets a fresh T9KeyMap. The key map is
   * rebuilt afterwards.
   */
  public static void cyclePlatform(GameCanvas canvas) {
    int i;
    for (i = 0; i < platforms.size() && platforms.elementAt(i) != platform; i++);
    if (i <= platforms.size() - 2) {
      platform = (T9KeyMap) platforms.elementAt(i + 1);
    } else {
      if (platforms.size() == 0) {
        platform = new T9KeyMap();
      } else {
        platform = (T9KeyMap) platforms.elementAt(0);
      }
    }
    T9KeyMap.initKeyMap(canvas);
  }
  
  /**
   * The first registered key map also becomes the active platform; registering the same instance
   * again does nothing.
   */
  private static void registerPlatform(T9KeyMap platform) {
    if (GameCanvas.platform == null) {
      GameCanvas.platform = platform;
    }
    int i;
    for (i = 0; i < platforms.size(); i++) {
      if (platforms.elementAt(i) == platform) {
        return;
      }
    }
    platforms.addElement(platform);
  }
}
