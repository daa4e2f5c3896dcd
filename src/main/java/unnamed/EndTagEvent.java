package unnamed;

public class EndTagEvent extends ParseEvent {
  public ParsedTag spec;
  public String data;
  public String name;

  /**
   * The prefix is stored as data, with null becoming "".
   */
  public EndTagEvent(int type, ParsedTag spec, String prefix, String name) {
    super(type, null);
    this.spec = spec;
    this.data = (prefix == null ? "" : prefix);
    this.name = name;
  }

  public final String getName() {
    return this.name;
  }

  public final String getData() {
    return this.data;
  }

  public String toString() {
    return "EndTag </" + this.name + ">";
  }
}
