/*
 * Sends one HTTP POST and returns the whole response body as bytes, or null on an IO failure or a
 * short read. The connection and streams live in fields so that close can release them. Each
 * request closes the previous one first, and the finally block closes it again. The request goes
 * either straight to the URL or through a gateway, with the real host named in a header. splitUrl
 * supplies the host, path and port for that header.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient {
  private HttpConnection connection = null;
  private DataInputStream input = null;
  private DataOutputStream output = null;

  /**
   * The order of header setting matters: global headers first, then per-call headers, then
   * Content-Type, which overrides any earlier value for that name. For each OrderedMap entry, the
   * first argument given to put becomes the header name and the second becomes its value.
   */
  public final byte[] sendRequest(Payload context, String url, byte[] data, OrderedMap headers) {
    try {
      close();
      String[] parts = splitUrl(url);
      String host = parts[0];
      String port = parts[2];
      String path = parts[1];
      if (Globals.directConnection) {
        this.connection = (HttpConnection) Connector.open(url);
      } else {
        // Connect through the proxy and name the real host in X-Online-Host
        this.connection = (HttpConnection) Connector.open(Globals.gateway + path);
        // splitUrl gives an empty port only when the URL has a path and no port, so "a.b/x" names
        // just "a.b". A URL with no path gets port "80" and so "a.b:80".
        if (port == null || port.length() == 0) {
          this.connection.setRequestProperty("X-Online-Host", host);
        } else {
          this.connection.setRequestProperty("X-Online-Host", host + ":" + port);
        }
      }
      this.connection.setRequestMethod(HttpConnection.POST);
      for (int i = 0; i < Globals.httpHeaders.length; ++i) {
        this.connection.setRequestProperty(Globals.httpHeaders[i][0], Globals.httpHeaders[i][1]);
      }
      if (headers != null) {
        for (int k = 0; k < headers.size; ++k) {
          this.connection.setRequestProperty((String) headers.valueAt(k), (String) headers.keyAt(k));
        }
      }
      this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      if (data != null) {
        this.connection.setRequestProperty("Content-Length", Integer.toString(data.length));
        this.output = this.connection.openDataOutputStream();
        this.output.write(data);
      } else {
        this.connection.setRequestProperty("Content-Length", "0");
      }
      new OrderedMap();
      // Asking for the response code makes the request go out before the input stream is read.
      this.connection.getResponseCode();
      this.input = this.connection.openDataInputStream();
      int length = (int) this.connection.getLength();
      // A length of -1 means the server gave no Content-Length, so the body is read in 1024-byte
      // chunks until end of stream.
      if (length == -1) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (true) {
          int bytesRead = this.input.read(buffer, 0, buffer.length);
          if (bytesRead == -1) {
            break;
          }
          outStream.write(buffer, 0, bytesRead);
        }
        byte[] res = outStream.toByteArray();
        outStream.close();
        return res;
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      // The buffer shrinks so that the final read never asks for more than the remaining bytes.
      // For a length of 2500, the reads are 1024, then 1024, then a buffer of 452. A length of 0
      // skips the loop and returns an empty array.
      if (1024 > length) {
        buffer = new byte[length];
      }
      int total = 0;
      while ((total < length) && (true)) {
        int bytesRead = this.input.read(buffer);
        if (bytesRead == -1) {
          break;
        }
        total += bytesRead;
        baos.write(buffer, 0, bytesRead);

        if ((total + buffer.length) > length) {
          buffer = new byte[length - total];
        }
      }
      byte[] result = null;
      // If the stream ends before the announced length arrives, result stays null.
      if (total >= length) {
        result = baos.toByteArray();
        baos.close();
      }
      return result;
    } catch (IOException ioEx) {
    } finally {
      close();
    }
    return null;
  }

  /**
   * Each resource is set to null even when its close throws, so close can be called any number of
   * times.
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

  private static String[] splitUrl(String url) {
    String[] result = new String[3];
    int colonPos;
    String sub = null;
    int pos = url.indexOf("://");
    int start = 0;
    if (pos != -1) {
      start = pos + 3;
    }
    pos = url.indexOf('/', start);
    if (pos < 0) {
      sub = url.substring(start);
      colonPos = sub.indexOf(':');
      if (colonPos == -1) {
        result[2] = "80";
      } else {
        result[2] = sub.substring(colonPos + 1);
      }
      result[1] = "/";
    } else {
      sub = url.substring(start, pos);
      colonPos = sub.indexOf(':');
      if (colonPos == -1) {
        result[2] = "";
      } else {
        result[2] = sub.substring(colonPos + 1);
      }
      result[1] = url.substring(pos);
    }
    if (colonPos != -1) {
      sub = sub.substring(0, colonPos);
    }
    result[0] = sub;
    return result;
  }
}
