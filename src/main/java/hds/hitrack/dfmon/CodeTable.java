package hds.hitrack.dfmon;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * CODE TABLE
 *
 *	This class is used to create table lookups between program-wide
 *	symbolic names and type-less database values.
 *
 *	Limitations to these tables are:
 *			Keys are integer values
 *			Values are integer values
 */

final class CodeTable {
	////////////////////////////////////////////////////////////////////////////
	//  CLASS FIELDS
	////////////////////////////////////////////////////////////////////////////
	private static LinkedList	entries = new LinkedList();

	////////////////////////////////////////////////////////////////////////////
	//  INSTANCE FIELDS
	////////////////////////////////////////////////////////////////////////////
	private int		key;
	private int		value;
	private String	label;

	////////////////////////////////////////////////////////////////////////////
	//  CONSTRUCTOR
	//  LOCAL CLASS, THEREFORE, direct constructor access not needed
	////////////////////////////////////////////////////////////////////////////
	private CodeTable( int keyvalue, int valval, String desc)
	{
		key = keyvalue;
		value = valval;
		label = desc;
	}

	/**
	 * Registers an entry into the code table
	 *
	 * @param keyval SYMBOLIC KEY FOR SELECTION
	 * @param valval PHYSICAL VALUE MATCHES KEY
	 * @param desc HUMAN READABLE TEXT
	 */
	static synchronized void register( int keyval, int valval, String desc)
	{
		// Devices register their rows on every construction; a row is kept once.
		Iterator iter = entries.iterator();
		CodeTable ct;
		while (iter.hasNext())
		{
			ct = (CodeTable)iter.next();
			// A row is skipped only when both key and value match. The same key with another value
			// is added as a second row, and lookupValue then keeps returning the earlier one.
			if (ct.key == keyval && ct.value == valval) return;
		}
		entries.add( new CodeTable( keyval, valval, desc));
	}

	/**
	 * Returns the PHYSICAL VALUE associated with a SYMBOLIC KEY
	 *
	 * @param keyval SYMBOLIC KEY FOR SELECTION
	 */
	static synchronized int lookupValue( int keyval)
	{
		Iterator iter = entries.iterator();
		CodeTable ct;
		while (iter.hasNext())
		{
			ct = (CodeTable)iter.next();
			if (ct.key == keyval)
			{
				return ct.value;
			}
		}
		// -1 means the key is not registered. A caller cannot tell this apart from a registered
		// value of -1.
		return -1;
	}

	/**
	 * Returns the SYMBOLIC KEY associated with a PHYSICAL VALUE
	 *
	 * @param valval PHYSICAL VALUE FOR GOVERNING THE KEY
	 */
	static synchronized int lookupKey( int valval)
	{
		Iterator iter = entries.iterator();
		CodeTable ct;
		while (iter.hasNext())
		{
			ct = (CodeTable)iter.next();
			// The first row registered with this value wins when several keys share it.
			if (ct.value == valval)
			{
				return ct.key;
			}
		}
		return -1;
	}

	/**
	 * Returns the HUMAN READABLE TEXT associated with a PHYSICAL VALUE
	 *
	 * @param valval PHYSICAL VALUE MATCHES KEY
	 */
	static synchronized String lookupLabel( int valval)
	{
		Iterator iter = entries.iterator();
		CodeTable ct;
		while (iter.hasNext())
		{
			ct = (CodeTable)iter.next();
			if (ct.value == valval)
			{
				return ct.label;
			}
		}
		// An unregistered value yields this text rather than null, so callers can print the result
		// directly.
		return "unknown";
	}
}
