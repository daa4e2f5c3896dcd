package unnamed;

/**
 * Immutable chain of key/value bindings (namespace prefix to URI); a new binding hides an older one
 * with the same key.
 */
public final class ChainMap {
  /**
   * The root binds the empty key to the empty value and has no parent, so every lookup ends here.
   */
  public static final ChainMap ROOT = new ChainMap(null, "", "");

  public ChainMap parent;
  public String key;
  public String value;

  public ChainMap(ChainMap parent, String key, String value) {
    this.parent = parent;
    this.key = key;
    this.value = value;
  }

  public final String lookupValue(String key) {
    for (ChainMap entry = this; entry != null; entry = entry.parent) {
      // Every binding needs a non-null key, or this throws; a null argument never matches.
      if (entry.key.equals(key))
        return entry.value;
    }
    return null;
  }

  /**
   * Returns null when the value is unbound or every key bound to it is hidden by a newer binding.
   */
  public final String findKeyByValue(String value) {
    for (ChainMap entry = this; entry != null; entry = entry.parent) {
      // The second check skips a key whose newer binding maps it to some other value.
      if (entry.value.equals(value) && value.equals(lookupValue(entry.key)))
        return entry.key;
    }
    return null;
  }
}
