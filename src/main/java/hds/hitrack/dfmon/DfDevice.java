package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;

/**
 * Storage device record whose status bits 4-11 (mask 0x0ff0) select the DF type; that type picks
 * the page-code record class, the report file names and whether a log fetcher exists.
 */
final class DfDevice extends Device {

private static final int	errorCodeBase = 17000 ;

	static final int			df5Type = 0x040,		// device type values in status bits 4-11
								df6Type = 0x090,
								df6hType = 0x0a0,
								df7Type = 0x0b0,
								df8Type = 0x0c0 ;
	static final int			portBFlag = 0x40000,
								portSwapFlag = 0x80000,
								hiddenIpFlag = 0x100000 ;

	static final int			bufferFieldSize = 15,	//  maximum field size for data buffer fields
								initFlags = 0x10 ;		// source flag

	private static String		df5Name,		// use configured names for DF types
								df6Name,
								df6hName,
								df7Name,
								df8Name ;

	private static int[]		typeSuffixes = {		// file suffixes for supported device codes
									0x30,	0x33,	0x3a,	0x3e	} ;
	static final int			dateFieldId = -10 ;
	/**
	 * Record type key passed to DataStore.getNext so iteration only visits DF device records; it
	 * matches the type given to the base constructor.
	 */
	private static char[]		typeKey = { '\u0101' } ;

	// data model
	private LocalAddressEntry	portA, portB ;	// records for portZone configuration records
	private DiskArrayStatusPage	pageCode ;		// data record for page code data dump
	private Date				lastDate ;		// time field updated by inquiry report
	private DFfileFetch			logFetcher ;	// HTTP log file fetcher, DF7 and DF8 only


/**	initialize new DF device record
**/
	DfDevice(String device, String vendor, String sn, String type, String portAname, String portBname) {
		// Fields are not built yet; initComponents must run before any fields[] access.
		super('\u0101') ;

		if (portAname == null || portAname.trim().length() < 1) portAname = "NOT_SET" ;
		portA = new LocalAddressEntry(portAname, 1) ;

		if (portBname != null && portBname.trim().length() > 0)				// optional field
			portB = new LocalAddressEntry(portBname, 1) ;

		// The record address is reserved and the record written under the store lock, so no other
		// writer can take the same slot in between.
		synchronized (DataStore.lock) {
			address = DataStore.findSpace(flags) ;
			initComponents() ;		// initialize empty fields, status is set

			fields[0].setValue(device) ;
			fields[1].setValue(vendor) ;
			fields[3].setValue(sn) ;
			fields[4].setValue("New Entry") ;
			fields[15].setValue("*unknown") ;

			((LongField)fields[12]).setValue(portA.getAddress()) ;
			((LongField)fields[14]).setValue(0) ;			// no page-code yet

			((IntField)fields[6]).setValue(0x1005) ;
			if (type != null && type.length() > 0)
				setDeviceType(type) ;

			// DF7 devices start with the hidden IP flag and bit 0x1000 cleared; setDeviceType must
			// run first so the type bits are already set here.
			if ((getStatusBits() & 0x0ff0) == df7Type)
			    updateStatus(DfDevice.hiddenIpFlag | 0x1000, 0) ;

			if (portB != null) {			// device has port B
				updateStatus(0, portBFlag) ;
				((LongField)fields[13]).setValue(portB.getAddress()) ;
			}

			DataStore.writeRecord(this) ;
		} // sync

		// Runs after the type bits are set, so a DF8 gets its fetcher at creation.
		initLogFetcher() ;

	} // constructor initializes new device record


/**	extract device record from data file
**/
	DfDevice(RandomAccessFile source) throws IOException {
		super('\u0101');							// fields & status initialized later

		// Fields must exist before they are read, and they are read in array order, so the field layout
		// order must match the data file.
		initComponents() ;						// initialites fields AFTER base constructor
		for (int I = 0; I < fields.length; I++)
			fields[I].read(source) ;

		initLogFetcher() ;
		// Bit 0x1000000 is cleared on every record loaded from file.
		updateStatus(0x1000000, 0) ;
	} // constructor fetches field data from data file


/**	set secondary access address on existing device
	@param interface_ address for port B, empty to remove port B
**/
    void setPortB(String interface_) {
		// Null and blank both mean remove port B.
		if (interface_ == null) interface_ = "" ;
		interface_ = interface_.trim() ;
		if (interface_.length() < 1) {
			// The port B flag, not the portB reference, decides whether port B exists; portB may
			// still be unloaded here, hence the null check.
			if ((getStatusBits() & portBFlag) != 0) {
				updateStatus(portBFlag, 0) ;

				if (portB != null) portB.delete() ;
				portB = null ;

				((LongField)fields[13]).setValue(0) ;
				DataStore.writeRecord(this) ;
			}
		}
		else {
			if ((getStatusBits() & portBFlag) != 0) {
				// Assumes portB is loaded whenever the flag is set; a renamed port does not
				// rewrite this record, since only the port entry changes.
				portB.setIpName(interface_) ;
                }
			else {
				updateStatus(0, portBFlag) ;
				portB = new LocalAddressEntry(interface_, 1) ;
				((LongField)fields[13]).setValue(portB.getAddress()) ;
				DataStore.writeRecord(this) ;
			}
		}
	} // setPortB()


/**	initialize data fields for device creation or data recovery
**/
	private void initComponents() {

		super.initFields(initFlags) ;

		// Replaces the base field 15 with an 8-character input field; buildReportLine copies it
		// with width 8.
		fields[15] = new InputField("Inquiry Data", 8) ;

		loadTypeNames() ;
		lastDate = new Date(0) ;

		store = new PollSchedule() ;
    } // initComponents()


/**	get DF type names from config.properties, set defaults if has no entry
**/
	private static void loadTypeNames() {
		// Names load once per process; df5Name being non-null marks all five as loaded.
		if (df5Name == null) {
			df5Name = Config.getStringValueOrDefault("DF500name", "9200") ;
			df6Name = Config.getStringValueOrDefault("DF600name", "9500") ;
			df6hName = Config.getStringValueOrDefault("DF600Hname", "9580") ;
			df7Name = DualControllerRecord.defaultModeName() ;
			df8Name = Df800Record.defaultUnitName() ;
        }
    } // loadTypeNames()


/**	initialize HTTP log fetcher
**/
	private void initLogFetcher() {
		// Only DF8 gets a fetcher here; DF7 gets one in setDeviceType or updateFlags.
		switch (getStatusBits() & 0x0ff0) {
			case df8Type:
				if (logFetcher == null)
					logFetcher = new DFfileFetch(this) ;
				break ;
			case df6Type:
			case df6hType:
			case df5Type:
			default:
				break ;
			} // switch
    } // initLogFetcher()


/**	about to be deleted, cascade to components
**/
	void delete() {
		// Components are deleted before the base record so none are left pointing at a deleted
		// device.
		LogWriter.addEntry(errorCodeBase + 400, "DF Delete") ;
		if (portB != null)
			portB.delete() ;
		if (portA != null)
			portA.delete() ;
		if (pageCode != null)
			pageCode.delete() ;
		super.delete() ;
	} // delete()


/**	clear port component
	@param which portZone to clear
**/
	void clearPort(int which) {
		// Any value other than 1 or 2 still rewrites the record but clears nothing. The chosen
		// port must be loaded or this throws.
		if (which == 1) {
			portA.delete() ;
			portA = null ;
			((LongField)fields[12]).setValue(0) ;
		}
		else {
			if (which == 2) {
				portB.delete() ;
				portB = null ;
				((LongField)fields[13]).setValue(0) ;
		}	}

		DataStore.writeRecord(this) ;
	} // clearPort()


/**	clear page code record
**/
	void clearPageCode() {
		if (pageCode != null)
			pageCode.delete() ;
		pageCode = null ;
		((LongField)fields[14]).setValue(0) ;

		DataStore.writeRecord(this) ;
	} // clearPageCode()


	/**
	 * Output order is fixed: base report part 1, port A as 1, port B as 2, then base part 2.
	 */
	String export() {
		StringBuilder report = new StringBuilder(600) ;
		report.append("<Device type=\"Storage\">\r\n") ;
		report.append(buildReport(1)) ;
		if (portA != null)
			report.append(portA.getHtmlEntry(1)) ;
		if (portB != null)
			report.append(portB.getHtmlEntry(2)) ;
		report.append(buildReport(2)) ;
		return report.toString() ;
	} // export()


/**	return report date for dateFieldId, else the base date
**/
	Date getDate2(int which) {
		if (which == dateFieldId) return lastDate ;
		else return super.getDate2(which) ;
	} // getDate2()



//**************	port label support	***************

/**	return port labels - AB or left as spaces if no controller information
	@return PCC port as two characters ordered A and B or as appropriate
**/
	char[] getPortLabels() {

		char[] result = new char[2] ;
		result[0] = result[1] = ' ' ;

		int	pos = 0,
			sPos = 5 ;

		// DF5 keeps the port selector byte at offset 0x183; all other types use offset 5.
		switch (getStatusBits() & 0x0ff0) {
		case df5Type:
			sPos = 0x183 ;
			break ;
		default: break ;
		}

		DiskArrayStatusPage page = getPageCode() ;
		if (page != null) {
			// Only bit 0 is used, so pos is always 0 or 1 and pos ^ 1 is the other slot.
			pos = page.getPageBody()[sPos] & 1 ;
			result[pos] = page.deviceCode ;

		if (result[pos] == 'A') {
			if (portB != null)
				result[pos ^ 1] = 'B' ;
		}
		else {
			if (portA != null)
				result[pos ^ 1] = 'A' ;
		}	}  // copy pcc label

		return result ;
	} // getPortLabels()


//****************	static support	*******************
/**	static device iterator
**/
	static Device getFirstDevice() {
		return (DfDevice)DataStore.getNext(null, typeKey) ;
	} // getFirstDevice


	Device next() {
		return (DfDevice)DataStore.getNext(this, typeKey) ;
	} // next()


//****************	data access	***********************
/**	get device-code - bits 4-11 of mode
**/
	int getDeviceType() {
		 // Reads the type from field 6 directly instead of the status accessor; both are masked
		 // with 0x0ff0.
		 return (int)fields[6].getMaxLength() & 0x0ff0 ;
	} // getDeviceType()


	/**	get UI name for device
**/
	String getTypeName() {
		switch (getDeviceType()) {
			case 0x040:
				return df5Name ;
			case 0x090:
				return df6Name ;
			case 0x0a0:
				return df6hName ;
			case df7Type:
				return pageCode != null ? ((DualControllerRecord)pageCode).modeName() : DualControllerRecord.defaultModeName() ;
			case df8Type:
				return pageCode != null ? ((Df800Record)pageCode).getUnitName() : Df800Record.defaultUnitName() ;
			default:
				return "unknown" ;
		} // getTypeName()
	} // getTypeName()


/**	get page code record for port label comparison
**/
	DiskArrayStatusPage getPageCode() {
		// Lazily loaded; a zero key in field 14 means no record exists yet, so a new one of the
		// matching type is made and its key stored.
		if (pageCode != null) return pageCode ;

		long key = fields[14].getMaxLength() ;
		if (key == 0) {
			switch (getDeviceType()) {
				case 0x40:
					pageCode = new CompactDeviceRecord() ;
					break ;
				case 0x90:
					pageCode = new LegacyRecord() ;
					break ;
				case 0x0a0:
					pageCode = new DeviceProfile() ;
					break ;
				case df7Type:
					// The new DF7 record gets only the hidden IP flag bit, 0 or 0x100000.
					pageCode = new DualControllerRecord(getStatusBits() & hiddenIpFlag) ;
					break ;
				case df8Type:
					pageCode = new Df800Record() ;
					break ;
				default:
					// Unknown type: pageCode stays null and the caller gets null.
					LogWriter.addEntry(errorCodeBase + 601, "LOGIC ERROR! getPageCode33(): 0x" + NetUtil.toHex(getStatusBits(), 8)) ;
					return null ;
				} // validate
			((LongField)fields[14]).setValue(pageCode.getAddress()) ;
		}
		else
			pageCode = (DiskArrayStatusPage)DataStore.getSpecific(key) ;

		return pageCode ;
	} // getPageCode()


/**	return data from page code of proper length for logging
**/
	byte[] getPageData(int nr) {
		DiskArrayStatusPage pageRec = getPageCode() ;
		if (pageRec == null) return null ;

		// Page 0x33 is the main page body; other page numbers come from sub-records and may be
		// null.
		if (nr == 0x33) {
			return pageRec.getPageBody() ;
		}
		else {
			ByteRecord rec = pageRec.fetchPageCodeRecord(nr) ;
			if (rec == null) return null ;
			return rec.getData() ;
	} }  // getPageData()


/**
	@param which controller port: one, two or -1 for default
	@return LocalAddressEntry for NAS access port
**/
	LocalAddressEntry getAddress(int which) {
		// With -1 the default is port 2, or port 1 when portSwapFlag is set; any other invalid
		// value gets the reverse default.
		if (which == -1) {
			if ((getStatusBits() & portSwapFlag) != 0)
				which = 1 ;	// portSwapFlag inverts default
			else
				which = 2 ;
		}
		else {
			if (which != 1 && which != 2) {
				if ((getStatusBits() & portSwapFlag) != 0)
					which = 2 ;		// overwrite potential error
				else
					which = 1 ;
			}
		}

		if (which == 1) {
			if (portA == null)
				portA = (LocalAddressEntry)DataStore.getSpecific(fields[12].getMaxLength()) ;
			return portA ;
		}
		else {
			if (portB == null)
				portB = (LocalAddressEntry)DataStore.getSpecific(fields[13].getMaxLength()) ;
			return portB ;
	} }  // getAddress()


/**	return number of ports supported by this device - 1 or 2
**/
	int getPortCount() {
		// The count comes from portSwapFlag alone, not from whether portB exists.
		return (getStatusBits() & portSwapFlag) != 0 ? 2 : 1 ;
	} // getPortCount()


//*****************	base class overrides	*********************
/**	overrides base support, manages complete device report
	@param      transferType transfer type written to each report line
**/
	void produceReport(char transferType) {
		if (!validateForReport()) return ;

		int cmdType ;
		String reportName ;
		ReportFile reportFile ;
		boolean reportOK = false ;

		// Hold is started once and stopped on both exits; a new early return must also call
		// stopHold.
		CallHomeAgent.startHold() ;

		for (int I = 0; I < typeSuffixes.length; I++) {
			cmdType = typeSuffixes[I] ;
			reportOK = false ;

			// DF5 writes three reports (suffixes 30, 33, 3a); the other types write all four.
			if (cmdType == 0x3e && (getStatusBits() & 0x0ff0) == df5Type)		// DF-5 does not support 3e
				continue ;

			Object reportData = null ;
			switch (getStatusBits() & 0x0ff0) {		// filename by dbType
			case df5Type:
				reportName = "htdf5p" ;
				break ;
			case df6Type:
				reportName = "htdf6p" ;
				break ;
			case 0x0a0:
				reportName = "htdf6hp" ;
				break ;
			case 0x0b0:
				reportName = (getStatusBits() & hiddenIpFlag) == 0 ? "htdf7p" : "htdf7hp" ;
				break ;
			case 0x0c0:
				reportName = ((Df800Record)getPageCode()).getModelTag() ;
				break ;
			default:
				LogWriter.addEntry(errorCodeBase + 502, "Invalid Device Type: 0x" + NetUtil.toHex(getStatusBits() & 0x0ff0, 8)) ;
				CallHomeAgent.stopHold() ;
				return ;
			}
			// Example: a DF6 with suffix 0x33 gives the file name "htdf6p33".
			reportName += NetUtil.toHex(cmdType, 2) ;

			reportFile = new ReportFile(this, reportName, transferType) ;
 	// Reset before each line; buildReportLine sets it to the offset just past field 15, and that
 	// offset becomes the transfer offset.
 	previousState = -1 ;

 	try {
	byte[] pageData = getPageData(cmdType) ;
	if (pageData != null) {
	reportFile.appendBytes(buildReportLine(pageData, transferType)) ;
	reportOK = true ;
	}
}
 	catch (IOException e) {
	LogWriter.addEntry(errorCodeBase + 603, "FAILED TO WRITE REPORT [" + reportFile + "]: " + e) ;
}

			reportFile.setTransferOffset(previousState) ;
			reportFile.closeReport(reportOK) ;
		} // for report formats

		CallHomeAgent.stopHold() ;
	} // produceReport()



/**	copy device runtime configuration to components
**/
	void loadComponents() {
		if (portA == null)
			portA = (LocalAddressEntry)DataStore.getSpecific(fields[12].getMaxLength()) ;

		if (portB == null)
			portB = (LocalAddressEntry)DataStore.getSpecific(fields[13].getMaxLength()) ;

		if (pageCode == null)
			pageCode = (DiskArrayStatusPage)DataStore.getSpecific(fields[14].getMaxLength()) ;
	} // loadComponents()


/**	write back to data file after post-report device model update, including components
**/
    void refresh() {
		if (pageCode != null)
			DataStore.writeRecord(pageCode) ;

		// Assumes portA is loaded; it is written without a null check.
		DataStore.writeRecord(portA) ;
		if (portB != null)
			DataStore.writeRecord(portB) ;

		DataStore.writeRecord(this) ;
	} // refresh()


//*****************	data model internal support	***************

	/**	writes inquiry buffer to DF report buffer
	@return written report line
	**/
	private byte[] buildReportLine(byte[] data, char transferType) {
		int reportLength,
		idx,
		xx ;

		boolean oldFormat ;

		// set pointers based on report type
		oldFormat = false ;
		// Only DF5 can use the old format, decided by the first data byte or a 464-byte body.
		if ((getStatusBits() & 0x0ff0) == df5Type) {
			switch (data[0]) {		// test first byte for common output
			case 0x30:
			case 0x3a:
				break ;
			case 0x33:
				oldFormat = true ;
				break ;
			default:
				if (data.length == 464) oldFormat = true ;
				break ;
			}
	}

		int infoLength = oldFormat ? 23 : 22 ; 

		// Example: new format with 100 data bytes gives 22 + 100 + 60 + 97 = 279 bytes.
		reportLength = infoLength + data.length + 60;	// fixed part of line
		boolean hideIPaddresses = "yes".equalsIgnoreCase(Config.getStringValueOrDefault
											("HideIPaddresses", "no")) ;
		if (!oldFormat)
			reportLength += 97 ;	// enhanced prefix

		byte[] newReport = new byte[reportLength] ;
		// Space fill leaves unwritten gaps, such as the nine blanks, as spaces.
		Arrays.fill(newReport, (byte)' ') ;

		NetUtil.copyStringPadded
						(NetUtil.formatDate(new Date(), NetUtil.shortStamp), newReport, 0, 12) ;
		copyField(3, newReport, 12, 7) ;

		// The last header byte is the port letter: 'B' when portSwapFlag is set, else 'A'.
		newReport[infoLength - 1] = (getStatusBits() & portSwapFlag) != 0 ? (byte)'B' : (byte)'A' ;

		for (xx = 0; xx < data.length; xx++)		// copy response data - no re-size
			newReport[infoLength + xx] = data[xx] ;

		// common packet suffix fields
		idx = copyField(2, newReport, infoLength + data.length, oldFormat ? 5 : 8) ;
		newReport[idx++] = (byte)transferType ;
		// Bits 28-29 of the status force a lower-case transport flag; when both are zero the
		// upper-case flag comes from the gateway field.
		switch (getStatusBits() & 0x30000000) {
		case 0x10000000:
			xx = 100 ;			// d
			break ;
		case 0x20000000:
			xx = 108 ;			// l
			break ;
		case 0x30000000:
			xx = 101 ;			// e
			break ;
		default:
			String gwStatus = getField(-8) ;
			if (gwStatus.equalsIgnoreCase("yes")) xx = 69 ;	// E
			else if (gwStatus.equalsIgnoreCase("local")) xx = 76 ;	// L
			else xx = 68 ;		// D
			break ;
		} // transport flags

		newReport[idx++] = (byte)xx ;
		idx += 9 ;	// (nine) blanks

		idx = copyField(0, newReport, idx, 16) ;
		idx = copyField(1, newReport, idx, 16) ;
		if (oldFormat) ;	// no remote address
		else if (hideIPaddresses) {	// replace device addresses
			String ipedit = Config.getStringValueOrDefault("HiddenIPtext", "(hidden)") ;
			idx = NetUtil.copyStringPadded(ipedit, newReport,
				NetUtil.copyStringPadded(ipedit, newReport, idx, 40), 40) ;
    }
		else
			idx = copyPortField(2, newReport, copyPortField(1, newReport, idx)) ;	// ports

		idx = copyField(15, newReport, idx, 8) ;
    previousState = idx ;

newReport[idx++] = 0x46 ;
		if ((getStatusBits() & 0x0f) == 2)
			newReport[idx] = newReport[infoLength - 1] ;
		++idx ;

		if (!oldFormat) {
			idx = NetUtil.copyStringPadded
							(NetUtil.formatDate(getDate2(8), NetUtil.compactStamp), newReport, idx, 14) ;
		}

		newReport[idx++] = (byte)13 ;
		newReport[idx] = (byte)10 ;

		return newReport ;
	} // buildReportLine()


	/**	writes fields and advances target pointer
**/
	private int copyField(int index, byte[] target, int idx, int len) {
		NetUtil.copyStringPadded(fields[index].toString(), target, idx, len) ;
		return idx + len ;
	} // copyField()


/**	@param index of LocalAddressEntry component in use
	@param target array for content
	@param idx position in target
**/
	private int copyPortField(int index, byte[] target, int idx) {

		LocalAddressEntry portZoneRec = getAddress(index) ;
		if (portZoneRec != null)
			NetUtil.copyStringPadded(portZoneRec.getIpName(), target, idx, 40) ;

		// Always advances 40, so a missing port leaves 40 spaces.
		return idx + 40 ;
	} // copyPortField()




//********* HTML/UI support - derived ********************'
/**	format HTML control settings for edit display
**/

	protected String sendHTML(String prefix) {

		StringBuilder output = new StringBuilder(1000) ;
		output.append(prefix + ".setType(\"" + MODEL_CODES[1] + "\");\r\n") ;

		LocalAddressEntry portZoneRec = getAddress(1) ;
		// Assumes port 1 exists; a null entry would throw here.
		output.append(prefix + FIELD_TAGS[5] + "=\"" + NetUtil.escapeString(portZoneRec.getIpName()) + "\";\r\n") ;
		output.append(prefix + FIELD_TAGS[6] + "=\"" + NetUtil.escapeString(portZoneRec.getInterfaceName()) + "\";\r\n") ;

		portZoneRec = getAddress(2) ;		// null if not present
		if (portZoneRec != null) {
			output.append(prefix + FIELD_TAGS[7] + "=\"" + NetUtil.escapeString(portZoneRec.getIpName()) + "\";\r\n") ;
			output.append(prefix + FIELD_TAGS[8] + "=\"" + NetUtil.escapeString(portZoneRec.getInterfaceName()) + "\";\r\n") ;
		}
		return output.toString() ;
	} //sendHTML()


/**	set custom edit fields
**/
	void setDate2(int which) {

		if (which == dateFieldId)
			lastDate = new Date() ;
		else
			super.setDate2(which) ;
	} // setDate2()


	void setDate3(int which, Date value) {
		if (which == dateFieldId)
			lastDate = value ;
	} // setDate3()


/**	replace page-code record
@param newPage
**/
	void setPageCode(DiskArrayStatusPage newPage) {
		// Null and the current record are ignored; the old record is deleted only when a different
		// one replaces it.
		if (newPage == null) return ;
		if (newPage == pageCode) return ;
		if (pageCode != null)
			pageCode.delete() ;

		pageCode = newPage ;
		((LongField)fields[14]).setValue(pageCode.getAddress()) ;
	} // setPageCode()


/**	implement options when changing device type
**/
	void setDeviceType(String newType) {	// same handling as base but for local fields

		String upperType = newType.toUpperCase() ;
		int newData = 0x0000 ;

		// Model prefixes are tried first, and "DF600H" before "DF600" since both share that
		// prefix; the configured names are tried only afterwards.
		if (upperType.startsWith("DF800"))
			newData = df8Type ;
		else if (upperType.startsWith("DF700"))
			newData = df7Type ;
		else if (upperType.startsWith("DF600H"))
			newData = df6hType ;
		else if (upperType.startsWith("DF600"))
			newData = df6Type ;
		else if (upperType.startsWith("DF500"))
			newData = df5Type ;
		else if (newType.equalsIgnoreCase("df"))				// generic DF
			newData = 0x0000 ;
		else if (newType.equalsIgnoreCase(df8Name))
			newData = df8Type ;
		else if (newType.equalsIgnoreCase(df7Name))
			newData = df7Type ;
		else if (newType.equalsIgnoreCase(df6hName))
			newData = df6hType ;
		else if (newType.equalsIgnoreCase(df6Name))
			newData = df6Type ;
		else if (newType.equalsIgnoreCase(df5Name))
			newData = df5Type ;

		if (Config.hasFlag(8))
			LogWriter.addEntry(errorCodeBase + 104, "New Type " + newType + ", 0x" + NetUtil.toHex(newData, 8) + ", replaces 0x" + NetUtil.toHex(getDeviceType(), 8)) ;

		switch (newData){		// replace the page-code record, set default name
case df5Type:
			// The record is replaced only when the type really changes and one already exists;
			// otherwise getPageCode makes it lazily.
			if ((getDeviceType() != df5Type) && pageCode != null) {			// changed type
				setPageCode(new CompactDeviceRecord()) ;
				DataStore.writeRecord(this) ;
				}
			break ;
case df6Type:
    	if ((getDeviceType() != df6Type) && pageCode != null) {	// changed type
				setPageCode(new LegacyRecord()) ;
    		DataStore.writeRecord(this) ;
				}
			break ;
		case 0x0a0:
			if (getDeviceType() != 0x0a0 && pageCode != null) {			// changed type
				setPageCode(new DeviceProfile()) ;
				DataStore.writeRecord(this) ;
				}
			break ;
		case df7Type:
			if (getDeviceType() != df7Type && pageCode != null) {			// changed type
				setPageCode(new DualControllerRecord()) ;
				DataStore.writeRecord(this) ;
				}

			if (logFetcher == null)
				logFetcher = new DFfileFetch(this) ;
			break ;
		case df8Type:
			if (getDeviceType() != df8Type && pageCode != null) {
				setPageCode(new Df800Record()) ;
				DataStore.writeRecord(this) ;
        }

			if (logFetcher == null)
				logFetcher = new DFfileFetch(this) ;
			break ;
default:
			if (!newType.equalsIgnoreCase("df"))
				LogWriter.addEntry(errorCodeBase + 604, "TYPE UNKNOWN: " + newType) ;
} // replace

		// Runs last, so the checks above still see the old type.
		updateStatus(0xff0, newData) ;	// sets dbType flags
	} // setDeviceType()

	
	String getLogHtml() {
		if (logFetcher == null)
			return "<p>No Log Files Available.</p>" ;
		else
			return logFetcher.htmlTable() ;
	} // getLogHtml()



//***************	program support and testing	*************
	void showStorage2() {
		LogWriter.addEntry(errorCodeBase + 210, "") ;
		LogWriter.addEntry(errorCodeBase + 211, describe() + " Device DF: " + toString()) ;
		getAddress(1) ;
		getAddress(2) ;
		getPageCode() ;

		if (portA != null) portA.logEvent("Port A") ;
		if (portB != null) portB.logEvent("Port B") ;

		if (pageCode != null) pageCode.logDetails("PageCode 33") ;
		else LogWriter.addEntry(errorCodeBase + 212, "  No PageCode 33") ;
	} // showStorage2()


/**	start thread to retrieve device logs
**/
	void fetchLog(String path) {
		// Assumes a fetcher exists, which is only true for DF7 and DF8.
		logFetcher.startFetch(path) ;
	} // fetchLog()


/**	implement extended status flag updated methods
**/
	void updateFlags() {
		 if ((getStatusBits() & 0x0ff0) == df7Type) {
			if (logFetcher == null)
				logFetcher = new DFfileFetch(this) ;
			logFetcher.setCollection() ;
		}

		// Each call toggles portSwapFlag, but the flag is set only when port B exists.
		if ((getStatusBits() & portSwapFlag) != 0)
			updateStatus(portSwapFlag, 0) ;
		else if (portB != null)
			updateStatus(0, portSwapFlag) ;
	} // updateFlags()


/**	return common name for DF log file
**/
	static String describeType(String logFile) {
		loadTypeNames() ;		// might not have been run
		// The last two characters are the page suffix; the log name must be at least 2 characters,
		// and the NAS forms need 13.
		String tailInfo = " PC " + logFile.substring(logFile.length() - 2, logFile.length()) ;

		if (logFile.startsWith("htdf8")) {
			return df8Name + tailInfo ;
		}
		else if (logFile.startsWith("htdf7p"))
			return df7Name + tailInfo ;
		else if (logFile.startsWith("htdf7hp"))
			return df7Name + tailInfo ;
		else if (logFile.startsWith("htdf6hp"))
			return df6hName + tailInfo ;
		else if (logFile.startsWith("htdf6p"))
			return df6Name + tailInfo ;
		else if (logFile.startsWith("htdf5p"))
			return df5Name + tailInfo ;
		else if (logFile.startsWith("dfst"))
			return "Simple Trace" ;
		else if (logFile.startsWith("dfn"))
			return "DF NAS Log Normal " + logFile.substring(9, 13) ;
		else if (logFile.startsWith("dfd"))
			return "DF NAS Log Detail " + logFile.substring(9, 13) ;
		else
			return "Unknown" + tailInfo ;
		} // describeType()

} // DfDevice
