/*
 * Keeps one temperature sensor of a TitanSys as a four-field DataStore record: parent address,
 * index, status and value. The index field holds a packed pair, with the cluster in bits 12 to 23
 * and the sensor index in bits 0 to 11. The pseudo field numbers CLUSTER_ALL and INDEX_ALL let the
 * field accessors, toXml and the XML report expose the two parts as separate fields. New records
 * are written under DataStore.lock, and loaded ones read their fields from a file. onAdded
 * attaches the record to slot 1 of its parent, and storeValue fills the status and value from
 * matching sensor OIDs.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final
class TitanTemp extends AbstractReportItem
{
	private static final int RECORD_SIZE = 90000;
	static final int STATUS_NONE = 0;
	static final int STATUS_OK = 1;
	static final int STATUS_WARNING = 2;
	static final int STATUS_SEVERE = 3;
	static final int STATUS_SENSOR_FAILED = 4;

	static final int CLUSTER_ALL = -1;
	static final int INDEX_ALL = -2;

	static final int PACK_SHIFT = 12;
	static final int PACK_MASK = 0xfff;

	static final String statusNames[] = {
		null, "Ok", "Warning", "Severe", "Sensor Failed", "Sensor Warning", "Unknown"
	};
	/**
	 * Gives one severity for each entry of statusNames, by position, and is passed with them to
	 * the Status EnumField.
	 */
	private static final int statusSeverity[] = {
		STATUS_NONE, STATUS_OK, STATUS_SEVERE, STATUS_SEVERE, STATUS_WARNING, 
		STATUS_WARNING, 4};
	/**
	 * Sets the report order: cluster, index, status, value. Negative entries are pseudo fields
	 * decoded from the packed index.
	 */
	private static final int displayFields[] = {
		CLUSTER_ALL, INDEX_ALL, 2, 3};
	private static final String SENSOR_LABEL = "Sensor";

	static final OidNode sensorRoot = new OidNode(TitanSys.DEVICE_INDEX_OID, 9);
	static final OidNode sensorGroup = new ChildMap(sensorRoot, 1);
	static final OidNode sensorFields[] = {
		new OidEntry(sensorGroup, 3, 2), new OidEntry(sensorGroup, 4, 3)
	};

	TitanTemp(int index, TitanSys parent)
	{
		super('\247');
		this.parent = parent;
		synchronized (DataStore.lock)
		{
			address = DataStore.findSpace(flags);
			createFields();
			((LongField) fields[0]).setValue(parent.getAddress());
			((IntField) fields[1]).setValue(index);
			DataStore.writeRecord(this);
		}
	
		initAfterLoad();
	}

	TitanTemp(RandomAccessFile f)
		throws IOException
	{
		super('\247');
		parent = null;
		createFields();
		DataField.readAll(fields, f);
		initAfterLoad();
	}

	private void
	initAfterLoad()
	{
		number = new Integer(getFieldInt(1));
		name = toString();
		slot = 1;
	}

	private void
	createFields()
	{
		fields = new DataField[4];
		fields[0] = new LongField("Parent DataStore Address");
		fields[1] = new IntField("Index");
		fields[2] = new EnumField("Status", statusNames, statusSeverity);
		fields[3] = new IntField("Value");
	}

	static int
	packIndex(int index[])
	{
		// Each part must fit in 12 bits. For example, cluster 2 and index 5 pack to 2 << 12 | 5 =
		// 8197, and getCluster and getIndex recover 2 and 5 from the long returned by
		// fields[1].getMaxLength().
		return index[0] << 12 | index[1];
	}

	int
	getCluster()
	{
		return (int)(fields[1].getMaxLength() >> 12) & 0xfff;
	}

	int
	getIndex()
	{
		return(int)fields[1].getMaxLength() & 0xfff;
	}

	String
	getFieldText(int i)
	{
		// Negative pseudo field numbers are answered from the packed index; every other number
		// goes to the superclass.
		switch(i)
		{
		case INDEX_ALL: // -2
			return Integer.toString(getIndex());

		case CLUSTER_ALL: // -1
			return Integer.toString(getCluster());
		}
		return super.getFieldText(i);
	}

	int
	getFieldInt(int i)
	{
		switch(i)
		{
		case INDEX_ALL: // -2
			return getIndex();

		case CLUSTER_ALL: // -1
			return getCluster();
		}
		return super.getFieldInt(i);
	}

	FieldSnapshot
	getFieldValue(int i)
	{
		switch(i)
		{
		case INDEX_ALL: // -2
			// A fresh IntField wraps each decoded part, since no stored field holds it on its own.
			return new FieldSnapshot(new IntField("Index", getIndex()));

		case CLUSTER_ALL: // -1
			return new FieldSnapshot(new IntField("Cluster", getCluster()));
		}
		return super.getFieldValue(i);
	}

	void
	onAdded()
	{
		parent = (TitanSys)DataStore.getSpecific(fields[0].getMaxLength());
		parent.addSubObject(slot, this);
	}

	String
	toXml()
	{
		StringBuffer sb;
		sb = new StringBuffer(1000);
		Object obj = null;
		sb.append((new StringBuffer("<")).append(SENSOR_LABEL).append(">\r\n").toString());
		for (int i = 0; i < displayFields.length; i++)
		{
			DataField f = null;
			switch(displayFields[i])
			{
			case INDEX_ALL: // -2
				f = new IntField("Index", getIndex());
				break;

			case CLUSTER_ALL: // -1
				f = new IntField("Cluster", getCluster());
				break;

			default:
				f = fields[displayFields[i]];
				break;
			}
			sb.append(NetUtil.toXml(f));
		}

		sb.append((new StringBuffer("</")).append(SENSOR_LABEL).append(">\r\n").toString());
		return sb.toString();
	}

	byte[]
	getBytes2()
	{
		return null;
	}

	static String
	renderPage(int type)
	{
		TitanTemp obj = null;
		try
		{
			obj = new TitanTemp(null);
		}
		catch (Exception ex) { }
		if(obj == null)
			return "<p>No TitanTemp object!</p>\n";
		switch(type)
		{
		case 0: // '\0'
			return DataField.layoutHtmlDataStore(obj.fields, obj.getKey(), "Titan Temp");

		case 1: // '\001'
			// The pseudo fields are built from the template object's decoded index. No selection
			// list is passed because all_fields already holds exactly the fields to show, in
			// display order.
			DataField all_fields[] = new DataField[displayFields.length];
			for(int i = 0; i < displayFields.length; i++)
				switch(displayFields[i])
				{
				case -2:
					all_fields[i] = new IntField("Index", obj.getIndex());
					break;

				case -1:
					all_fields[i] = new IntField("Cluster", obj.getCluster());
					break;

				default:
					all_fields[i] = obj.fields[displayFields[i]];
					break;
				}

			return DataField.layoutXmlReport(all_fields, (int[])null, SENSOR_LABEL, "Temperature");
		}
		return (new StringBuffer("<p>Bad Type: ")).append(type).append("</p>\n").toString();
	}

	boolean
	storeValue(int oid[], String state, int preamble[])
	{
		// The result of OidNode.indexOf is used directly as a field index. True is returned only
		// when field 3, the value, is stored; unmatched OIDs are logged only under config flag 64.
		int i = OidNode.indexOf(oid, sensorFields, preamble);
		if(i >= 0)
		{
			modified = true;
			fields[i].setValue(state);
			return i == 3;
		}
		if(Config.hasFlag(64))
		{
			int logCode = 90612;
			LogWriter.addEntry(logCode, (new StringBuffer("TitanFan.store() ILLEGAL INDEX: ")).append(i).toString());
		}
		return false;
	}

	public String
	toString()
	{
		return (new StringBuffer("TitanTemp [")).append(fields[1]).append("] ").toString();
	}
}
