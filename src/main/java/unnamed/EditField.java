/*
 * A single-line text form item that turns key events into edits on a separate Screen editor, which
 * holds the text, caret and maximum length. handleKey is the hub: FIRE opens a system TextBox
 * whose result returns through commandAction, printable codes go through multi-tap letter lookup
 * with a 1000 ms repeat window and case rules, and RIGHT, LEFT and -8 move the caret or clear.
 * paintContent reads the same lastKeyTime and cursorVisible state to mask passwords, scroll the
 * text and draw the caret. Unless handleKey returns early, the registered listener then receives
 * changeCommand.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class EditField extends FormItem implements CommandListener, ActionHost {
    /**
     * Shared command passed to the listener as the change notice after setText, handled keys and
     * TextBox acceptance.
     */
    public static Command changeCommand;
    private final Screen editor;
    private TextBox textBox;
    /**
     * Position within the current key's letter string; it goes back to 0 when a different key or a
     * slow press arrives.
     */
    private int repeatIndex = 0;
    /**
     * Start of the 1000 ms window used both for multi-tap replacement in handleKey and for the
     * busy flag in paintContent.
     */
    private long lastKeyTime;
    private int lastKey;
    private boolean cursorVisible;
    /**
     * Set by the first keyState 2 event that repeats lastKey, so further keyState 2 events of that
     * key are dropped until another key or state comes.
     */
    private boolean keyRepeating = false;
    /**
     * 4 upper-cases every letter, 5 upper-cases only at the start of the text or after a space or
     * punctuation mark, 6 leaves letters as mapped, and 7 lets digit keys insert digits directly.
     */
    private int caseMode = 5;
    private boolean isPassword;
    /**
     * Modes 2 and 3 restrict input to digits, with mode 3 also allowing '*', '+' and '#'; see
     * isAllowedChar.
     */
    private int inputMode;
    private CommandListener2 listener = null;
    /**
     * caseMode as it was before the last code 15, put back when code 16 arrives.
     */
    private int savedCaseMode;
    /**
     * While true, FIRE, printable keys and clear are ignored, but caret movement still works.
     */
    private boolean locked = false;

    static {
        new Character('0');
        new Character('1');
        new Character('#');
        new Character('*');
        changeCommand = new Command("Text changed", Command.ITEM, 0);
    }

    public EditField(GameCanvas theme, Object label, String text, int maxLength, int constraints) {
        // Defaults the editor to a new TextInput.
        this(theme, label, text, maxLength, constraints, new TextInput());
    }

    public EditField(GameCanvas theme, Object label, String text, int maxLength, int constraints, Screen editor) {
        // Flag 0x4000 in constraints passes 6 instead of 8 to the superclass, and onKeyEvent handles
        // every key itself when kind is 6. Flag 0x10000 masks the text. The low 9 bits are the
        // TextField constraint later given to the TextBox.
        super(theme, label, (constraints & 0x4000) == 0 ? 8 : 6);
        this.editor = editor;
        // maxLength is handed to the editor, which paintContent later compares with the text
        // length.
        editor.setText(text, maxLength);
        isPassword = (constraints & 0x10000) != 0;
        inputMode = constraints & 0x1FF;
        // Initial case follows the input mode: 2 and 3 give 7, 1 and 4 give 6, and all others give
        // 5. For example, constraints 0x10003 give a masked field in mode 3 with caseMode 7.
        switch (inputMode) {
            case 2:
            case 3:
                caseMode = 7;
                break;
            case 1:
            case 4:
                caseMode = 6;
                break;
            default:
                caseMode = 5;
                break;
        }
    }

    protected final int measureHeight(int width) {
        // One line in the font of the current focus style; width is not used.
        return getStyle(getFocusState()).getFont(screen).getHeight();
    }

    public final void paintContent(Graphics g, int w, int h) {
        int state = getFocusState();
        TextStyle style = getStyle(state);
        int textHeight = style.getFont(screen).getHeight();
        screen.applyTheme(style, g);
        // The field counts as busy for 1000 ms after the last key, the same window in which a
        // repeated tap replaces the previous letter.
        editor.setBusy(System.currentTimeMillis() - lastKeyTime < 1000L);
        int avail = w - screen.padding;
        int startX = screen.padding;
        int prevX = g.getClipX();
        int prevY = g.getClipY();
        int prevW = g.getClipWidth();
        int prevH = g.getClipHeight();
        String t = editor.getInputText();
        // Every character becomes '*' except, while focused and busy, the one just before the
        // caret. For example, "abc" with caret 3 shows as "**c".
        if (isPassword) {
            StringBuffer buffer = new StringBuffer(t.length());
            while (buffer.length() < t.length()) {
                if (buffer.length() == editor.getCaret() - 1 && state == 1 && editor.isBusy())
                    buffer.append(t.charAt(buffer.length()));
                else
                    buffer.append('*');
            }
            t = buffer.toString();
        }
        // Only focus state 1 gets the caret, horizontal scrolling and the full-length marker.
        if (state == 1) {
            int parsedW;
            boolean scrolled = false;
            // The text is shifted left by two thirds of avail until the caret fits. With padding
            // 4, avail 120 and a caret width of 200, parsedW goes 204, 124, 44, and startX goes 4,
            // -76, -156.
            for (parsedW = startX + style.getFont(screen).substringWidth(t, 0, editor.getCaret()); parsedW > avail; ) {
                parsedW -= (avail << 1) / 3;
                startX -= (avail << 1) / 3;
                scrolled = true;
            }
            int x = screen.padding;
            // A scrolled line gets a symbol tile at the left edge, and the clip then starts half a
            // symbol further right so the text stays off it.
            if (scrolled) {
                int symbYPos = (h - GameCanvas.symbolHeight) / 2;
                GameCanvas.drawTiled(g, GameCanvas.symbolImage, x, symbYPos, 26, 2, 15);
                x += GameCanvas.symbolWidth / 2;
            }
            g.setClip(x, 0, w - x, h);
            // During the busy window the character just typed is highlighted in the hover style
            // instead of drawing a caret line.
            if (editor.isBusy() && editor.getCaret() > 0) {
                if (getFocusState() == 1) {
                    int lastCharWidth = style.getFont(screen).charWidth(t.charAt(editor.getCaret() - 1));
                    getHoverStyle(getFocusState()).fillBackground(g, parsedW - lastCharWidth, 0, lastCharWidth, textHeight, screen);
                }
            } else if (cursorVisible)
                g.drawLine(parsedW, 0, parsedW, 0 + textHeight);
            // Marker drawn just after the text once it has reached the editor's maximum length.
            if (t.length() == editor.getMaxLength()) {
                int right = startX + style.getFont(screen).stringWidth(t);
                int symbYPos = (h - GameCanvas.symbolHeight) / 2;
                GameCanvas.drawTiled(g, GameCanvas.symbolImage, right, symbYPos, 6, 1, 15);
            }
        }
        style.drawText(g, t, startX, 0, screen);
        // Restores the clip saved above so later items are not cut off.
        g.setClip(prevX, prevY, prevW, prevH);
    }

    public final String getText() {
        return editor.getInputText();
    }

    public final void setText(String text) {
        // Unlike typed input, this leaves caseMode and key timing untouched.
        editor.setText(text);
        if (listener != null)
            listener.onCommand(changeCommand, this);
    }

    private boolean isAllowedChar(char i) {
        // Modes other than 2 and 3 accept every character. Mode 2 accepts only '0' to '9', and
        // mode 3 also accepts "*+#"; for example, '#' passes in mode 3 but not in mode 2.
        switch (inputMode) {
            case 2:
                break;
            case 3:
                if ("*+#".indexOf(i) != -1) {
                    return true;
                }
                break;
            default:
                return true;
        }
        return i >= '0' && i <= '9';
    }

    public final void notifyCommand(int keycode) {
        // notifyCommand feeds keyState 1 and handleKeyPress feeds keyState 2; handleKey treats
        // them differently for multi-tap keys.
        handleKey(keycode, 1);
    }

    public final void handleKeyPress(int keycode) {
        handleKey(keycode, 2);
    }

    private void handleKey(int keycode, int keyState) {
        // key 8 opens the system text editor
        if (keycode == Canvas.FIRE) {
            if (locked) {
                return;
            }
            // In mode 2 the system editor does not open unless StoreController.checkPassed is set.
            if (!StoreController.checkPassed && inputMode == 2)
                return;
            String label = editor.getCurrentLabel();
            // For TextField NUMERIC (2) and PHONENUMBER (3), characters those constraints reject
            // are stripped first, since a TextBox throws IllegalArgumentException on initial text
            // that breaks its constraints.
            if (inputMode == 2 || inputMode == 3) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < label.length(); i++)
                    if (isAllowedChar(label.charAt(i)))
                        sb.append(label.charAt(i));
                label = sb.toString();
            }
            // The title is the inherited value, the initial text is the label, the size is capped
            // at 50, and PASSWORD is added when the field is masked.
            textBox = new TextBox("" + value, label, 50, inputMode | (isPassword ? 0x10000 : 0));
            textBox.addCommand(new Command("ОК", Command.OK, 0));
            textBox.setCommandListener(this);
            // The TextBox replaces the current screen until commandAction copies its text back.
            screen.setScreen(textBox);
            return;
        }

        // The caret position; the character before it decides automatic capitals.
        int size = editor.getCaret();
        boolean done = false;
        boolean reuseKey = false;
        boolean digit = keycode >= 48 && keycode <= 57;
        String text = editor.getInputText();
        // Codes of 32 and above are characters; lower codes are the game actions and special keys
        // handled in the else branch.
        if (keycode >= 32) {
            if (locked) {
                return;
            }
            if (keyState == 2 && keycode == lastKey) {
                if (keyRepeating)
                    return;
                keyRepeating = true;
            } else
                keyRepeating = false;
            // Digit path: a digit in case 7, or any key in modes 2 and 3, is inserted as is once
            // it passes the filter.
            if (caseMode == 7 && digit || inputMode == 2 || inputMode == 3) {
                // In mode 3, a keyState 2 event at caret 1 on the key already typed there replaces
                // it with '+'. For example, text "0" and key '0' becomes "+".
                if ((keyState == 2 && inputMode == 3 && editor.getCaret() == 1) && text.startsWith("" + (char) keycode)) {
                    keycode = '+';
                    reuseKey = true;
                } else if (!isAllowedChar((char) keycode))
                    return;
            } else {
                done = true;
                int charsLeft = size;
                // elapsed is the time since the last key. Under 1000 ms on the same key,
                // the previous character is replaced rather than appended.
                long elapsed = System.currentTimeMillis() - lastKeyTime;
                String keyStr;
                // A null lookup leaves keycode as typed, with done still true.
                if ((keyStr = T9KeyMap.getKeyLetters((char) keycode, screen)) != null) {
                    if (keyStr.length() == 1) {
                        lastKey = keycode;
                        keycode = keyStr.charAt(0);
                        // A single mapped code 15 arriving as keyState 2 is turned into 16, so it
                        // restores the case instead of cycling it.
                        if (keycode == 15 && keyState == 2)
                            keycode = 16;
                    } else {
                        // keyState 2 on a multi-letter key passes the raw key with done false and
                        // clears lastKeyTime, instead of choosing a letter.
                        if (keyState == 2) {
                            if (elapsed < 1000L && keycode == lastKey) {
                                if (charsLeft > 0)
                                    charsLeft--;
                                reuseKey = true;
                            }
                            done = false;
                            lastKey = keycode;
                            lastKeyTime = 0L;
                        } else {
                            // A repeat within 1000 ms steps to the next letter and wraps. With
                            // "abc", taps give a, b, c, then a again, and charsLeft drops by one
                            // so case is judged on the character before the one being replaced.
                            if (elapsed < 1000L && keycode == lastKey) {
                                if (charsLeft > 0)
                                    charsLeft--;
                                repeatIndex++;
                                if (repeatIndex >= keyStr.length())
                                    repeatIndex = 0;
                                reuseKey = true;
                            } else
                                repeatIndex = 0;
                            lastKey = keycode;
                            keycode = keyStr.charAt(repeatIndex);
                            done = true;
                        }
                    }
                    // Code 15 cycles caseMode 5, 4, 7, 6, then back to 5, and returns without
                    // editing or notifying the listener.
                    if (keycode == 15) {
                        savedCaseMode = caseMode;
                        switch (caseMode) {
                            case 4:
                                caseMode = 7;
                                break;
                            case 5:
                                caseMode = 4;
                                break;
                            case 6:
                                caseMode = 5;
                                break;
                            case 7:
                                caseMode = 6;
                                break;
                        }
                        GameCanvas.resetPaintTime();
                        return;
                    }
                    if (keycode == 16) {
                        caseMode = savedCaseMode;
                        GameCanvas.cyclePlatform(screen);
                        GameCanvas.resetPaintTime();
                        return;
                    }
                    // For example, with text "hi." and the caret at 3, the character before is
                    // '.', so a mapped 'a' becomes 'A'. The same happens for any letter in mode 4,
                    // or at caret 0 in mode 5.
                    if ((caseMode == 4) || ((caseMode == 5) && ((charsLeft == 0) || (" \"%/&'.!;-?".indexOf(text.charAt(charsLeft - 1)) != -1)))) {
                        keycode = Character.toUpperCase((char) keycode);
                    }
                    // Unless it was cleared above, adding elapsed sets lastKeyTime to the current
                    // time, which starts the next repeat window.
                    lastKeyTime += elapsed;
                }
            }
            // reuseKey tells the editor to replace the previous character instead of appending.
            editor.handleKey((char) keycode, reuseKey, done);
            GameCanvas.resetPaintTime();
        } else {
            // Any non-character key ends the busy window, which hides the revealed password
            // character and the hover highlight.
            editor.setBusy(false);
            switch (keycode) {
                case Canvas.RIGHT:
                    editor.moveCaretRight();
                    GameCanvas.resetPaintTime();
                    break;
                case Canvas.LEFT:
                    editor.moveCaretLeft();
                    GameCanvas.resetPaintTime();
                    break;
                case -8:
                    if (!locked) {
                        editor.clearInput();
                        GameCanvas.resetPaintTime();
                    }
                    break;
            }
        }
        // Caret moves and clears notify the listener as well; early returns do not.
        if (listener != null) {
            listener.onCommand(EditField.changeCommand, EditField.this);
        }
    }

    public final boolean onKeyEvent(int keycode, int[] params) {
        // Unfocused fields consume the event without acting. Kind 6 sends every key to handleKey
        // as keyState 1, and a false result leaves the key to the caller.
        if (getFocusState() == 0)
            return true;
        if (kind == 6) {
            handleKey(keycode, 1);
            return true;
        }
        return false;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // This stays false until FIRE has created a TextBox; after that, any command from it, here
        // only OK, commits its string.
        if (textBox instanceof TextBox) {
            editor.acceptInput(textBox.getString());
            if (listener != null)
                listener.onCommand(changeCommand, this);
        }
        screen.setScreen(owner);
    }

    public final void setListener(CommandListener2 listener) {
        this.listener = listener;
    }

    public final boolean isCursorVisible() {
        return cursorVisible;
    }

    public final void setCursorVisible(boolean flag) {
        cursorVisible = flag;
    }

    public final void setLocked(boolean b) {
        locked = b;
    }

    public final void setInputMode(int i) {
        // Only modes 2 and 3 force caseMode 7; for other modes the current case is kept, unlike in
        // the constructor.
        inputMode = i & 0x1ff;
        switch (inputMode) {
            case 2:
            case 3:
                caseMode = 7;
                break;
        }
        GameCanvas.resetPaintTime();
    }

    public final void setCaseMode(int i) {
        // In modes 2 and 3 the requested case is ignored and stays at 7.
        switch (inputMode) {
            case 2:
            case 3:
                caseMode = 7;
                break;
            default:
                caseMode = i;
                break;
        }
        GameCanvas.resetPaintTime();
    }

    public final int getCaseMode() {
        return caseMode;
    }

    public final boolean isTextMode() {
        // False only in case 7, where digit keys insert digits.
        return caseMode != 7;
    }

}
