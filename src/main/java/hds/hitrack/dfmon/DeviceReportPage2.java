/*
 * Builds one device's HTML report. renderBody prints the header, then a device table, a timestamps
 * table, an IP address table and any text set by setExtra, and closes the page. Both status cells
 * are styled from the low four bits of the device's status bits. All output goes through the
 * inherited emit into the buffer given to the constructor, so setExtra must be called before
 * renderBody for its text to appear.
 */
package hds.hitrack.dfmon;

/**
 * Builds the HTML report page of a single device.
 */
final class DeviceReportPage2 extends HtmlPageWriter {
	private static final int refreshIntervalMs = 90000; // 1.5 minutes
	
	private Device device;
	private int statusLevel;
	private long lastUpdate;
	private String defaultStatus = "Device Not Monitored";
	private String extraContent = "";

	DeviceReportPage2(StringBuffer textC, Device forDevice) {
		super(textC);
		device = forDevice;
		if (device == null)
			return;
		
	}
	/* 
	 * color coding of a cell by the current status level.
	 */
	protected void writeCell(String alertC) 
	{
		// Levels 1 to 3 pick a colored class; any other value, including the 0 that renderBody
		// sets, gives a plain cell.
		switch (statusLevel)
		{
			case 1: emit("<td class=statusGood>"); break;
			case 2: emit("<td class=statusWarn>"); break;
			case 3: 
				emit("<td class=statusError>");
				break;
			default:
				emit("<td>");
		} // switch
		emit(cellValue(alertC)+"</td>"+"\n");
	} /* writeCell() */
	protected void writeDeviceDetails() {
		String headings[] = { "Name", "Location", "Site ID.", "Status" };
		String headings2[] = { "Created", "Modified",
				"Last Reported Failure", "Last Communication" };

		printTable("Device", headings);
		emit("<tr>" + "<td>" + cellValue(device.getField(0))
				+ "</td>"
				+ "<td>" + cellValue(device.getField(1)) + "</td>"
				+ "<td>" + cellValue(device.getField(3)) + "</td>");
		// Values 2 and 5 share the same class; values outside 1 to 5 give an unstyled cell.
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
		}
		emit(cellValue(device.getField(4))+"</tr>");
		emit("</table></p>"+"\n");
		printTable("Timestamps", headings2);
		emit("<tr><td>"
				+ NetUtil.formatDate(device.getDate2(9), NetUtil.slashDateTime)
				+ "</td><td>"
				+ NetUtil.formatDate(device.getDate2(10), NetUtil.slashDateTime)
				+ "</td><td>"
				+ NetUtil.formatDate(device.getDate2(11), NetUtil.slashDateTime)
				+ "</td>");
      	// Uses the same not-monitored test as the status cell above, so a value of 3 highlights
      	// both cells.
      	if ((device.getStatusBits()& 0xf) == 3)
           {  
           emit ("<td class=notMonitored>");    
           } else {
           emit ("<td>");
           } 
       emit( NetUtil.formatDate( device.getDate2(7), NetUtil.slashDateTime)+"</td>"
                                        +"</tr>");
		emit("</table></p>"+"\n");

	}


	private void writeIpTable () 
	{
   // Letters go only to entries that exist, so if entry 1 is null, entry 2 is labelled A.
   char row = 'A'; 
   
   emit("<p><table border><caption><strong>Device IP Addresses</strong></caption>");
   emit("<tr><td></td><th>IP Address</th><th>Local Interface</th><th>Last Communication Attempt</th></tr>");
		 	for (int h=1; h<=2; h++)
			  	{ // for each address description entry.
				LocalAddressEntry descr = device.getAddress(h);
					if (descr!=null)
						{
						emit("<tr><td><strong>"+(row)+"</strong>"
							+"</td><td>"+descr.getIpName()+"</td>"
						    	+"<td>"+descr.getInterfaceName()+"</td>"
							+"<td>"+NetUtil.formatDate(descr.getTimestamp(), NetUtil.slashDateTime)+"</td>");
						emit("</tr>");
						row++;
          	      		} // descr != null
         		  	} // repeat h
		emit("</table></p>"+"\n");
    } // writeIpTable

protected String describe()
{
	return defaultStatus;
} // describe


void renderBody() {
	statusLevel = 0;      // default is white
	printHeader(defaultStatus);

	// The constructor accepts a null device, so this branch keeps the device getters from being
	// called on null.
	if (device == null) {
		emit("<p> <strong>LOGIC ERROR!</strong>" + "\n");
		emit("<br>Supplied reference was invalid.</p>" + "\n");
	} else {

		writeDeviceDetails();
		writeIpTable();
		emit(extraContent);
	}

	emit("<hr>" + "\n");

	emit("</body></html>");
}


	/**
	 * extra content appended after the device tables.
	 */
	void setExtra (String ec) { extraContent = ec; }
	
}
