package unnamed;

/**
 * Builds the form-encoded POST bodies of the API requests. Every body starts with
 * act=NAME&deviceid=ID&ver=VERSION; each value is encoded by StringUtil.encodeUrl.
 */
public final class RequestBuilder {

	private static StringBuffer begin(String act, String deviceId) {
		// act is written unencoded, so it must be a plain name. ver is the MIDlet-Version
		// application property.
		return new StringBuffer().append("act=").append(act).append("&deviceid=").append(StringUtil.encodeUrl(deviceId))
				.append("&ver=").append(StringUtil.encodeUrl(MainCanvas.midlet.getAppProperty("MIDlet-Version")));
	}

	private static StringBuffer append(StringBuffer body, String name, String value) {
		// name is written as is; only value is encoded. For example, "a b" becomes "a+b".
		return body.append('&').append(name).append('=').append(StringUtil.encodeUrl(value));
	}

	/** tabId is "-1": a phone that registers has none yet. */
	public static byte[] buildRegister(String tabId) {
		return append(begin("register", Globals.deviceId), "tabid", tabId).toString().getBytes();
	}

	public static byte[] buildLogin(String tabId, String msgStamp) {
		StringBuffer body = begin("login", Globals.deviceId);
		append(body, "tabid", tabId);
		return append(body, "msgstamp", msgStamp).toString().getBytes();
	}

	/**
	 * Sends the read log (key: url) as read=URL and the SMS shares (key: url, value: numbers
	 * joined by '|') as share=URL&to=NUMBERS.
	 */
	public static byte[] buildHeartbeat(String tabId, String msgStamp, String currentTab, OrderedMap readLog, OrderedMap shareLog) {
		StringBuffer body = begin("heartbeat", Globals.deviceId);
		append(body, "sessionid", Globals.sessionId);
		append(body, "tabid", tabId);
		append(body, "msgstamp", msgStamp);
		append(body, "curtab", currentTab);
		// Each read URL becomes its own read= pair, in the log's order; an empty log adds none.
		for (int i = 0; i < readLog.size; ++i) {
			append(body, "read", (String) readLog.keyAt(i));
		}
		for (int i = 0; i < shareLog.size; ++i) {
			// share and to alternate for each entry, so each share is paired with the to that
			// follows it.
			append(body, "share", (String) shareLog.keyAt(i));
			append(body, "to", (String) shareLog.valueAt(i));
		}
		// The body is all ASCII (literal names and encoded values), so the default charset does
		// not change it.
		return body.toString().getBytes();
	}

	public static byte[] buildDescribe(String subId) {
		StringBuffer body = begin("describe", Globals.deviceId);
		append(body, "sessionid", Globals.sessionId);
		return append(body, "subid", subId).toString().getBytes();
	}

	public static byte[] buildUpdateWeather(String city) {
		StringBuffer body = begin("weather", Globals.deviceId);
		append(body, "sessionid", Globals.sessionId);
		return append(body, "city", city).toString().getBytes();
	}

	public static byte[] buildIsNewest() {
		return begin("isnewest", Globals.deviceId).toString().getBytes();
	}
}
