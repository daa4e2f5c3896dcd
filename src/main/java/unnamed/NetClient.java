package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Loads one page for a BrowserPage on the calling thread and hands its bytes to the page's parser.
 * Cookies set by any page are kept for the session and sent back to their host and path.
 */
public final class NetClient {
  /**
   * This is static: one cookie list is shared by every client and page.
   */
  private static Vector cookies = new Vector();
  private BrowserPage owner;
  private HttpConnection connection = null;
  private DataInputStream input = null;
  private DataOutputStream output = null;
  public int retries = 0;
  public boolean cancelled = false;

  public NetClient(BrowserPage page) {
    this.owner = page;
  }

  /**
   * path is the page's path on BrowserPage.host; a failed attempt is tried once more, then the
   * page shows its load error. Nothing is reported once cancelled.
   */
  public final void request(String path, byte[] postData, String method, String referer) {
    String host = BrowserPage.host;
    // A doubled leading slash becomes one, as ImageLoader does.
    if (path.startsWith("//")) {
      // For example, "//a" becomes "/a".
      path = path.substring(1);
    }
    String url = Globals.directConnection
        ? "http://" + host + path
        : Globals.gateway + path;
    // The session parameter is appended once, as ImageLoader does.
    if (url.indexOf("tomesid") < 0) {
      // If the URL already has a query, '&' is used. For example, "/a?b=1" becomes
      // "/a?b=1&tomesid=" followed by the session id.
      url = url + (url.indexOf("?") > 0 ? "&tomesid=" : "?tomesid=")
          + Globals.sessionId;
    }
    // Cookies match on the path without its query. For example, "/a/b?c=1" gives "/a/b".
    String cookiePath = path.indexOf('?') >= 0 ? path.substring(0, path.indexOf('?')) : path;
    while (!this.cancelled) {
      byte[] data = null;
      try {
        // This closes anything a failed earlier attempt left open.
        close();
        this.connection = (HttpConnection) Connector.open(url);
        if (!Globals.directConnection) {
          // Through the gateway, the real host travels in X-Online-Host.
          this.connection.setRequestProperty("X-Online-Host", host);
        }
        this.connection.setRequestMethod(method);
        for (int i = 0; i < Globals.httpHeaders.length; ++i) {
          this.connection.setRequestProperty(Globals.httpHeaders[i][0], Globals.httpHeaders[i][1]);
        }
        if (referer != null) {
          this.connection.setRequestProperty("Referer", referer);
        }
        String cookieHeader = cookieHeader(host, cookiePath);
        if (cookieHeader.length() > 0) {
          this.connection.setRequestProperty("Cookie", cookieHeader);
        }
        if (postData != null) {
          this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
          this.connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
          this.output = this.connection.openDataOutputStream();
          this.output.write(postData);
        } else {
          this.connection.setRequestProperty("Content-Length", "0");
        }
        // Reading the status sends the request; the response headers can be read only after this.
        this.connection.getResponseCode();
        String key;
        // Header keys are compared in lower case, so any capitalisation of Set-Cookie counts. The
        // loop ends at the first null key.
        for (int i = 0; (key = this.connection.getHeaderFieldKey(i)) != null; ++i) {
          if ("set-cookie".equals(key.toLowerCase())) {
            keepCookie(this.connection.getHeaderField(i), host);
          }
        }
        this.input = this.connection.openDataInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = this.input.read(buffer, 0, buffer.length)) != -1) {
          baos.write(buffer, 0, bytesRead);
        }
        data = baos.toByteArray();
        baos.close();
      } catch (Exception e) {
      } finally {
        close();
      }
      // This is checked again after the attempt, so a cancel during the load reports nothing.
      if (this.cancelled) {
        return;
      }
      if (data != null) {
        XmlParser2 parser = this.owner.parser;
        // Parser failures are ignored, and the page still repaints with what was parsed.
        try {
          if (parser != null) {
            parser.parse(data, 0);
          }
        } catch (Exception e) {
        }
        MainCanvas.needsRepaint = true;
        return;
      }
      // The error shows on the second failed attempt. retries is a field, so it counts across
      // calls on this client.
      if (++this.retries > 1) {
        this.owner.showLoadError();
        return;
      }
    }
  }

  /**
   * A cookie that equals a kept one (same name, domain and path) replaces it. A malformed
   * expiry date drops the cookie.
   */
  private static void keepCookie(String value, String host) {
    try {
      Cookie cookie = new Cookie(Cookie.stripDayName(value), host);
      if (cookie.name == null) {
        return;
      }
      // Removing first and then adding moves a replaced cookie to the end of the header order.
      cookies.removeElement(cookie);
      cookies.addElement(cookie);
    } catch (IllegalArgumentException e) {
    }
  }

  private static String cookieHeader(String host, String path) {
    StringBuffer buffer = new StringBuffer();
    long now = new Date().getTime();
    for (int i = 0; i < cookies.size(); ++i) {
      Cookie cookie = (Cookie) cookies.elementAt(i);
      // Expired cookies are skipped but stay in the list. A cookie with no expiry is sent for the
      // whole session.
      if (cookie.expires != null && cookie.expires.getTime() < now || !cookie.matches(host, path)) {
        continue;
      }
      if (buffer.length() > 0) {
        buffer.append("; ");
      }
      buffer.append(cookie.toString());
    }
    return buffer.toString();
  }

  /**
   * Streams are closed before the connection. Each field is nulled even when close throws, so
   * calling this twice is harmless.
   */
  public final void close() {
    if (this.input != null) {
      try {
        this.input.close();
      } catch (IOException e) {
      } finally {
        this.input = null;
      }
    }
    if (this.output != null) {
      try {
        this.output.close();
      } catch (IOException e) {
      } finally {
        this.output = null;
      }
    }
    if (this.connection != null) {
      try {
        this.connection.close();
      } catch (IOException e) {
      } finally {
        this.connection = null;
      }
    }
  }
}
