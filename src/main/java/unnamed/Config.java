package unnamed;

/**
 * Canvas configuration holder; it carries no settings yet.
 */
public final class Config {
}
