package unnamed;

/**
 * A form row that edits text: MenuScreen blinks its cursor, shows its input mode and offers it
 * the "Стереть" soft key.
 */
public interface ActionHost {

	public boolean isCursorVisible();

	public void setCursorVisible(boolean visible);

	/**
	 * False for digit input (case mode 7), true for letters.
	 */
	public boolean isTextMode();

	/**
	 * 4 upper case, 5 first letter upper, 6 lower case, 7 digits.
	 */
	public int getCaseMode();
}
