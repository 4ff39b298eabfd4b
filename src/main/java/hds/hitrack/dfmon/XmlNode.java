package hds.hitrack.dfmon;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One element of an XML file read by XmlTreeReader: its name, attributes, text and child
 * elements in document order.
 */
final class XmlNode
{
    String name;
    /**
     * Starts empty, so appendText builds on it without a null check.
     */
    String text = "";
    XmlNode parent;

    private Hashtable attributes = new Hashtable();
    private Vector children = new Vector();

    XmlNode(String name)
    {
        this.name = name;
    }

    void appendText(byte[] s)
    {
        // Each chunk is decoded alone as UTF-8; a character split across calls becomes replacement
        // characters.
        text = text + new String(s, java.nio.charset.StandardCharsets.UTF_8);
    }

    void initAttributes(int count)
    {
        // Replaces the table, dropping attributes set earlier; sized one above count.
        attributes = new Hashtable(count + 1);
    }

    void setAttribute(String key, String value)
    {
        // A repeated key replaces the earlier value; Hashtable rejects null keys and values.
        attributes.put(key, value);
    }

    /** @return the attribute's value, or null if the element has none of that name. */
    String getAttribute(String key)
    {
        return (String) attributes.get(key);
    }

    void addChild(XmlNode child)
    {
        children.addElement(child);
    }

    /** @return the first child element of that name, or null. */
    XmlNode getFirstChild(String childName)
    {
        for (int i = 0; i < children.size(); i++)
        {
            XmlNode n = (XmlNode) children.elementAt(i);
            if (n.name.equals(childName))
                return n;
        }
        return null;
    }

    /**
     * Same as getFirstChild.
     */
    XmlNode getChild(String childName)
    {
        return getFirstChild(childName);
    }

    /** @return every child element of that name, in document order. */
    XmlNode[] getChildrenByName(String childName)
    {
        Vector found = new Vector();
        for (int i = 0; i < children.size(); i++)
        {
            XmlNode n = (XmlNode) children.elementAt(i);
            if (n.name.equals(childName))
                found.addElement(n);
        }
        // Empty, never null, when no child has that name.
        XmlNode[] result = new XmlNode[found.size()];
        found.copyInto(result);
        return result;
    }

    /**
     * Same as getChildrenByName.
     */
    XmlNode[] getChildren(String childName)
    {
        return getChildrenByName(childName);
    }

    /** @return the distinct names of the child elements, in order of first appearance. */
    String[] getChildNames()
    {
        Vector names = new Vector();
        for (int i = 0; i < children.size(); i++)
        {
            String n = ((XmlNode) children.elementAt(i)).name;
            if (!names.contains(n))
                names.addElement(n);
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }
}
