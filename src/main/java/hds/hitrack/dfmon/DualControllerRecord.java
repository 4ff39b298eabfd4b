/*
 * Decodes a fixed-size controller status page into numeric component codes and labels. A record is
 * created empty and stored through DataStore under its lock, restored from a file (two shorts, a
 * 32-byte header, the body, three longs and 40 skipped bytes), or filled from a raw page by
 * readPage. getComponentIndices picks the component types from a configuration setting.
 * getComponentInfo gives the rows and columns of each type, and getStatus and describe turn a type
 * with a 1-origin row and column into a code or a label. Byte 3 of the body, the controller mode,
 * changes row counts and labels throughout.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * Specializations for processing the status page details of a dual-controller
 * (DF700 family, AMS/WMS) control-unit.
 *
 *  Indexing details (0-origin offsets into pageBody):
 *
 *  3          controller mode (1 = dual controller)
 *  8-15       description text
 *  309        side bitmap (one bit per odd/even unit)
 *  310-...    bitmap pairs, two units per byte (low/high nibble)
 *  312        parity bitmap
 *  316-...    status bytes for the MP clusters (+4 for the second pair)
 *  328, 392,
 *  456        pair tables; each byte is paired with the byte 32 further on
 *  520-521    memory enable/standby bitmaps
 *  528-783    type nibbles, 8 bytes per unit for up to 32 units
 *  1696       save bits
 *  1727-1730  spare bit pairs
 *  1840-1841  controller alarm bits
 *  1844/1876  component status tables
 *  1908       number of entries per component row
 *  1909-1912  component counts (DIMM, PS, FAN, Host Connector)
 */
final class DualControllerRecord extends DiskArrayStatusPage {

  /**
   * Read once and lowercased; any value but "yes" selects the reduced list, which leaves out type
   * 14.
   */
  private static String reportSetting = null;
  private static int[] fullCodeList = { 1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 14, 15, 16 };
  private static int[] reducedCodeList = { 1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 15, 16 };

	public static int dataLength = 2864;
	private static Date lastScan = new Date(0L);
	/**
	 * modeCodes lists the values of byte 3 that modeName recognises, each matched to the
	 * modeDescriptions entry at the same index.
	 */
	private static int[] modeCodes = { 0, 1, 2, 4 };
	private static String[] modeLabels = new String[] { "M", "H","S","XS","?" };
	/**
	 * Slot 4 is preset so that a fallback name exists before loadModeTable has run.
	 */
	private static String[] modeDescriptions = new String[5];

	static {
		modeDescriptions[4] = "AMS/WMS";
	}

	/**
	 * A value below 1 means not yet counted; getComponentInfo recounts in that case.
	 */
	private int unitCnt;

	DualControllerRecord() {
		super('\b');
		initialize();
	}
	/**
	 * recreates state of a serialized record.
	 */
	public DualControllerRecord(RandomAccessFile dataStr) throws IOException {
		super('\b');

		headerLength = dataStr.readShort();
		bodyLength = dataStr.readShort();

		pageBody = new byte[dataLength];
		pageHeader = new byte[32];

		this.minLength = dataLength;
		dataStr.readFully(pageHeader);
		dataStr.readFully(pageBody);
		page30Key = dataStr.readLong();
		page3AKey = dataStr.readLong();
		this.unitCnt = -1; // means we don't know yet.
		page3EKey = dataStr.readLong();
		dataStr.readFully(new byte[40]);
	}
	/**
	 * converts a page read outside the main thread.
	 */
	public DualControllerRecord(byte[] alertPage) {
		super('\b');
		headerLength = 0;
		bodyLength = 0;
		this.minLength = dataLength;

		pageBody = new byte[dataLength];
		pageHeader = new byte[32];

		readPage(alertPage);
		unitCnt = -1;
	}
	/**
	 * Behaves like the no-argument constructor; the argument is not read.
	 */
	DualControllerRecord(int x) {
		super('\b');
		initialize();
	}
	private void initialize() {

		// findSpace, writeRecord and loadModeTable all run under the shared lock.
		synchronized (DataStore.lock) {
			this.address = DataStore.findSpace(this.flags);
			this.headerLength = 0;
			this.bodyLength = 0;
			this.minLength = dataLength;
			this.unitCnt = -1;

			pageBody = new byte[dataLength];
			pageHeader = new byte[32];
			DataStore.writeRecord(this);
			loadModeTable();
		}
	}
	/**
	 * Each byte from offset 310 holds two units: even 0-origin units use the low nibble and odd
	 * units the high nibble. For example, unit 3 with leg 2 gives usidx 2 and leg 1, which reads
	 * bit 1 of byte 311.
	 */
	private int bitCodeFor(int usidx, int leg)
	{
		usidx--;
		leg--;

		// odd units use the high nibble
		if ((usidx & 1) == 1) {
			leg += 4;
		}

		if (((pageBody[310 + usidx / 2] >> leg) & 0x01) == 0)
			return 33;
		else
			return 34;

	} /* voltage/mount/switch/charging bitCodeFor */

	/**
	 * Only the parity of the unit picks the bit, so units 1 and 3 both read bit 0 of byte 309.
	 */
	private int sideCode(int usidx) {
		usidx--;

		if (((pageBody[309] >> (usidx & 1)) & 0x01) == 0)
			return 33;
		return 34;
	} /* bitmap/sideCode() */

	/**
	 * mpby values 3 and 4 read the second group, 4 bytes later. An odd mpby decodes the top three
	 * bits, and an even one decodes bits 3 and 4. For example, index 2 with mpby 3 and field 316
	 * reads byte 321 and uses the top bits.
	 */
	protected int byteCode(int index, int mpby, int field)	// mpcluster
          	{
            	if (mpby>2)
              	field +=4;
            	int yaby =  pageBody[field-1+index];
            	int minibit = mpby&1;
						if (minibit==1)
                switch (yaby&0xe0)
                {
                   case 0x00: return 131;
                   case 0x20: return 32771;
                   case 0x60: return 2051;
                   case 0x80: return 4099;
                   case 0xA0: return 8195;
                   case 0xC0: return 16387;
                   default:   return 3;
                }

						switch (yaby&0x18)
                {
                   case 0x00: return 33;
                   case 0x08: return 34;
                   case 0x18: return 545;
                   default:   return 1090;
                }
	} /* MPBY byteCode() */
	/**
	 * Each unit has 8 bytes from offset 528, holding two queues per byte. For example, index 2
	 * with qety 3 gives byte 537 and its high nibble. For nibble 1 only, bit 7 of the matching
	 * dataBuf byte chooses 1121 or 18; a null buffer or an index beyond its end leaves the flag
	 * true, giving 1121.
	 */
	private int typeCode(int index, int qety,byte[] dataBuf) {

		index--;
		qety--; // convert to 0-origin.
		int nullFlag = 0;

		boolean flag1 = true;

		try {
			if (dataBuf != null) {
				flag1 = (((short) (dataBuf[16 + index * 15 + qety] & 0xFF) & 0x80) != 0);
			}
		} catch (Exception ex) {
			// in case we exceed array length....
		}

		int b = pageBody[528 + index * 8 + qety / 2];

		if ((qety & 0x1) == 0) {
			b >>= 4; // even queue is high-side.
		}

		switch (b &= 0xf) {
			case 0x01:
				return flag1 ? 1121 : 18;
			case 0x09:
				return 97;
			case 0x08:
				return 610;
			case 0x0B:
				return 18;
			case 0x0D:
				return 33;
			default:
				return 1633;
		}
	} /* typeCode() */

	/**
	 * The row picks the byte and the column picks the bit, and the byte 32 further on supplies the
	 * second flag. Both set gives 0x22 (34), only the first set gives 0x21 (33), only the second
	 * set gives 0x222 (546), and neither gives 0x221 (545).
	 */
	private int pairCode(int mode, int index, int base) {

		boolean flag1 = false;
		boolean flag2 = false;

		mode--;
		index--;

		flag1 = (((pageBody[base + mode] >> index) & 0x01) != 0);
		flag2 = (((pageBody[base + 32 + mode] >> index) & 0x01) != 0);

		return ((flag1 ? 0x20 : 0x220) | (flag2 ? 2 : 1));
	}
	int fetchPageCodeSize(int num)
	{
	  	switch (num)
        {
        	// The size for 58 depends on the controller mode, so the body must be present or the
        	// owner set.
        	case 58: return isDualController()? 4696 : 2356;
                case 62: return 21616;
                case 48: return 480;
                default: return 0;
                }
	}
	/**
	 * A code not listed here returns 0.
	 */
	public int getStatus(int code, int qeIndex, int bitLeg, byte[] dataBuf) {
		int errcode = 0;
		switch (code) {
		case 1:
			errcode = getFieldSize(308);
			break;
		case 2:
			errcode = bitCodeFor(qeIndex, bitLeg);
			break;
		case 4:
			errcode = pairCode(qeIndex, bitLeg, 392);
			break;
		case 5:
			errcode = pairCode(qeIndex, bitLeg, 328);
			break;
		case 6:
			errcode = byteCode(qeIndex, bitLeg, 316);
			break;
		case 7:
			errcode = typeCode(qeIndex, bitLeg, dataBuf);
			break;
		case 8:
      	 errcode = pairCode(qeIndex, bitLeg, 456);
		   break;
		case 10:
			errcode = stateCode(qeIndex, bitLeg);
			break;
		case 11:
			errcode = sideCode(qeIndex);
			break;
		case 12:
			errcode = parityCode(qeIndex);
			break;
		case 13:
			errcode = getBitValue(qeIndex, bitLeg, 386);
			break;
     case 14:
			errcode = flagCode(qeIndex);
			break;
		case 15:
			errcode = partCode(qeIndex, bitLeg);
			break;
		case 16:
			errcode = this.secondaryCode(qeIndex,bitLeg);
			break;
		} // switch (code)
		return errcode;
	}
	public String describe(int whichType, int rowXPS, int columnD) {
		// since we know our max sizes; precalc indexes one time.
		int usx = rowXPS - 1;
		int bitIdx = columnD - 1;

		String oStr = COMPONENT_NAMES[whichType];

		switch (whichType) {
		case 2:
			oStr += "-" + (rowXPS - 1);
			switch (columnD) {
			case 1:
				oStr = oStr + " [Voltage]";
				break;
			case 2:
				oStr = oStr + " [Mount]";
				break;
			case 3:
				oStr = oStr + " [Switch]";
				break;
			case 4:
				oStr = oStr + " [Charging]";
			}
			return oStr;
		case 4:
		case 5:
		case 8:
			// In dual mode row 1 is the controller and units start at row 2 as Unit-0; otherwise
			// row 1 is Unit-0.
			if (this.pageBody[3] == 1) {
				if (rowXPS == 1) {
					oStr += " (Ctlr/" + bitIdx + ")";
				} else {
					oStr += " (Unit-" + (rowXPS - 2) + "/" + bitIdx + ")";
				}
			} else {
				oStr += " (Unit-" + (rowXPS - 1) + "/" + bitIdx + ")";
			}
			return oStr;
		case 11:
			switch (rowXPS) {
			case 1: 
				oStr += "[CTL-0]";
				break;
			case 2:
				oStr += "[CTL-1]";
			}
			return oStr;
		case 12:
			switch (rowXPS) {
			case 1:
				oStr +=" #1";
				break;
			case 2: 
				oStr += " #2";
				break;
			}
			return oStr;
		case 15:
			{
			String ndKey = "NNC";
			// Byte 1908 holds the entries per row: with 2 entries the labels are 0 and 2, with 4
			// they are the column index, and any other size gets a dash.
			switch (pageBody[1908]) 
				{
				case 0x02: ndKey+=((bitIdx==0)?'0':'2'); break;
				case 0x04: ndKey+=bitIdx; break;
				default:   ndKey+="-"+bitIdx;
				} // switch (size)
				ndKey += ' ';
            
      	// Rows 1 and 2 are the alarms; the later rows walk through the groups counted at 1909 to
      	// 1912. With 4 DIMMs and 2 PS, row 3 is DIMM A0, row 4 is DIMM B0 and row 7 is PS.
      	switch (usx) 
        { 
            case 0: return ndKey+"Alarm";
            case 1: return ndKey+"Partial Alarm";
            default: 
            		usx -= 2;   // skip off of 0 & partial indexes ...
        }
       if (usx < pageBody[1909]) return ndKey+"DIMM "+(((usx&1)==0)?'A':'B')+(usx/2); 
       usx -= pageBody[1909];
       if (usx < pageBody[1910]) return ndKey+((usx==0)?("PS"):("PS-"+usx)); 
       usx -= pageBody[1910];
       if (usx < pageBody[1911]) return ndKey+((usx==0)?("FAN"):("FAN-"+usx));
       usx -= pageBody[1911];
       if (usx < pageBody[1912]) return ndKey+((usx==0)?("Host Connector"):("Host Connector"+usx));
       return  ndKey+" UNKNOWN-"+usx;
			} // case 15

		case 16:
			// The same 0-origin row number is used for both the controller and the port digit.
			return COMPONENT_NAMES[whichType]+" (CTL-"+usx+", Port "+usx+(char)('A'+bitIdx)+')';
		}// switch (whichType)
		return super.describe(whichType, rowXPS, columnD);
	}

  public int[] getComponentIndices()
   {
    // Clearing the count forces getComponentInfo to rescan the type bytes on its next call.
    this.unitCnt = 0;
    if (reportSetting==null) reportSetting = Config.getStringValueOrDefault("TrueCopyReport","yes").toLowerCase();
     return (reportSetting.equals("yes"))? fullCodeList : reducedCodeList; 
    } // getComponentIndices()
   
 int getByteLength(byte what)
   { return fetchPageCodeSize(what); } // getByteLength()

	public IntPair getComponentInfo(int index) {

		// The count is 1 plus the highest unit with any nonzero type byte, so gaps are counted. If
		// only unit index 5 has data, the count is 6. If no unit has data, it stays 0 and the scan
		// repeats on every call.
		if (this.unitCnt < 1) {
			this.unitCnt = 0;
			boolean gotOne = false;
			for (int g = 0; g < 32; g++) {
				gotOne = false;
				for (int h = 0; !gotOne && (h < 8); h++) {
					if (this.pageBody[528 + g * 8 + h] != 0)
						gotOne = true;
				} // h
				if (gotOne) {
					this.unitCnt = (g+1);
				}
			} // g
		} // unitCnt
		
		int plusOne = 0;
		
		// The extra row in dual mode matches the controller row that describe labels as Ctlr.
		if (this.pageBody[3] == 1 )  /// dual controller configuration!
				{
			plusOne = 1;
				} // dual controller
		
		switch (index) {
		case 1:
			return new IntPair(1, 1);
		case 2:
			if (this.pageBody[3] == 1)
				return new IntPair(4, 4);
			return new IntPair(2, 4);
		case 4:
			return new IntPair(this.unitCnt+plusOne, 2);
		case 5:
			return new IntPair(this.unitCnt+plusOne, 2);
		case 6:
			switch (this.pageBody[3])	// get controller mode here.
						{
							case 0:
									return new IntPair(2, 4);
							case 2:
							case 4:
									return new IntPair(1, 4);
								default:
									return new IntPair(4, 4);
							} // switch (pageBody[3])
		case 7:
			return new IntPair(this.unitCnt, 15);
		case 8:
			return new IntPair(this.unitCnt+plusOne, 2);
		case 10:
			switch (this.pageBody[3])	// get controller mode here.
						{
							case 1:			// dual controller
									return new IntPair(4, 2);
							case 4:
									return new IntPair(1, 2);
								default:
									return new IntPair(2, 2);
								} // switch (pageBody[3])
		case 11:
			return new IntPair(2, 1);
		case 12:
			return new IntPair(2, 1);
		case 13:
			return new IntPair(3, 1);
		case 14:
			return new IntPair(2, 1);
		case 15:
			// Rows are the two alarm rows plus the four group counts, and columns come from byte
			// 1908.
			int ndCount = 2;  	// alarm + partial
			for(int s=1909; s<=1912;ndCount+=this.pageBody[s++]);	// add up counts
			return new IntPair(ndCount, this.pageBody[1908]);
		case 16:
			return new IntPair(2, 4);
		default:
			return new IntPair(0, 0);
		} // switch(index)
	}
	/**
	 * Loads the names if needed and returns the last entry, the fallback slot.
	 */
	static String defaultModeName() {
		loadModeTable();
		return modeDescriptions[modeDescriptions.length-1];
	}
	/**
	 * A recognised mode whose description is null falls back to defaultModeName; an unrecognised
	 * mode returns the last entry without reloading.
	 */
	String modeName() {
		for (int i = 0; i < modeCodes.length; i++) {
			if (this.pageBody[3] == modeCodes[i]) {
				if (modeDescriptions[i] != null) {
					return modeDescriptions[i];
				} else
					return defaultModeName();
			} 
		} 
		return modeDescriptions[modeDescriptions.length-1];
	} 
	public String getDescription() {
		return new String(pageBody, 8, 8);
	}
	/**
	 * Bytes 1727 to 1728 hold the primary bits and 1729 to 1730 the secondary bits. The result is
	 * 545 if the primary bit is clear, otherwise 34 if the secondary bit is set and 33 if not.
	 */
	private int secondaryCode(int index, int bitLeg) {
		
		index--;
		bitLeg--;
		
		boolean primaryFailure = ((pageBody[1727 + index] >> bitLeg) & 0x01) == 1;
		boolean secondaryFailure = ((pageBody[1729 + index] >> bitLeg) & 0x01) == 1;
		
		if (!primaryFailure) return 545;
		else return secondaryFailure ? 34 : 33;

	} /* secondaryCode() */
	/**
	 * Reparses only when Config.isBeforeStartup accepts lastScan, passing the configured string
	 * with modeLabels and modeDescriptions.
	 */
	private static void loadModeTable() {
		if (Config.isBeforeStartup(lastScan)) {
			lastScan = new Date();
			parseAssignments(Config.getStringValueOrDefault("DF700name",
					"H:AMS1000 M:AMS500 S:AMS200 XS:WMS100 ?:AMS/WMS"), modeLabels, modeDescriptions);
		}
	}

	/**
	 * The body's mode byte is used first; without a body, the owner's 0x100000 status bit decides.
	 */
	boolean isDualController() {
    if (this.pageBody!=null) 
        return (this.pageBody[3] == 1   );
    if (this.owner!=null)
        return ((owner.getStatusBits()&0x100000) !=0);
    return false;
	}
	/**
	 * Two bits per row: for example, row 2 with index 1 reads bit 2 of bytes 520 and 521.
	 */
	private int stateCode(int row, int index) 
	{
		int obit=((row-1)*2+(index-1));
		boolean cpEnabled = ((pageBody[520]>>obit)&0x01)==1;
		boolean isSbyEnabled = ((pageBody[521]>>obit)&0x01)==1;
		if (!cpEnabled) return 545;
		else return isSbyEnabled ? 34 : 33;
	}
	/**
	 * Column 1 uses the table at 1844 and later columns the one at 1876. Rows 1 and 2 read alarm
	 * bytes 1840 and 1841: with 2 entries per row, column 1 tests bit 0 and columns 2 and up test
	 * bit 2; with other sizes every column tests bit 0. Later rows go through the groups. With 4
	 * DIMMs and 2 PS, row 7 reaches PS index 0 and reads bit 0 of bytes 1846 and 1847. A row past
	 * every group returns 544.
	 */
	private int partCode(int rowXPS, int mode) {

		int baseIndex = 1844;   // assume first table location.

		if (mode > 1) {
			baseIndex = 1876;
		}
		rowXPS--; // change to zero-origin.
		int y = 0;

		switch (rowXPS) {

		case 0:
			y = 1840;
			break;
		case 1:
			y = 1841;
			break;
		default:
			rowXPS -= 2;
			break;
		} //switch

		if (y > 0) {
			byte a0 = pageBody[y];
			if (pageBody[1908] == 0x02) {
				if (mode > 1) {
					a0 >>= 2;
				}   else
					a0 >>= (mode - 1);
				}
			if ((a0 & 0x01) == 0) {
				return 33;
			} else
				return 34;
		}
		int partCnt = 0;
		for (int g = 1909; g <= 1912; g++) {
			if (rowXPS < pageBody[g]) {
				// partCnt has stepped past the two bytes of each earlier group, so every component
				// group reads its own pair of table bytes.
				byte a0 = (byte) (pageBody[baseIndex + partCnt] >> rowXPS);
				byte a2 = (byte) (pageBody[baseIndex + partCnt + 1] >> rowXPS);
				partCnt += 2;
				if ((a0 & 0x01) == 0)
					return 545;
				if ((a2 & 0x01) == 0)
					return 33;
				return 34;
			} // index within this block ...
			rowXPS -= pageBody[g];
			partCnt += 2;
		} // g
		return 544;
	}

    public void readPage (byte[] alertPage)
   {
    super.readPage(alertPage);
  }
	/**
	 * Bit ndx-1 of byte 1696: 34 if set, 33 if clear.
	 */
	private int flagCode(int ndx) {
		return ((this.pageBody[1696] >> (ndx-1)) & 0x01) == 1 ? 34 : 33;
   }
	/**
	 * Like sideCode, only the unit's parity picks the bit of byte 312.
	 */
	private int parityCode(int usidx)
		{
    	usidx--;
    	return (((pageBody[312] >> (usidx&1))&0x01)==0)? 33 : 34;
		} 
	}
