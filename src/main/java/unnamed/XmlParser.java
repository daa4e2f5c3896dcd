package unnamed;

import java.io.IOException;

/**
 * The parsed document; its element child is the root element.
 */
public final class XmlParser extends XmlNode {

  /**
   * Fails unless the tokens form one or more elements up to the end of the document (type 1).
   */
  public final void parse(TokenReader reader) throws IOException {
    read(reader);
    // Content that stops at a stray end tag fails here, because only type 1 is accepted.
    reader.expect(1, null, null);
    if (getRootElement() == null)
      throw new ParseException("no root element", null, -1, -1);
  }

  public final XmlElement getRootElement() {
    final int count = getChildCount();
    for (int i = 0; i < count; i++) {
      // Text before the first element, such as whitespace, is passed over.
      if (getType(i) == 4)
        return getElement(i);
    }
    return null;
  }
}
