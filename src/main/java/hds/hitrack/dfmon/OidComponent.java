package hds.hitrack.dfmon;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

//
// This defines one component of an OID - we build a list describing all
// of the known types to make data-retrieval from our incoming SNMP messages
// easier.
//
final class OidComponent
{
	private static final int TIMEOUT_MS = 90 * 1000;

	//
	// Miscellaneous flags associated with each component:
	//
	public static final short FLAG_LONG = 0x0001;
	/**
	 * Flags are single bits and may be combined; the byte constructor sets two at once.
	 */
	public static final short FLAG_VOID = 0x0002;
	public static final short FLAG_BYTE = 0x0010;
	public static final short FLAG_NODE = 0x0020;
	public static final short FLAG_LIST = 0x0040;
	public static final short FLAG_ZERO_SUFFIX = (short)0x0080;
	//
	// Type codes:
	//
	public static final int TYPE_BYTE  = 1;
	public static final int TYPE_SHORT = 2;
	public static final int TYPE_INT   = 3;
	public static final int TYPE_LONG  = 4;

	//
	// This identifies us.
	//
	private int value;

	//
	// These are the flags used to describe who we are & how we behave:
	//
	private int flags;
	//
	// Our payload: an Integer size, a child node, or a list.
	//
	private Object payload;
	//
	// These describe our relatives!
	//
	private OidComponent next;
	private OidComponent parent;
	private static int instanceCounter = 1;

	//
	// Creates an instance of this class storing a single byte type.
	//
	OidComponent(int val, int size)
	{
		value = val;
		// Byte-type components always get the ".0" suffix in getOidString.
		flags = FLAG_BYTE|FLAG_ZERO_SUFFIX;
		// The size is boxed here; getInt on a node or list component would throw
		// ClassCastException.
		payload = new Integer(size);
		parent = null;
		next = null;
	}

	//
	// Creates an instance of this class for the case where we have
	// a single child node.
	//
	OidComponent(int val, OidComponent child)
	{
		value = val;
		flags = FLAG_NODE;
		payload = child;
		parent = null;
		next = null;
	}

	//
	// Creates an instance of this class for the case where our
	// children are structured as a linked list.
	//
	OidComponent(int val, List list)
	{
		value = val;
		flags = FLAG_LIST;
		payload = list;
		parent = null;
		next = null;
	}

	//
	// Determines whether this section represents a 1-byte value.
	//
	public boolean isByteType()
	{
		return((flags & FLAG_BYTE) != 0);
	}

	//
	// Determines whether this section represents a list of child sections.
	//
	public boolean isListType()
	{
		return((flags & FLAG_LIST) != 0);
	}

	//
	// Determines whether this section represents a single child node.
	//
	public boolean isNodeType()
	{
		return((flags & FLAG_NODE) != 0);
	}

	//
	// Returns our identifying value
	//
	public int getId()
	{
		return(value);
	}

	//
	// Returns the type-specific value
	//
	public LinkedList getList()
	{
		// Valid only on a list component built from a LinkedList, since the list constructor
		// accepts any List.
		return((LinkedList) payload);
	}

	//
	// Returns the type-specific value
	//
	public OidComponent getNode()
	{
		return((OidComponent) payload);
	}

	//
	// Returns our next sibling!
	//
	public OidComponent getNext()
	{
		return(next);
	}

	//
	// Builds and returns the OID descriptor relative to our root, and
	// all of our ancestors!
	//
	public String getOidString()
	{
		StringBuffer sb = new StringBuffer();

		//
		// Walk up & up, until there is no parent - this creates the
		// prefix portion of the OID string!
		//
		if (parent != null)
			parent.appendTo(sb);
		sb.append(value);

		//
		// Tables have an additional suffix on the OID, which is
		// NOT appended by the other appendTo logic above...
		//
		if ((flags & FLAG_ZERO_SUFFIX) != 0)
			sb.append(".0");
		return(sb.toString());
	}

	//
	// Appends our ancestors' values and ours, each followed by a dot.
	//
	private void appendTo(StringBuffer sb)
	{
		// Recursing before appending writes the root first, so the values come out in root-to-leaf
		// order.
		if (parent != null)
			parent.appendTo(sb);
		sb.append(value);
		sb.append('.');
	}

	//
	// Returns our integer value!
	//
	public int getInt()
	{
		return(((Integer) payload).intValue());
	}

	//
	// Sets our parent!
	//
	public void setParent(OidComponent parent)
	{
		this.parent = parent;
	}

	//
	// Sets the next item!
	//
	public void setNext(OidComponent nxt)
	{
		next = nxt;
	}

	//
	// Compares our value with the given one: returns 1 if they differ,
	// else a code describing our type.
	//
	public int compareType(int testValue)
	{
		//
		// Check the value first:
		//
		if (value != testValue)
			return(1);
		else if (isByteType())
			return(2);
		else if (isListType())
			return(3);
		else if (isNodeType())
			return(4);
		// Also 1 when no type flag is set, so callers cannot tell this apart from a value
		// mismatch. If several flags are set, byte wins, then list, then node.
		return(1);
	}

	//
	// Parses out an OID, and returns a vector of the component values!
	//
	public static int[] parseOid(String oid)
	{
		int ptr, count, ele;
		char ch;
		List vec;
		Iterator iterator;
		int[] result;

		count = ele = 0;
		vec = new LinkedList();
		// The first character is always skipped, so input is expected to start with a dot:
		// ".1.3.6" gives {1, 3, 6}. Other non-digit characters are ignored, and large components
		// wrap silently.
		for (ptr = 1; ptr < oid.length(); ptr++)
		{
			ch = oid.charAt(ptr);
			if ((ch >= '0') && (ch <= '9'))
				ele = ele * 10 + (ch - '0');
			else if (ch =='.')
			{
				vec.add(new Integer(ele));
				ele = 0;
			}
		}
		// The last element has no trailing dot, so it is added here. Empty input, or just ".",
		// gives {0}, and a trailing dot adds a final 0.
		vec.add(new Integer(ele));
		result = new int[vec.size()];

		iterator = vec.iterator();
		while (iterator.hasNext() && (count < result.length))
		{
			result[count++] = ((Integer) iterator.next()).intValue();
		}
		return(result);
	}
}
