package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Node holding an ordered list of children: elements (type 4) and text (type 256).
 */
public class XmlNode {
  private Vector children = new Vector();
  /**
   * types runs parallel to children: index i in both describes the same child.
   */
  private Vector types = new Vector();

  public XmlElement putAttribute(String key, String value) {
    // A plain node has no attributes; only an overriding subclass accepts them.
    throw new RuntimeException("Method not supported for the given node type!");
  }

  /**
   * Reads children up to, but not including, the next end tag or the end of the document.
   */
  public void read(TokenReader reader) throws IOException {
    while (true) {
      ParseEvent event = reader.peek();
      if (event.type == 4) {
        XmlElement element = new XmlElement();
        element.read(reader);
        addChild(4, element);
      } else if (event.type == 256) {
        // Text children are stored as String, so getElement is valid only where getType is 4.
        addChild(256, reader.next().text);
      } else {
        // An end tag or the end of the document is left unread for the caller.
        return;
      }
    }
  }

  public final int getChildCount() {
    return children.size();
  }

  public final int getType(int i) {
    return ((Integer) types.elementAt(i)).intValue();
  }

  public final XmlElement getElement(int i) {
    return (XmlElement) children.elementAt(i);
  }

  public final void addChild(int type, Object child) {
    children.addElement(child);
    types.addElement(new Integer(type));
  }

  public final void writeChildren(XmlWriter writer) throws IOException {
    final int count = getChildCount();
    for (int i = 0; i < count; i++) {
      if (getType(i) == 4)
        getElement(i).write(writer);
      else
        writer.writeToken(getType(i), (String) children.elementAt(i));
    }
  }
}
