/*
 * Wraps an EntryBuilder parser engine as a bean. The engine's cursor state (current element, path,
 * attributes, text, namespaces) is exposed as properties, and the parse operations input,
 * parseFile, flush and reset are forwarded to it. The engine is built with this object as its
 * XmlEventHandler, so its fire callbacks come back here and are repackaged as Xmlp*Event objects
 * for the one registered listener. Every forwarded operation runs a one-time license check first,
 * and checked XmlException failures are rethrown as TelteTixException.
 */
package teltetix;

import TalvoLio.EntryBuilder;
import TalvoLio.XmlEventHandler;
import TalvoLio.Field;
import TalvoLio.XmlException;
import TalvoLio.XmlRuntimeException;

import java.beans.Beans;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

public class Xmlp implements XmlEventHandler, Serializable {

  // Private instance members.
  private transient String pendingText = null;
  /**
   * Created in the constructor and never replaced; every getter and operation dereferences it.
   */
  private EntryBuilder engine = null;
  /**
   * Single listener slot; transient, so a deserialized instance starts with no listener and fires
   * nothing.
   */
  private transient XmlpEventListener eventListener = null;
  private String runtimeLicense = null;
  /**
   * Set only after Field.checkLicense returns normally, so a check that throws is retried on the
   * next operation.
   */
  private boolean licenseChecked = false;


  /**
   * Returns information about TelteTix and the component.
   */
  public String getAbout() {
    return "IP*Works! V8 Java Edition ...";
  }
  public void setAbout(String s) {
  }
  /**
   * The list of namespaces contained in this node.
   */
  public XMLNamespaceList getNamespaces() {
    // Each call builds a new list wrapper over the engine's current namespace data rather than
    // returning a shared object.
    return new XMLNamespaceList(engine.namespaces, true);
  }
  /**
   * A list of attributes contained in this node.
   */
  public XMLAttributeList getXAttributes() {
    return new XMLAttributeList(engine.getCurrentAttributes(), true);
  }
  /**
   * A list of nodes for all of this node's children.
   */
  public XMLElementList getXChildren() {
    return new XMLElementList(engine.getChildren(), true);
  }
  /**
   * Whether building the Document Object Model (DOM) is enabled.
   */
  public boolean isBuildDOM() {
    return engine.buildDom;
  }

  /**
   * Checked XmlException from the engine is wrapped so callers deal only with TelteTixException.
   */
  public void setBuildDOM(boolean bBuildDOM) throws TelteTixException {
    try {
      engine.setBuildDom(bBuildDOM);
    }
    catch (XmlException e){throw new TelteTixException(e);}
  }
  /**
   * Additional characters allowed in names.
   */
  public String getExtraNameChars() {
    return engine.extraNameChars;
  }

  public void setExtraNameChars(String eEtraNameChars) throws TelteTixException {
    try {
      engine.extraNameChars = eEtraNameChars;
    }
    catch (XmlException e){throw new TelteTixException(e);}
  }
  /**
   * Additional characters treated as whitespace.
   */
  public String getExtraSpaceChars() {
    return engine.extraSpaceChars;
  }

  public void setExtraSpaceChars(String eEtraSpaceChars) throws TelteTixException {
    try {
      engine.extraSpaceChars = eEtraSpaceChars;
    }
    catch (XmlException e){throw new TelteTixException(e);}
  }
  /**
   * Whether the parser flushes at the end of each line.
   */
  public boolean isFlushOnEOL() {
    return engine.trimWhitespace;
  }

  public void setFlushOnEOL(boolean bFlushOnEOL) throws TelteTixException {
    try {
      engine.trimWhitespace = bFlushOnEOL;
    }
    catch (XmlException e){throw new TelteTixException(e);}
  }
  /**
   * The current offset of the parser.
   */
  public int getOffset() {
    return engine.charPosition;
  }
  /**
   * Whether validation is enabled.
   */
  public boolean isValidate() {
    return engine.namespaceAware;
  }

  public void setValidate(boolean bValidate) throws TelteTixException {
    try {
      engine.namespaceAware = bValidate;
    }
    catch (XmlException e){throw new TelteTixException(e);}
  }
  /**
   * The name of the current Element.
   */
  public String getXElement() {
    return engine.getLocalName();
  }
  /**
   * The namespace name of the current Element or Attribute.
   */
  public String getXNamespace() {
    return engine.getNamespaceUri();
  }
  /**
   * The parent of the current Element.
   */
  public String getXParent() {
    return engine.getParentName();
  }
  /**
   * The path of the current Element.
   */
  public String getXPath() {
    return engine.getPath();
  }

  /**
   * Setting the path moves the engine's cursor, which changes what the XElement, XText,
   * XAttributes and XChildren getters return afterwards.
   */
  public void setXPath(String ePath) throws TelteTixException {
    try {
      engine.moveTo(ePath);
    }
    catch (XmlException e){throw new TelteTixException(e);}
  }
  /**
   * The prefix name of the current Element or Attribute.
   */
  public String getXPrefix() {
    return engine.getPrefix();
  }
  /**
   * The full text of the current Element and its descendants.
   */
  public String getXSubTree() {
    return engine.getStartTagText();
  }
  /**
   * The text content of the current Element.
   */
  public String getXText() {
    return engine.getText();
  }

  /**
   * The runtime license key.
   */
  public String getRuntimeLicense() {
    // A non-empty cached key is returned directly; otherwise a lookup is attempted and its result
    // cached.
    if (runtimeLicense != null && runtimeLicense.length() > 0) return runtimeLicense;
    try {
      // Any exception from the lookup is swallowed, leaving runtimeLicense as it was, which is
      // null or empty on this path.
      runtimeLicense = Field.lookupLicense(54, xmlpClass == null ? (xmlpClass = classForName("teltetix.Xmlp")) : xmlpClass, new int[1]);
    } catch (Exception e) {
    }
    // Callers never receive null; a failed or empty lookup yields the empty string.
    if (runtimeLicense == null) return "";
    else return runtimeLicense;
  }

  public void setRuntimeLicense(String runtimeLicense) {
    // Null or empty input is ignored and keeps the previous key.
    if (runtimeLicense != null && runtimeLicense.length() > 0) this.runtimeLicense = runtimeLicense;
    // The dash sentinel clears the key: "-" is first stored by the line above, then replaced with
    // null here, so the next getRuntimeLicense call performs a fresh lookup.
    if ("-".equals(runtimeLicense)) this.runtimeLicense = null;
  }

  /**
   * Returns the value of the specified attribute.
   */
  public String attr(String attrName) throws TelteTixException {
    try {
      // The license is checked once, on first use.
      if (!licenseChecked) {
        // The Class object is resolved lazily and cached in the static xmlpClass so later checks
        // skip Class.forName.
        Field.checkLicense(54, xmlpClass == null ? (xmlpClass = classForName("teltetix.Xmlp")) : xmlpClass, this.runtimeLicense);
        licenseChecked = true;
      }
      // Reads the named attribute of the element at the cursor, as positioned by parsing or
      // setXPath.
      return engine.getAttributeValue(attrName);      
    }
    catch (XmlException e){throw new TelteTixException(e);}
  }
  /**
   * Returns a value for the specified configuration setting.
   */
  public String config(String configurationString) throws TelteTixException {
    try {
      if (!licenseChecked) {
        Field.checkLicense(54, xmlpClass == null ? (xmlpClass = classForName("teltetix.Xmlp")) : xmlpClass, this.runtimeLicense);
        licenseChecked = true;
      }
      return engine.config(configurationString);      
    }
    catch (XmlException e){throw new TelteTixException(e);}
  }
  /**
   * Flushes the parser.
   */
  public void flush() throws TelteTixException {
    try {
      if (!licenseChecked) {
        Field.checkLicense(54, xmlpClass == null ? (xmlpClass = classForName("teltetix.Xmlp")) : xmlpClass, this.runtimeLicense);
        licenseChecked = true;
      }
      // Engine-side finish; completes processing of whatever input has been fed so far.
      engine.finish();      
    }
    catch (XmlException e){throw new TelteTixException(e);}
  }
  /**
   * Passes the next chunk of XML to the parser.
   */
  public void input(String xml) throws TelteTixException {
    try {
      if (!licenseChecked) {
        Field.checkLicense(54, xmlpClass == null ? (xmlpClass = classForName("teltetix.Xmlp")) : xmlpClass, this.runtimeLicense);
        licenseChecked = true;
      }
      // Chunks may be fed in sequence; the engine keeps parse state between calls until flush or
      // reset.
      engine.feed(xml);      
    }
    catch (XmlException e){throw new TelteTixException(e);}
  }
  /**
   * Parses the contents of a file.
   */
  public void parseFile(String fileName) throws TelteTixException {
    try {
      if (!licenseChecked) {
        Field.checkLicense(54, xmlpClass == null ? (xmlpClass = classForName("teltetix.Xmlp")) : xmlpClass, this.runtimeLicense);
        licenseChecked = true;
      }
      engine.parseFile(fileName);      
    }
    catch (XmlException e){throw new TelteTixException(e);}
  }
  /**
   * Resets the parser.
   */
  public void reset() throws TelteTixException {
    try {
      if (!licenseChecked) {
        Field.checkLicense(54, xmlpClass == null ? (xmlpClass = classForName("teltetix.Xmlp")) : xmlpClass, this.runtimeLicense);
        licenseChecked = true;
      }
      engine.reset();      
    }
    catch (XmlException e){throw new TelteTixException(e);}
  }

  public void writeObject(ObjectOutputStream oos) throws IOException {
  }

  public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
  }

  // Event firing methods.

  public void fireCharacters(byte[] text) {
    // With no listener the event object is not even built, so unhandled callbacks cost nothing.
    if (eventListener != null) {
      XmlpCharactersEvent e = new XmlpCharactersEvent(this);
      e.text = text;
      try {
        eventListener.characters(e);

      } catch (Throwable t) {
        // Any Throwable from the listener, checked or not, is rethrown as an unchecked
        // XmlRuntimeException so it can pass back through the engine's callback path.
        throw new XmlRuntimeException (t);
      }

    }

  }

  public void fireComment(String text) {
    if (eventListener != null) {
      XmlpCommentEvent e = new XmlpCommentEvent(this);
      e.text = text;
      try {
        eventListener.comment(e);

      } catch (Throwable t) {
        throw new XmlRuntimeException (t);
      }

    }

  }

  public void fireEndElement(String namespace, String element, String QName, boolean isEmpty) {
    if (eventListener != null) {
      XmlpEndElementEvent e = new XmlpEndElementEvent(this);
      e.namespace = namespace;
      e.element = element;
      e.QName = QName;
      e.isEmpty = isEmpty;
      try {
        eventListener.endElement(e);

      } catch (Throwable t) {
        throw new XmlRuntimeException (t);
      }

    }

  }

  public void fireEndPrefixMapping(String prefix) {
    if (eventListener != null) {
      XmlpEndPrefixMappingEvent e = new XmlpEndPrefixMappingEvent(this);
      e.prefix = prefix;
      try {
        eventListener.endPrefixMapping(e);

      } catch (Throwable t) {
        throw new XmlRuntimeException (t);
      }

    }

  }

  public void fireError(int errorCode, String description) {
    if (eventListener != null) {
      XmlpErrorEvent e = new XmlpErrorEvent(this);
      e.errorCode = errorCode;
      e.description = description;
      try {
        eventListener.error(e);

      } catch (Throwable t) {
        throw new XmlRuntimeException (t);
      }

    }

  }

  /**
   * value is an in/out parameter: value[0] carries the engine's current replacement text in and
   * the listener's chosen text back out.
   */
  public void fireEvalEntity(String entity, String[] value) {
    if (eventListener != null) {
      XmlpEvalEntityEvent e = new XmlpEvalEntityEvent(this);
      e.entity = entity;
      e.value = value[0];
      try {
        eventListener.evalEntity(e);

      } catch (Throwable t) {
        throw new XmlRuntimeException (t);
      }

      // Copies the listener's edit back to the caller, e.g. value {"a"} with a listener setting
      // e.value = "b" leaves value[0] == "b"; with no listener the array is left untouched.
      value[0] = e.value;
    }

  }

  public void fireIgnorableWhitespace(String text) {
    if (eventListener != null) {
      XmlpIgnorableWhitespaceEvent e = new XmlpIgnorableWhitespaceEvent(this);
      e.text = text;
      try {
        eventListener.ignorableWhitespace(e);

      } catch (Throwable t) {
        throw new XmlRuntimeException (t);
      }

    }

  }

  public void fireMeta(String text) {
    if (eventListener != null) {
      XmlpMetaEvent e = new XmlpMetaEvent(this);
      e.text = text;
      try {
        eventListener.meta(e);

      } catch (Throwable t) {
        throw new XmlRuntimeException (t);
      }

    }

  }

  public void firePI(String text) {
    if (eventListener != null) {
      XmlpPIEvent e = new XmlpPIEvent(this);
      e.text = text;
      try {
        eventListener.PI(e);

      } catch (Throwable t) {
        throw new XmlRuntimeException (t);
      }

    }

  }

  public void fireSpecialSection(String sectionId, String text) {
    if (eventListener != null) {
      XmlpSpecialSectionEvent e = new XmlpSpecialSectionEvent(this);
      e.sectionId = sectionId;
      e.text = text;
      try {
        eventListener.specialSection(e);

      } catch (Throwable t) {
        throw new XmlRuntimeException (t);
      }

    }

  }

  public void fireStartElement(String namespace, String element, String QName, boolean isEmpty) {
    if (eventListener != null) {
      XmlpStartElementEvent e = new XmlpStartElementEvent(this);
      e.namespace = namespace;
      e.element = element;
      e.QName = QName;
      e.isEmpty = isEmpty;
      try {
        eventListener.startElement(e);

      } catch (Throwable t) {
        throw new XmlRuntimeException (t);
      }

    }

  }

  public void fireStartPrefixMapping(String prefix, String URI) {
    if (eventListener != null) {
      XmlpStartPrefixMappingEvent e = new XmlpStartPrefixMappingEvent(this);
      e.prefix = prefix;
      e.URI = URI;
      try {
        eventListener.startPrefixMapping(e);

      } catch (Throwable t) {
        throw new XmlRuntimeException (t);
      }

    }

  }



  /**
   * Sets the event listener; only one listener is kept.
   */
  public synchronized void addXmlpEventListener(XmlpEventListener l) throws TooManyListenersException {
    // A later call replaces the earlier listener instead of throwing, so only the most recent
    // listener receives events.
    eventListener = l;
  }

  /**
   * Removes the event listener.
   */
  public synchronized void removeXmlpEventListener(XmlpEventListener l) {
    // With a single slot, removal empties it whatever listener is passed.
    eventListener = null;
  }

  public Xmlp() {
    try {
      // Passes this object twice, so the engine can both report events back through the fire
      // methods and reference this bean.
      engine = new EntryBuilder(this, this);
      // designMode stays true only while defaults are applied and is cleared on the line after the
      // try block.
      engine.designMode = true;
      // Design-time mode follows whether a GUI is available to the Beans runtime.
      engine.setDesignTime(Beans.isGuiAvailable());
      engine.setBuildDom(true);
      engine.trimWhitespace = true;
      engine.namespaceAware = true;
      // Positions the cursor at the empty path as the starting point before any input.
      engine.moveTo("");
    }
    catch (XmlException e) {}
    engine.designMode = false;
    
  }

  /**
   * Lazily filled cache of the Xmlp Class object used by the license calls.
   */
  static public Class xmlpClass;
  public static Class classForName(String className) {
    try {
    return Class.forName(className);
    } catch (ClassNotFoundException e1) {
    // Turns the checked ClassNotFoundException into an unchecked error so the ternary call sites
    // need no extra handling.
    throw new NoClassDefFoundError(e1.getMessage());
    }
  }

}
