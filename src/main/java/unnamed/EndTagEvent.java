/*
 * End-tag event that keeps a link to its start tag. getName returns the local name, getData
 * returns the prefix, and getItems stays unsupported.
 */
package unnamed;

public class EndTagEvent extends ParseEvent {
  public ParsedTag startTag;
  public String prefix;
  public String name;

  /**
   * The prefix is what getData returns, with null becoming "".
   */
  public EndTagEvent(int type, ParsedTag startTag, String prefix, String name) {
    // An end tag carries no text, so the base text is always null.
    super(type, null);
    this.startTag = startTag;
    this.prefix = (prefix == null ? "" : prefix);
    this.name = name;
  }

  public final String getName() {
    return this.name;
  }

  public final String getData() {
    return this.prefix;
  }

  public String toString() {
    return "EndTag </" + this.name + ">";
  }
}
