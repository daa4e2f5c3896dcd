package unnamed;

import java.util.Vector;

/**
 * Start-tag event (type 4); degenerated marks an empty-element tag such as <x/>.
 */
public final class ParsedTag extends ParseEvent {
  public String name;
  public String prefix;
  public Vector attributes;
  /**
   * The constructor does not set namespaces, so it stays null until assigned.
   */
  public ChainMap namespaces;
  public boolean degenerated;

  public ParsedTag(String prefix, String name, Vector attributes, boolean degenerated) {
    super(4, null);
    this.prefix = prefix;
    this.name = name;
    this.attributes = attributes;
    this.degenerated = degenerated;
  }
}
