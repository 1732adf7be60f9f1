package unnamed;

/**
 * A product's account type: its act code, its name and the input mask format, each unset until
 * assigned.
 */
public final class ReportItem {

	private String format;
	private int code;
	private String name;

	public final int getCode() {
		return code;
	}

	public final void setCode(int code) {
		this.code = code;
	}

	public final String getFormat() {
		return format;
	}

	public final void setFormat(String format) {
		this.format = format;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

}
