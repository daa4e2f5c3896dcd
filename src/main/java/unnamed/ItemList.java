/*
 * Wraps a Vector of Card objects in insertion order; get returns null instead of throwing when the
 * index is at or past the end.
 */
package unnamed;

import java.util.Vector;

public final class ItemList {

  private Vector items = new Vector();

  public final int size() {
    return items.size();
  }

  public final Card get(int i) {
    if (items.size() > i) {
      return (Card) items.elementAt(i);
    }
    return null;
  }

  public final void clear() {
    items.removeAllElements();
  }

  public final Card add(Card item) {
    items.addElement(item);
    return item;
  }
}
