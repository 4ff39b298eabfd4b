package hds.hitrack.dfmon;

//
// This class implements a data capture command, which sends the page
// code specified.
//
final class PageRequestCommand implements ByteCodec
{
	//
	// This is the template of the bytes we transmit!
	//
	private static final byte[] templateBytes = {
		0x14, (byte) 0, 0, 0x0a, 0x5a,
		(byte) 0,
		// The page code and sub-page code go here:
		(byte) 0,
		(byte) 0, (byte) 0,
		0, 0, (byte) 0xCE,
		0x10, (byte) 0
	};

	// Local copies of the command details:
	private byte commandCode;
	private byte subCommand;
	private int addressValue;

	// Keeps track of which device we target.
	private DfDevice owner;
	// These keep track of the translation tables used!
	private DiskArrayStatusPage table;

	//
	// Creates an instance for the specified disk array and page code.
	//
	PageRequestCommand(int pageCode, DfDevice owner)
	{
		// The cast keeps only the low 8 bits: a page code of 0x13e is sent as 0x3e.
		init((byte) pageCode, owner);
		// Without a sub-page, byte 7 of the request is 0.
		subCommand = 0;
	}

	//
	// Creates an instance for the specified disk array and page code.
	//
	PageRequestCommand(int pageCode, int subCmd, DfDevice owner)
	{
		init((byte) pageCode, owner);
		// Truncated to 8 bits like the page code.
		subCommand = (byte) subCmd;
	}

	//
	// This is the standard constructor
	//
	private void init(byte code, DfDevice owner)
	{
		commandCode = code;
		this.owner = owner;
		// The same page-code table supplies lengths here and the target record in accept.
		table = owner.getPageCode();
		addressValue = (table.getByteLength(code));
	}

	//
	// This returns the raw data for transmission to the device.
	//
	public byte[] getData()
	{
		// A fresh copy on each call, so the shared template is never altered.
		byte[] result = new byte[templateBytes.length];
		int count;

		commandCode = commandCode;

		for (count = 0; count < templateBytes.length; count++)
			result[count] = templateBytes[count];

		//
		// Mark the page code and sub-page code
		//
		result[6] = commandCode;
		// Bytes 6 and 7 are the only template positions set for every request; byte 13 changes
		// only in the case below.
		result[7] = subCommand;

		//
		// Special case for page 0x3e, sub-page 8:
		//
		if ((commandCode == (byte) 0x3e)
				&& (subCommand == 8))
			result[13] = (byte) 0x80;
		return(result);
	}

	//
	// This is where we capture our return data from the device!
	//
	public boolean accept(byte[] data, byte opcode)
	{
		ByteRecord rec;

		// With no record for this page code the reply is dropped. Otherwise the copy starts at
		// offset 0x14 (20), or 0x16 (22) when session flag bit 1 selects the 6-byte header.
		rec = table.fetchPageCodeRecord(commandCode);
		if (rec == null)
			return(false);

		//
		// Move only the appropriate bytes for our data!
		//
		rec.copyFrom(data, (opcode & 2) == 0
				? 0x14 : 0x16);
		// Returns false whether or not data was copied.
		return(false);
	}
}
