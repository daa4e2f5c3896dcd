package unnamed;

/**
 * Tab page answer (kind 7): ret, tabid, hisstamp and nomore, with its msgs.
 */
public final class TabInfo {
	public int ret = -1;
	public String tabId = "";
	public String hisStamp = "";
	/**
	 * noMore is kept as raw text; nothing here parses it.
	 */
	public String noMore = "";
	public DatedRecord[] entries;
}
