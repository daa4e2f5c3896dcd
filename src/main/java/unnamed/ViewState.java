/*
 * Mutable record of one view element, with index and formIndex starting at -1, rows at 1 and cols
 * at 20.
 */
package unnamed;

public final class ViewState {
	public byte kind = 0;
	public int index = -1;

	public int width = 0;

	public String label = null;
	public boolean checked = false;

	public String value = null;
	public String name = null;
	public int rows = 1;
	public int cols = 20;

	public String type = null;

	public int formIndex = -1;
}
