package unnamed;

/**
 * Base for stored records. The level is the record id, 0 until the record is stored.
 */
public abstract class Ranked
{
    private int level;

    public final int getLevel() {
        return level;
    }

    /**
     * Matches nothing unless a subclass overrides it.
     */
    public boolean matches(Object other) {
        return false;
    }

    public final void setLevel(int level) {
        this.level = level;
    }
}
