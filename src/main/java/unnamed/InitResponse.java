package unnamed;

/**
 * Answer to register (kind 2) and login (kind 3). Strings default to "", ret to -1.
 */
public final class InitResponse {
	/**
	 * ret stays -1 unless the parser sets it.
	 */
	public int ret = -1;
	/** tabid */
	public String tabId = "";
	/** sessionid */
	public String sessionId = "";
	/** heartbeatspan, "first,next" */
	public String heartbeatSpan = "";
	/** msgstamp */
	public String msgStamp = "";
	/** hisstamp */
	public String hisStamp = "";
	/** download */
	public String downloadUrl = "";
	/** upgradeprompt */
	public String upgradePrompt = "";
	/**
	 * The arrays start as null.
	 */
	public ElementInfo[] tabs;
	public DatedRecord[] articles;
	public ItemInfo[] cities;
}
