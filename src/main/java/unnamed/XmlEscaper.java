package unnamed;

/**
 * Escapes <, > and &. Flag bit 1 also escapes double quotes, and the numericMask bit writes chars
 * from 0x80 up as decimal references, for example é becomes "&#233;".
 */
public final class XmlEscaper {
  public static int numericMask = 2;

  public static String escape(String source, int flags) {
    int length = source.length();
    StringBuffer buffer = new StringBuffer(source.length());
    for (int index = 0; index < length; ++index) {
      char ch = source.charAt(index);
      switch (ch) {
        case '<':
          buffer.append("&lt;");
          break;
        case '>':
          buffer.append("&gt;");
          break;
        case '&':
          buffer.append("&amp;");
          break;
        case '"':
          if ((flags & 1) != 0) {
            buffer.append("&quot;");
          } else {
            buffer.append('"');
          }
          break;
        default:
          if ((ch >= '\u0080') && ((flags & numericMask) != 0)) {
            buffer.append("&#").append((int) ch).append(";");
          } else
            buffer.append(ch);
      }
    }
    return buffer.toString();
  }
}
