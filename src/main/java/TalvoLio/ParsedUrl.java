package TalvoLio;

import java.net.URL;

// Used to represent a URL between its constituent parts:
// protocol, hostname, port, and path.  Note that since
// parameters and query strings are so often contained in the
// path, we don't make special note of them here.
//
public class ParsedUrl {

  public String protocol = "";
  public String host = "";
  /**
   * Kept when the string names no port and the protocol is not https.
   */
  public int port = 80;
  public String path = "/";
  
  public ParsedUrl(String protocol, String host, int port, String path) {
    this.protocol = protocol;
    this.host = host;
    this.port = port;
    this.path = path;
  }

  /**
   * URL.getPort is -1 when the URL has no port; getFile includes the query.
   */
  public ParsedUrl(URL url) {
    this(url.getProtocol(), url.getHost(), url.getPort(), url.getFile());
  }

  public ParsedUrl(String urlStr) {
    int endProtocol = urlStr.indexOf(':');

    // If it doesn't look like a protocol, ignore
    if (urlStr.startsWith("/") || endProtocol == -1) {
    }
    else {
      this.protocol = urlStr.substring(0, endProtocol);
      if (protocol.equals("http")) port = 80;
      if (protocol.equals("https")) port = 443;
      urlStr = urlStr.substring(endProtocol + 1);
    }

    if (urlStr.startsWith("//")) {
      urlStr = urlStr.substring(2);

      // At this point, look for host name (no slash before colon means that
      // it contains a host name)
      // 
      int portStart = urlStr.indexOf(':');
      int pathStart = urlStr.indexOf('/');
      if (pathStart == -1)
        pathStart = urlStr.indexOf('?');

      // A colon after the first slash, or after the query start when there
      // is no slash, belongs to the path, not a port.
      if (portStart == -1 || (pathStart != -1 && portStart > pathStart)) {
        pathStart = urlStr.indexOf('/');
        if (pathStart == -1)
          pathStart = urlStr.indexOf('?');
        if (pathStart == -1)
          pathStart = urlStr.length();
        this.host = urlStr.substring(0, pathStart);
        path = urlStr.substring(pathStart);
        if (path.startsWith("?"))
          path = "/" + path;
      }
      else {
        this.host = urlStr.substring(0, portStart);
        urlStr = urlStr.substring(portStart + 1);
        pathStart = urlStr.indexOf('/');
        if (pathStart == -1)
          pathStart = urlStr.indexOf('?');
        if (pathStart == -1)
          pathStart = urlStr.length();
        port = Integer.parseInt(urlStr.substring(0, pathStart)); 
        path = urlStr.substring(pathStart);
        if (path.startsWith("?"))
          path = "/" + path;
      }
    }
    else if (urlStr.startsWith("/")) {
      path = urlStr;
    }

    // An empty path becomes "/".
    if (path.length() == 0)
      path = "/";
  }
}
