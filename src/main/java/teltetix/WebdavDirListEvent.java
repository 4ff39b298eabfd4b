/*
 * One listing entry: the resource URI, display name, content language, content length, content
 * type and last-modified value, all held as strings that start as null.
 */
package teltetix;

import java.util.EventObject;

public class WebdavDirListEvent extends EventObject {
  public String resourceURI = null;
  public String displayName = null;
  public String contentLanguage = null;
  public String contentLength = null;
  public String contentType = null;
  public String lastModified = null;
  public WebdavDirListEvent(Object source) {super(source);}
}
