/*
 * Describes how a piece of text is drawn: a text colour, a font slot, and optional border and fill
 * arrays. The first element of each array is a flag word that fillBackground and drawBorder read;
 * for fills, 0x20 means a solid fill and 0xC0 a vertical gradient, and for borders, bit 1 enables
 * rings and 0x10 selects two-tone edges. Both methods finish by applying the theme to the
 * Graphics. A set of shared static instances supplies the plain, sunken, gradient and focused
 * looks used by items.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextStyle {
    /**
     * 2 selects the large-font style set and starts items with flags 16. Nothing changes it from 0.
     */
    public static int styleMode = 0;

    /**
     * The most lines an important field shows, chosen at start from the settings or the screen
     * width.
     */
    public static int currentFieldMaxLines;

    /**
     * Border arrays hold the flags, the first and last ring offset, and then colours from index 3.
     * Here flags 5 draw ring 0 as a full rectangle and ring 1 as four corner-trimmed lines, both
     * in the single colour.
     */
    private static int[] DARK_BORDER_GRADIENT = {
        0x05, 0, 1, 0xCCCCFF};

    private static int[] LIGHT_BORDER_GRADIENT = {
        0x05, 0, 1, 0xAAAAFF};

    /**
     * Flags 1 with ring range 1 to 1 give one rectangle one pixel outside the area, in colour 0.
     */
    private static int[] FLAT_BORDER_GRADIENT = {
        1, 1, 1, 0};

    /**
     * Flag 0x20 followed by one colour gives a solid fill.
     */
    private static int[] LIGHT_FILL_GRADIENT = {
        0x20, 0xEEEEFF};

    private static int[] MID_FILL_GRADIENT = {
        0x20, 0xCCCCFF};

    private static int[] DARK_FILL_GRADIENT = {
        0x20, 0xAAAAFF};

    private static int[] WHITE_FILL_GRADIENT = {
        0x20, 0xFFFFFF};

    /**
     * Arguments are underline colour, font slot, border, fill and text colour. getFont receives
     * the full slot, while fontOffsets is indexed by its low 5 bits only, so 0x11 uses offset 17.
     */
    public static final TextStyle PLAIN_LIGHT = new TextStyle(0, 1, null, LIGHT_FILL_GRADIENT, 0, 0);

    public static final TextStyle PLAIN_MID = new TextStyle(0, 1, null, MID_FILL_GRADIENT, 0, 0);

    public static final TextStyle PLAIN_NONE = new TextStyle(0, 0, null, LIGHT_FILL_GRADIENT, 0x7D147D, 0);

    public static final TextStyle RAISED_DARK = new TextStyle(0x3C143C, 0, null, DARK_FILL_GRADIENT, 0x3C143C, 0);

    public static final TextStyle PLAIN_NONE_ALT = new TextStyle(0, 0, null, null, 0x7D147D, 0);

    public static final TextStyle PLAIN_NONE_ALT2 = new TextStyle(0, 0, null, null, 0x7D147D, 0);

    public static final TextStyle RAISED_DARK_ALT = new TextStyle(0, 0, null, DARK_FILL_GRADIENT, 0x3C143C, 0);

    public static final TextStyle PLAIN_NONE_ALT3 = new TextStyle(0, 0, null, null, 0x7D147D, 0);

    public static final TextStyle PLAIN_WHITE = new TextStyle(0, 1, null, WHITE_FILL_GRADIENT, 0x7D147D, 0);

    public static final TextStyle GRADIENT_MID_DARK = new TextStyle(0, 0, DARK_BORDER_GRADIENT, MID_FILL_GRADIENT, 0x7D147D, 0);

    public static final TextStyle GRADIENT_DARK_MID = new TextStyle(0, 0, LIGHT_BORDER_GRADIENT, DARK_FILL_GRADIENT, 0x7D147D, 0);

    public static final TextStyle GRADIENT_LIGHT_FLAT = new TextStyle(0, 0, FLAT_BORDER_GRADIENT, LIGHT_FILL_GRADIENT, 0x7D147D, 0);

    public static final TextStyle GRADIENT_MID_NONE = new TextStyle(0, 0, null, MID_FILL_GRADIENT, 0x7D147D, 0);

    public static final TextStyle SUNKEN_LIGHT = new TextStyle(0, 0x11, null, LIGHT_FILL_GRADIENT, 0, 0);

    public static final TextStyle SUNKEN_MID = new TextStyle(0, 0x11, null, MID_FILL_GRADIENT, 0, 0);

    public static final TextStyle RAISED_LIGHT = new TextStyle(0, 0, null, LIGHT_FILL_GRADIENT, 0x7D147D, 0);

    public static final TextStyle FOCUS_LIGHT = new TextStyle(0, 0x10, null, LIGHT_FILL_GRADIENT, 0x7D147D, 0);

    public static final TextStyle FOCUS_DARK = new TextStyle(0x3C143C, 0x10, null, DARK_FILL_GRADIENT, 0x3C143C, 0);

    public static final TextStyle FOCUS_NONE = new TextStyle(0, 0x10, null, null, 0x7D147D, 0);

    public static final TextStyle FOCUS_NONE_ALT = new TextStyle(0, 0x10, null, null, 0x7D147D, 0);

    public static final TextStyle FOCUS_DARK_ALT = new TextStyle(0, 0x10, null, DARK_FILL_GRADIENT, 0x3C143C, 0);

    public static final TextStyle FOCUS_NONE_ALT2 = new TextStyle(0, 0x10, null, null, 0x7D147D, 0);

    public static final TextStyle FOCUS_WHITE = new TextStyle(0, 0x11, null, WHITE_FILL_GRADIENT, 0x7D147D, 0);

    public static final TextStyle FOCUS_GRADIENT_MID_DARK = new TextStyle(0, 0x10, DARK_BORDER_GRADIENT, MID_FILL_GRADIENT, 0x7D147D, 0);

    public static final TextStyle FOCUS_GRADIENT_DARK_MID = new TextStyle(0, 0x10, LIGHT_BORDER_GRADIENT, DARK_FILL_GRADIENT, 0x7D147D, 0);

    public static final TextStyle FOCUS_GRADIENT_LIGHT_FLAT = new TextStyle(0, 0x10, FLAT_BORDER_GRADIENT, LIGHT_FILL_GRADIENT, 0x7D147D, 0);

    public static final TextStyle FOCUS_GRADIENT_MID_NONE = new TextStyle(0, 0x10, null, MID_FILL_GRADIENT, 0x7D147D, 0);

    public int borderColors[];
    public int[] fillColors;
    public int underlineColor;
    public int textColor;
    public int fontIndex;
    public int layoutFlags;

    /**
     * layoutFlags is always stored as 0 whatever is passed.
     */
    public TextStyle(int underlineColor, int fontIndex, int[] borderColors, int[] fillColors, int textColor, int layoutFlags) {
        this.textColor = textColor;
        this.fontIndex = fontIndex;
        this.borderColors = borderColors;
        this.fillColors = fillColors;
        this.underlineColor = underlineColor;
        this.layoutFlags = 0;
    }

    /**
     * Fills rect in this style.
     */
    public final int paint(Graphics g, RangeFee rect, GameCanvas theme) {
        return fillBackground(g, rect.x, rect.y, rect.width, rect.height, theme);
    }

    public final int fillBackground(Graphics g, int x, int y, int w, int h, GameCanvas theme) {
        int value;
        if (((value = fillColors != null ? fillColors[0] : 0) & 0x20) != 0) {
            g.setColor(fillColors[1]);
            g.fillRect(x, y, w, h);
        } else if ((value & 0xc0) != 0) {
            int cr = 0;
            int cg = 0;
            int cb = 0;
            int dr = 0;
            int db = 0;
            int dg = 0;
            int next = y;
            int idx = 1;
            for (int py = y; py < y + h; py++) {
                if (py >= next) {
                    // Past the last colour, the deltas become zero and next jumps out of reach, so
                    // the remaining lines keep the last colour.
                    if (idx > fillColors.length - 2) {
                        next = 9999;
                        dr = 0;
                        dg = 0;
                        db = 0;
                    } else {
                        int minColor = fillColors[idx++];
                        int _h = idx == fillColors.length - 1 ? 256 : fillColors[idx++];
                        if ((next = y + h * _h / 255) >= y + h) {
                            next = (y + h) - 1;
                        }
                        int maxColor = fillColors[idx];
                        // The divisor is kept at least 1 for a stop that lands on the current
                        // line.
                        int divisor = ((next - py) == 0 ? 1 : next - py);
                        // Each channel is kept in bits 16 to 23, leaving 16 fraction bits for the
                        // per-line step. For example, red from 0x00 to 0xFF over 100 lines steps
                        // by 0xFF0000/100 = 167116, about 2.55 levels per line.
                        cr = (minColor) & 0xff0000;
                        cg = (minColor << 8) & 0xff0000;
                        cb = (minColor << 16) & 0xff0000;
                        dr = (((maxColor) & 0xff0000) - cr) / divisor;
                        dg = (((maxColor << 8) & 0xff0000) - cg) / divisor;
                        db = (((maxColor << 16) & 0xff0000) - cb) / divisor;
                    }
                }
                g.setColor(cr & 0xff0000 | (cg >> 8) & 0xff00 | (cb >> 16) & 0xff);
                g.drawLine(x, py, x + w, py);
                cr += dr;
                cg += dg;
                cb += db;
            }
        }
        // Reached even when there is no fill or neither flag is set, so the theme is still applied
        // to g.
        return theme.applyTheme(this, g);
    }

    public final int drawBorder(Graphics g, int x, int y, int w, int h, GameCanvas theme) {
        int[] colors;
        int value;
        // Ring i is drawn i pixels outside the area, for i from colors[1] to colors[2].
        if (((value = (colors = borderColors) == null ? 0 : colors[0]) & 1) != 0) {
            int colorIndex = 3;
            int i = colors[1];
            while (i <= colors[2]) {
                // Two-tone: colors[3] on the top and left edges, colors[4] on the bottom and right
                // edges.
                if ((value & 0x10) != 0 && (value & 1) != 0) {
                    g.setColor(colors[3]);
                    g.drawLine(x - i, y - i, x + w + i + i, y - i);
                    g.drawLine(x - i, y - i, x - i, y + h + i + i);
                    g.setColor(colors[4]);
                    g.drawLine(x - i, y + h + i + i, x + w + i + i, y + h + i + i);
                    g.drawLine(x + w + i + i, y - i, x + w + i + i, y + h + i + i);
                } else {
                    // Each further ring takes the next colour from index 3 on, staying on the last
                    // one once the array runs out.
                    g.setColor(colors[colorIndex]);
                    if ((value & 5) == 5 && i > 0) {
                        // Corner-trimmed ring: each edge starts i*i pixels in and ends 2*i*i
                        // short. For example, at i=1 with x=10 and w=50, the top line runs from 11
                        // to 58.
                        g.drawLine(x + i * i, y - i, x + w - i * i - i * i, y - i);
                        g.drawLine(x + i * i, y + h + i - 1, x + w - i * i - i * i, y + h + i - 1);
                        g.drawLine(x - i, y + i * i, x - i, y + h - i * i - i * i);
                        g.drawLine(x + w + i - 1, y + i * i, x + w + i - 1, y + h - i * i - i * i);
                    } else {
                        g.drawRect(x - i, y - i, w + i + i - 1, h + i + i - 1);
                    }
                    if (colorIndex < colors.length - 1) {
                        colorIndex++;
                    }
                }
                i++;
            }
        }
        return theme.applyTheme(this, g);
    }

    public final Font getFont(GameCanvas theme) {
        return theme.getFont(fontIndex);
    }

    public final void drawText(Graphics g, String text, int x, int y, GameCanvas theme) {
        g.setFont(getFont(theme));
        // Anchor 20 is Graphics.TOP|LEFT; y is shifted by the theme's offset for this font slot.
        g.drawString(text, x, y + theme.fontOffsets[fontIndex & 0x1F], 20);
    }
}
