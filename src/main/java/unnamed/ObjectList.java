/*
 * Growable array of non-null objects that appends only. size counts the filled slots, and toArray
 * copies them out.
 */
package unnamed;

public final class ObjectList {
  private Object[] items;
  private int growthPercent;
  public int size;

  public ObjectList() {
    this(10, 75);
  }

  private ObjectList(int initialCapacity, int growthPercent) {
    this.items = new Object[initialCapacity];
    this.growthPercent = growthPercent;
  }

  /**
   * Null is rejected, so every slot below size holds an object.
   */
  public final void add(Object value) {
    if (value == null) {
      throw new IllegalArgumentException("ArrayList cannot contain null.");
    }
    if (this.size >= this.items.length) {
      grow();
    }
    this.items[this.size] = value;
    ++this.size;
  }

  public final String toString() {
    StringBuffer buffer = new StringBuffer(23 * this.size);
    buffer.append(super.toString()).append("{\n");
    for (int index = 0; index < this.size; ++index) {
      buffer.append(this.items[index]);
      buffer.append('\n');
    }
    buffer.append('}');
    return buffer.toString();
  }

  /**
   * The destination must hold at least size elements, or arraycopy throws.
   */
  public final Object[] toArray(Object[] destination) {
    System.arraycopy(this.items, 0, destination, 0, this.size);
    return destination;
  }

  private void grow() {
    int oldCapacity = this.items.length;
    // Capacity grows by 75 percent with integer division, so 10 becomes 17 and then 29. The extra
    // 1 makes sure the array still grows when the percentage adds nothing, for example at capacity
    // 0.
    int newCapacity = oldCapacity + ((oldCapacity * this.growthPercent) / 100);
    if (newCapacity == oldCapacity) {
      ++newCapacity;
    }
    Object[] replacement = new Object[newCapacity];
    System.arraycopy(this.items, 0, replacement, 0, this.size);
    this.items = replacement;
  }
}
