package unnamed;

/**
 * Answer to a heartbeat (kind 4): ret, tabid, nextspan and msgstamp, with tabs, msgs and weather.
 */
public final class ItemGroup {
	/**
	 * ConfigUpdater does not apply a group whose ret is -1.
	 */
	public int ret = -1;
	public String tabId = "";
	public String nextSpan = "";
	public String msgStamp = "";
	public ElementInfo[] tabs;
	public DatedRecord[] articles;
	public ItemInfo[] cities;
}
