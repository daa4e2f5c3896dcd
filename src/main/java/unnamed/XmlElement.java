/*
 * Holds one XML element's name, prefix, attribute Vector and namespace map. read builds it from a
 * TokenReader event stream, and write emits it through an XmlWriter. Attribute lookups scan the
 * Vector by local name.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class XmlElement extends XmlNode {

  private XmlElement setParent(XmlNode parent) {
    this.parent = parent;
    return this;
  }

  public String name;

  public String prefix;

  public Vector attributes;

  public ChainMap namespaces;

  public XmlNode parent;

  /**
   * With a parent set, the attribute is put on the parent instead of this element; without one,
   * XmlNode's own putAttribute handles it.
   */
  public final XmlElement putAttribute(String key, String value) {
    if (parent == null)
      return super.putAttribute(key, value);
    else
      return parent.putAttribute(key, value);
  }

  private XmlAttribute getAttribute(int i) {
    return (XmlAttribute) attributes.elementAt(i);
  }

  public final XmlAttribute getAttribute(String name) {
    // Matches only attributes whose prefix equals the empty string; the first match in Vector
    // order wins, and null is returned when none match.
    return findAttribute("", name);
  }

  private XmlAttribute findAttribute(String ns, String localName) {
    final int count = getAttributeCount();
    for (int i = 0; i < count; i++) {
      final XmlAttribute attr = getAttribute(i);
      if (localName.equals(attr.localName)
          && (ns == null || ns.equals(attr.prefix)))
        return attr;
    }
    return null;
  }

  private int getAttributeCount() {
    // attributes is null until read assigns it, and may stay null after, so 0 is returned then and
    // the loops skip it.
    if (attributes == null)
      return 0;
    else
      return attributes.size();
  }

  /**
   * 
   * @param reader
   *          something like <tagN [attrN=valN]> ... </tag>
   */
  public final void read(TokenReader reader) throws IOException {
    // The next event must be a ParsedTag, or the cast throws ClassCastException; its fields are
    // assigned here before XmlNode.read consumes the children.
    final ParsedTag tag = (ParsedTag) reader.next();
    name = tag.name;
    prefix = tag.prefix;
    attributes = tag.attributes;
    namespaces = tag.namespaces;
    super.read(reader);
    // an open tag without content gets an empty text child
    if (tag != null && !tag.degenerated && getChildCount() == 0)
      addChild(256, "");
    // consume the matching end tag
    reader.expect(16, tag.prefix, tag.name);
  }

  public final void init(XmlNode parent) {
    this.parent = parent;
    if (setParent(parent) != this) {
      throw new RuntimeException("init must return this");
    }
  }

  public final void write(XmlWriter writer) throws IOException {
    writer.startElement(namespaces, prefix, name);
    final int count = getAttributeCount();
    // Attributes are written in stored order, after startElement and before the children.
    for (int i = 0; i < count; i++) {
      final XmlAttribute attr = getAttribute(i);
      writer.writeNsAttribute(attr.prefix, attr.localName, attr.value);
    }
    writeChildren(writer);
    writer.endTag();
  }
}
