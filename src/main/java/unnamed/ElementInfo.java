/*
 * Plain record of public fields with default values; it has no behaviour.
 */
package unnamed;

public final class ElementInfo {
	public String id = "";
	public int type = 0;
	public String url = "";
	public String text = "";
	public int shown = 0;
	public int canOrder = 0;
	public String isDefault = "";
}
