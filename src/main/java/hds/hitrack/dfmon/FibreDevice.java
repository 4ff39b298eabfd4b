package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;
import java.util.StringTokenizer;

// Fibre Device Record
//
final class FibreDevice extends Device {
  /**
   * Log codes are EVENT_BASE plus an offset, for example 41100 for a delete and 41603 for a failed
   * system data creation.
   */
  private static final int EVENT_BASE = 41000;

  // low nibble >> is status
  static final int TYPE_BROCADE = 0x0010;
  /**
   * Type values live in status bits 0x0ff0. getSystemData, detectType, sendHTML and
   * DeviceHandler.SNMP_TYPES all switch on that mask.
   */
  static final int TYPE_BROCADE_GENERIC = 0x0110;
  static final int TYPE_CISCO = 0x0020;
  static final int TYPE_INRANGE = 0x0030;
  static final int TYPE_QLOGIC = 0x0130;
  
  static final int TYPE_MCDATA_EF6000 = 0x0040;
  static final int TYPE_MCDATA_I10K = 0x0140;
  static final int TYPE_MCDATA_IPS = 0x0240;
  static final int TYPE_MCDATA = 0x0340;
  
  static final int TYPE_NETAPP = 0x0050;

  static final int TYPE_ADIC_I500 = 0x0060;
  static final int TYPE_ADIC_I2000 = 0x0160;

  static final int TYPE_HCAP = 0x0070;
  static final int TYPE_HITACHI_DDS = 0x0170;
  static final int TYPE_HITACHI_NAS = 0x0080;
  static final int TYPE_MIB_WALK = 0x0090;

  /**
   * These flags sit at bit 16 and above, clear of the type bits and the communication nibble.
   */
  static final int STATUS_DISCOVERED = 0x00010000;   // has been discovered
  static final int STATUS_PROVISIONAL = 0x00020000;  // initial status
  static final int STATUS_TYPE_MISMATCH = 0x00040000;
  static final int STATUS_SPARE = 0x00080000;        // not used

  private static final String HEADER_TAG = "HTKA";
  static final int INDEX_SECURITY_ID = 15;
  static final int INDEX_TELNET_ID = 16;
  static final int FIELD_COUNT = 17;

  static final int NO_VALUE = -101;

  /**
   * Read from the configuration on the first detectType call and never reread in this class.
   */
  private static String brocadeInrangeTest = null;

  // instance attributes
  private LocalAddressEntry portA;
  private LocalAddressEntry portB;
  private SnmpDeviceBase systemData; // system data record
  private int errorCount;
  private int warningCount;
  private String message;
  private boolean mibWalkMode;
  /**
   * Iteration uses this code, so it must match the code passed to super.
   */
  private static char[] TYPE_CODE = {'\u0102'};

  // ctor with details from GUI
  //
  FibreDevice(String name, String location, String serial, String id,
      String against1, String against2, String telnetId) {

    // Must equal TYPE_CODE, or getFirstDevice and getNext will not find this record.
    super('\u0102');

    // populate status and type tables
    CodeTable.register(7, TYPE_BROCADE, "Brocade");
    // The first argument matches the MODEL_CODES index used by sendHTML's tab numbers and
    // DeviceHandler.SNMP_TYPES. Keep the three in step when adding a type.
    CodeTable.register(7, TYPE_BROCADE_GENERIC, "Brocade (Generic)");
    CodeTable.register(8, TYPE_CISCO, "Cisco");
    CodeTable.register(9, TYPE_INRANGE, "Inrange");
    CodeTable.register(12, TYPE_QLOGIC, "Qlogic");
    CodeTable.register(10, TYPE_MCDATA, "McData");
    CodeTable.register(10, TYPE_MCDATA_EF6000, "McData (EF6000)");
    CodeTable.register(10, TYPE_MCDATA_I10K, "McData (i10k)");
    CodeTable.register(10, TYPE_MCDATA_IPS, "McData (IPS)");
    CodeTable.register(11, TYPE_NETAPP, "NetApp");
    CodeTable.register(6, TYPE_ADIC_I500, "Adic i500");
    CodeTable.register(6, TYPE_ADIC_I2000, "Adic i2000");
    CodeTable.register(2, TYPE_HCAP, "HCAP (Archivas)");
    CodeTable.register(5, TYPE_HITACHI_DDS, "Hitachi Data Discovery Suite");
    CodeTable.register(4, TYPE_HITACHI_NAS, "Hitachi High Performance NAS Platform");
    CodeTable.register(13, TYPE_MIB_WALK, "MIB Walk");

    // set up all fields per the basic summary
    initDefaults();

    // add linked AddressEntry structs
    portA = new LocalAddressEntry(against1, 2);
    // A blank second address leaves Port B unset, and its link field is written as 0.
    if (against2.trim().length() > 0) {
      portB = new LocalAddressEntry(against2, 2);
    }
    else {
      portB = null;
    }

    // add this entry to the data store
    synchronized (DataStore.lock) {
      // Space is found and the record written under one lock, so another record cannot take the
      // address in between.
      address = DataStore.findSpace(flags);

      // assign the current values
      fields[0].setValue(name);
      fields[1].setValue(location);
      fields[2].setValue(serial);
      fields[3].setValue(id);
      // DeviceHandler passes the form's securityId as telnetId, so it lands in INDEX_SECURITY_ID.
      fields[INDEX_SECURITY_ID].setValue(telnetId);
      fields[4].setValue("New Entry");

      // add links
      ((LongField)fields[12]).setValue(portA.getAddress());
      ((LongField)fields[14]).setValue(0);
      ((LongField)fields[13]).setValue(portB == null? 0 : portB.getAddress());

      // set the initial status
      int newStatus = 0x2005;
      ((IntField)fields[6]).setValue(newStatus);

      // write this entry
      DataStore.writeRecord(this);
    }
  }

  // ctor for existing records
  //
  FibreDevice(RandomAccessFile file) throws IOException {
    super('\u0102');

    // populate status and type tables
    CodeTable.register(7, TYPE_BROCADE, "Brocade");
    CodeTable.register(7, TYPE_BROCADE_GENERIC, "Brocade (Generic)");
    CodeTable.register(8, TYPE_CISCO, "Cisco");
    CodeTable.register(9, TYPE_INRANGE, "Inrange");
    CodeTable.register(12, TYPE_QLOGIC, "Qlogic");
    CodeTable.register(10, TYPE_MCDATA, "McData");
    CodeTable.register(10, TYPE_MCDATA_EF6000, "McData (EF6000)");
    CodeTable.register(10, TYPE_MCDATA_I10K, "McData (i10k)");
    CodeTable.register(10, TYPE_MCDATA_IPS, "McData (IPS)");
    CodeTable.register(11, TYPE_NETAPP, "NetApp");
    CodeTable.register(6, TYPE_ADIC_I500, "Adic i500");
    CodeTable.register(6, TYPE_ADIC_I2000, "Adic i2000");
    CodeTable.register(2, TYPE_HCAP, "HCAP (Archivas)");
    CodeTable.register(5, TYPE_HITACHI_DDS, "Hitachi Data Discovery Suite");
    CodeTable.register(4, TYPE_HITACHI_NAS, "Hitachi High Performance NAS Platform");
    CodeTable.register(13, TYPE_MIB_WALK, "MIB Walk");

    // if new, restore field definitions
    initDefaults();
    // A null file returns blank defaults, with no status update and no store write.
    if (file == null) {
      return;
    }

    // read the standard requested from data store
    for (int i = 0; i < fields.length; i++) {
      // Fields are read in array order, which must match the order in which they were written.
      fields[i].read(file);
    }

    // set base level if missing
    updateStatus(0x01000000, 0);
  }

  // initialize common parts of field structure
  //
  private void initDefaults() {

    // set up all fields per the basic summary
    super.initFields(FIELD_COUNT);
    fields[INDEX_SECURITY_ID] = new InputField("Security ID.", 20);
    fields[INDEX_TELNET_ID] = new InputField("Telnet ID.", 20);

    // Only getMibWalkStart turns walk mode on.
    mibWalkMode = false;

    // create the associated PollSchedule
    store = new PollSchedule();
  }

  // replace secondary address or remove
  //
  void setPortB(String value) {
    if (value == null) {
      value = "";
    }
    value = value.trim();

    // Null and all-blank input both remove Port B and clear the link to 0 before the record is
    // rewritten.
    if (value.length() < 1) { // no value supplied
      if (portB != null) {
        portB.delete();
      }
      portB = null;
      ((LongField)fields[13]).setValue(0);
      DataStore.writeRecord(this);
    }
    else if (portB != null) { // change existing
      // An existing entry is updated in place, so the link field and this record need not be
      // rewritten.
      portB.setIpName(value);
    }
    else { // new secondary address needed
      portB = new LocalAddressEntry(value, 1);
      ((LongField)fields[13]).setValue(portB.getAddress());
      DataStore.writeRecord(this);
    }
  }

  // remove this from data store
  public void delete() {
    LogWriter.addEntry(EVENT_BASE + 100, "FibreDevice Delete: " + toString());

    // delete linked records
    if (portA != null) {
      portA.delete();
    }

    if (systemData != null) {
      systemData.delete();
    }

    // delete self
    super.delete();
  }

  // load the appropriate sysData subclass into memory
  //
  SnmpDeviceBase getSystemData() {

    // see if there is an existing record to load
    if (systemData == null) {
      // get address of proper record based on type bits
      long sysAddress = fields[14].getMaxLength();

      // create sysData record if none exists
      if (sysAddress == 0) {

        // check for unknown
        if ((getStatusBits() & STATUS_PROVISIONAL) != 0) {
          // A provisional device gets no system data until detectType clears the flag and sets its
          // type.
          return null;
        }

        // Only bits 0xff0 pick the subclass; TYPE_ADIC_I2000, TYPE_MCDATA and TYPE_MIB_WALK have
        // no case and fall to the logged failure.
        switch (getStatusBits() & 0xff0) {
          case 0:
            return null;
          case TYPE_BROCADE:
            systemData = new BrocadeSys();
            break;
          case TYPE_BROCADE_GENERIC:
            systemData = new FcConnUnit();
            break;
          case TYPE_CISCO:
            systemData = new CiscoSys();
            break;
          case TYPE_INRANGE:
            systemData = new FcConnUnit();
            break;
          case TYPE_QLOGIC:
            systemData = new FcConnUnit();
            break;
          case TYPE_MCDATA_EF6000:
            systemData = new Ef6000Sys();
            break;
          case TYPE_MCDATA_I10K:
            systemData = new McdEosSys();
            break;
          case TYPE_MCDATA_IPS:
            systemData = new McdNishanSys();
            break;
          case TYPE_NETAPP:
            systemData = new NetAppDevice();
            break;
          case TYPE_ADIC_I500:
            systemData = new AdicSys();
            break;
          case TYPE_HCAP:
            systemData = new ArchivasSys();
            break;
          case TYPE_HITACHI_NAS:
            systemData = new TitanSys();
            break;
          case TYPE_HITACHI_DDS:
            systemData = new HddsEs1Sys();
            break;
          default:
            LogWriter.addEntry(EVENT_BASE + 603, "FAILED TO CREATE SYSTEMDATA: "
                + "0x" + NetUtil.toHex(getStatusBits(), 8));
            return null;
        }
        ((LongField)fields[14]).setValue(systemData.getAddress());
        // The new record's address is linked in field 14 and this record is rewritten, so later
        // loads find it instead of creating another.
        DataStore.writeRecord(this);
      }
      else { // load existing record
        systemData = (SnmpDeviceBase)DataStore.getSpecific(sysAddress);
      }
    }
    
    // return an instance of SnmpDeviceBase
    return systemData;
  }

  // return the first device in the data store
  //
  static Device getFirstDevice() {
    return (FibreDevice)DataStore.getNext(null, TYPE_CODE);
  }

  // return the next record after the current one
  //
  Device getNext() {
    return (FibreDevice)DataStore.getNext(this, TYPE_CODE);
  }

  // return one of the AddressEntry structs linked to this Device.
  //
  LocalAddressEntry getAddress(int index) {
    // Any index other than 2 is treated as 1, so only 2 selects Port B, which may return null.
    if (index < 1 || index > 2) {
      index = 1;
    }
    if (index == 1) {
      if (portA == null) {
        // Port A is linked in field 12, Port B in field 13 and the system data in field 14. Each
        // is loaded once and then cached.
        portA = (LocalAddressEntry)DataStore.getSpecific(fields[12].getMaxLength());
      }
      return portA;
    }
    if (portB == null) {
      portB = (LocalAddressEntry)DataStore.getSpecific(fields[13].getMaxLength());
    }
    return portB;
  }

  // return the MIB walk start OID if the name field requests a MIB walk
  //
  String getMibWalkStart() {
    // Setting the name to "mibwalk" turns on walk mode and renames the device, so this only
    // happens on the first call.
    if (fields[0].toString().equalsIgnoreCase("mibwalk")) {
      fields[0].setValue("MIB WALKER");
      mibWalkMode = true;
      boolean nAsLongIsAcceptable = true;
      StringTokenizer stok = new StringTokenizer(fields[1].toString(), ".");
      // The location field is used as the start OID only if every dot-separated part parses as an
      // int; otherwise the default is used.
      while (stok.hasMoreTokens()) {
        try {
          Integer.parseInt(stok.nextToken());
        }
        catch (NumberFormatException e) {
          nAsLongIsAcceptable = false;
          break;
        }
      }
      // An empty location has no tokens, so it passes the check and is returned as the start OID.
      if (nAsLongIsAcceptable) {
        return fields[1].toString();
      }
      else { // bad oid
        LogWriter.addEntry(EVENT_BASE + 105,
            "Start Location: " + fields[1] + " illegal");
        return "1.3.6.1.2.1.1.2";
      }
    }
    else {
      return "1.3.6.1.2.1.1.2";
    }
  }

  // process SNMP response to detect device type.
  // indicates whether test succeeded or failed.
  //
  boolean detectType(String sysObjectId) {
    int newType = 0;

    // get user preference for brocade +inrange detection
    if (brocadeInrangeTest == null) {
      brocadeInrangeTest =
          Config.getStringValueOrDefault("BrocadeInrangeTest", "no");
    }

    // map the sysObjectID prefix to a device type
    if (sysObjectId.startsWith("1.3.6.1.4.1.3764.1.10")) {
      // The .1.10 prefix is tested before .1.1, which would also match it. The same ordering puts
      // 289.2.2.1.2.2 ahead of 289.
      newType = TYPE_ADIC_I500;
    }
    else if (sysObjectId.startsWith("1.3.6.1.4.1.3764.1.1")) {
      newType = TYPE_ADIC_I2000;
    }
    else if (sysObjectId.startsWith("1.3.6.1.4.1.8072")) {
      // The same prefix matches both Hitachi types, so a device already defined as DDS keeps that
      // type and any other becomes HCAP.
      if ((getStatusBits() & 0xff0) == TYPE_HITACHI_DDS) {
        newType = TYPE_HITACHI_DDS;
      }
      else {
        newType = TYPE_HCAP;
      }
    }
    else if (sysObjectId.startsWith("1.3.6.1.4.1.19312")) {
      newType = TYPE_HCAP;
    }
    else if (sysObjectId.startsWith("1.3.6.1.4.1.1588")) {
      // detected as Inrange if the user asked for it, else as Brocade
      if ("yes".equalsIgnoreCase(brocadeInrangeTest)) {
        newType = TYPE_INRANGE;
      }
      else {
        newType = TYPE_BROCADE;
      }
    }
    else if (sysObjectId.equals("1.3.6.1.4.1.9.12.3.1.3.514")) {
      // The exact Inrange OID is tested before the Cisco "9." prefix, which also covers it.
      newType = TYPE_INRANGE;
    }
    else if (sysObjectId.startsWith("1.3.6.1.4.1.9.")) {
      newType = TYPE_CISCO;
    }
    else if (sysObjectId.startsWith("1.3.6.1.4.1.824")) {
      newType = TYPE_INRANGE;
    }
    else if (sysObjectId.startsWith("1.3.6.1.4.1.289.2.2.1.2.2")) {
      newType = TYPE_MCDATA_I10K;
    }
    else if (sysObjectId.startsWith("1.3.6.1.4.1.289")) {
      newType = TYPE_MCDATA_EF6000;
    }
    else if (sysObjectId.startsWith("1.3.6.1.4.1.4369")) {
      newType = TYPE_MCDATA_IPS;
    }
    else if (sysObjectId.startsWith("1.3.6.1.4.1.11096")) {
      newType = TYPE_HITACHI_NAS;
    }
    else if (sysObjectId.startsWith("1.3.6.1.4.1.789")) {
      newType = TYPE_NETAPP;
    }
    else if (sysObjectId.startsWith("1.3.6.1.4.1.1663")) {
      newType = TYPE_QLOGIC;
    }

    // store the previous type
    int prevType = getStatusBits() & 0xff0;

    // compare the detected type with the defined one
    boolean result = false;
    // An unrecognized OID leaves newType at 0, which matches no defined type and so fails.
    switch (newType) {
      // McData variants also match a generic McData definition
      case FibreDevice.TYPE_MCDATA_EF6000:
      case FibreDevice.TYPE_MCDATA_I10K:
      case FibreDevice.TYPE_MCDATA_IPS:
        // A generic McData definition accepts any McData variant. For prevType 0x0340 and a
        // detected 0x0140 the match succeeds, and the type bits then become 0x0140.
        if (prevType == newType || prevType == FibreDevice.TYPE_MCDATA) {
          result = true;
        }
        break;

      // normal case
      default:
        if (prevType == newType) {
          result = true;
        }
    }

    // log the event
    LogWriter.addEntry(EVENT_BASE + 106, "Device defined as "
        + CodeTable.lookupLabel(prevType)
        + ", detected as "
        + CodeTable.lookupLabel(newType)
        + ", Matched? "
        + result);
    // When the type does not match, the status is left unchanged and the user is told the device
    // cannot be monitored.
    if (!result) {
      String actualDevice = CodeTable.lookupLabel(newType);
      LogWriter.addEntry(EVENT_BASE + 100, "Failed to Determine Type: "
          + sysObjectId);
      StringBuilder detail = new StringBuilder();
      detail.append("<p>This device has been defined as a "
          + CodeTable.lookupLabel(prevType));
      detail.append(", but is responding as a " + actualDevice);
      detail.append(".<br>The device cannot be monitored.");
      if (!actualDevice.equalsIgnoreCase("unknown")) {
        detail.append("<br>To correct this, modify the device entry");
        detail.append(" so the type indicates " + actualDevice);
        detail.append(", and set the Enabled checkbox.");
      }
      detail.append("</p>");
      notifyNotMonitored("Type Not Matched", detail.toString());
      // Nothing is written on a mismatch, so the provisional flag and old type bits stay as they
      // were.
      return false;
    }

    // update the device type status
    updateStatus(STATUS_PROVISIONAL, 0);
    // The provisional flag is cleared and the type set before the single write below.
    updateStatus(0xff0, newType);
    DataStore.writeRecord(this);
    return true;
  }

  // export this device as an XML element
  //
  String export() {
    StringBuilder buffer = new StringBuilder(600);

    buffer.append("<Device type=\"GenericSwitch\">\r\n");
    buffer.append(buildReport(1));
    buffer.append(NetUtil.buildXmlElement("Serial", getField(2)) + "\r\n");

    // Only ports already in memory are exported. getAddress is not called, so a port that was
    // never loaded is left out.
    if (portA != null) {
      buffer.append(portA.getHtmlEntry(1));
    }
    if (portB != null) {
      buffer.append(portB.getHtmlEntry(2));
    }

    buffer.append(NetUtil.buildXmlElement("SnmpId", getField(15)) + "\r\n");
    buffer.append(buildReport(2));

    return buffer.toString();
  }

  // produce a record containing data for this device
  //
  void produceReport(char reportType) {
    // skip if null pointers (incomplete devices)
    if (systemData == null) {
      // Unlike getSystemData, this only loads an existing link and never creates a record.
      long sysAddress = fields[14].getMaxLength();
      if (sysAddress != 0) {
        systemData = (SnmpDeviceBase)DataStore.getSpecific(sysAddress);
      }
    }
    if (systemData == null) {
      LogWriter.addEntry(EVENT_BASE + 104, "No System Data available for report");
      return;
    }
    
    // check for minimum population
    if (!validateForReport()) {
      return;
    }

    // accept visit from appropriate SnmpDeviceBase subclass
    systemData.accepts(this, reportType);
  }

  // reload linked sub-objects from the data store
  //
  void reload() {
    if (portA == null) {
      portA = (LocalAddressEntry)DataStore.getSpecific(fields[12].getMaxLength());
    }
    if (systemData == null) {
      systemData = (SnmpDeviceBase)DataStore.getSpecific(fields[14].getMaxLength());
    }
  }

  // convert values for this entry into a byte array for the archive
  //
  byte[] buildRecord(char reportType) {

    // check for obfuscation rules
    boolean obfuscate = "yes".equalsIgnoreCase(
        Config.getStringValueOrDefault("HideIPaddresses", "no"));

    // build byte sequence for string output per archive spec
    byte[] buf = new byte[221];
    // Space fill keeps unset positions blank, since the system data fields are skipped when no
    // system data exists.
    Arrays.fill(buf, (byte)' ');

    // type
    NetUtil.copyStringPadded(HEADER_TAG, buf, 0, 4);

    // report date
    int next = NetUtil.copyStringPadded(
        NetUtil.formatDate(new Date(), NetUtil.shortStamp), buf, 4, 12);

    // site id
    next = writeField(3, buf, next, 7);

    // site name
    next = writeField(0, buf, next, 40);

    // site location
    next = writeField(1, buf, next, 40);

    // ip address, hide if requested
    if (obfuscate) {
      String replacement =
          Config.getStringValueOrDefault("HiddenIPtext", "(hidden)");
      next = NetUtil.copyStringPadded(replacement, buf, next, 40);
    }
    else {
      // Port A must exist here, because getAddress(1) is dereferenced without a check, as in
      // buildReportXml and sendHTML.
      next = NetUtil.copyStringPadded(getAddress(1).getIpName(), buf, next, 40);
    }

    // setup for comms error flag
    previousState = next;
    // previousState holds the offset of this flag pair: 'F', then 'E' or a blank.
    buf[next++] = 'F';
    // A low nibble of 2 marks a communication error.
    byte errorFlag = (byte)((getStatusBits() & 0xf)
        == 2
        ? 'E' // comm error
        : ' '); // no error
    buf[next++] = errorFlag;

    // last communication
    next = NetUtil.copyStringPadded(
        NetUtil.formatDate(getDate2(8), NetUtil.compactStamp), buf, next, 14);

    // serial number
    next = writeField(2, buf, next, 20);

    // system type code
    if (systemData != null) {
      // Without system data neither the category byte nor the 15-character type is written, so
      // later fields start 16 bytes earlier.
      buf[next++] = systemData.getCategory();
    }

    // device type
    if (systemData != null) {
      String deviceType = systemData.describeField(-2);
      next = NetUtil.copyStringPadded(deviceType, buf, next, 15);
    }

    // report type
    buf[next++] = (byte)reportType;

    // comms error reporting indicator
    int statusSegment = getStatusBits() & 0x30000000;
    byte statusChar;
    // Bits 0x30000000 hold a per-device override that gives lower-case letters. With neither bit
    // set, field -8 decides and the letter is upper case.
    switch (statusSegment) {
      case 0x10000000: // local override: no
        statusChar = 'd';
        break;
      case 0x20000000: // local override: local
        statusChar = 'l';
        break;
      case 0x30000000: // local override: yes
        statusChar = 'e';
        break;
      default: { // global setting
        String reportHosted = getField(-8);
        if (reportHosted.equalsIgnoreCase("yes")) {
          statusChar = 'E';
        }
        else if (reportHosted.equalsIgnoreCase("local")) {
          statusChar = 'L';
        }
        else {
          statusChar = 'D';
        }
      }
    }
    // This is the last field. The widths add up to 197 bytes (4+12+7+40+40+40+2+14+20+1+15+1+1),
    // so bytes 197 to 218 stay blank before the CR LF.
    buf[next++] = statusChar;

    // end-of-record (CR + LF)
    buf[219] = 13;
    buf[220] = 10;

    return buf;
  }

  // copy a field into the buffer and return the position after it
  private int writeField(int fieldIndex, byte[] buf, int startPosition,
      int fieldSize) {

    NetUtil.copyStringPadded(fields[fieldIndex].toString(), buf,
        startPosition, fieldSize);
    // The returned position advances by the full width, not by the copied length, so the layout
    // stays fixed.
    return startPosition + fieldSize;
  }

  // generate a line of XML for this device
  //
  String buildReportXml(char reportType) {
    StringBuffer buffer = new StringBuffer();

    String deviceVendor;
    if (systemData == null) {
      deviceVendor = "Unknown";
    }
    else {
      deviceVendor = systemData.describeField(-1);
    }

    String deviceType =
        systemData == null ? "Unknown" : systemData.describeField(-2);

    String ipAddress;
    if ("yes".equalsIgnoreCase(Config.getStringValueOrDefault(
        "HideIPaddresses", "no"))) {
      ipAddress = Config.getStringValueOrDefault(
          "HiddenIPtext", "(hidden)");
    }
    else {
      ipAddress = getAddress(1).getIpName();
    }

    // build the entry
    buffer.append("<?xml version=\"1.0\"?>\r\n");
    buffer.append("<Report><Config><Unit>\r\n");
    buffer.append(NetUtil.buildXmlElement("Type", deviceType)); // type tag
    buffer.append(NetUtil.buildXmlElement("Serial", fields[2].toString()));
    buffer.append(NetUtil.buildXmlElement("SiteID", fields[3].toString()));
    buffer.append(NetUtil.buildXmlElement("SiteName", fields[0].toString()));
    buffer.append(NetUtil.buildXmlElement("SiteLocation", fields[1].toString()));
    buffer.append(NetUtil.buildXmlElement("SiteIPAddress", ipAddress));
    buffer.append(NetUtil.buildXmlElement("ReportTime",
        NetUtil.formatDate(new Date(), NetUtil.compactStamp)));
    buffer.append(NetUtil.buildXmlElement("LastCommunication",
        NetUtil.formatDate(getDate2(8), NetUtil.compactStamp)));
    // The start of the transfer-type element is stored in previousState, presumably for later
    // substitution.
    previousState = buffer.length();
    buffer.append("<XferType>FTP   </XferType>"); // placeholder
    buffer.append(NetUtil.buildXmlElement("CommError",
        (getStatusBits() & 0xf) == 2
            ? "True"
            : "False"));
    // Any report type other than 'I' is written as Periodic.
    buffer.append(NetUtil.buildXmlElement("ReportType",
        reportType == 'I'
            ? "Incident"
            : "Periodic"));

    String displayType;
    switch (getStatusBits() & 0x30000000) {
      case 0x10000000:
        displayType = "LocalNo";
        break;
      case 0x20000000:
        displayType = "LocalLocal";
        break;
      case 0x30000000:
        displayType = "LocalYes";
        break;
      default:
        displayType = "Global" + getField(-8);
        break;
    }
    buffer.append(NetUtil.buildXmlElement("CommsErrorReporting", displayType));

    buffer.append(NetUtil.buildXmlElement("Vendor", deviceVendor));
    buffer.append("</Unit></Config>\r\n");

    return buffer.toString();
  }

  // save record to disk and return address. Extends superclass to save links as well.
  //
  public long allocate() {
    if (portA != null) {
      DataStore.writeRecord(portA);
    }
    if (portB != null) {
      DataStore.writeRecord(portB);
    }
    DataStore.writeRecord(this);
    return address;
  }

  // write this entry and all its dependent records to the data store.
  //
  void refresh() {
    if (systemData != null) {
      systemData.saveAll();
    }
    // portA is written without a null check, unlike portB, so it must be set before this is
    // called.
    DataStore.writeRecord(portA);
    if (portB != null) {
      DataStore.writeRecord(portB);
    }
    DataStore.writeRecord(this);
  }

  // convert fields of this object to a JavaScript statement block.
  //
  protected String sendHTML(String treeName) {
    StringBuilder scriptElement = new StringBuilder(1000);

    // get the proper tab #
    int tabIndex = 0;
    switch (getStatusBits() & 0xff0) {
      case TYPE_ADIC_I500:
        tabIndex = 6;
        break;
      case TYPE_ADIC_I2000:
        tabIndex = 6;
        break;
      case TYPE_BROCADE:
        tabIndex = 7;
        break;
      case TYPE_BROCADE_GENERIC:
        tabIndex = 7;
        break;
      case TYPE_CISCO:
        tabIndex = 8;
        break;
      case TYPE_HCAP:
        tabIndex = 2;
        break;
      case TYPE_HITACHI_DDS:
        tabIndex = 5;
        break;
      case TYPE_HITACHI_NAS:
        tabIndex = 4;
        break;
      case TYPE_INRANGE:
        tabIndex = 9;
        break;
      case TYPE_MIB_WALK:
        tabIndex = 13;
        break;
      case TYPE_MCDATA_EF6000:
      case TYPE_MCDATA_I10K:
      case TYPE_MCDATA_IPS:
      case TYPE_MCDATA:
        tabIndex = 10;
        break;
      case TYPE_NETAPP:
        tabIndex = 11;
        break;
      case TYPE_QLOGIC:
        tabIndex = 12;
        break;
      default:
        // Unknown types keep tab 0, which selects the first model code.
        if (tabIndex == 0) { // not defined yet
          tabIndex = 0;
        }
        break;
    }

    // include Type tag
    scriptElement.append(treeName + ".setType(\""
        + NetUtil.escapeString(MODEL_CODES[tabIndex])
        + "\");\r\n");

    // text fields
    scriptElement.append(treeName + FIELD_TAGS[4] + "=\""
        + NetUtil.escapeString(getField(2)) + "\";\r\n");

    // flag a missing serial number for Brocade devices
    if ((getStatusBits() & 0xff0) == TYPE_BROCADE) {
      // The value is true when the Brocade device has no serial number.
      scriptElement.append(treeName + FIELD_TAGS[15] + "="
          + (getField(2).length() < 1) + ";\r\n");
    }
    scriptElement.append(treeName + FIELD_TAGS[9] + "=\""
        + NetUtil.escapeString(getField(15)) + "\";\r\n");

    // retrieve addresses from object or archive as required
    LocalAddressEntry addressEntry = getAddress(1);
    scriptElement.append(treeName + FIELD_TAGS[5] + "=\""
        + NetUtil.escapeString(addressEntry.getIpName()) + "\";\r\n");
    scriptElement.append(treeName + FIELD_TAGS[6] + "=\""
        + NetUtil.escapeString(addressEntry.getInterfaceName()) + "\";\r\n");

    addressEntry = getAddress(2);
    if (addressEntry != null) {
      scriptElement.append(treeName + FIELD_TAGS[7] + "=\""
          + NetUtil.escapeString(addressEntry.getIpName()) + "\";\r\n");
      scriptElement.append(treeName + FIELD_TAGS[8] + "=\""
          + NetUtil.escapeString(addressEntry.getInterfaceName()) + "\";\r\n");
    }

    // done
    return scriptElement.toString();
  }

  // stash a message for various outputs
  //
  void recordMessage(boolean isError, String theMessage) {
    if (isError) {
      errorCount++;
    }
    else {
      warningCount++;
    }
    // Only the first error is kept; a warning is kept only while there is no error, and a later
    // error replaces it.
    if (isError && errorCount == 1) {
      message = "Error: " + theMessage;
    }
    if (!isError && errorCount == 0 && warningCount == 1) {
      message = "Warning: " + theMessage;
    }
  }

  // set a provisional status code
  void setProvisionalStatus(int newStatus) {
    // For status 0x2345 and a looked-up value of 0x0130, the result is 0x22135: the type bits are
    // replaced, the provisional flag is added and the rest is kept. Only the in-memory field
    // changes; the record is not written here.
    int status = (int)fields[6].getMaxLength();
    // Only bits 0xff0 change; the communication nibble and flag bits are kept.
    status = (status & ~0xff0) // clear type bits
      | STATUS_PROVISIONAL // provisional status indicator
      | CodeTable.lookupValue(newStatus); // requested status

    LogWriter.addEntry(EVENT_BASE + 499, " *** Provisional Status: "
        + "0x" + NetUtil.toHex(status, 8));
    ((IntField)fields[6]).setValue(status);
  }

  // display content of this object
  //
  void showStorage2() {
    LogWriter.addEntry(EVENT_BASE + 210, "");
    LogWriter.addEntry(EVENT_BASE + 211, describe() + " Device Fibre: " + toString());

    // attempt load of all objects linked to this object
    getAddress(1);
    // If the device is not provisional and has no linked system data, this may create and store a
    // system data record.
    getSystemData();
    if (portA != null) { // log Port A
      portA.logEvent("Port A");
    }
    if (systemData != null) {
      systemData.onInit();
    }
  }
}
