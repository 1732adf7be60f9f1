package unnamed;

/**
 * Plain holder of a fee range with fixed and percent parts and no logic.
 */
public final class RangeFee {
    public int rangeFrom;
    public int rangeTo;
    public int fixedFee;
    public int percentFee;
}
