package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**	Representation of a node in an Archivas Cluster.
*/
final class ArchivasNode extends FibreSubObject
{
private static final int ERROR_CODE_BASE = 90000;

static final int TYPE_UNAVAILABLE	= 0;
static final int TYPE_ONE		= 1;
static final int TYPE_TWO		= 2;
static final int TYPE_THREE		= 3;
static final int TYPE_FOUR		= 4;
static final int TYPE_FIVE		= 5;
static final int TYPE_SIX		= 6;
static final int TYPE_SEVEN		= 7;
static final int TYPE_EIGHT		= 8;

static final String [] STATUS_NAMES=
{
"Unavailable", null, null, null, "Available"
};

private static final int [] STATUS_VALUES=
{
3, 0, 0, 0, 1
};

private static final int [] DISPLAY_FIELDS=
{
1, 2, 3, 4, 5, 6, 7
};

private static final String NODE_TAG = "Server";

static final OidNode rootNodeType = new OidNode (
		ArchivasSys.archivasRoot, 6);

static final OidNode serverType = new ChildMap (rootNodeType, 1);

static final OidNode [] childTypes=
	{
	new OidEntry (serverType, 2, 2),
	new OidEntry (serverType, 3, 3),
	new OidEntry (serverType, 4, 4),
	new OidEntry (serverType, 5, 5),
	new OidEntry (serverType, 6, 6),
	new OidEntry (serverType, 7, 7)
	};

//------------------------------------------------------------------------------
/**	Constructor for this object.
//	The parent's address is stored to reference it.
//	A many to one relationship exists: one Archivas can have many nodes.
*/
ArchivasNode (int number, ArchivasSys parentStore)
{
	super ('\u00a1');
	// The store lock covers space allocation through the write, so the record address and its
	// contents are stored together.
	this.parent = parentStore;

	synchronized (DataStore.lock)
	{
		address = DataStore.findSpace (flags);
		initFields();

		((LongField) fields [0]).setValue (
				parentStore.getAddress());
		((IntField ) fields [1]).setValue (number);

		DataStore.writeRecord (this);
	}

	initDisplay();
}

/**	Constructor for this object, used when read from store.
*/
ArchivasNode (RandomAccessFile file) throws IOException
{
	super ('\u00a1');
	// Records read from the store get their parent later, in onAdded, from the address held in
	// field 0.
	parent = null;

	initFields();
	DataField.readAll (fields, file);

	initDisplay();
}

private void initDisplay()
{
	number = new Integer (getFieldInt (1));
	name = toString();
	slot = 0;
}

/**	Create the field set of this object.
*/
private void initFields ()
{
	fields = new DataField [8];

	fields [0] = new LongField ("Parent DataStore Address");
	fields [1] = new IntField ("Number");
	fields [2] = new InputField ("Node IP Address", 18);
	fields [3] = new LongField ("Used Capacity");
	fields [4] = new LongField ("Available Capacity");
	fields [5] = new LongField ("Total Capacity");
	fields [6] = new InputField ("Node Boot Time", 25);
	fields [7] = new EnumField ("Status", STATUS_NAMES, STATUS_VALUES);
}

/**	Perform registration and attaching
// to the parent of this object.
*/
void onAdded()
{
	// Field 0 holds the parent's store address; the parent is looked up here and this node is
	// attached to it.
	parent = (ArchivasSys) DataStore.getSpecific (fields [0].getMaxLength());
	parent.addSubObject (slot, this);
}

/**	Write XML for this server to a string buffer.
*/
String toXml()
{
	StringBuffer text = new StringBuffer (1000);

	text.append ("<" + NODE_TAG + ">\r\n");

	for (int i=0; i<DISPLAY_FIELDS.length; i++)
		text.append (NetUtil.toXml (
				fields [DISPLAY_FIELDS [i]]));

	text.append ("</" + NODE_TAG + ">\r\n");
	return text.toString();
	}

//------------------------------------------------------------------------------

byte [] getBytes2()
{
	return null;
}

//	Static Methods
//------------------------------------------------------------------------------
/**	Get HTML presentation info.
*/
static String getHtml (int which)
{
	ArchivasNode cSys = null;

	try {
		// A null file is passed only to get a field layout for the HTML and XML output. Any
		// failure results in the fallback message.
		cSys = new ArchivasNode (null);
	} catch (Exception e) {}

	if (cSys == null)
		return "<p>No ArchivasNode object!</p>\n";

	switch (which)
	{
	case 0:

		return DataField.layoutHtmlDataStore (cSys.fields,
			cSys.getKey(), "Archivas Node");

	case 1:

		return DataField.layoutXmlReport (cSys.fields,
			DISPLAY_FIELDS, NODE_TAG, "NodeList");

	default:
		return "<p>Bad Type: " + which + "</p>\n";
	}
}

//	Callback Methods
//------------------------------------------------------------------------------
boolean storeField (int oid [], String n)
{
	// The last OID component is zeroed so that the instance number does not affect matching
	// against childTypes.
	oid [oid.length-1] = 0;

	//	Keep fields of this object in step
	//	 with what SNMP collection gets.

	int index = OidNode.indexOf (oid, childTypes);

	// The childTypes map to field indexes 2 to 7; fields 0 and 1 are never set from SNMP.
	if (index >= 0)
	{
		modified = true;
		fields [index].setValue (n);

		//	Report whether the status field has changed.

		return (index == 7);
	}

	if (Config.hasFlag (64))
		LogWriter.addEntry (ERROR_CODE_BASE + 612,
			"ArchivasNodee.store() ILLEGAL INDEX: " + index);
	
	return false;
}

public String toString()
{
	return "Archivas Node [" + fields [1]
		+ "] " + fields [2];
}

}
