package unnamed;

/**
 * A fee rule: amounts from minAmount to maxAmount take fixedFee, or percentFee hundredths of a
 * percent when that is not 0. Nothing checks that minAmount ≤ maxAmount.
 */
public final class Bounds {

	private int minAmount, maxAmount, fixedFee, percentFee;

	public final int getMinAmount() {
		return minAmount;
	}

	public final void setMinAmount(int minAmount) {
		this.minAmount = minAmount;
	}

	public final int getMaxAmount() {
		return maxAmount;
	}

	public final void setMaxAmount(int maxAmount) {
		this.maxAmount = maxAmount;
	}

	public final int getFixedFee() {
		return fixedFee;
	}

	public final void setFixedFee(int fixedFee) {
		this.fixedFee = fixedFee;
	}

	public final int getPercentFee() {
		return percentFee;
	}

	public final void setPercentFee(int percentFee) {
		this.percentFee = percentFee;
	}

}
