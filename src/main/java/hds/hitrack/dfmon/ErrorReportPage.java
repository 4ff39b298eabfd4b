package hds.hitrack.dfmon;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * Writes an HTML page for viewing Error Reports from a CallHome device.
 */
final class ErrorReportPage extends HtmlPageWriter {

    private static final int LOG_BASE = 34000;

    private static String fileStoreDir = null;

    private long referenceId;
    private XmlTreeReader xmlFile;
    private CallHomeRecord device;

    /**
     * Instances of this class are used either for displaying the web page to
     * the browser or for creating an HTML document that formats the XML system data.
     */
    ErrorReportPage(HTTPService http) {
	super(http);

	try {
	    // A missing or non-numeric REF, or a device that is not a CallHomeRecord, leaves device
	    // null so renderBody shows the form error.
	    referenceId = Long.parseLong(getParam("REF"));
	    device = (CallHomeRecord)Device.getDevice(referenceId);
	}
	catch(NumberFormatException | ClassCastException exc) {

	    device = null;
	}
    }

    ErrorReportPage(StringBuffer buffer, Device device) {
	super(buffer);

	try { this.device = (CallHomeRecord)device; referenceId = this.device.getAddress(); }
	catch(ClassCastException exc) { this.device = null; }
    }

    private void placeholder() { }

    /**
     * Returns null for null, so attribute values that are absent stay null.
     */
    private static String escapeHtml(String text) {
	if(text == null) {
	    return null;
	}
	StringBuilder out = new StringBuilder(text.length() + 16);
	for(int i = 0; i < text.length(); ++i) {
	    char c = text.charAt(i);
	    switch(c) {
	      case '&': out.append("&amp;"); break;
	      case '<': out.append("&lt;"); break;
	      case '>': out.append("&gt;"); break;
	      case '"': out.append("&quot;"); break;
	      case '\'': out.append("&#39;"); break;
	      default: out.append(c); break;
	    }
	}
	return out.toString();
    }

    private void writeErrorReports() {

	String directory = fileStoreDir
			+ File.separatorChar
			+ device.getLocalDirectoryName();
	FileName[] writtenFiles = FileName.readDirectory(directory);

	if (writtenFiles == null) {
	    emit("<p>No Error Reports</p>\n");
	    LogWriter.addEntry(
		34501,
		"No Files in Directory: " + directory
	    );
	    return;
	}

	//  Create a list of those written files which are reports.
	Vector reportList = new Vector<>();
	for(int i = 0; i < writtenFiles.length; ++i) {
	    // decode must succeed before getFlags is read; flag bit 2 marks a report directory entry.
	    if(writtenFiles[i].decode() && (writtenFiles[i].getFlags()
		    & 2) != 0) {
		reportList.add(writtenFiles[i].getFileName());
	    }
	}

	if(reportList.size() < 1) {
	    emit("<p>No Error Reports</p>\n");
	    LogWriter.addEntry(
		34502,
		"No Error Reports in Directory: " + directory
	    );
	    return;
	}
	String[] reports = (String[])reportList.toArray(
		    new String[reportList.size()]);
	// Names are sorted so rows appear in name order.
	Arrays.sort(reports);

	//  Allocate arrays to hold the data entrys from each report.
	String[] dateTimes = new String[reports.length];
	String[] failureCodes = new String[reports.length];
	String[] messages = new String[reports.length];
	String[] comments = new String[reports.length];

	// Parse each report, and hang on to some required data items.
	for(int r = 0; r < reports.length; ++r) {

	    //  Initialize these data items before checking for errors.
	    dateTimes[r] = reports[r];	// There is always something in this field.
	    failureCodes[r] = "<br>";
	    messages[r] = "<br>";
	    comments[r] = "<br>";

	    //  Get a list of the items in this report's directory.
	    String reportDir = directory
			    + File.separatorChar
			    + reports[r];
	    writtenFiles = FileName.readDirectory(reportDir);

	    //  Check for, and handle, failures.
	    if(writtenFiles == null) {
		comments[r] = "No Data";
		continue;
	    }

	    //  Check that the directory contains the XML file.
	    for(int f = 0; f < writtenFiles.length; ++f) {

		//  Check if this written file is an XML file.
		if(writtenFiles[f].decode() && (writtenFiles[f].getFlags()
			& 1) != 0) {

		    //  Check if this XML file is a Fault Acquisition Log.
		    if(writtenFiles[f].getFirstToken().equals("FAL")
			&& writtenFiles[f].getLastToken().equals("XML")) {

			//  Check that the XML file contains valid data.
			String xmlPath = reportDir
			    + File.separatorChar
			    + writtenFiles[f].getFileName();
			XmlTreeReader xmlReport = new XmlTreeReader(xmlPath);

			if(!xmlReport.isLoaded()) {
			    comments[r] = "Could Not Read XML Data";
			}
			else {
			    //  XML file looks okay.  Extract some data.
			    XmlNode root = xmlReport.getRoot(),
				header = (root == null)
					? null : root.getFirstChild(
					    "EnvironmentInfo"
					),
				info = (header == null)
				    ? null : header.getFirstChild("FaultInfo");
			    if(info == null) {
				comments[r] = "No Fault Info";
			    }
			    else {
				dateTimes[r] = escapeHtml(info.getAttribute("Time"));
				failureCodes[r] = escapeHtml(info.getAttribute("Code"));
				messages[r] = escapeHtml(info.getAttribute("Message"));
				comments[r] = escapeHtml(info.getAttribute("Comment"));
			    }
			}
		    }
		}
	    }
	}

	String[] headers = {"Date & Time", "Failure Code", "Message", "Comment"};

	printTable("List of Error Entries", headers);
	for(int i = 0; i < reports.length; ++i) {
	    // Reference comparison is deliberate: it holds only while the slot still has the fallback
	    // name set above.
	    emit("<tr> <td>" + cellValue(dateTimes[i] == reports[i]
					 ? escapeHtml(reports[i]) : dateTimes[i]));
	    emit("</td><td>" + cellValue(failureCodes[i]));
	    emit("</td><td>" + cellValue(messages[i]));
	    emit("</td><td>" + cellValue(comments[i]));
	    emit("</td></tr>\n");
	}
	emit("</table></p>\n");
    }

    void renderBody() {

	if(device == null) {
	    if(httpService != null) {
		httpService.responseForm("formError");
	    }
	    if(buffer != null) {
		emit("<p><b>Form Error:</b> No Device</b></p>\n");
	    }
	    return;
	}

	// The file store directory is read from configuration once and then shared by all pages.
	if(fileStoreDir == null) {
	    fileStoreDir = Config.getStringValueOrDefault(
		"FileStore", "FileStore"
	    );
	}
	printHeader("Software Component Detail Display");
	writeSystemEnvironment();	//  From XML file
	writeErrorReports();		//  Contents of written files.

	writeMailTestForm(referenceId);
    }

    private void writeSystemEnvironment() {

	//  Create the path of the PRD directory.
	String directory = fileStoreDir
			+ File.separatorChar
			+ device.getLocalDirectoryName()
			+ File.separatorChar
			+ "PRD";
	FileName[] directoryFiles = FileName.readDirectory(directory);

	if (directoryFiles == null) {
	    emit("<p>No System Environmental Data</p>\n");
	    LogWriter.addEntry(
		34503,
		"Not PRD directory: " + directory
	    );
	    return;
	}

	//  Find the newest PRD XML file.
	int newestIndex = -1;
	Date newestDate = new Date(0);
	for(int i = 0; i < directoryFiles.length; ++i) {
	    if(directoryFiles[i].decode() && (directoryFiles[i].getFlags()
			    & 1) != 0
		&& directoryFiles[i].getFirstToken().equals("PRD")
		&& directoryFiles[i].getLastToken().equals("XML")
		&& directoryFiles[i].getDate().after(newestDate)) {
		newestIndex = i;
		newestDate = directoryFiles[i].getDate();
	    }
	}
	if(newestIndex < 0) {
	    emit("<p>No System Environmental Data</p>\n");
	    LogWriter.addEntry(
		34504,
		"Not PRD File in directory: " + directory
	    );
	    return;
	}

	//  Read the XML file.
	directory += File.separatorChar + directoryFiles[newestIndex].getFileName();
	xmlFile = new XmlTreeReader(directory);
	if(!xmlFile.isLoaded()) {
	    emit("<p>No System Environmental Data</p>\n");
	    LogWriter.addEntry(
		34505,
		"File format not valid: " + directory
	    );
	    return;
	}

	XmlNode root = xmlFile.getRoot();

	if (!root.name.equals("HiCommandRemoteSupportAssistant")) {
	    emit ("<p>File did not contain a HiCommandRemoteSupportAssistant document.</p>\n");
	    return;
	}

	XmlNode fileNode = root.getFirstChild("FileInfo");
	XmlNode licenseNode = root.getFirstChild("LicenseInfo");
	String fileTime = "(unknown)";
	String fileAddr = "(unknown)";

	if (fileNode != null) {
	    fileTime = escapeHtml(fileNode.getAttribute("Time"));
	    fileAddr = escapeHtml(fileNode.getAttribute("Address"));
	}

	emit ("<p><table border><caption><strong>System</strong></caption>");
	emit ("<tr><th>Field Name</th><th>Value</th></tr>");
	emit ("<tr><th>Software:</th> <td>HiCommand Remote Support Assistant (HiRSA)</td></tr>\n");
	emit ("<tr><th>Version:</th> <td>" + escapeHtml(root.getAttribute("APIVersion")) + "</td></tr>\n");
	emit ("<tr><th>Timestamp:</th> <td>" + fileTime + "</td></tr>\n");
	emit ("<tr><th>Address:</th> <td>" + fileAddr + "</td></tr>\n");
	emit ("</table></p>\n");

	XmlNode managerNode = null;

	if (licenseNode != null) {
	    managerNode = licenseNode.getFirstChild("ManagerInfo");
	}

	if (managerNode == null) {
	    emit ("<p>No Manager Info.</p>");
	}
	else {
	    emit ("<p><table border><caption><strong>Manager</strong></caption>");
	    emit ("<tr><th rowSpan=\"2\">"
		  + escapeHtml(managerNode.getAttribute("ComponentName"))
		  + "</th> <th>Version</th> <th>OS</th> <th>Address</th></tr>\n");
	    emit ("<tr><td>" + escapeHtml(managerNode.getAttribute("Version")));
	    emit ("</td><td>" + escapeHtml(managerNode.getAttribute("OS")));
	    emit ("</td><td>" + escapeHtml(managerNode.getAttribute("Address")));
	    emit ("</td></tr>\n");

	    XmlNode[] subSystNodes = managerNode.getChildrenByName("SubSystemInfo");
	    int nodeCount = subSystNodes.length;

	    // A trailing SubSystemInfo without Size is left out, and the row span counts the remaining
	    // nodes plus the header row.
	    if (nodeCount > 0 && subSystNodes[nodeCount - 1].getAttribute("Size") == null) {
		// Drop a trailing node without a Size attribute.
		--nodeCount;
	    }

	    emit ("<tr><th rowSpan=\""
		  + (nodeCount + 1)
		  + "\">SubSystem</th> <th>Type</th> <th>Serial</th> <th>Size</th></tr>\n");
	    for(int i = 0; i < nodeCount; ++i) {
		XmlNode node = subSystNodes[i];
		emit ("<tr> <td>" + escapeHtml(node.getAttribute("Type")));
		emit("</td><td>" + escapeHtml(node.getAttribute("Serial")));
		emit("</td><td>" + escapeHtml(node.getAttribute("Size")));
		emit("</td></tr>\n");
	    }
	}

	emit ("</table></p>\n");
    }

}  // end class ErrorReportPage
