package unnamed;

/**
 * A product's account type: count holds its act code, description its name and name the input
 * mask format, each unset until assigned.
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
