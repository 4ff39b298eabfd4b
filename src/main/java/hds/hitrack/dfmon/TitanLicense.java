/*
 * Keeps one license entry of a TitanSys as a DataStore record of nine fields: parent record
 * address, index, key string, key validity, four protocol enable states and a RAID mode. The index
 * constructor reserves space and writes a new record. The file constructor reads the fields back
 * and leaves parent unset until onAdded resolves it and registers the object in slot 6. storeValue
 * fills fields from values whose OIDs match licenseEntries, while toXml and renderPage report the
 * fields listed in licenseFields.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final
class TitanLicense extends AbstractReportItem
{
	private static final int RECORD_SIZE = 90000;
	static final int PARENT_FIELD = 0;
	static final int INDEX_FIELD = 1;
	static final int KEY_FIELD = 2;
	static final int VALID_FIELD = 3;
	static final int CIFS_FIELD = 4;
	static final int NFS_FIELD = 5;
	static final int FTP_FIELD = 6;
	static final int HTTP_FIELD = 7;
	static final int RAID_FIELD = 8;
	static final int SPARE_FIELD = 9;
	/**
	 * Index 0 of each state table is null, so the named states start at 1.
	 */
	static final String enableStates[] = {
		null, "Enabled", "Disabled", "Unknown"
	};
	static final String validStates[] = {
		null, "Valid", "Invalid", "Unknown"
	};
	static final String raidModes[] = {
		null, "Single", "Multiple", "Unknown"
	};
	/**
	 * These are the fields written to XML, in order; the parent address field is left out.
	 */
	private static final int licenseFields[] = {
		INDEX_FIELD, KEY_FIELD, VALID_FIELD, CIFS_FIELD, NFS_FIELD, FTP_FIELD, HTTP_FIELD, RAID_FIELD
	};
	private static final String LICENSE_LABEL = "License";

	static final OidNode licenseRoot = new ChildMap(TitanSys.BASE_OID, 2);
	static final OidNode licenseGroup = new OidNode(licenseRoot, 2);
	static final OidNode licenseType = new ChildMap(licenseGroup, 1);
	static final OidNode licenseEntries[] = {
		new OidEntry(licenseType, 1, 1), new OidEntry(licenseType, 2, 2), new OidEntry(licenseType, 3, 3),
		new OidEntry(licenseType, 4, 4), new OidEntry(licenseType, 5, 5), new OidEntry(licenseType, 6, 6),
		new OidEntry(licenseType, 7, 7), new OidEntry(licenseType, 9, 8)
	};

	TitanLicense(int index, TitanSys parent)
	{
		super('\254');
		this.parent = parent;
		// The parent address and index are set before writeRecord so that they are part of the
		// stored record.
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

	TitanLicense(RandomAccessFile f)
		throws IOException
	{
		super('\254');
		parent = null;
		createFields();
		DataField.readAll(fields, f);
		initAfterLoad();
	}

	private void
	initAfterLoad()
	{
		// number and name both derive from the index field, so both constructors call this only
		// after the fields exist.
		number = new Integer(getFieldInt(1));
		name = toString();
		slot = 6;
	}

	private void
	createFields()
	{
		fields = new DataField[9];
		fields[0] = new LongField("Parent DataStore Address");
		fields[1] = new IntField("Index");
		fields[2] = new InputField("License Key String", 120);
		fields[3] = new EnumField("Key Valid", validStates);
		fields[4] = new EnumField("CIFS", enableStates);
		fields[5] = new EnumField("NFS", enableStates);
		fields[6] = new EnumField("FTP", enableStates);
		fields[7] = new EnumField("HTTP", enableStates);
		fields[8] = new EnumField("RAID", raidModes);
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
		sb.append((new StringBuffer("<")).append(LICENSE_LABEL).append(">\r\n").toString());
		for(int i = 0; i < licenseFields.length; i++)
			sb.append(NetUtil.toXml(fields[ licenseFields[i] ]));

		sb.append((new StringBuffer("</")).append(LICENSE_LABEL).append(">\r\n").toString());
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
		TitanLicense obj = null;
		try
		{
			// A throwaway instance is built only to supply the field definitions; if construction
			// throws, a placeholder paragraph is returned instead.
			obj = new TitanLicense(null);
		}
		catch (Exception ex) { }
		if(obj == null)
			return "<p>No TitanLicense object!</p>\n";
		switch(type)
		{
		case 0: // '\0'
			return DataField.layoutHtmlDataStore(obj.fields, obj.getKey(), "Titan License");

		case 1: // '\001'
			return DataField.layoutXmlReport(obj.fields, licenseFields, LICENSE_LABEL, "Licenses");
		}
		return (new StringBuffer("<p>Bad Type: ")).append(type).append("</p>\n").toString();
	}

	boolean
	storeValue(int oid[], String state, int preamble[])
	{
		// The result of OidNode.indexOf is used directly as a field index, and a negative result
		// means no match. True is returned only when field 8, the RAID mode, is stored; misses are
		// logged only under config flag 64.
		int i = OidNode.indexOf(oid, licenseEntries, preamble);
		if(i >= 0)
		{
			modified = true;
			fields[i].setValue(state);
			return i == 8;
		}
		if(Config.hasFlag(64))
		{
			int logCode = 90612;
			LogWriter.addEntry(logCode, (new StringBuffer("TitanLicense.store() ILLEGAL INDEX: ")).append(i).toString());
		}
		return false;
	}

	public String
	toString()
	{
		return (new StringBuffer("TitanLicense [")).append(fields[1]).append("] ").toString();
	}
}
