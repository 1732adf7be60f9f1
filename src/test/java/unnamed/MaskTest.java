/*
 * Tests MaskedTextField without the canvas: each test builds a field from a mask string, types
 * characters through handleKey and checks the shown text, the caret and the label of typed
 * characters. As these tests show, a {n} area grows as characters are typed, up to n; an [n] or
 * [n:c] area has a fixed width and is padded with spaces or with c; and text between areas is
 * shown literally. setMask must throw AreaFormatException for bad masks.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MaskTest {
    private static MaskedTextField mask(String m) throws AreaFormatException {
        MaskedTextField f = new MaskedTextField();
        f.setMask(m);
        return f;
    }

    private static void type(MaskedTextField f, String keys) {
        for (int i = 0; i < keys.length(); i++) {
            f.handleKey(keys.charAt(i), false, false);
        }
    }

    @Test
    public void freeAreaFillsThenCaretMovesOnToFixedArea() throws Exception {
        MaskedTextField f = mask("{5} грн [2:0] коп");
        assertEquals(" грн 00 коп", f.getInputText());
        type(f, "12");
        assertEquals("12 грн 00 коп", f.getInputText());
        // Caret 2 is just after "12", so one step left and then 9 inserts it between the two
        // digits.
        assertEquals(2, f.getCaret());
        f.moveCaretLeft();
        type(f, "9");
        assertEquals("192 грн 00 коп", f.getInputText());
        // Two steps right cross the end of the free area and the five characters of " грн " into
        // the fixed area: 3 + 5 = 8.
        f.moveCaretRight();
        f.moveCaretRight();
        assertEquals(8, f.getCaret());
        // Only two digits fit in the fixed area, so the 5 is dropped; the label joins the typed
        // characters of both areas.
        type(f, "345");
        assertEquals("192 грн 34 коп", f.getInputText());
        assertEquals("19234", f.getCurrentLabel());
        // The first two clears empty the fixed area back to its "00" pad and leave the caret at 3,
        // the end of the free area; the third clear removes the free area's last digit.
        f.clearInput();
        f.clearInput();
        assertEquals("192 грн 00 коп", f.getInputText());
        assertEquals(3, f.getCaret());
        f.clearInput();
        assertEquals("19 грн 00 коп", f.getInputText());
        // 8, 7 and 6 fill the free area to 5 digits, so the 5 goes on into the fixed area and
        // shows as "50" with its pad.
        type(f, "8765");
        assertEquals("19876 грн 50 коп", f.getInputText());
    }

    @Test
    public void fixedAreasWithLiteralsAsInPhoneTemplate() throws Exception {
        MaskedTextField f = mask("(0[2])[3]-[2:_]");
        assertEquals("(0  )   -__", f.getInputText());
        // The caret starts at 2, past the literal "(0" and inside the first fixed area.
        assertEquals(2, f.getCaret());
        type(f, "671234");
        assertEquals("(067)123-4_", f.getInputText());
        assertEquals(10, f.getCaret());
        f.moveCaretLeft();
        f.moveCaretLeft();
        // Caret 8 is just after the 3, so one more step reaches 7, and the 9 then overwrites the 3
        // instead of being inserted.
        assertEquals(8, f.getCaret());
        f.moveCaretLeft();
        assertEquals(7, f.getCaret());
        type(f, "9");
        assertEquals("(067)129-4_", f.getInputText());
        // The label keeps the '_' pad of the place left unfilled.
        assertEquals("671294_", f.getCurrentLabel());
    }

    @Test
    public void acceptInputRightAlignsFromTheLastArea() throws Exception {
        MaskedTextField f = mask("{5} грн [2:0] коп");
        // The input fills the areas from the last one backwards: 67 goes to the kopeck area, 12345
        // to the free area, and the leading 9 that does not fit is dropped.
        assertTrue(f.acceptInput("91234567"));
        assertEquals("12345 грн 67 коп", f.getInputText());
        // A single 7 is padded to 07 and leaves the free area empty; for 005, "05" fills the fixed
        // area, "0" goes to the free area, and the caret ends at 0.
        f.acceptInput("7");
        assertEquals(" грн 07 коп", f.getInputText());
        f.acceptInput("005");
        assertEquals("0 грн 05 коп", f.getInputText());
        assertEquals("005", f.getCurrentLabel());
        assertEquals(0, f.getCaret());
    }

    @Test
    public void badMasksAreRefused() {
        // Refused masks: mismatched brackets, zero widths, a non-numeric width, and one area
        // nested inside another.
        for (String bad : new String[] {"[2:0}", "{3]", "[0]", "{0}", "[x]", "[2{3}]", "{2[1]}"}) {
            try {
                mask(bad);
                fail(bad);
            } catch (AreaFormatException expected) {
            }
        }
    }
}
