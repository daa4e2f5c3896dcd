/*
 * Plain holder for a request's status, message, upgrade prompt and download URL, with status
 * starting at -1.
 */
package unnamed;

public final class RequestInfo {
	public int status = -1;
	public String message = "";
	public String upgradePrompt = "";
	public String downloadUrl = "";
}
