package hds.hitrack.dfmon;

import java.io.Serializable;
import java.util.Date;

/**
 * Render a device detail page for a DF monitor-compatible device.
 */
class DeviceDetailPage2 extends HtmlPageWriter {
	/** "Abnormal" status */
	static final String ABNORMAL_TEXT = "ABNORMAL";
	
	/** Definition of "no" */
	static final String NO_TEXT = "No";

	/** Definition of "yes" */
	static final String yesText = "Yes";
	/** HTML for "good" status */
	static final String tickCell = "<td><img src=\"tick.gif\"></td>";
	/** HTML for "bad" status */
	static final String crossCell = "<td><img src=\"cross.gif\"></td>"; 
	/** HTML for "unknown" status */
	static final String blankCell = "<td><br></td>";
	
	/** An alternate representation of unknown status */
	static final String blankCell2 = "<td><br></td>";	

	/* Unit and status-page information */
	DfDevice device;
	int cabinetType,		// device model code
		ctlCount,
		rowIndex,			// current row of the table being rendered
		colIndex, 			// current column of the table being rendered
		tableId;			// component tag of the table being rendered
	long deviceRef;

	/** Current group */
	IntPair currentGroup;
	
	/** Unit status. */
	DiskArrayStatusPage statusTable;
	
	/** Show extra fields */
	private TriState featureState = TriState.NOT_SET;
	
	/**
	 * Construct a Web Service object from an HTTPService
	 * 
	 * @param service An HTTPService object
	 */
	DeviceDetailPage2(HTTPService service) {
		super(service);
		try {
			String deviceRefString = getParam("REF");
			// A non-numeric REF leaves device null, which loadDevice reports as a form error.
			deviceRef = Long.parseLong(deviceRefString);
		} catch (java.lang.NumberFormatException e) {
			device = null;
			return;
		}
		
		try {
			// A device that is not a DfDevice leaves device null rather than failing construction.
			device = (DfDevice)Device.getDevice(deviceRef);
		} catch (java.lang.ClassCastException e) {
			device = null;
		}
	}
	
	/**
	 * Construct a service object from a buffer and device.
	 * 
	 * @param buffer A StringBuffer
	 * @param dev A Device (should be a Dataframe device)
	 */
	DeviceDetailPage2(StringBuffer buffer, Device dev) {
		super(buffer);
		try {
			device = (DfDevice)dev;
		} catch (java.lang.ClassCastException e) {
			device = null;
		}

	}

	/**
	 * Render a table for AC status.
	 */
	private void renderAcStatus() {
		// Apply default table renderer to AC status
		String rowLabels[] = { null, "Inbox Installed", "AC Line Condition" } ;
		String columnLabels[] = { null, "0", "1"};
		tableId = 3;
		currentGroup = statusTable.getComponentInfo(tableId);
		renderTable("AC Status", rowLabels, columnLabels);
	}
	
	/**
	 * Render a table for battery status.
	 */
	private void renderBatteryStatus() {
		// Apply default table renderer to battery status
		final String rowLabels[] = { null, "Battery Condition", "Charging Circuit" } ;
		final String columnLabels[] = { null, "0", "1"};
		final String columnLabelsB[] = { null, "Voltage", "Installed", "SW", "Charging", "Voltage-0", "Voltage-1" };
		tableId = 2;
		currentGroup = statusTable.getComponentInfo(tableId);
		
		// Types 64 and 144 use the longer battery column labels, and all other types use the
		// two-column set.
		renderTable("Battery Status", rowLabels, 
				cabinetType != 64 && cabinetType != 144 ? columnLabels : columnLabelsB);
	}

	
	/**
	 * Render batteries in columns
	 */
	private void renderBatteryColumns() {
		final String columnLabels[] = { null, "Voltage", "Mount", "Switch", "Charging" };
		tableId = 2;
		currentGroup = statusTable.getComponentInfo(tableId);

		// Index 0 stays null because renderTable reads labels from index 1 up to
		// currentGroup.first.
		String rowLabels[] = new String[currentGroup.first + 1];
		
		for (int i = 0; i < currentGroup.first; i++) {
			rowLabels[i + 1] = new StringBuffer().append("Battery ").append(i).toString();
		}
		
		renderTable("Battery Status", rowLabels, columnLabels);
	}
	
	/**
	 * Render a table for BK status.
	 */
	protected void renderBkStatus() {
		// Apply default table renderer to BK status
		final String rowLabels[] = { null,  "Status" } ;
		final String columnLabels[] = { null, "BK 0", "BK 1"};
		
		tableId = 11;
		currentGroup = statusTable.getComponentInfo(tableId);
		// The row and column arrays are passed swapped, so "BK 0" and "BK 1" label rows and
		// "Status" labels the single column.
		renderTable("BK", columnLabels, rowLabels);
	}
	
	/**
	 * Render column table of cache states.
	 */
	protected void renderCacheStatus() {
		tableId = 6;
		currentGroup = statusTable.getComponentInfo(tableId);
		
		emit("<p><table border><caption><strong>Cache Status</strong></caption>");
		emit("<tr><td rowspan=2 colspan=2></td>");
		
		emit("<th colspan=2>Controller 0</th> <th colspan=2>Controller 1</th> </tr>");
		emit("<tr>");
		for (int i = 0; i < 2; i++) {
			emit("<th>Size(MB)</th> <th>Status</th>");
		}
		emit("</tr>");
		
		emit( new StringBuffer().append("<tr><th rowSpan=").append(currentGroup.first)
			.append(">Option").append("</th>").toString());

		// Display tables
		for (int i = 1; i <= currentGroup.first; i++) {
			if (i > 1)
				emit("<tr>");
			emit(new StringBuffer().append("<th>").append(i - 1).append("</th>").toString());
			for (int i2 = 1; i2 <= currentGroup.second; i2++) {
				final int code = statusTable.getStatusWithoutData(tableId, i, i2);
				// Is this a size entry?
				if ((code & 0x0F) == 3) {
					final int size = code/16;
					if (size > 0)
						emit(new StringBuffer().append("<td>").append(size).append("</td>").append('\n').toString());
					else
						emit(blankCell2 + '\n');
				} else {
					switch (code) {
					case 33:
						emit(tickCell);
						break;
					case 34:
						emit(crossCell);
						break;
					default:
						emit(blankCell);
					}
				}
			}
			emit("</tr>");
		}
		emit("</table></p>\n");
	}

	/**
	 * Show cabinet type. The table has a row for each drive unit in the frame.
	 */
	private void renderCabinetType() {
		final byte[] pageData = statusTable.getPageBody();
		
		emit("<p><table border><caption><strong>Cabinet Type</strong></caption>");
		
		// The scan covers body bytes 0x114 to 0x132 and stops at the first zero byte. The unit
		// number is the offset from 0x114, and the type is chosen by the low nybble.
		for (int i = 0x114; i < 0x133; i++) {
			String modelName = "Unknown";
			
			if (pageData[i] == 0)
				break;
			
			switch(pageData[i] & 0x0f) {
			case 0:
				modelName = "Not Mounted";
				break;
				
			case 1:
				modelName = "DF600 FC";
				break;
				
			case 2:
				modelName = "DF600 SATA";
				break;
				
			case 3:
				modelName = "DF700 FC";
				break;
				
			case 4:
				modelName = "DF700 SATA";
				break;
			}
			
			emit(new StringBuffer().append(
				"<tr> <th>Unit-").append(i - 0x114).append("</th>")
				.append("<td>").append(modelName).append("</td></tr>")
				.toString()
			);
		}
		
		emit("</table></p>\n");
	}
	
	/**
	 * Render Cache Modules status.
	 */
	private void renderCacheModules() {
		String fixedModules[] = { "Cache Module", "CTL0 option-0", "CTL0 option-1",
			"CTL1 option-0", "CTL1 option-1" };
		tableId = 6;
		currentGroup = statusTable.getComponentInfo(tableId);
		String columnLabels[] = { null, "Size (MB)", "Status" };
		String rowNames[] = new String[currentGroup.first + 1];
		rowNames[0] = "Cache Module";
		for (int i = 0; i < currentGroup.first; i++) {
			rowNames[i + 1] = String.valueOf(i);
		}
		
		// Type 144 uses the fixed five names, whose element 0 takes the place of a row label;
		// other types number their rows from 0.
		if (cabinetType == 144)
			renderTable("Cache Status", fixedModules, columnLabels);
		else
			renderTable("Cache Status", rowNames, columnLabels);
	}

	/**
	 * Show Controller Mode
	 */
	protected void renderControllerMode(int localAddressOffset) {
		final String CONTROLLERS[] = {"undefined", "Ctrl-0 Mate (Ctrl-1)", "Ctrl-1 Mate (Ctrl-0)"};
		
		byte[] pageData = statusTable.getPageBody();
		emit("<p><table border><caption><strong>Controller Mode</strong></caption>");
		emit("<tr><th>ControllerMode</th><td>");
		
		// The mode comes from the low two bits of the byte at the given offset; callers pass 386
		// for type 64 and 4 for the other types.
		switch(pageData[localAddressOffset] & 0x03) {
		case 1:
			emit("Dual - Active");
			break;
			
		case 2:
			emit("Single Controller");
			break;
			
		case 3:
			emit("Dual - Hot Standby");
			break;
			
		default:
			emit("undefined");
		}
		
		emit("</td></tr>");
		
		// Now, print all controllers
		for (int i=1; i <= 2; i++) {
			LocalAddressEntry address = device.getAddress(i);
			
			if (address == null) continue;
			
			emit(new StringBuffer().append("<tr><th>").append(CONTROLLERS[i]).append("</th>").toString());
			byte statusByte = address.getKind();
			// Upper bit clear is shown as single-controller mode
			if ((statusByte & 0x80) == 0)
				emit("<td class=goodStatus>Single");
			else {
				switch(statusByte & 0x60) {
				case 32:
					emit("<td class=goodStatus>Standby");
					break;
					
				case 64:
					emit("<td class=badTime>Recovering");
					break;
					
				case 96:
					emit("<td class=badStatus>Detached");
					break;
					
				default:
					emit("<td class=goodStatus>Normal");
				}
				emit("</td></tr>");
			}
			
		}
		
		emit("</table></p>\n");
	}
	
	/**
	 * Show general device information. The first table includes the device and
	 * controller name, serial number and date. The second includes the creation,
	 * modification and most recent "failed" dates. A last table shows the
	 * report trigger, if any.
	 */
	private void renderDeviceInfo() {
		
		
		
		final Date lastErrorReport = device.getDate2(8);
		// This dereferences address 1 with no null check, so controller 1 must always be present;
		// controller B is named when address 2 has the later attempt date.
		Date ctl0Date = device.getAddress(1).getTimestamp();
		int controllerName = 'A';		// '@' + 1
		
		final String headers[] = { "Name", "Serial", "Location", "Site ID.", "Date", "Time", "Ctlr A/B", 
				"Version", "Type" };
		
		LocalAddressEntry address1 = device.getAddress(2);
		if (address1 != null && ctl0Date.getTime() < address1.getTimestamp().getTime()) 
			controllerName = 'B';
		
		emit("<p><table border><caption><strong>Device</strong></caption>");
		emit("<tr>");
		for (int i = 0; i < headers.length; i++)
			emit(new StringBuffer().append("<th>").append(headers[i]).append("</th>").toString());
		
		emit("</tr>");
		String version;
		if (statusTable != null)
			version = statusTable.getDescription();
		else
			version = "*unknown*";
		String dateString;
		String timeString;
		
		// A zero time for date 8 means no error report, so the date and time cells show
		// placeholders.
		if (lastErrorReport.getTime() == 0) {
			dateString = "*never*";
			timeString = "<br>";
		} else {
			dateString = NetUtil.formatDate(lastErrorReport,
					NetUtil.slashDate);
			timeString = NetUtil.formatDate(lastErrorReport,
					NetUtil.timeOfDay);
		}
		
		emit(new StringBuffer().append("<tr><td>").append(cellValue(device.getField(0)))
				.append("</td><td>").append(cellValue(device.getField(2)))
				.append("</td><td>").append(cellValue(device.getField(1)))
				.append("</td><td>").append(cellValue(device.getField(3)))
				.append("</td><td>").append(cellValue(dateString))
				.append("</td><td>").append(cellValue(timeString))
				.append("</td><td>").append((char)controllerName)
				.append("</td><td>").append(cellValue(version))
				.append("</td><td>").append(cellValue(device.getTypeName()))
				.append("</tr>").toString());

		emit("</table></p>\n");
		
		emit("<p><table border><caption><strong>Timestamps</strong></caption>");
		emit("<tr><th>Created</th><th>Modified</th><th>Last Reported Failure</th></tr>");
		emit(new StringBuffer().append("<tr><td>").append(NetUtil.formatDate(device.getDate2(9), NetUtil.slashDateTime))
				.append("</td><td>").append(NetUtil.formatDate(device.getDate2(10), NetUtil.slashDateTime))
				.append("</td><td>").append(NetUtil.formatDate(device.getDate2(11), NetUtil.slashDateTime))
				.append("</tr>").toString());
		emit("</table></p>\n");

		// Display the "trigger" cause
		final String text = device.getField(5);
		// The trigger text is HTML-escaped because it is the only free-text field written through
		// escapeCellText.
		if (text != null && text.length() > 0) {
			emit("<p><table border>");
			emit("<tr><th>Last Report Trigger: </th>");
			emit(new StringBuffer().append("<td>").append(escapeCellText(text)).append("</td>").append("</tr>").toString());
			emit("</table></p>\n");
		}
	}

	/**
	 * Encode plain text for display inside an HTML table cell.
	 */
	private static String escapeCellText(String text) {
		final StringBuffer out = new StringBuffer(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			final char ch = text.charAt(i);
			switch (ch) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(ch);
			}
		}
		return out.toString();
	}

	/**
	 * Show drive frame units. The left side is the HDU. The right side is power,
	 * fan, and enclosure.
	 */
	private void renderFrameUnits() {
		final String TD_FONT = "width=20 class=";
		final String tdStart = "<tr><td><IMG SRC=";
		final String imgEnd = "border=0></td>";
		String headers[] = { "Power", "Fan", "Enclosure"};
		String headersShort[] = {"Power", "Enclosure"};
		int probeIds[]  = { 4, 5, 8 };
		int probeIdsShort[] = { 4, 8 };
		int scanIds[] = { 7, 4, 5, 8 };
		int scanIdsShort[] = { 7, 4, 8 };
		int nRows = 0;
		int deviceUnit = 0;
		ByteRecord c2Record;
		byte c2Page[] = null;
	
		// Get HDU info.
		c2Record = statusTable.fetchPageCodeRecord(48);
		if (c2Record != null)
			c2Page = c2Record.getData();
			
		// get maximums
		IntPair hduInfo = statusTable.getComponentInfo(7);
		IntPair x = statusTable.getComponentInfo(4);
		
		switch (cabinetType) {
		// Case 64 first narrows the headers, probes and scan tags to power and enclosure, then
		// falls through into 176 and 144, so all three types share the row scan below.
		case 64:
			// Show only power supply and enclosure status
			headers = headersShort;
			probeIds = probeIdsShort;
			scanIds = scanIdsShort;
			// continue ...
		case 176:
			// Body byte 3 equal to 1 sizes the table from the HDU row count plus one, or the tag-4
			// row count if larger, and reserves one unit row; deviceUnit is then raised again by
			// the 144 case.
			if (statusTable.getPageBody()[3] == 1) {
				nRows = hduInfo.first + 1;
				if (x.first > nRows)
					nRows = x.first;
				deviceUnit = 1;
			} 
			// continue ...
		case 144:
			// After the fall-through, deviceUnit is 2 when the 176 branch took byte 3 = 1, and
			// otherwise 1; the scan below only ever raises nRows.
			deviceUnit++;
			for (int i=0; i<scanIds.length; i++) {
				final int tag = scanIds[i];
				currentGroup = statusTable.getComponentInfo(tag);
				// Find the highest row that holds a component which is not absent
				for (int r=1; r <= currentGroup.first; r++) {
					for (int c=1; c <= currentGroup.second; c++) {
						final int status = statusTable.getStatusWithoutData(tag, r, c);
						boolean absent;
						if (tag == 7) {
							absent = (status == 0x661);
						} else {
							absent = (status == 0x221);
						}
						// The break leaves only the column loop, so each row that holds any
						// present component may raise nRows to its own index; the final value is
						// the highest such row.
						if (!absent && r > nRows) {
							nRows = r;
							break;
						}
					}
				}
			}
			break;
			
		case 160:
			nRows = hduInfo.first + 1;
			if (x.first > nRows)
				nRows = x.first;
			deviceUnit = 2;
			break;
			
		default:
			return;
		}

		emit("<p><table border><caption><strong>Frame Unit Status</strong></caption>");
		emit("<tr><td rowspan=2 colspan=1></td>");
		emit(new StringBuffer().append("<th colspan=").append(hduInfo.second).append(">HDU</th>").toString());
		
		// Show units each unit name is one column wide
		for (int i = 0; i < headers.length; i++)
			emit(new StringBuffer().append("<th colspan=2>").append(headers[i]).append("</th>").toString());
		emit("</tr>");

		// HDU ids
		emit("<tr>");
		for (int i = 0; i < hduInfo.second; i++)
			emit(new StringBuffer().append("<th>").append(i).append("</th>").toString());
		// Power, fan etc ids
		for (int i = 0; i < headers.length; i++) {
			for (int u = 0; u < 2; u++)
				emit(new StringBuffer().append("<th>").append(u).append("</th>").toString());
		}
		emit("</tr>");

		// Subsequent rows give chassis and slot numbers
		for (int ru = nRows; ru > 0; ru--) {
			// Rows are drawn top-down from nRows; rows below deviceUnit show as the controller
			// unit. For example, with deviceUnit 2, row 3 is "Unit 1" and row 1 is "Ctl-Unit".
			final int portNum = ru - deviceUnit;
			final String unitName;
			if (portNum >= 0)
				unitName = new StringBuffer().append("Unit ").append(portNum).toString();
			else
				unitName = "Ctl-Unit";
			emit(new StringBuffer().append("<tr><th>").append(unitName).append("</th>").toString());
			// The HDU row is offset by deviceUnit - 1, so with deviceUnit 2, table row 3 reads HDU
			// row 2.
			int row = deviceUnit - 1;
			
			// One slot for each inbox device
			for (int u = 1; u <= hduInfo.second; u++) {
				int status;
				if (portNum >= 0)
					status = statusTable.getStatus(7, ru - row, u, c2Page);
				else
					status = 0x221;
				
				String imgSource;
				switch (status) {
				case 33:
					imgSource = new String("<IMG SRC=\"disk_green_frame.gif\">");
					break;
				case 1121:
					imgSource = new String("<IMG SRC=\"disk_yellow_frame.gif\">");
					break;
					
				case 97:
					imgSource = new String("<IMG SRC=\"disk_green.gif\">");
					break;
					
				case 18:
					imgSource = new String("<IMG SRC=\"disk_red.gif\">");
					break;
									
				case 0x261:
				case 0x262:
					imgSource = new String("<IMG SRC=\"disk_red_frame.gif\">");
					break;
					
				default:
					imgSource = "<br>";
						
				} // switch status
			
				emit(new StringBuffer().append("<td>").append(imgSource).append("</td>").toString());			
			} // iterate drive units
			
			// Display status of the other units
			for (int s = 0; s < headers.length; s++) {
				final int probeId = probeIds[s];
				
				for (int u = 1; u <= 2; u++) {
					int status;
					status = statusTable.getStatusWithoutData(probeId, ru, u);
					switch (status) {
					case 33:	
						emit(tickCell);
						break;		
					case 34:
					case 0x222:
						emit(crossCell);
						break;
					default:		// presumably, empty slot
						emit(blankCell);
					} // switch status
				} // normal status items
			} // iterate probes
		
			emit("</tr>");
		} // iterate rows
		
		emit("</table></p>\n");

	}
	
	/**
	 * Show drive status. The table has a row for each drive port of the frame. The
	 * first column identifies the port. Subsequent columns contain an information
	 * cell for each drive slot of the drive frame.
	 */
	private void renderDriveStatus() {
		int status;
		String TD_FONT = "width=20 class=";
		String rowName = "Row";
		final String tdStart = "<td>";
		final String blankCell = "<br>";
		String cellTag = null;
		IntPair ports;
		int unitNo = 0;
				
		// A status page that displays disk drive info.
		ports = statusTable.getComponentInfo(7);

		emit("<p><table border><caption><strong>Drive Status</strong></caption>");
		emit(new StringBuffer().append("<tr><td rowspan=2 colspan=2></td><th colspan=")
			.append(ports.second).append(">Port").append("</th>")
			.append("</td></tr>").toString());
		
		emit("<tr>");
		for (int i = 0; i < ports.second; i++)
			emit(new StringBuffer().append("<th>").append(i).append("</th>").toString());
		emit("</td></tr>");
		emit( new StringBuffer().append("<tr><th rowSpan=").append(ports.first + 1)
			.append('>').append(rowName).append("</th>").toString());

		// Display tables
		for (int i = 1; i <= ports.first; i++) {
			emit(new StringBuffer().append("<tr><th>").append(i - 1).append("</th>").toString());

			for (colIndex = 1; colIndex <= ports.second; colIndex += 1) {
				// only one table cell per row
				String imgSource = blankCell;	// assume drive unit not present
				String errorTag = null;		// error message in the "class" field
				
				status = statusTable.getStatusWithoutData(7, i, colIndex);
				switch(status) {
				case 33:
					imgSource = new String("<IMG SRC=\"disk_green_frame.gif\">");
					break;
				case 609:
					imgSource = new String("<IMG SRC=\"disk_red_frame.gif\">");
					break;
				case 1121:
					imgSource = new String("<IMG SRC=\"disk_yellow_frame.gif\">");
					break;
					
				case 97:
					imgSource = new String("<IMG SRC=\"disk_green.gif\">");
					break;
					
				case 18:
					imgSource = new String("<IMG SRC=\"disk_red.gif\">");
					break;
									
				case 0x661:
					errorTag = "dtcnu";
					break;
					
				default:
					errorTag = null;
					imgSource = new String("*Error* (" + NetUtil.toHex(status, 2) + ')');
				} // switch status
				
				if (errorTag != null)
					emit(new StringBuffer().append("<td ").append(TD_FONT)
						.append(errorTag).append(">").append(imgSource).append("</td>").toString());
				else
					emit(new StringBuffer().append("<td>").append(imgSource).append("</td>").toString());
			} // Columns in a row
			emit("</tr>");
		} // Rows
		
		emit("</table></p>\n");
	}
	
	/**
	 * Show Legend: This table provides a description of each icon: is enabled, 
	 * installed, defined in a RAID group, formatting, error, etc.
	 */
	protected void renderLegend() {
		final String tdStart = "<tr><td><IMG SRC=";
		final String imgEnd = "border=0></td>";
		
		emit("<p><table border><caption><strong>Legend</strong></caption>");

		emit("<tr><th>Icon</th><th>Definition</th></tr>");
		emit(new StringBuffer().append(tdStart).append("\"disk_green.gif\"").append(imgEnd) 
			.append("<td>").append("Drive is Normal").append("</td>").append("</tr>").toString());
		emit(new StringBuffer().append(tdStart).append("\"disk_red.gif\"").append(imgEnd) 
			.append("<td>").append("Drive is Blocked (Error)").append("</td>").append("</tr>").toString());
		emit(new StringBuffer().append(tdStart).append("\"disk_green_frame.gif\"").append(imgEnd) 
				.append("<td>").append("Drive is defined in a raid group but has no LUNs or is not formatted (Standby Mode)")				
				.append("</td>").append("</tr>").toString());
		emit(new StringBuffer().append(tdStart).append("\"disk_red_frame.gif\"").append(imgEnd) 
				.append("<td>").append("Drive is not installed but is defined in a raid group")				
				.append("</td>").append("</tr>").toString());
		emit(new StringBuffer().append(tdStart).append("\"disk_yellow_frame.gif\"").append(imgEnd) 
				.append("<td>").append("Drive is not defined in a raid group")				
				.append("</td>").append("</tr>").toString());
		emit(new StringBuffer().append(tdStart).append("\"tick.gif\"").append(imgEnd) 
				.append("<td>").append("Installed, Okay")
				.append("</td>").append("</tr>").toString());
		emit(new StringBuffer().append(tdStart).append("\"cross.gif\"").append(imgEnd) 
				.append("<td>").append("Installed, Error")
				.append("</td>").append("</tr>").toString());
		
		emit("</table></p>\n");
		
		writeMailTestForm(deviceRef);
	}
	
	/**
	 * Render a table of error status, one column per component.
	 */
	protected void renderErrorStatus() {
		final int components[] = statusTable.getComponentIndices();
		final String crossCell = "<td><img src=\"cross.gif\"></td>";
		final String tickCell = "<td><img src=\"tick.gif\"></td>";
		
		final String runCell = "<td>Standby</td>";
		final String recCell = "<td>Recovering</td>";
		final String detCell = "<td class=badStatus>Detached</td>";
		final String singleCell = "<td>Single</td>";
		
		StringBuffer colName;
		ByteRecord c2Record;
		byte c2Page[] = null;
		
		c2Record = statusTable.fetchPageCodeRecord(48);
		if (c2Record != null)
			c2Page = c2Record.getData();
		
		emit("<p><table border><caption><strong>Error Status</strong></caption>\n");
		emit("<tr>");
		for (int i = 0; i < components.length; i++) {
			colName = new StringBuffer(DiskArrayStatusPage.COMPONENT_NAMES[components[i]]);
			if (components[i] == 1)
				colName = new StringBuffer("Controller Mate");
			colName.setCharAt(0, Character.toUpperCase(colName.charAt(0)));
			emit("<th>");
			emit(colName.toString());
			emit("</th>");
		}
		
		emit("</tr>");

		emit("<tr>");
		
		// Display status
		for (int i = 0; i < components.length; i++) {
			final int tag = components[i];
			boolean problem = false;
			
			if (tag == 1) {
				// The mate controller always gets a single cell. Codes 0x30 and 0x40 show a cross,
				// and every other masked value shows a tick.
				switch(statusTable.getStatusWithoutData(tag, 1, 1) & 0xFF0) {
				case 0x30:
					emit(crossCell);
					break;
					
				case 0x40:
					emit(crossCell);
					break;
					
				case 0x60:
					emit(tickCell);
					break;
					
				case 0x80:
					emit(tickCell);
					break;
				
				default:
					emit(tickCell);
				} // switch
			} else {
				currentGroup = statusTable.getComponentInfo(tag);
				
				for (int r = 1; r <= currentGroup.first; r++) {
					for (int c = 1; c <= currentGroup.second; c++) {
						final int s;
						
						// Disk drive status also uses the extra record data
						if (tag == 7) {
							// Drive status also uses the page 48 record data, which may be null
							// when that record is missing.
							s = statusTable.getStatus(tag, r, c, c2Page);
						} else {
							s = statusTable.getStatusWithoutData(tag, r, c);
						}
						// A low nybble of 2 marks an error
						if ((s & 0xF) == 2)
							problem = true;
					} // columns
				} // rows
				
				emit(problem ? crossCell : tickCell);
			}
		} // Components
		
		emit("</tr>");
		emit("</table></p>\n");
	}
		
	/**
	 * Show drive fan status. The table has a row for each drive frame fan.
	 */
	private void renderFanStatus() {
		final String columnLabels[] = { null, "Fan" };
		
		switch(cabinetType) {
		case 64:
			tableId = 5;
			currentGroup = statusTable.getComponentInfo(tableId);
			renderTable("Fan Status", null, columnLabels);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Return a short description of the device servlet.
	 * 
	 * @return a string brief description of the device.
	 */
	protected String describe() {
		return "DF Storage Device Detail";
	}

	/**
	 * Render a table of host port status. The table has a row for each
	 * controller and a column for each port.
	 */
	protected void renderHostPorts() {
		tableId = 16;
		currentGroup = statusTable.getComponentInfo(tableId);
		
		emit("<p><table border><caption><strong>Host Port Status</strong></caption>");
		emit("<tr><td rowspan=2></td><th colspan=" + currentGroup.second + ">Port</th></tr>");
		
		emit("<tr>");
		for (int i = 0; i < currentGroup.second; i++) {
			emit(new StringBuffer().append("<th>").append((char)('A' + i)).append("</th>").toString());
		}
		emit("</td></tr>");
		
		for (int r = 0; r < currentGroup.first; r++) {
			emit(new StringBuffer().append("<tr><th>").append("CTL-").append(r).append("</th>").toString());
			for (int c = 0; c < currentGroup.second; c++) {
				final int status = statusTable.getStatusWithoutData(tableId, r + 1, c + 1);
				switch(status) {
				case 33:
					emit(tickCell);
					break;
					
				case 34:
					emit(crossCell);
					break;
					
				default:
					emit(blankCell);
				}
			}
			emit("</tr>");
		}
		
		emit("</table></p>\n");
	}

	/**
	 * Render an icon legend.
	 */
	void renderIconLegend() {
		emit("<td class=outTable>");
		emit("<p><table border><caption><strong>Icon Legend</strong></caption>");
		emit("<tr><td><img src=\"circle.gif\"></td><td>Not Installed</tr>"
			 + "<tr><td><img src=\"tick.gif\"></td><td>Installed, Enabled</tr>"
			 + "<tr><td><img src=\"cross.gif\"></td><td>Installed, Disabled</tr>"); 
		emit("</table></p>\n");
	
	}

	/**
	 * Show Controller Interface addresses
	 */
	private void renderControllerInterfaces() {
		char controllerName = 'A';
		LocalAddressEntry address;
		
		emit("<p><table border><caption><strong>Controller Interfaces</strong></caption>");
		emit("<tr><td></td><th>IP Address</th><th>Local Interface</th><th>Last Communication Attempt</th><th>Status</th></tr>");
		
		for (int i=1; i <= 2; i++) {
			address = device.getAddress(i);
			
			if (address == null) continue;
				
			emit(new StringBuffer().append("<tr><td><strong>").append(controllerName).append("</strong>").append("</td><td>")
					.append(address.getIpName()).append("</td><td>")
					.append(address.getInterfaceName()).append("</td><td>")
					.append(NetUtil.formatDate(address.getTimestamp(), 
					NetUtil.slashDateTime)).append("</td>").toString());
			
			// Flag 0x10 marks the status in red
			if ((address.getStatus() & 0x10) != 0)
				emit("<td class=badTime>");
			else
				emit("<td class=goodStatus>");
			emit(new StringBuffer().append(address.getStatusText()).append("</td>").toString());
			
			emit("</tr>");
			controllerName++;
		}
		
		emit("</table></p>\n");
	}
	
	/**
	 * Render loop status for each path.
	 */
	protected void renderLoopStatus() {
		tableId = 10;
		currentGroup = statusTable.getComponentInfo(tableId);
		
		emit("<p><table border><caption><strong>Loop Status</strong></caption>");
		emit("<tr><td rowspan=2 colspan=2></td><th colspan=" + currentGroup.second + ">Loop</th></tr>");
		
		emit("<tr>");
		for (int i = 0; i < currentGroup.second; i++) {
			emit(new StringBuffer().append("<th>").append(i).append("</th>").toString());
		}
		emit("</td></tr>");

		emit( new StringBuffer().append("<tr><th rowSpan=").append(currentGroup.first)
			.append(">Path").append("</th>").toString());

		// Display tables
		for (int i = 1; i <= currentGroup.first; i++) {
			show_th: {
				if (i > 1) {
					emit("<tr>");
					
				}
				emit(new StringBuffer().append("<th>").append(i - 1).append("</th>").toString());
			}

					
			for (int i2 = 1; i2 <= currentGroup.second; i2++) {
				switch (statusTable.getStatusWithoutData(tableId, i, i2)) {
				case 33:
					emit("<td><img src=\"tick.gif\"></td>");
					break;
				case 34:
					emit("<td><img src=\"cross.gif\"></td>");
					break;
				default:
					emit("<td><br></td>");
				}
			}
			emit("</tr>");
		}
		emit("</table></p>\n");	}

	
	/**
	 * Render a NAS status table. 
	 */
	private void renderNasStatus() {
		final String rowLabels[] = { null, "Server", "Path", "UPS" };
		final String columnLabels[] = { null, "Status" };
		
		tableId = 13;  // Page code tag = 0x0D
		currentGroup = statusTable.getComponentInfo(tableId);
		renderTable("NAS", rowLabels, columnLabels);
	}

	/**
	 * Render the NNC table
	 */
	private void renderNncStatus() {
		tableId = 15;
		currentGroup = statusTable.getComponentInfo(tableId);
		int nncCount = 0;
		
		// A group with no columns draws no NNC table at all.
		if (currentGroup.second < 1)
			return;
		
		final String rowNames[] = new String[currentGroup.first + 1];
		final String columnNames[] = new String[currentGroup.second + 1];
		
		// A two-column NNC group is labelled NNC0 and NNC2; any other count is labelled in
		// sequence from NNC0.
		if (currentGroup.second == 2) {
			columnNames[1] = "NNC0";
			columnNames[2] = "NNC2";
		} else {
			for (int i = 1; i < columnNames.length; i++) {
				columnNames[i] = new StringBuffer().append("NNC").append(i - 1).toString();
			}
		}

		for (int i = 1; i <= currentGroup.first; i++) {
			// Row names are the descriptions without their first five characters
			rowNames[i] = statusTable.describe(tableId, i, 1).substring(5);
		}
		renderTable("NNC", rowNames, columnNames);
	}

	/**
	 * Show Power Supply status.
	 */
	private void renderPowerSupplies() {
		final String DF700Names[] = { null, "CTL0 PS0", "CTL0 PS1", "CTL1, PS0", "CTL1, PS1", "DRV PS0", "DRV PS1", "DRV PS2", "DRV PS3" };
		
		final String columnLabels[] = { null, "PS0", "PS1", "PS2", "PS3", "PS4" };
		
		currentGroup = statusTable.getComponentInfo(4);
		
		tableId = 4;
		currentGroup = statusTable.getComponentInfo(tableId);
		
		renderTable("Power Supply Status", null, columnLabels);
	}
	
	/**
	 * Render part one of the body of this page
	 */
	void renderBody() {
		int sectionCount = 0;
		loadDevice();
		
		// Status tables appear only when the date in slot 8 is set
		if (device != null && device.getDate2(8).getTime() != 0) {

			renderErrorStatus();

			// Types 64, 144, 160 and 176 each have their own layout, and any other type gets no
			// status tables.
			switch(cabinetType) {
		
			case 64:
				renderFrameUnits();
				emit("<table><tr><td class=outTable>");
				renderCacheModules();
				emit("</td><td class=outTable>");
				renderLoopStatus();
				emit("</td></table></p>\n");
				
				// Fan and battery status
				emit("<table><tr><td class=outTable>");
				renderFanStatus();
				emit("</td><td  class=outTable>");
				renderBatteryStatus();
				emit("</td></table></p>\n");
				
				// Microcode and controller mode
				emit("<table><tr><td class=outTable>");
				renderMicrocodeAndIp();
				emit("</td><td class=outTable>");
				renderControllerMode(386);
				emit("</td></table></p>\n");
				
				renderLegend();
				break;
				
			case 144:
				renderFrameUnits();
				emit("<table><tr><td class=outTable>");
				renderCacheModules();
				
				emit("</td><td class=outTable>");
				renderLoopStatus();
				emit("</td><td class=outTable>");
				renderTrueCopy();
				emit("</td><td class=outTable>");
				renderNasStatus();
				
				emit("</td></table></p>\n");
				renderBatteryStatus();
				emit("<table><tr><td class=outTable>");
				renderMicrocodeAndIpAlt();
				
				emit("</td><td class=outTable>");
				renderControllerMode(4);
				emit("</td></table></p>\n");
				
				renderLegend();
				if (httpService != null)
					renderSimpleTrace();
				break;
				
			case 160:
				renderFrameUnits();
				emit("<table><tr><td class=outTable>");
				renderCacheStatus();
				emit("</td><td class=outTable>");
				renderLoopStatus();
				emit("</td><td class=outTable>");
				renderTrueCopy();
				emit("</td></table></p>\n");
				{
				// Partial display of battery info
				emit("<table><tr><td class=outTable>");
				renderBatteryColumns();
				emit("</td><td class=outTable>");
				renderBkStatus();
				
				emit("</td><td class=outTable>");
				renderUps();
				emit("</td><td class=outTable>");
				renderNasStatus();
				
				emit("</td></table></p>\n");
				emit("<table><tr><td class=outTable>");
				
				renderMicrocodeAndIpAlt();
				emit("</td><td class=outTable>");
				renderControllerMode(4);
				emit("</td></table></p>\n");
				
				renderLegend();
				if (httpService != null)
					renderSimpleTrace();
				}
				break;
				
			case 176:
				renderFrameUnits();
				emit("<table><tr><td class=outTable>");
				renderCacheStatus();
				emit("</td><td class=outTable>");
				renderLoopStatus();
				emit("</td><td class=outTable>");
				renderTrueCopy();
				emit("</td></table></p>\n");
				
				// Partial display of battery info
				emit("<table><tr><td class=outTable>");
				renderBatteryColumns();
				emit("</td><td class=outTable>");
				renderBkStatus();
				
				emit("</td><td class=outTable>");
				renderUps();
				emit("</td></table></p>\n");
				
				emit("<table><tr><td class=outTable>");
				
				// NNC table
				renderNncStatus();
				emit("<table><tr><td class=outTable>");
				renderMicrocode();
				emit("</td><td class=outTable>");
				renderHostPorts();
				emit("</td><td class=outTable>");
				renderControllerMode(4);
				emit("</td></table></p>\n");
				
				renderLegend();
				
				// Show device log
				if (httpService != null) 
					emit(device.getLogHtml());
				
				break;

			default:
				break;
			}
		}
		
		emit("<hr>\n");
		emit("</body></html>");
	}
	
	/**
	 * Subroutine to load controller and table data.
	 *
	 * After this routine is invoked, the device, statusTable and cabinetType fields
	 * will be set.
	 */
	protected void loadDevice() {
		// With no device, the error goes to the form response for HTTP use, or into the buffer
		// otherwise; renderBody then skips every status table.
		if (device == null) {
			if (httpService != null)
				httpService.responseForm("formError");
			if (buffer != null)
				emit("<p><b>Form Error:</b> No Device</b></p>\n");
			return;
		}
		
		// Handle "transfer" command.
		if (httpService != null && httpService.getHttpCmd().equalsIgnoreCase("post")) {
			handleTransferCommand();
		}
		
		// These fields must be set before any render method runs, because every table reads
		// statusTable and cabinetType.
		statusTable = device.getPageCode();
		cabinetType = device.getDeviceType();
		
		printHeader("Unit Detail Display");
		renderDeviceInfo();
		renderControllerInterfaces();
		
		switch(featureState.getValue()) {
		// A NOT_SET state reads the "featureSet" config once per page object, caches the result,
		// and falls through into the SET_TRUE case when "dismetrics" is present; later calls on
		// the same object skip the config lookup.
		case 0:		// NOT_SET
			final String features = Config.getStringValueOrDefault("featureSet", "");
			featureState = (features.indexOf("dismetrics") >= 0) ? TriState.SET_TRUE : TriState.SET_FALSE;
			if (featureState == TriState.SET_FALSE)
				break;
			// continue ...
		case 1:		// SET_TRUE
			// Show latest "stuff" from the additional metrics
			emit(device.store.toHtml());
			break;
			
		default:
			break;
		}
	}
			
	// Handle a POST "transfer" command
	private void handleTransferCommand() {
		final String command = getParam("cmd");
		
		if (command == null)
			return;
	
		if (command.equalsIgnoreCase("transfer")) {
			// Fetch a log for each parameter name that starts with "start_"
			String names[] = httpService.pSearch("start_");
			if (names == null)
				return;

			// Each parameter name that starts with "start_" is passed to fetchLog as it stands.
			for (String name: names) {
				device.fetchLog(name);
			}
		}
	}
	
	// Show Simple Trace status. Allow acquire 
	private void renderSimpleTrace() {
		final Date now = new Date();
		final Date startDate = device.getDate2(-10);
		final long elapsed = now.getTime() - startDate.getTime();
		
		// Offer the form unless a previous request is still running
		if (startDate.getTime() == 0 || elapsed > 9900000L) {
			emit("<form method=\"post\" action=\"CGI-DFSIMPLETRACE\">\n");
			emit(new StringBuffer().append("<input type=\"hidden\" name=\"ref\" value=\"").append(deviceRef)
				.append("\">\n").toString());
			emit("<input type=\"submit\" name=\"cmd\" value=\"Acquire Simple Trace\">\n");
			
			if (startDate.getTime() != 0)
				emit("(Previous Acquire request has timed out)");
			emit("</form>\n");
		} else {
			// "Time" the wait
			final long waitTime = elapsed/1000;
			final int minutes = (int) (waitTime/60);
			final int seconds = (int) (waitTime % 60);
			final String sep = (seconds < 10) ? ":0" : ":";
			
			emit("<p>Previous [Acquire Simple Trace] request has been running for "
					+ minutes + sep + seconds + " (minutes:seconds)</p>\n");

		}

	}

	/**
	 * Show data in row/column format from the current component table. Null
	 * row labels suppress the label column; a non-null column label 0 adds a
	 * heading row.
	 * 
	 * @param title the label of this table
	 */
	protected void renderTable(String title, String[] rowLabels, 
			String[] colLabels) {
		
		renderTableWithSubtitles(title, rowLabels, colLabels, null);
	}
	
	/**
	 * Render a table; the subtitles give the cell text for status type 4.
	 * 
	 * @param title the label of this table
	 */
	protected void renderTableWithSubtitles(String title, String[] rowLabels, 
			String[] colLabels, String subtitles[]) {
		int cellCount = 0;
		emit("<p><table border>");
		if (title != null)
			emit(new StringBuffer().append("<caption><strong>").append(title)
				.append("</strong></caption>").toString());
		// A heading row is emitted only when colLabels[0] is non-null, and that row reads
		// rowLabels.length, so rowLabels must not be null in that case; every caller shown here
		// passes null for colLabels[0].
		if (colLabels[0] != null) 
			emit(new StringBuffer().append("<tr><td rowspan=").append(colLabels.length - 1)
				.append(" colspan=").append(rowLabels.length - 1).append("></td>")
				.append("<th colspan=").append(rowLabels.length - 1).append(">")
				.append(colLabels[0]).append("</th></tr>").toString());
		
		emit("<tr>");
		if (rowLabels != null)
			emit("<td></td>");
		
		// Print column labels
		for (colIndex = 1; colIndex < colLabels.length; colIndex++) {
			emit(new StringBuffer().append("<th>").append(colLabels[colIndex]).append("</th>").toString());
		}
		
		emit("</tr>");
		// Display table
		for (rowIndex = 1; rowIndex <= currentGroup.first; rowIndex++) {
			if (rowLabels != null)
				emit(new StringBuffer().append("<tr><th>").append(rowLabels[rowIndex]).append("</th>").toString());
			
			for (colIndex = 1; colIndex <= currentGroup.second; colIndex++) {
				final int status = statusTable.getStatusWithoutData(tableId, rowIndex, colIndex);
				
				// The low nybble selects the kind of entry
				switch(status & 0x0F) {
				// Default: display no icon
				default:
					emit("<td><br></td>");
					break;
					
				case 2:
				// status & 0x0F can never equal 192, so only case 2 reaches this branch.
				case 192:
					emit(crossCell);
					break;
					
				case 1:
					// Code 0x21 (33) is the only status shown with a tick; any other low nybble of
					// 1 leaves the cell blank.
					if ((status & 0xFF0) == 0x20)
						emit(tickCell);
					else {
						emit(blankCell);
					}
					break;
					
				case 4:
					if (subtitles != null && subtitles.length >= 2) {
						if ((status & 0xFF0) == 0x20)
							emit(new StringBuffer().append("<td>").append(subtitles[0]).append("</td>").toString());
						else
							emit(new StringBuffer().append("<td>").append(subtitles[1]).append("</td>").toString());
					} else
						emit("<td><br></td>");
					break;
					
				case 3:	// size entry
					// For a size entry, the value sits above the low nybble. For example, status
					// 0x403 gives 0x40 = 64, and a result of 0 shows a blank cell.
					final int rpm = status/16;
					if (rpm > 0)
						emit(new StringBuffer().append("<td>").append(rpm).append("</td>").append('\n').toString());
					else
						emit(blankCell2 + '\n');
				}
			}
			emit("</tr>");
		}
		
		emit("</table></p>\n");
	}

	/**
	 * Show microcode levels and the controller TCP/IP settings.
	 */
	private void renderMicrocodeAndIp() {
		int pageOffset = 0x188;
		String codeLevel;
		byte[] pageData = statusTable.getPageBody();
		
		emit("<table><td class=outTable>");
		
		emit("<p><table border><caption><strong>Microcode Levels</strong></caption>");
		emit("<tr><td></td><th>Level</th></tr>");
		
		for (pageOffset = 0x188; pageOffset < 0x1AE; pageOffset += 8) {
			emit("<tr><th>");
			switch (pageOffset) {
			case 0x188:
				emit("Current System");
				break;
				
			case 0x190:
				emit("Next System");
				break;
				
			case 0x198:
				emit("Pair Ctl System");
				break;
				
			case 0x1A0:
				emit("Flash - Ctl 0");
				break;
				
			case 0x1A8:
				emit("Flash - Ctl 1");
				break;
				
			default:
				emit("<br>");
			}
			// This builds six bytes with the platform default charset.
			codeLevel = new String(pageData, pageOffset, 6);
			emit(new StringBuffer().append("</th><td>").append(codeLevel).append("</td>").append("</tr>").toString());
		}
		emit("</table></p>\n</td>");
		
		// Now display controller IP settings
		emit("<td class=outTable>");
		emit("<p><table border><caption><strong>Controller TCP/IP Settings"
			+ "</strong></caption>");
		emit("<tr><td></td><th>Controller 0</th><th>Controller 1</th></tr>");
		
		for (int i = 0x1B0; i < 0x1C8; i += 8) {
			
			emit("<tr><th>");
			switch(i) {
			case 0x1B0:
				emit("IP Address");
				break;
				
			case 0x1B8:
				emit("Subnet Mask");
				break;
				
			case 0x1C0:
				emit("Gateway");
				break;
			
			default:
				emit("<br>");
			}
			emit("</th>");
		
			for (int c = 0; c < 2; c++) {
				emit("<td>");
					for (int a = 0; a < 4; a++) {
						// Each address is four bytes, with controller 1 four bytes after
						// controller 0. Signed bytes are raised to 0-255, so -64 is shown as 192.
						int result = pageData[i + c*4 + a];
						if (result < 0)
							result += 256;		// hack for "signed" byte processing!
						emit(Integer.toString(result));
						if (a < 3)
							emit(".");
					}
					emit("</td>");
			} // Columns
			emit("</tr>");
		}
		
		emit("</table></p>\n");
	}

	/**
	 * Show microcode levels and the controller TCP/IP settings.
	 */
	private void renderMicrocodeAndIpAlt() {
		int pageOffset = 0x08;
		String codeLevel;
		byte[] pageData = statusTable.getPageBody();
		
		emit("<table><td class=outTable>");
		
		emit("<p><table border><caption><strong>Microcode Levels</strong></caption>");
		emit("<tr><td></td><th>Level</th></tr>");
		
		for (pageOffset = 0x08; pageOffset < 0x2E; pageOffset += 8) {
			emit("<tr><th>");
			switch (pageOffset) {
			case 0x08:
				emit("Current System");
				break;
				
			case 0x10:
				emit("Next System");
				break;
				
			case 0x18:
				emit("Pair Ctl System");
				break;
				
			case 0x20:
				emit("Flash - Ctl 0");
				break;
				
			case 0x28:
				emit("Flash - Ctl 1");
				break;
				
			default:
				emit("<br>");
			}
			
			// Type 160 reads the current system level from offset 0x70 instead of offset 0x08.
			if (cabinetType == 160 && pageOffset == 8)
				codeLevel = new String(pageData, 0x70, 6);
			else
				codeLevel = new String(pageData, pageOffset, 6);
			emit(new StringBuffer().append("</th><td>").append(codeLevel).append("</td>").append("</tr>").toString());
		}
		emit("</table></p>\n</td>");
		
		// Now display controller IP settings
		emit("<td class=outTable>");
		emit("<p><table border><caption><strong>Controller TCP/IP Settings"
			+ "</strong></caption>");
		emit("<tr><td></td><th>Controller 0</th><th>Controller 1</th></tr>");
		
		for (int i = 0x30; i < 0x60; i += 0x10) {
			
			emit("<tr><th>");
			switch(i) {
			case 0x30:
				emit("IP Address");
				break;
				
			case 0x40:
				emit("Subnet Mask");
				break;
				
			case 0x50:
				emit("Gateway");
				break;
				
			default:
				emit("<br>");
			}
			emit("</th>");
			
			for (int c = 0; c < 2; c++) {
				emit("<td>");
				for (int a = 0; a < 4; a++) {
					// In this layout, controller 1 is eight bytes after controller 0 and rows are
					// 0x10 apart.
					int result = pageData[i + c*8 + a];
					if (result < 0)
						result += 256;		// hack for "signed" byte processing!
					emit(Integer.toString(result));
					if (a < 3)
						emit(".");
				}
				emit("</td>");
			} // Columns
			emit("</tr>");
		}
		
		emit("</table></p>\n");
	}

	/**
	 * Show microcode levels.
	 */
	protected void renderMicrocode() {
		int pageOffset = 0x08;
		String codeLevel;
		byte[] pageData = statusTable.getPageBody();
		
		emit("<p><table border><caption><strong>Microcode Levels</strong></caption>");
		emit("<tr><td></td><th>Level</th></tr>");
		
		for (pageOffset = 0x08; pageOffset < 0x20; pageOffset += 8) {
			emit("<tr><th>");
			switch (pageOffset) {
			case 0x08:
				emit("Current System");
				break;
				
			case 0x10:
				emit("Next System");
				break;
				
			case 0x18:
				emit("Pair Ctl System");
				break;
				
			default:
				emit("<br>");
			}
			codeLevel = new String(pageData, pageOffset, 6);
			emit(new StringBuffer().append("</th><td>").append(codeLevel).append("</td>").append("</tr>").toString());
		}
		
		emit("</table></p>\n</td>");
		
		// A nonzero byte at 0x30 marks a failed online microcode update.
		if (pageData[0x30] != 0)
			emit("<br>Online Micro-program Update Failed.");
	}

	/**
	 * Show True Copy status. The table has a row for each path.
	 */
	protected void renderTrueCopy() {
		final String columnLabels[] = { null, "Status" };
		final String rowLabels[] = { null, "Path 0", "Path 1" };
		tableId = 14; // Page code tag = 0x0E
		currentGroup = statusTable.getComponentInfo(tableId);
		renderTable("True Copy", rowLabels, columnLabels);
	}
	
	/**
	 * Show UPS status.
	 */
	protected void renderUps() {
		final String columnLabels[] = { null, "Status" };
		final String rowLabels[] = { null, "UPS 0", "UPS 1" };
		
		tableId = 12;
		currentGroup = statusTable.getComponentInfo(tableId);
		
		renderTable("UPS", rowLabels, columnLabels);
	}

	/** Three-state flag values */
	static final class TriState implements Serializable, Comparable {

		/**
		 * The TriState instance for the state NOT_SET
		 */
		public static final TriState NOT_SET;
		/**
		 * The TriState instance for the state SET_TRUE
		 */
		public static final TriState SET_TRUE;
		/**
		 * The TriState instance for the state SET_FALSE
		 */
		public static final TriState SET_FALSE;
		/** All states in order of their values */
		private static final TriState[] VALUES;
		private final String label;
		private final int value;

		private TriState(String label, int value)
		{
			this.value = value;
			this.label = label;
		}

		/**
		 * Cloning is refused so that each state stays a single instance, which equals and hashCode
		 * rely on.
		 */
		protected final Object clone() throws CloneNotSupportedException {
			throw new CloneNotSupportedException();
		}
		/**
		 * Compare to another state by value.
		 */
		public int compareOrdinal(TriState other)
		{
			// This subtraction orders states by value: NOT_SET 0, SET_TRUE 1, SET_FALSE 2.
			return this.value
					- other.value;
		}
		/**
		 * As state values are unique references, stick to object identity for
		 * equality.
		 */
		public final boolean equals(Object other)
		{
			return this == other;
		}
		/**
		 * Synthesize a declaringClass reference, as we cannot
		 * override getClass.
		 */
		public final Class getDeclaringClass()
		{
			Class thisClass = this.getClass();
			Class superclass = thisClass.getSuperclass();
			Class declaringClass = superclass == Object.class ? thisClass : superclass;
					return declaringClass;
		}
		/**
		 * As state objects cannot be replicated, stick with identity
		 * for hash codes.
		 */
		public final int hashCode()
		{
			return System.identityHashCode(this);
		}
		/**
		 * The text description of the state
		 */
		public final String getLabel()
		{
			return this.label;
		}
		/**
		 * A value to compare states by size.
		 */
		public final int getValue()
		{
			return this.value;
		}
		public static TriState valueOf(String name)
		{
			// TriState is not an enum, so Enum.valueOf fails here.
			return (TriState) (Object) Enum.valueOf((Class) TriState.class, name);
		}
		/**
		 * A copy of all states.
		 */
		public static final TriState[] values()
		{
			// A clone is returned so that callers cannot change the shared VALUES array.
			return (TriState[]) VALUES.clone();
		}
		public int compareTo(Object other)
		{
			return this.compareOrdinal((TriState)other);
		}
		public String toString()
		{
			return this.label;
		}
		static
		{
			// The values 0, 1 and 2 are the cases that the switch in loadDevice matches on.
			NOT_SET = new TriState("notSet", 0);
			SET_TRUE = new TriState("setTrue", 1);
			SET_FALSE = new TriState("setFalse", 2);
			VALUES = new TriState[] { NOT_SET, SET_TRUE, SET_FALSE };
		}
	}

}
