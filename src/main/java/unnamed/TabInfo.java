package unnamed;

/**
 * Tab page answer (flags 7): id is ret, name tabid, url hisstamp, summary nomore.
 */
public final class TabInfo {
	public int id = -1;
	public String name = "";
	public String url = "";
	public String summary = "";
	public DatedRecord[] entries;
}
