package unnamed;

/**
 * Base for records that carry a level.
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
