package unnamed;

/**
 * One weather day: index day, title time, author date, cover city, publisher citycode, year icon,
 * isbn desc, language degree, description wind.
 */
public final class ItemInfo {
	public int index;
	public String title = "";
	public String author = "";
	public String cover = "";
	public String publisher = "";
	public int year;
	public String isbn = "";
	public String language = "";
	public String description = "";
}
