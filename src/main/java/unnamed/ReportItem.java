package unnamed;

/**
 * Holder for one report line: a name, a count and a description, each unset until assigned.
 */
public final class ReportItem {

	private String name;
	private int count;
	private String description;

	public final int getCount() {
		return count;
	}

	public final void setCount(int count) {
		this.count = count;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final String getDescription() {
		return description;
	}

}
