/*
 * Supplies fixed sense data for a device trap and logs incoming sense data, through the ByteCodec
 * interface. getData returns a new copy of SENSE_TEMPLATE. accept logs the sense key, then a hex
 * dump of at most 64 bytes, and returns true in every case.
 */
package hds.hitrack.dfmon;

/**
* Sense Data for a trap.
*/

final class SenseData implements ByteCodec
{
	private static final byte[] SENSE_TEMPLATE = { 20, 0, 0, 10, 0x03, 0, 0, 0, 64, 0, 0, 0, 0, 0 };

	private DfDevice		owner;

	private static final String[] SENSE_KEY_NAMES =
	{
		"No Sense",
        "Recovered Error",
        "Not Ready",
        "Medium Error",
        "Hardware Error",
        "Illegal Request",
        "Unit Attention",
        "Data Protect",
        "Blank Check",
        "Status 9",
        "Copy Aborted",
        "Aborted Command",
        "Equal",
        "Volume Overflow",
        "Miscompare",
        "Reserved 15"
	};

	/**
	* @param owner The owning Device.
	*/
	SenseData (DfDevice owner)
	{
		this.owner = owner;
	}
	
	// ===== From ByteCodec =====

	public byte[] getData()
	{
		byte[] rc = new byte [SENSE_TEMPLATE.length];
		// The template is copied element by element, so a caller that changes the returned array
		// cannot alter the shared template.
		for (int ii = 0; ii < rc.length; ++ii)
			rc[ii] = SENSE_TEMPLATE [ii];
		return (rc);
	}

	public boolean accept (byte[] data, byte perms)
	{
		// Only the low four bits of byte 2 index the 16-entry table, so any byte value stays in
		// range. For example, 0x25 gives 5, "Illegal Request".
		if (data.length > 2)
			LogWriter.addEntry (200, "Sense Key: " + SENSE_KEY_NAMES [data[2] & 0x0F]);

		int reportLength = data.length;
		if (reportLength > 64)
		{
			reportLength = 64;
			LogWriter.addEntry (200, "Sense Data cut to 64 bytes from " + data.length);
		}
		// Data shorter than 16 bytes is logged as insufficient and not dumped, but is still
		// accepted.
		if (reportLength < 16)
		{
			LogWriter.addEntry (200, "Insufficent Sense Data: " + data.length);
			return (true);
		}

		StringBuilder sb = new StringBuilder();
		for (int ii = 0; ii < reportLength; ++ii)
		{
			sb.append (NetUtil.toHex (data [ii], 2));
			sb.append (' ');
			if ((ii * 7) == 0)
			{
				sb.append ('[');
				sb.append (ii);
				sb.append ("] ");
			}
		}
		LogWriter.addEntry (200, "Sense Data: " + sb);
		return (true);
	}
}
