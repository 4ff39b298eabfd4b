package teltetix;

import java.util.EventObject;

/**
 * Reports one special markup section, such as a comment or CDATA block, found while parsing.
 */
public class RestSpecialSectionEvent extends EventObject {
	public RestSpecialSectionEvent(Object source) { super(source); }
	/**
	 * An alphanumeric string containing the section identifier (for example: &lt;strong&gt;SGML&lt;/strong&gt;,  &lt;strong&gt;COMMENT&lt;/strong&gt;,  &lt;strong&gt;DTD&lt;/strong&gt;,  &lt;strong&gt;PI&lt;/strong&gt;,  &lt;strong&gt;CDATA&lt;/strong&gt;).
	 */
	public String sectionId = null;
	/**
	 * Content of the section identified by sectionId.
	 */
	public String text = null;
}
