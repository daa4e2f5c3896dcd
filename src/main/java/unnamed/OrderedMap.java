/*
 * Small insertion-ordered map kept in two parallel arrays, with values and keys at the same index.
 * Lookup is a linear scan from the end. Keys are unique and neither values nor keys may be null.
 * Entries can be read by position through valueAt and keyAt, so callers can walk them in insertion
 * order up to size.
 */
package unnamed;

public final class OrderedMap {
  private Object[] values = null;
  private Object[] keys = null;
  public int size = 0;

  private int indexOfKey(Object key) {
    // Scans backwards, so recently added keys are found first. A null key throws because equals is
    // called on it.
    for (int i = this.size - 1; i >= 0; --i) {
      if (key.equals(this.keys[i])) {
        return i;
      }
    }
    return -1;
  }

  public final Object valueAt(int index) {
    if ((index >= 0) && (index < this.size)) {
      return this.values[index];
    }
    throw new IndexOutOfBoundsException();
  }

  public final Object get(Object key) {
    int index = indexOfKey(key);
    if (index != -1) {
      return this.values[index];
    }
    return null;
  }

  public final Object keyAt(int index) {
    if ((index >= 0) && (index < this.size)) {
      return this.keys[index];
    }
    throw new IndexOutOfBoundsException();
  }

  private boolean containsKey(Object key) {
    return indexOfKey(key) != -1;
  }

  // The value comes first and the lookup key second
  public final void put(Object value, Object key) {
    insert(value, key, this.size);
  }

  private void insert(Object value, Object key, int beforeIndex) {
    if ((value == null) || (key == null)) {
      throw new NullPointerException();
    }
    if ((beforeIndex < 0) || (beforeIndex > this.size)) {
      throw new IndexOutOfBoundsException();
    }
    // Adding a duplicate key throws instead of replacing the old value.
    if (containsKey(key)) {
      throw new IllegalArgumentException("The key is exist.");
    }
    insertAt(value, key, beforeIndex);
  }

  public final void removeAt(int index) {
    if ((index < 0) || (index >= this.size)) {
      throw new IndexOutOfBoundsException();
    }
    // Shifts later entries down by one in both arrays and clears the vacated last slot so it holds
    // no stale reference.
    System.arraycopy(this.values, index + 1, this.values, index, this.size - index - 1);
    System.arraycopy(this.keys, index + 1, this.keys, index, this.size - index - 1);
    this.values[(--this.size)] = null;
    this.keys[this.size] = null;
  }

  public final void remove(Object key) {
    int index = indexOfKey(key);
    if (index != -1)
      removeAt(indexOfKey(key));
  }

  /**
   * Both arrays start with 4 slots and grow by 4 when full. Growing copies the old contents and
   * then shifts the tail from index up by one, leaving the slot at index free to be overwritten.
   * Because put always inserts at size, the shift copies nothing there.
   */
  private void insertAt(Object value, Object key, int index) {
    if (this.values == null) {
      this.values = new Object[4];
    } else if (this.size == this.values.length) {
      Object[] newArr = new Object[this.size + 4];
      System.arraycopy(this.values, 0, newArr, 0, this.size);
      System.arraycopy(this.values, index, newArr, index + 1, this.size - index);
      this.values = newArr;
    } else {
      System.arraycopy(this.values, index, this.values, index + 1, this.size - index);
    }
    if (this.keys == null) {
      this.keys = new Object[4];
    } else if (this.size == this.keys.length) {
      Object[] newArr = new Object[this.size + 4];
      System.arraycopy(this.keys, 0, newArr, 0, this.size);
      System.arraycopy(this.keys, index, newArr, index + 1, this.size - index);
      this.keys = newArr;
    } else {
      System.arraycopy(this.keys, index, this.keys, index + 1, this.size - index);
    }
    this.values[index] = value;
    this.keys[index] = key;
    ++this.size;
  }
}
