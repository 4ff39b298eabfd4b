package hds.hitrack.dfmon;

//
// This just displays a saved set of items........
//
final class McdNishanDisplayPage extends AbstractFibreReport
{
	private static final int TIMEOUT_MS = 90 * 1000;

	//
	// Handles 'empty' requests for known devices.
	//
	McdNishanDisplayPage(HTTPService httpService)
	{
		// Both constructors pass the same 576 to the base class and set the same title.
		super(httpService, 576);
		title = "McData IPS Display";
	}

	//
	// Handles building our display page from a saved file...
	//
	McdNishanDisplayPage(StringBuffer html, FibreDevice parent)
	{
		super(html, parent, 576);
		title = "McData IPS Display";
	}

	//
	// writeDetails method.  Outputs the details for a report - either
	// the real-time, the saved report, or the DataStore report layouts!
	//
	protected void writeDetails()
	{
		//
		// Write the device-specific content...
		//
		writeVoltageTable();
		// Tables appear on the page in call order. Each writeTable call passes its own column list
		// and a distinct third argument from 0 to 4.
		writePsTable();
		writeCardTable();
		writeFanTable();
		writePortTable();
	}

	//
	// Handles writing the card (slot) table for our page
	//
	private void writeCardTable()
	{
		//
		// McdNishanCard:
		//
		writeTable("Card (Slot) Table",
				new int[] { 0, 2, 3, 4, 5, 6 },
				3, true);
	}

	//
	// Handles writing the fan table for our page
	//
	private void writeFanTable()
	{
		//
		// Fan:
		//
		writeTable("Fan Table",
				new int[] { 0, 2, 3, 4 },
				1, true);
	}

	//
	// Handles writing the port table for our page
	//
	private void writePortTable()
	{
		//
		// McDataPort:
		//
		writeTable("Port Table",
				new int[] { 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 },
				4, true);
	}

	//
	// Handles writing the power supply table for our page
	//
	private void writePsTable()
	{
		//
		// PowerSupply:
		//
		writeTable("PS Table",
				new int[] { 0, 2, 3 },
				2, true);
	}

	//
	// Handles writing the voltage table for our page
	//
	private void writeVoltageTable()
	{
		//
		// VoltageSensor:
		//
		writeTable("Voltage Table",
				new int[] { 2, 3, 4, 5, 6 },
				0, true);
	}
}
