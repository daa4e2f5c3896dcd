/*
 * Reads characters one ahead from a Reader and builds ParseEvents on demand; peek caches one
 * event, and next hands it out and clears the cache. After an empty-element tag, a queued end tag
 * is returned before any more input is read. Tag and attribute names are split at the first colon
 * into a prefix and a local name. Entity references in text and attribute values are decoded.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Splits XML text into start tags (4), end tags (16), text (256) and the end of the document (1).
 * Declarations, processing instructions, comments and DOCTYPE are skipped; CDATA becomes text; an
 * empty-element tag such as <x/> is followed by its own end tag.
 */
public final class XmlReader extends TokenReader {
  private Reader reader;
  /**
   * The lookahead is the next unread character, or -1 at the end of input; methods test it before
   * consuming it with read.
   */
  private int ch;
  private ParseEvent next;
  /**
   * Set only for an empty-element tag, and returned by the next readEvent call.
   */
  private EndTagEvent pendingEnd;

  public XmlReader(Reader reader) throws IOException {
    this.reader = reader;
    this.ch = reader.read();
  }

  public final ParseEvent peek() throws IOException {
    if (next == null)
      next = readEvent();
    return next;
  }

  public final ParseEvent next() throws IOException {
    final ParseEvent event = peek();
    next = null;
    return event;
  }

  private int read() throws IOException {
    final int c = ch;
    ch = reader.read();
    return c;
  }

  private ParseException error(String message) {
    return new ParseException(message, null, -1, -1);
  }

  private ParseEvent readEvent() throws IOException {
    if (pendingEnd != null) {
      final ParseEvent end = pendingEnd;
      pendingEnd = null;
      return end;
    }
    // Skipped declarations, comments and instructions keep the loop going, so text that follows
    // one of them becomes a separate text event.
    while (ch == '<') {
      read();
      if (ch == '/') {
        read();
        final String name = readName();
        skipSpace();
        if (read() != '>')
          throw error("> expected");
        final int colon = name.indexOf(':');
        // For "a:b" colon is 1, so the prefix is "a" and the name is "b"; with no colon, colon is
        // -1 and substring(0) gives the whole name.
        return new EndTagEvent(16, null, colon < 0 ? "" : name.substring(0, colon), name.substring(colon + 1));
      } else if (ch == '?') {
        skipPast("?>");
      } else if (ch == '!') {
        read();
        if (ch == '[') {
          skipPast("[CDATA[");
          final StringBuffer text = new StringBuffer();
          // Characters are appended until the buffer ends with "]]>", and then those three are cut
          // off; CDATA content is not entity-decoded.
          while (!endsWith(text, "]]>")) {
            if (ch == -1)
              throw error("unterminated CDATA");
            text.append((char) read());
          }
          text.setLength(text.length() - 3);
          return new ParseEvent(256, text.toString());
        } else if (ch == '-') {
          skipPast("-->");
        } else {
          skipPast(">");
        }
      } else {
        return readStartTag();
      }
    }
    // The end of input between events gives type 1; the end of input inside a tag, comment or
    // CDATA section throws instead.
    if (ch == -1)
      return new ParseEvent(1, null);
    final StringBuffer text = new StringBuffer();
    while (ch != '<' && ch != -1)
      text.append((char) read());
    return new ParseEvent(256, decode(text.toString()));
  }

  private ParsedTag readStartTag() throws IOException {
    final String name = readName();
    final Vector attributes = new Vector();
    boolean degenerated = false;
    while (true) {
      skipSpace();
      if (ch == '>') {
        read();
        break;
      }
      if (ch == '/') {
        read();
        if (read() != '>')
          throw error("> expected");
        degenerated = true;
        break;
      }
      final String attrName = readName();
      skipSpace();
      if (read() != '=')
        throw error("= expected");
      skipSpace();
      // The same quote character has to close the value, so an apostrophe inside double quotes is
      // kept.
      final int quote = read();
      if (quote != '"' && quote != '\'')
        throw error("quote expected");
      final StringBuffer value = new StringBuffer();
      while (ch != quote) {
        if (ch == -1)
          throw error("unterminated attribute");
        value.append((char) read());
      }
      read();
      final int colon = attrName.indexOf(':');
      attributes.addElement(new XmlAttribute(colon < 0 ? "" : attrName.substring(0, colon),
          attrName.substring(colon + 1), decode(value.toString())));
    }
    final int colon = name.indexOf(':');
    final ParsedTag tag = new ParsedTag(colon < 0 ? "" : name.substring(0, colon), name.substring(colon + 1),
        attributes, degenerated);
    // The queued end tag refers back to this start tag.
    if (degenerated)
      pendingEnd = new EndTagEvent(16, tag, tag.prefix, tag.name);
    return tag;
  }

  private String readName() throws IOException {
    final StringBuffer name = new StringBuffer();
    // A name stops at whitespace, a control character, '>', '/', '=' or the end of input; a name
    // of zero length, as in "< >", is an error.
    while (ch != -1 && ch > ' ' && ch != '>' && ch != '/' && ch != '=')
      name.append((char) read());
    if (name.length() == 0)
      throw error("name expected");
    return name.toString();
  }

  private void skipSpace() throws IOException {
    while (ch != -1 && ch <= ' ')
      read();
  }

  private void skipPast(String end) throws IOException {
    final StringBuffer seen = new StringBuffer();
    while (!endsWith(seen, end)) {
      if (ch == -1)
        throw error(end + " expected");
      seen.append((char) read());
    }
  }

  private static boolean endsWith(StringBuffer buffer, String end) {
    final int offset = buffer.length() - end.length();
    if (offset < 0)
      return false;
    for (int i = 0; i < end.length(); i++) {
      if (buffer.charAt(offset + i) != end.charAt(i))
        return false;
    }
    return true;
  }

  /**
   * Replaces &lt; &gt; &amp; &quot; &apos; and numeric references; other entities stay as they are.
   */
  private static String decode(String s) {
    int amp = s.indexOf('&');
    if (amp < 0)
      return s;
    final StringBuffer out = new StringBuffer();
    int start = 0;
    while (amp >= 0) {
      // Text after the last '&' that has no ';' is copied unchanged.
      final int semi = s.indexOf(';', amp);
      if (semi < 0)
        break;
      final String entity = s.substring(amp + 1, semi);
      String replacement = null;
      if (entity.equals("lt"))
        replacement = "<";
      else if (entity.equals("gt"))
        replacement = ">";
      else if (entity.equals("amp"))
        replacement = "&";
      else if (entity.equals("quot"))
        replacement = "\"";
      else if (entity.equals("apos"))
        replacement = "'";
      else if (entity.startsWith("#")) {
        try {
          // "#x41" gives 65, which is 'A', and "#65" gives the same; a bad number leaves the
          // reference unchanged.
          replacement = String.valueOf((char) (entity.startsWith("#x")
              ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1))));
        } catch (NumberFormatException e) {
        }
      }
      if (replacement != null) {
        out.append(s.substring(start, amp)).append(replacement);
        start = semi + 1;
      }
      // The search resumes one past the '&', so the text of an unknown entity is kept by the final
      // append.
      amp = s.indexOf('&', amp + 1);
    }
    return out.append(s.substring(start)).toString();
  }
}
