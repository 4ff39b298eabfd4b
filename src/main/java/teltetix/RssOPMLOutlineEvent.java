package teltetix;

import java.util.EventObject;

/**
 * Reports one outline entry; level gives its nesting depth and the string fields hold its
 * attributes.
 */
public class RssOPMLOutlineEvent extends EventObject {
	/**
	 * Attributes missing from the entry stay null, except text, which every entry carries.
	 */
	public RssOPMLOutlineEvent(Object source) { super(source); }
	/**
	 * Parameter indicating the current level of nesting in an outline
(outlines are stored in an HTML document in nested lists).
	 */
	public int level = 0;
	/**
	 * Parameter indicating the value of the at="text" attribute for the current outline entry.
This parameter is required and present in all outline entries.
	 */
	public String text = null;
	/**
	 * Parameter indicating the value of the at="type" attribute for the current outline entry.
	 */
	public String typeName = null;
	/**
	 * Parameter indicating the value of the at="title" attribute for the current outline entry.
	 */
	public String title = null;
	/**
	 * Parameter indicating the value of the at="URL" attribute for the current outline entry.
	 */
	public String URL = null;
	/**
	 * Parameter indicating the value of the at="XMLURL" attribute for the current outline entry.
	 */
	public String XMLURL = null;
	/**
	 * Parameter indicating the value of the at="HTMLURL" attribute for the current outline entry.
	 */
	public String HTMLURL = null;
	/**
	 * Parameter indicating the value of the at="created" attribute for the current outline entry.
	 */
	public String created = null;
	/**
	 * Parameter indicating the value of the at="description" attribute for the current outline entry.
	 */
	public String description = null;
	/**
	 * Parameter indicating the values of other at="attribute" attributes for the current outline entry.
The format is &lt;i&gt;oattribute1=value1;oattribute2=value2;...&lt;/i&gt;.
	 */
	public String otherAttrs = null;
}
