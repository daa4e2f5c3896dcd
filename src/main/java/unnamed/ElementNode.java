package unnamed;

/**
 * Tree node holding a parent link, namespace bindings and text.
 */
public final class ElementNode {
  public ElementNode parent;
  public ChainMap bindings;
  public String text;

  public ElementNode(ElementNode parent, ChainMap bindings, String text) {
    this.parent = parent;
    this.bindings = bindings;
    this.text = text;
  }
}
