/*
 * Stores an XML element as a Vector of child XmlElement2 objects, plus a name, a text value and a
 * Vector of XmlAttribute. Children are found by exact name or by name[n], and getValue and
 * setChildValue reach a child's text or, after @, one of its attributes. writeTo writes the open
 * tag, the text, the children recursively and the close tag, then clears modified. Children named
 * with an image/ or textInput/ prefix are skipped by every writer.
 */
package TalvoLio;

import java.util.Vector;

public class XmlElement2 extends Vector implements Cloneable{

  /*fields*/
  public String  name = "";
  /**
   * Written through escapeText or unchanged, depending on valueMode.
   */
  public String  value = "";

  /**
   * Set by setChildValue and by subclasses; cleared by writeTo and reset.
   */
  public boolean     modified = false;

  public Vector      attributes = new Vector();
  public Vector      pending = new Vector();


  public static final int ESCAPED = 0; //for value property
  public static final int RAW = 1;


  /**
   * ESCAPED sends the value through escapeText when the body is written; RAW writes it as is.
   */
  public int         valueMode = ESCAPED;

  /*constructors*/
  public XmlElement2(String elementName, String elementValue){
    name = elementName;
    value = elementValue;
  }

  public XmlElement2(EntryBuilder cursor, boolean atomInstanceElem) throws XmlException{
    load(cursor, atomInstanceElem);
  }

  /*methods*/

  // loads name, attributes and value of this element from the cursor's current node
  public void load(EntryBuilder cursor, boolean atomInstanceElem) throws XmlException{
    name = cursor.getQualifiedName();
    
    // Nodes under an image or textinput parent, in any letter case, get a path prefix so they sit
    // flat beside the other fields.
    if (cursor.getParentName().toLowerCase().equals("image"))
      name = "image/"+name;
    else if (cursor.getParentName().toLowerCase().equals("textinput"))
      name = "textInput/"+name;

    attributes = cursor.getCurrentAttributes();

    StringBuffer token = new StringBuffer();

    token.append(cursor.getTextContent());

    // With the flag set, the value is the node's text followed by the markup of each child in
    // order.
    if (atomInstanceElem){
      // append the markup of each child of the node to the value
      for (int i=1;i<=cursor.getChildren().size();i++){
        cursor.moveTo("["+i+"]");
        token.append(cursor.getEndTagText());
        cursor.moveTo("..");
      }
    }

    value = token.toString();

  }

  /* provides a convenient way to split strings */
  private static String[] splitPath(String path,
                            String delimiter){
    // String.split reads the delimiter as a regular expression, so it must be regex-safe; @ is.
    return path.split(delimiter);
  }



  /**
   * Counts direct children whose name equals path exactly, returned as a decimal string.
   */
  public String countChildren(String path){
    int count = 0;
    for (int i=0;i<size();i++)
      if (((XmlElement2)getChild(i)).name.equals(path))
        count++;

    return ""+count;
  }

  public String getValue(String path){
    // For enclosure@url the enclosure child's url attribute is returned; a missing child gives an
    // empty string and a missing attribute gives null.
    String[] parts = splitPath(path, "@");
    XmlElement2 elem = findChild(parts[0]);
    if (elem == null) {
      return "";
    }
    else if (parts.length > 1){
      return elem.getAttribute(parts[1]);
    }
    else{
      return elem.value;
    }
  }

  public void setChildValue(
    String path,
    String value){



    String[] parts = splitPath(path, "@");

    XmlElement2 elem = findChild(parts[0]);

    if (elem == null){
      // create the child element when it does not exist yet
      elem = new XmlElement2(parts[0],"");
      add(elem);

    }


    // With @ present only the attribute changes, and the child's text is left as it was.
    if (parts.length > 1){
      elem.setAttribute(parts[1], value);
    }
    else{
      elem.value = value;
    }

    // Only this element's flag is set, not the child's.
    modified = true;
  }

  public String getAttribute(String localName) {
    XmlAttribute attr = findAttribute(localName);
    // Compares the name field exactly; the prefix plays no part.
    return attr != null ? attr.value : null;
  }

  // finds an attribute give a qualified name.
  private  XmlAttribute findAttribute(String qLocalName){
    for (int i = 0; i < attributes.size(); i++) {
      if (((XmlAttribute)attributes.elementAt(i)).name.equals(qLocalName))
        return (XmlAttribute)attributes.elementAt(i);
    }
    return null;
  }

  public  void setAttribute(String qLocalName, String value){
    XmlAttribute attr = findAttribute(qLocalName);

    if (attr == null){
      attributes.add(attr = new XmlAttribute());
        attr.name = qLocalName;
    }

    attr.value = value;

  }

  public XmlElement2 getChild(int index){ return (XmlElement2)elementAt(index); }

  /**
   * An exact name match wins. For item[1], the first child whose name starts the path begins a
   * scan, and the number counts same-named children from zero: with children title, item, item it
   * returns the second item. Fewer matches give null, and a non-numeric index throws
   * NumberFormatException.
   */
  public XmlElement2 findChild(String path){
    for(int i=0;i<size();i++){
      XmlElement2 child = getChild(i);
      if (child.name.equals(path))
         return child;
      else if (path.startsWith(child.name) &&
               path.endsWith("]")){
        int begIndex = path.indexOf("[");
        int endIndex = path.length();
        int changeBy = Integer.
                       parseInt(path.substring(begIndex+1,endIndex - 1));
        String baseName = path.substring(0, begIndex);
        for (int j=i;j<size();j++)
          if (getChild(j).name.equals(baseName) && changeBy-- == 0)
            return getChild(j);
        return null;
      }
    }
    return null;
  }

  public void writeOpenTag(StringBuffer strb){
    if (name.startsWith("image/") ||
       name.toLowerCase().startsWith("textinput/") )
     return;
    strb.append("<" + name);
    writeAttributes(strb);
    // With text the tag ends in > and the text follows directly; with only children it ends in
    // CRLF; with neither it is self-closing.
    if (hasContent())
      if (value.length() > 0)
        strb.append(">");
      else
        strb.append(">\r\n");
    else
      strb.append("/>\r\n");
  }

  public boolean hasContent() {
    return value.length() > 0 || size() > 0;
  }

  public void writeAttributes(StringBuffer strb) {
    for(int i=0;i<attributes.size();i++){
      XmlAttribute attribute = (XmlAttribute)attributes.elementAt(i);
      strb.append(" ");
      if (attribute.prefix.length() > 0){
        strb.append(attribute.prefix + ":");
      }
      // Attribute values are escaped with isattribute true, so double quotes become &quot;.
      strb.append(attribute.name + "=\"" + escapeText(attribute.value, true) +
             "\"");
    }
  }

  public void writeCloseTag(StringBuffer strb) {
    if (name.startsWith("image/") ||
       name.toLowerCase().startsWith("textinput/") )
     return;
    // Mirrors writeOpenTag, so a self-closing tag gets no close tag.
    if (hasContent())
      strb.append("</" + name + ">\r\n");
  }

  public void writeBody(StringBuffer strb){
    if (name.startsWith("image/") ||
       name.toLowerCase().startsWith("textinput/") )
     return;
    if (hasContent()) {
      // Text comes before the children, which are then written in Vector order.
      strb.append((valueMode == ESCAPED) ? escapeText(value, false) : value);
      for (int i=0;i<size();i++)
        ((XmlElement2)getChild(i)).writeTo(strb);
    }
  }

    /**
     * Escapes &, < and > always, and " only in attributes. For example, a<"b" becomes a&lt;"b" in
     * a body and a&lt;&quot;b&quot; in an attribute.
     */
    static String escapeText(String text, boolean isattribute) {
        StringBuffer strb = new StringBuffer();
        for(int i=0;i<text.length();i++)
          switch(text.charAt(i)){
            case '&' :
              strb.append("&amp;");
              break;
            case '<' :
              strb.append("&lt;");
              break;
            case '>' :
              strb.append("&gt;");
              break;
            case '"' :
              if (isattribute)
                strb.append("&quot;");
              else
                strb.append(text.charAt(i));
              break;
            case '\r':
            case '\n':
            case '\t':
            case ' ':
              strb.append(text.charAt(i));
              break;
            default:
              strb.append(text.charAt(i));
              break;
          }

        return strb.toString();
    }

  // write this node to strb
  public void writeTo(StringBuffer strb){
    writeOpenTag(strb);
    writeBody(strb);
    writeCloseTag(strb);
    // Clears only this node's flag; each child clears its own when it is written.
    modified = false;
  }

  public void reset(){
    clear();
    attributes.clear();
    pending.clear();
    // Only the name item is blanked, so a channel keeps its name across resets.
    if (name.equals("item"))
      name="";
    value = "";
    modified = false;
  }

  /*implementing interfaces*/
  public Object clone(){
    // Vector.clone copies the list of children but not the children themselves, and the copy
    // shares the attributes Vector.
    return super.clone();
  }

  //end XmlElement2 class
}
