package TalvoLio;

public class AtomAttribute implements Cloneable
{
	public String name;
	public String uri;
	public String prefix;
	public String value;

	public AtomAttribute(String name, String uri, String prefix, String value)
	{
		this.name = name;
		this.uri = uri;
		this.prefix = prefix;
		this.value = value;
	}

	/**
	 * Empty strings instead of null, so equals and toString can call methods on every field.
	 */
	public AtomAttribute()
	{
		name = "";
		uri = "";
		prefix = "";
		value = "";
	}

	/**
	 * A String is matched against name only; adding the prefix to both sides does not change the
	 * result. Another AtomAttribute is matched on uri and name, ignoring prefix and value.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof String)
		{
			String str = (String) obj;
			if (str.indexOf(":") > 0)
			{
				String s1 = prefix + ":" + str;
				String s2 = prefix + ":" + name;
				return s1.equals(s2);
			}
			else return str.equals(name);
		}
		else if (obj instanceof AtomAttribute)
		{
			AtomAttribute attr = (AtomAttribute) obj;
			return uri.equals(attr.uri) && name.equals(attr.name);
		}
		else return super.equals(obj);
	}

	public String toString()
	{
		StringBuffer result = new StringBuffer();
		if (prefix.length() > 0)
			result.append(prefix + ":");

		// A double quote after the first character switches the delimiter to a single quote (39).
		// Otherwise a double quote (34) is used.
		char qt = value.indexOf("\"") > 0 ? (char) 39 : (char) 34;
		result.append(name + "=" + qt + value + qt);
		return result.toString();
	}

	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

}
