/*
 * Base event carrying a type and text. Subclasses override getName, getData and getItems. size
 * works only where getItems is overridden, because the base getItems throws.
 */
package unnamed;

import java.util.Vector;

public class ParseEvent {
  /**
   * Starts at -1 and is assigned by no code here.
   */
  public int index = -1;
  public int type;
  public String text;

  public ParseEvent(int type, String text) {
    this.type = type;
    this.text = text;
  }

  public final int size() {
    Vector items = getItems();
    return items == null ? 0 : items.size();
  }

  public Vector getItems() {
    throw new RuntimeException("Method not supported for the given event type!");
  }

  public String getName() {
    return null;
  }

  public String getData() {
    return null;
  }

  public String toString() {
    return "ParseEvent type=" + this.type + " text='" + this.text + "'";
  }
}
