/*
 * Holds one license entry of a TitanSys as a DataStore record with parent address, index, key
 * string and service. store fills the entry from SNMP replies, and toXml emits fields 1 to 3
 * inside License3 tags.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class LicenseRecord extends AbstractReportItem
{
	// Constants
	
	private final static int CHECK_CODE = 90000;
	
	final static int TYPE_ALL			= 0;
	final static int TYPE_LICENSE		= 1;
	final static int TYPE_SERVICE		= 2;
	final static int TYPE_KEY			= 3;
	final static int TYPE_EXTRA			= 4;	

	/**
	 * Field indexes written to XML: index, key and service. The parent address is left out.
	 */
	private final static int []			LICENSE_FIELDS	= {1, 2, 3};
	private final static String			LICENSE_TAG		= "License3";

	final static OidNode ROOT_TYPE		= new OidNode(TitanLicense.licenseRoot, 3);
	final static OidNode LICENSE_TYPE	= new ChildMap(ROOT_TYPE, 1);

	final static OidNode []		LICENSE_TYPES	= 
	{
		new OidEntry(LICENSE_TYPE, 1, 1),
		new OidEntry(LICENSE_TYPE, 2, 2),
		new OidEntry(LICENSE_TYPE, 3, 3)
	};
	

	/**
	 * The parent address and license number are set before writeRecord, so the stored record
	 * already points back to its TitanSys.
	 */
	LicenseRecord(int lic, TitanSys sys)
	{
		super('\u00ad');

		parent = sys;

		synchronized (DataStore.lock)
		{
			address = DataStore.findSpace(flags);
			createFieldArray();
			((LongField) fields[0]).setValue(sys.getAddress());
			((IntField) fields[1]).setValue(lic);
			DataStore.writeRecord(this);
		}
		initFields();
	}
	
	LicenseRecord(RandomAccessFile raf)
		throws IOException
	{
		super('\u00ad');

		// parent stays null until onAdded resolves it from the stored address field.
		parent = null;
		createFieldArray();
		DataField.readAll(fields, raf);
		initFields();
	}

	private void initFields()
	{
		number	= new Integer(getFieldInt(1));
		name	= toString();
		// Slot 7 is the parent's map that onAdded registers this record in.
		slot	= 7;
	}
	
	private void createFieldArray()
	{
		fields = new DataField[4];
		fields[0] = new LongField("Parent DataStore Address");
		fields[1] = new IntField("Index");
		fields[2] = new InputField("License Key String", 120);
		fields[3] = new InputField("Service", 60);
	}	
	
	void onAdded()
	{
		// Relies on initFields having set slot; the parent is looked up through
		// DataStore.getSpecific.
		parent = (TitanSys) DataStore.getSpecific(fields[0].getMaxLength());
		parent.addSubObject(slot, this);
	}
	
	/**	toXml() returns an xml string for this license.  */

	String toXml()
	{
		StringBuffer	sb = new StringBuffer(1000);
		
		// Each field goes on its own CRLF-terminated line between the opening and closing tags.
		sb.append('<').append(LICENSE_TAG).append(">\r\n");
		for (int i = 0; i < LICENSE_FIELDS.length; i++)
			sb.append(NetUtil.toXml(fields[LICENSE_FIELDS[i]]));
		sb.append("</").append(LICENSE_TAG).append(">\r\n");

		return sb.toString();
	}
	
	byte[] getBytes2()
	{
		return null;
	}		
	
	/// buildReport() ///
	
	/**	buildReport() lays out the TitanLicense fields as an HTML table or an XML report. */
	
	static String buildReport(int type)
	{
		TitanLicense license = null;

		try { license = new TitanLicense(null); }
		catch (Exception e) { /* ignore */ }
		
		if (license == null) return("<p>No TitanLicense object!</p>\n");
		
		// TYPE_ALL gives the HTML DataStore layout and TYPE_LICENSE the XML of fields 1 to 3.
		// TYPE_SERVICE and every other value fall out of the switch to the Bad Type paragraph.
		switch (type)
		{
			case TYPE_ALL:
				return DataField.layoutHtmlDataStore(license.fields, license.getKey(),
					"Titan License");

			case TYPE_LICENSE:
				return DataField.layoutXmlReport(license.fields, LICENSE_FIELDS, LICENSE_TAG,
					"Licenses");
		}
	
		StringBuffer sb = new StringBuffer();
		sb.append("<p>Bad Type: ").append(type).append("</p>\n");
		return sb.toString();
	}
	
	/// store() ///

	boolean store(int []oid, String value, int []oidt)
	{
		// Maps the reply OID to a field index through LICENSE_TYPES; a negative result means the
		// OID is not a license column.
		int index = OidNode.indexOf(oid, LICENSE_TYPES, oidt);

		if (index >= 0)
		{
			modified = true;
			fields[index].setValue(value);
			// Returns true only when field 3 (Service) was stored. Fields 1 and 2 return false
			// even though the value is kept.
			return (index == 3);
		}

		if (Config.hasFlag(64))
			LogWriter.addEntry(90612, "TitanLicense3.store() ILLEGAL INDEX: " + index);
		return false;
	}
	
	/** toString() returns this object as a string. */

	public String toString()	{ return "TitanLicense3 [" + fields[1] + "] "; }
}
