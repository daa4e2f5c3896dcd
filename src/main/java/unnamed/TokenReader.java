/*
 * Lets a caller inspect the next parse event with peek before consuming it with next, which expect
 * and matches build on.
 */
package unnamed;

import java.io.IOException;

public abstract class TokenReader {

  public final ParseEvent expect(int type, String ns, String name)
      throws IOException {
    if (matches(type, ns, name)) {
      return next();
    } else {
      throw new ParseException("unexpected: " + peek(), null, peek().index, -1);
    }
  }

  public final boolean matches(int type, String ns, String name) throws IOException {
    final ParseEvent event = peek();
    // A null ns or name matches anything; ns is compared with the event's getData value.
    return event.type == type && (ns == null || ns.equals(event.getData()))
        && (name == null || name.equals(event.getName()));
  }

  public boolean eager = true;

  abstract public ParseEvent peek() throws IOException; 

  abstract public ParseEvent next() throws IOException;

}
