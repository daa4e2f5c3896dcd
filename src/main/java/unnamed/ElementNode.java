package unnamed;

/**
 * Tree node holding a parent link, a kind and text.
 */
public final class ElementNode {
  public ElementNode parent;
  public ChainMap kind;
  public String text;

  public ElementNode(ElementNode parent, ChainMap kind, String text) {
    this.parent = parent;
    this.kind = kind;
    this.text = text;
  }
}
