package TalvoLio;

public class XmlAttribute implements Cloneable
{
	public String name;
	public String uri;
	public String prefix;
	public String value;

	/**
	 * Fields are stored as given; equals and toString need all four to be non-null.
	 */
	public XmlAttribute(String name, String uri, String prefix, String value)
	{
		this.name = name;
		this.uri = uri;
		this.prefix = prefix;
		this.value = value;
	}

	/**
	 * Empty strings instead of null, so equals and toString can call methods on every field.
	 */
	public XmlAttribute()
	{
		name = "";
		uri = "";
		prefix = "";
		value = "";
	}

	/**
	 * A String is matched against name only; adding the prefix to both sides does not change the
	 * result. Another XmlAttribute is matched on uri and name, ignoring prefix and value.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof String)
		{
			String str = (String) obj;
			// Only a colon after the first character counts; ":x" is compared whole with name.
			if (str.indexOf(":") > 0)
			{
				String s1 = prefix + ":" + str;
				String s2 = prefix + ":" + name;
				return s1.equals(s2);
			}
			else return str.equals(name);
		}
		else if (obj instanceof XmlAttribute)
		{
			XmlAttribute attr = (XmlAttribute) obj;
			// Attributes with the same uri and name are equal even when their prefixes differ, as
			// "a:x" and "b:x".
			return uri.equals(attr.uri) && name.equals(attr.name);
		}
		else return super.equals(obj);
	}

	public String toString()
	{
		StringBuffer result = new StringBuffer();
		if (prefix.length() > 0)
			result.append(prefix + ":");

		// A value holding a double quote is delimited by single quotes (39), any other by double
		// quotes (34).
		char qt = value.indexOf("\"") >= 0 ? (char) 39 : (char) 34;
		// A value x"y gives name='x"y'.
		result.append(name + "=" + qt + value + qt);
		return result.toString();
	}

	public Object clone() throws CloneNotSupportedException
	{
		// Shallow copy; the fields are Strings, so the copy shares nothing that can change.
		return super.clone();
	}

}
