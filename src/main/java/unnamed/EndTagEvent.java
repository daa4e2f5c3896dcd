package unnamed;

public class EndTagEvent extends ParseEvent {
  public ParsedTag spec;
  public String data;
  public String name;

  /**
   * The name argument is stored as data, with null becoming "", and the text argument is stored as
   * name.
   */
  public EndTagEvent(int type, ParsedTag info, String name, String text) {
    super(type, null);
    this.spec = info;
    this.data = (name == null ? "" : name);
    this.name = text;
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
