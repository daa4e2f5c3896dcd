package unnamed;

/**
 * Answer to register (flags 2) and login (flags 3). Strings default to "", ret to -1.
 */
public final class InitResponse {
	public int ret = -1;
	/** tabid */
	public String token = "";
	/** sessionid */
	public String serverUrl = "";
	/** heartbeatspan, "first,next" */
	public String accountPair = "";
	/** msgstamp */
	public String userName = "";
	/** hisstamp */
	public String password = "";
	/** download */
	public String redirectUrl = "";
	/** upgradeprompt */
	public String label = "";
	public ElementInfo[] tabs;
	public DatedRecord[] articles;
	public ItemInfo[] cities;
}
