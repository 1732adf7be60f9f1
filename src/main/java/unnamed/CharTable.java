/*
 * Supplies the character tables for a phone keypad layout and builds the key layout sprite from
 * the image and grid values inherited from T9KeyMap.
 */
package unnamed;

public final class CharTable extends T9KeyMap
{
    /**
     * Entry i lists the characters for digit key i and ends with that digit, so entry 0 is "+0"
     * and entry 2 ends with "2".
     */
    public final String[] digitLetters() {
        return new String[]{
            "+0", ".,-?!'@:;/()1", "абвг2", "дежз3", "иійклї4", "мноп5", "рсту6", "фхцч7", "шщъы8", "ьэєюя9"};
    }

    public final String[] cyrillicKeys() {
        return new String[]{
            " .", "ук", "ея", "гш", "ва", "пр", "ол", "см", "ит", "ь"};
    }

    public final String cyrillicPairA() {
        return "фы";
    }

    public final String cyrillicPairB() {
        return "щз";
    }

    public final String cyrillicPairC() {
        return "йц";
    }

    public final String cyrillicPairD() {
        return "нч";
    }

    public final IconSprite createKeyLayout() {
        return new IconSprite(langsImage, (short)0, columnDivisor, rowDivisor, keyWidth, keyHeight);
    }
}
