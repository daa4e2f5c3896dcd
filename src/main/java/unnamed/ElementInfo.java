package unnamed;

/**
 * Default values are empty strings and zeros, never null.
 */
public final class ElementInfo {
	public String title = "";
	public int level = 0;
	public String author = "";
	public String url = "";
	public int width = 0;
	public int height = 0;
	public String description = "";
}
