package teltetix;

import TalvoLio.d5;
import TalvoLio.e;

/**
 * Public wrapper over an RSS item; the getter and setter letters differ per property, so match
 * them by name.
 */
public class RSSItem implements Cloneable {
  public d5 item;

  // Constructor
  public RSSItem() {
    super();
    item = new d5();
  }

  // Constructor
  public RSSItem(String title, String description) {
    super();
    item = new d5(title, description);
  }

  // Constructor
  public RSSItem(d5 item) {
    super();
    this.item = item;
  }

  // public  methods
  public String getAuthor() {
    return item.c();
  }

  public void setAuthor(String value) throws TelteTixException {
    try {
      item.b(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getCategory() {
    return item.d();
  }

  public void setCategory(String value) throws TelteTixException {
    try {
      item.c(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getCategoryDomain() {
    return item.e();
  }

  public void setCategoryDomain(String value) throws TelteTixException {
    try {
      item.d(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getComments() {
    return item.f();
  }

  public void setComments(String value) throws TelteTixException {
    try {
      item.e(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getDescription() {
    return item.g();
  }

  public void setDescription(String value) throws TelteTixException {
    try {
      item.f(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getEnclosureLength() {
    return item.h();
  }

  public void setEnclosureLength(String value) throws TelteTixException {
    try {
      item.g(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getEnclosureType() {
    return item.i();
  }

  public void setEnclosureType(String value) throws TelteTixException {
    try {
      item.h(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getEnclosureUrl() {
    return item.j();
  }

  public void setEnclosureUrl(String value) throws TelteTixException {
    try {
      item.i(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getGuid() {
    return item.k();
  }

  public void setGuid(String value) throws TelteTixException {
    try {
      item.j(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public boolean getGuidIsPermaLink() {
    return item.l();
  }

  /**
   * Overload a(boolean) sets the permalink flag, while a(String) below sets the item XML.
   */
  public void setGuidIsPermaLink(boolean value) throws TelteTixException {
    try {
      item.a(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getItemXML() {
    return item.b();
  }

  public void setItemXML(String value) throws TelteTixException {
    try {
      item.a(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getLink() {
    return item.m();
  }

  public void setLink(String value) throws TelteTixException {
    try {
      item.k(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getPubDate() {
    return item.n();
  }

  public void setPubDate(String value) throws TelteTixException {
    try {
      item.l(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getSource() {
    return item.o();
  }

  public void setSource(String value) throws TelteTixException {
    try {
      item.m(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getSourceURL() {
    return item.p();
  }

  public void setSourceURL(String value) throws TelteTixException {
    try {
      item.n(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getTitle() {
    return item.q();
  }

  public void setTitle(String value) throws TelteTixException {
    try {
      item.o(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  // public  methods

  public Object clone() {
    try {
      return new RSSItem((d5)item.clone());
    } catch(Exception ex_) {
      return null;
    }
  }
}
