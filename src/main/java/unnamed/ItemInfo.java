package unnamed;

/**
 * One weather day of a city, as the server's w element gives it.
 */
public final class ItemInfo {
	/**
	 * day and icon start at 0, and the strings start empty.
	 */
	public int day;
	public String time = "";
	public String date = "";
	public String city = "";
	public String cityCode = "";
	public int icon;
	public String description = "";
	public String temperature = "";
	public String wind = "";
}
