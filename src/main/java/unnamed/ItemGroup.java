package unnamed;

/**
 * Answer to a heartbeat (flags 4): id is ret, name tabid, url nextspan, summary msgstamp.
 */
public final class ItemGroup {
	public int id = -1;
	public String name = "";
	public String url = "";
	public String summary = "";
	public ElementInfo[] rules;
	public DatedRecord[] sections;
	public ItemInfo[] books;
}
