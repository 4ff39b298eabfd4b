package teltetix;

import TalvoLio.d2;
import TalvoLio.e;

/**
 * Public wrapper over an RSS channel; the getter and setter letters differ per property, so match
 * them by name.
 */
public class RSSChannel implements Cloneable {
  public d2 channel;

  // Constructor
  public RSSChannel() {
    super();
    channel = new d2();
  }

  // Constructor
  public RSSChannel(String title, String link) {
    super();
    channel = new d2(title, link);
  }

  // Constructor
  public RSSChannel(d2 channel) {
    super();
    this.channel = channel;
  }

  // public  methods
  public String getCategory() {
    return channel.b();
  }

  public void setCategory(String value) throws TelteTixException {
    try {
      channel.a(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getCategoryDomain() {
    return channel.c();
  }

  public void setCategoryDomain(String value) throws TelteTixException {
    try {
      channel.b(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getCopyright() {
    return channel.d();
  }

  public void setCopyright(String value) throws TelteTixException {
    try {
      channel.c(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getDescription() {
    return channel.e();
  }

  public void setDescription(String value) throws TelteTixException {
    try {
      channel.d(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getDocs() {
    return channel.f();
  }

  public void setDocs(String value) throws TelteTixException {
    try {
      channel.e(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getGenerator() {
    return channel.g();
  }

  public void setGenerator(String value) throws TelteTixException {
    try {
      channel.f(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getImageDescription() {
    return channel.h();
  }

  public void setImageDescription(String value) throws TelteTixException {
    try {
      channel.g(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getImageHeight() {
    return channel.i();
  }

  public void setImageHeight(String value) throws TelteTixException {
    try {
      channel.h(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getImageLink() {
    return channel.j();
  }

  public void setImageLink(String value) throws TelteTixException {
    try {
      channel.i(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getImageTitle() {
    return channel.k();
  }

  public void setImageTitle(String value) throws TelteTixException {
    try {
      channel.j(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getImageUrl() {
    return channel.l();
  }

  public void setImageUrl(String value) throws TelteTixException {
    try {
      channel.k(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getImageWidth() {
    return channel.m();
  }

  public void setImageWidth(String value) throws TelteTixException {
    try {
      channel.l(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getLanguage() {
    return channel.n();
  }

  public void setLanguage(String value) throws TelteTixException {
    try {
      channel.m(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getLastBuildDate() {
    return channel.o();
  }

  public void setLastBuildDate(String value) throws TelteTixException {
    try {
      channel.n(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getLink() {
    return channel.p();
  }

  public void setLink(String value) throws TelteTixException {
    try {
      channel.o(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getManagingEditor() {
    return channel.q();
  }

  public void setManagingEditor(String value) throws TelteTixException {
    try {
      channel.p(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getPubDate() {
    return channel.r();
  }

  public void setPubDate(String value) throws TelteTixException {
    try {
      channel.q(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getSkipDays() {
    return channel.s();
  }

  public void setSkipDays(String value) throws TelteTixException {
    try {
      channel.r(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getSkipHours() {
    return channel.t();
  }

  public void setSkipHours(String value) throws TelteTixException {
    try {
      channel.s(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getTitle() {
    return channel.y();
  }

  public void setTitle(String value) throws TelteTixException {
    try {
      channel.x(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getTtl() {
    return channel.z();
  }

  public void setTtl(String value) throws TelteTixException {
    try {
      channel.y(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  public String getWebMaster() {
    return channel.aa();
  }

  public void setWebMaster(String value) throws TelteTixException {
    try {
      channel.z(value);
    }
    catch(e ex) {
      throw new TelteTixException(ex);
    }
  }

  // public  methods

  public Object clone() {
    try {
      return new RSSChannel((d2)channel.clone());
    } catch(Exception ex_) {
      return null;
    }
  }
}
