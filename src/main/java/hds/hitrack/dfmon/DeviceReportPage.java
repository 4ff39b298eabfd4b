/*
 * Builds an HTML report for one device: a device summary, a timestamp table, optional store
 * output, a controller table, side-by-side FRU panels, the event history, and forms for log
 * transfer and mail testing. One constructor finds the device from the "ref" request parameter;
 * the other takes the device and an output buffer directly. renderBody drives all of it. On a POST
 * it first handles a transfer request. It then fills the shared controllers array with hardware
 * data for the controller and FRU tables, and afterwards replaces slot 0 with event data for the
 * history, so the order of these calls matters.
 */
package hds.hitrack.dfmon;

import java.io.Serializable;

/**
 * This class provides the HTML report generation for Device specific reports.
 * 
 */
class DeviceReportPage extends HtmlPageWriter {
	private static final int FETCH_TIMEOUT_MS = 90000;
	/**
	 * Sizes the controllers array and bounds the start-checkbox loop in handleTransfer.
	 */
	private static final int CONTROLLER_COUNT = 2;

	/**
	 * Shared by renderBody and the write methods; slot 0 holds hardware data until the FRU panels
	 * are written, then event-history data.
	 */
	StatusStyles[] controllers;
	/**
	 * When null, renderBody prints an error message instead of the report.
	 */
	DeviceSW_HiC2nas device;
	/**
	 * Passed to writeMailTestForm; it stays 0 if the cast in the buffer constructor fails.
	 */
	private long deviceRef;
	/**
	 * Starts as NOT_SET; renderBody resolves it from configuration the first time it runs on this
	 * instance.
	 */
	protected TriState triState;

	//-----------------------------------------------------------------------
	// Constructor for HTTP requests; the device is looked up by "ref".
	//-----------------------------------------------------------------------
	DeviceReportPage(HTTPService http) {
		super(http);
		resetState();
		// A missing or non-numeric "ref" makes Long.parseLong throw NumberFormatException out of
		// the constructor.
		deviceRef = Long.parseLong(getParam("ref"));
		device = (DeviceSW_HiC2nas) DataStore.getSpecific(deviceRef);
	}

	//-----------------------------------------------------------------------
	// Constructor writing into the given output buffer.
	//-----------------------------------------------------------------------
	DeviceReportPage(StringBuffer output, Device dev) {
		super(output);
		resetState();
		try {
			// A device of another type is caught below and leaves device null, which renderBody
			// reports as an invalid reference.
			device = (DeviceSW_HiC2nas) dev;
			deviceRef = device.getReferenceNumber();
		} catch (ClassCastException e) {
			device = null;
		}
	}

	private void resetState() {
		triState = TriState.NOT_SET;
	}

	//-----------------------------------------------------------------------
	// Write the Controller Table for both primary and secondary arrays.
	//-----------------------------------------------------------------------
	private void writeControllerTable() {
		String[] rows = { "IP Address", "Cluster Node-Id", "Serial",
				"OS Version", "Boot Date" };
		emit("<p><table border><caption><strong>Controllers"
				+ "</strong></caption>\r\n");
		emit("<tr><th>Field</th>");
		emit("<th>Primary</th>");
		emit("<th>Secondary</th></tr>\r\n");
		// Row -1 is the IP address, the others come from the hardware data.
		for (int i = -1; i < 4; i++) {
			emit("<tr><th>" + rows[i + 1] + "</th>");
			// j = 0 is the primary controller (ip1) and j = 1 the secondary (ip2).
			for (int j = 0; j < controllers.length; j++) {
				String text = null;
				emit("<td>");
				if (i < 0) {
					String address;
					if (j == 0) {
						address = device.getFieldValue("ip1");
					} else {
						address = device.getFieldValue("ip2");
					}
					text = cellValue(address);
					emit(text);
				} else {
					// A null controller entry or a short columnLabels array throws here, and the
					// cell gets the placeholder text instead.
					try {
						String t = controllers[j].columnLabels[i];
						text = cellValue(t);
						emit(text);
					} catch (RuntimeException re) {
						emit("" + "Data Not Available");
					}
				}
				emit("</td>");
			}
			emit("</tr>\r\n");
		}
		emit("</table></p>\n\r\n");
	}

	//-----------------------------------------------------------------------
	// Write the Devices specific fields that are not part of the shared
	// controller fields.
	//-----------------------------------------------------------------------
	protected void writeDeviceSummary() {
		// Write the Table Header
		String[] rows = { "Name", "Location", "Site ID.", "Serial", "Status" };
		String[] ts = { "Created", "Modified", "Last Reported Failure",
				"Last Communication" };
		printTable("Device", rows);

		// Write the Table Body
		emit("<tr><td>" + cellValue(device.getField(0)) + "</td>");
		emit("<td>" + cellValue(device.getField(1)) + "</td>");
		emit("<td>" + cellValue(device.getField(3)) + "</td>");
		emit("<td>" + cellValue(device.getField(2)) + "</td>");
		// The low four bits pick the cell class: 1 good, 2 or 5 badTime, 3 notMonitored, 4
		// badStatus, otherwise plain. For example, 0x23 & 0xf = 3 gives notMonitored.
		switch (device.getStatusBits() & 0xf) {
		case 1:
			emit("<td class=goodStatus>");
			break;
		case 2:
		case 5:
			emit("<td class=badTime>");
			break;
		case 3:
			emit("<td class=notMonitored>");
			break;
		case 4:
			emit("<td class=badStatus>");
			break;
		default:
			emit("<td>");
			break;
		}
		emit(cellValue(device.getField(4)) + "</tr>");
		emit("</table></p>\n\r\n");

		// Write the Timestamp Table
		printTable("Timestamps", ts);
		emit("<tr><td>"
				+ NetUtil.formatDate(device.getDate2(9),
						NetUtil.slashDateTime) + "</td>");
		emit("<td>"
				+ NetUtil.formatDate(device.getDate2(10),
						NetUtil.slashDateTime) + "</td>");
		emit("<td>"
				+ NetUtil.formatDate(device.getDate2(11),
						NetUtil.slashDateTime) + "</td>");
		// Status code 3, the same notMonitored case as above, also highlights the
		// last-communication time.
		if ((device.getStatusBits() & 0xf) == 3) {
			emit("<td class=notMonitored>");
		} else {
			emit("<td>");
		}
		emit(NetUtil.formatDate(device.getDate2(7), NetUtil.slashDateTime)
				+ "</td>" + "</tr>");
		emit("</table></p>\n\r\n");

		// Write the Last Report Trigger String & Table
		String trigger = device.getField(5);
		// The trigger table is written only when field 5 is non-null and non-empty.
		if ((trigger != null) && (trigger.length() > 0)) {
			emit("<p><table border>");
			emit("<tr><th>Last Report Trigger: </th>");
			emit("<td>" + cellValue(trigger) + "</td>" + "</tr>");
			emit("</table></p>\n");
		}
	}

	//-----------------------------------------------------------------------
	// Write the Event History.
	//-----------------------------------------------------------------------
	private void writeEventHistory() {
		String[] rows = { "Date", "Report On", "Cluster", "Severity",
				"Source", "Description", "Serial", "Monitor Date" };
		emit("<p><table border><caption><strong>Event History"
				+ "</strong></caption>\r\n");
		emit("<tr>");
		for (int i = 0; i < rows.length; i++) {
			emit("<th>" + rows[i] + "</th>");
		}
		emit("</tr>\r\n");
		// If controllers[0] or its tableRows is null, the exception ends the rows and only the
		// header row stays in the table.
		try {
			for (int i = 0; i < controllers[0].tableRows.length; i++) {
				emit("<tr>");
				// Always eight cells, one per header; a cell missing from a short row gets the
				// placeholder instead.
				for (int j = 0; j < 8; j++) {
					try {
						String value = controllers[0].tableRows[i][j];
						if (j == 3) {
							// The severity column (index 3) gets its tag from StatusStyles with
							// mode 1; the FRU status column uses mode 0.
							emit(StatusStyles.getCellTag(value, 1));
						} else {
							emit("<td>");
						}
						emit(cellValue(value) + "</td>");
					} catch (RuntimeException re) {
						emit("" + "Data Not Available");
					}
				}
				emit("</tr>\r\n");
			}
		} catch (RuntimeException re) { /* Don't care if no history. */
		}
		emit("</table></p>\n\r\n");
	}

	//-----------------------------------------------------------------------
	// Write the Field Replaceable Units (FRUs) for a controller.
	//-----------------------------------------------------------------------
	private void writeFrus(int controller) {
		// Missing, unmodified or row-less data prints a notice instead of the table.
		if ((controllers[controller] == null)
				|| (!controllers[controller].modified)
				|| (controllers[controller].tableRows == null)) {
			emit("<b>No Data for 'FRUs (Controller " + controller + ")' table."
					+ "</b>\r\n");
			return;
		}
		String[] rows = { "FRU", "Index", "Slot", "Type", "Status" };
		emit("<p><table border><caption><strong>FRUs (Controller " + controller
				+ ")" + "</strong></caption>\r\n");
		emit("<tr>");
		for (int i = 0; i < rows.length; i++) {
			emit("<th>" + rows[i] + "</th>");
		}
		emit("</tr>\r\n");
		for (int i = 0; i < controllers[controller].tableRows.length; i++) {
			emit("<tr>");
			for (int j = 0; j < 5; j++) {
				try {
					String value = controllers[controller].tableRows[i][j];
					if (j == 4) {
						emit(StatusStyles.getCellTag(value, 0));
					} else {
						emit("<td>");
					}
					emit(cellValue(value) + "</td>");
				} catch (RuntimeException re) {
					emit("" + "Data Not Available");
				}
			}
			emit("</tr>\r\n");
		}
		emit("</table></p>\n\r\n");
	}

	//-----------------------------------------------------------------------
	// Render the Body of Device Specific Report.
	//-----------------------------------------------------------------------
	protected void renderBody() {
		// The header title is device field -10, or empty when there is no device.
		printHeader(device != null ? device.getField(-10) : "");
		if (device == null) {
			emit("<p> <strong>LOGIC ERROR!</strong>\n");
			emit("<br>Supplied reference was invalid.</p>\n");
			return;
		}
		// The transfer runs before any report tables, so the status fields that writeTransferForm
		// reads later are read after the start requests.
		if ((httpService != null)
				&& httpService.getHttpCmd().equalsIgnoreCase("post")) {
			handleTransfer();
		}
		writeDeviceSummary();

		// Cases are the orders of NOT_SET and SET_TRUE.
		switch (triState.getOrder()) {
		// NOT_SET (order 0) reads featureSet once. If it contains "dismetrics" the state becomes
		// SET_TRUE and falls through to case 1 to emit the store. SET_FALSE (order 2) ends up in
		// default on later renders of this instance.
		case 0:
			String featureSet = Config
					.getStringValueOrDefault("featureSet", "");
			triState = (featureSet.indexOf("dismetrics") >= 0) ? TriState.SET_TRUE
					: TriState.SET_FALSE;
			if (triState == TriState.SET_FALSE) {
				break;
			}
		case 1:
			emit(device.store.toHtml());
			break;
		default:
			break;
		}

		// A fresh array on each render, with one hardware file per controller.
		controllers = new StatusStyles[CONTROLLER_COUNT];
		controllers[0] = device.readHWfile(0, false);
		controllers[1] = device.readHWfile(1, false);
		writeControllerTable();

		// Write two panels of FRUs side by side.
		// (Primary Controller | Secondary Controller)
		emit("<table><tr><td class=outTable>");
		writeFrus(0); // FRUs for primary controller.
		emit("</td><td class=outTable>");
		writeFrus(1); // FRUs for secondary controller.
		emit("</td></table></p>\n");

		// Write full event history.
		controllers[0] = device.readEventFile(4, false);
		writeEventHistory();

		// The transfer form is only written when no output buffer was given.
		if (buffer == null) {
			writeTransferForm();
		}
		writeMailTestForm(deviceRef);
	}

	//-----------------------------------------------------------------------
	// Handle 'Transfer' button requests.
	//-----------------------------------------------------------------------
	private void handleTransfer() {
		// Only a "transfer" command, in any case, starts fetches; any other command does nothing.
		String cmd = getParam("cmd");
		if (cmd == null) {
			return;
		} else if (cmd.equalsIgnoreCase("transfer")) {
			String value;
			for (int i = 0; i < CONTROLLER_COUNT; i++) {
				// writeTransferForm names the checkboxes start0 and start1; a checked checkbox
				// without a value attribute is submitted as "on", and an unchecked one is not
				// sent, giving null.
				value = httpService.pget("start" + i);
				// Each controller's value is logged, null included, before it is checked.
				LogWriter.addEntry(90100, "Controller " + i
						+ " Start: " + value);
				if (value != null && value.equalsIgnoreCase("on")) {
					// Start fetching the controller's log files
					device.startLogFetch(i);
				}
			}
		}
	}

	//-----------------------------------------------------------------------
	// Write the Log File Transfer Form.
	//-----------------------------------------------------------------------
	private void writeTransferForm() {
		emit("<form method=post action=\"CGI-C2NAS\">\n");
		// The hidden ref lets the POST rebuild this page for the same device through the HTTP
		// constructor.
		emit("<input type=\"hidden\" name=\"ref\" value=\"" + device.getReferenceNumber()
				+ "\">\n");
		emit("<p><table border><caption><strong>Transfer Log Files"
				+ "</strong></caption>");
		emit("<tr> <th>Controller</th><th>Log Fetch Status</th> <tr>\n");
		for (int i = 0; i < 2; i++) {
			// For controller i, the status is field -5 + i and the description field -7 + i; i = 1
			// reads -4 and -6.
			String err = device.getField(-5 + i);
			String des = device.getField(-7 + i);

			// A fetch that is active or pending gets no checkbox.
			boolean running = (err.equalsIgnoreCase("active") || err
					.equalsIgnoreCase("pending"));

			emit("<tr><td>" + i);
			if (!running) {
				emit("<input type=\"checkbox\" name=\"start" + i + "\">");
			}
			emit("</td><td");
			String css = null;
			if (err.equalsIgnoreCase("active")) {
				css = "statusWarn";
			} else if (err.equalsIgnoreCase("pending")) {
				css = "statusWarn";
			} else if (err.equalsIgnoreCase("complete")) {
				css = "statusGood";
			} else if (err.equalsIgnoreCase("failed")) {
				css = "statusError";
			}
			// An unrecognized status gets no class, and its description is blanked.
			if (css == null) {
				emit(">");
				des = "";
			} else {
				emit(" class=" + css + '>');
			}
			emit(err + "  " + des);
			emit("</td></tr>\n");
		}
		emit("</table></p>\n\r\n");
		emit("<p><input type=\"submit\" name=\"cmd\" value=\"Transfer\"></p>\n");
		emit("</form>\n");
	}

	/**
	 * This class define tri-state <code>enum</code> which indicate whether
	 * some conditional state is set, unset, or not determined (default)
	 * 
	 */
	static final class TriState implements Serializable, Comparable {

		/**
		 * Fixed instances form a closed set; order drives comparison and the switch in renderBody,
		 * and label drives valueOf and toString.
		 */
		public static final TriState NOT_SET = new TriState("notSet", 0);
		public static final TriState SET_TRUE = new TriState("setTrue", 1);
		public static final TriState SET_FALSE = new TriState("setFalse", 2);
		private static final TriState[] VALUES = { NOT_SET, SET_TRUE,
				SET_FALSE };

		private final int order;
		private final String label;

		private TriState(String desc, int ordinal) {
			order = ordinal;
			label = desc;
		}

		/**
		 * Refusing to clone keeps each instance unique, which the identity-based equals and
		 * hashCode depend on.
		 */
		protected final Object clone() throws CloneNotSupportedException {
			throw new CloneNotSupportedException();
		}

		public int compareOrder(TriState other) {
			return this.order - other.order;
		}

		public final boolean equals(Object o) {
			return this == o;
		}

		/**
		 * The superclass here is Object, so this returns TriState itself.
		 */
		public final Class getDeclaringClass() {
			Class c = getClass();
			Class superclass = c.getSuperclass();
			return superclass == Object.class ? c : superclass;
		}

		public final int hashCode() {
			return System.identityHashCode(this);
		}
		
		public String toString() {
			return label;
		}

		public String getLabel() {
			return label;
		}

		public int getOrder() {
			return order;
		}

		/**
		 * Matches the label, not the field name: "setTrue" finds SET_TRUE, but "SET_TRUE" throws.
		 */
		public static TriState valueOf(String name) {
			for (int i = 0; i < VALUES.length; i++) {
				if (VALUES[i].label.equals(name)) {
					return VALUES[i];
				}
			}
			throw new IllegalArgumentException("No TriState named " + name);
		}

		public static final TriState[] values() {
			// Returns a copy so callers cannot replace entries in VALUES.
			return (TriState[]) VALUES.clone();
		}

		public int compareTo(Object other) {
			// Casts the argument, so a non-TriState throws ClassCastException; the result is the
			// difference in order, e.g. NOT_SET against SET_FALSE gives 0 - 2 = -2.
			return compareOrder((TriState) other);
		}
	}
}
