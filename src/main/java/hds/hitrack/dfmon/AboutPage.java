/*
 * Builds the monitor's "About" HTML page through the inherited emit method. renderBody sets status
 * 200, writes the head and script via writeScriptHeader, then a table of version, start time, user
 * ID, Java VM, host OS and memory, and then the optional layouts form. The constructor reads
 * FeatureSet from Config and sets the static featureHdstrc flag, which writeLayouts checks.
 * Because the flag is static, it holds the result of the most recently constructed page.
 */
package hds.hitrack.dfmon;

/**
* "About" information page.
*/
final class AboutPage extends HtmlPageWriter
{

	/**
	 * Read once per page instance when the object is created. A missing Config key shows
	 * UNKNOWN_VALUE in the table.
	 */
	private String versionString = Config.getStringValueOrDefault ("Version", UNKNOWN_VALUE);
	private String startTime = Config.getStringValueOrDefault ("StartTime", UNKNOWN_VALUE);;
	
	static final String UNKNOWN_VALUE = "*unknown*";

	/**
	* Whether the configured FeatureSet contains "hdstrc";
	* enables the layouts section of this page.
	*/
	static boolean featureHdstrc = false;

	/**
	 * Construct the AboutPage from its owning HTTPService.
	 * @param httpService The service caller used to interact with the client.
	 */
	AboutPage (HTTPService httpService)
	{
		super (httpService);
		String featureSet = Config.getStringValueOrDefault ("FeatureSet", "");
		// Case-insensitive substring match, so any FeatureSet value containing "hdstrc" anywhere,
		// such as "abc,HDSTRC", enables the layouts section.
		featureHdstrc = (featureSet.toLowerCase().indexOf ("hdstrc") >= 0);
	}

	protected String describe()
	{ 
		return ("About"); 
	}

	void renderBody ()
	{
		httpService.responseCode (200);

		emit ("\r\n");

		// The title element is opened here and closed by the first emit in writeScriptHeader, so
		// the describe() text becomes the page title.
		emit ("\n<html><head>\n<title>Hi-Track Monitor:");
		emit (describe());
		writeScriptHeader();

		emit ("<h2>About Hi-Track Monitor</h2>\n");
		emit ("<hr><table border=\"0\">\n");
		emit ("<tr><th>Hi-Track Monitor Version</th><td>" + versionString + "</td>" + "</tr>" + "\n");
		emit ("<tr><th>Monitor Started</th><td>" + startTime + "</td>" + "</tr>" + "\n");

		SecurityUser userObj = httpService.getUser();
		String userId = UNKNOWN_VALUE;
		// With no logged-in user the row shows UNKNOWN_VALUE. Otherwise it shows label 1, which in
		// SecurityUser is the User Name field.
		if (userObj != null)
			userId = userObj.getLabel (1);
		emit ("<tr><th>User ID</th><td>" + userId + "</td>" + "</tr>" + "\n");

		String javaVersion = System.getProperty ("java.vm.version");
		emit ("<tr><th>Java VM</th><td>" + javaVersion + "</td>" + "</tr>" + "\n");

		String osVersion = System.getProperty ("os.name") + " " 
			+ System.getProperty ("os.version");
		emit ("<tr><th>Host OS</th><td>" + osVersion + "</td>" + "</tr>" + "\n");

		Runtime rt = Runtime.getRuntime();
		StringBuffer memVal = new StringBuffer();
		// Long division truncates to whole megabytes, so 1,572,864 free bytes shows as 1Mb.
		memVal.append (rt.freeMemory() / (1024L * 1024L));
		memVal.append ("Mb/");
		memVal.append (rt.totalMemory() / (1024L * 1024L));
		memVal.append ("Mb");
		emit ("<tr><th>Storage (free/total)</th><td>" + memVal.toString() + "</td>" + "</tr>" + "\n");
		emit ("</table><hr>\n");
		
		writeLayouts();

		emit ("<p>Copyright Example Storage Corp., 2001-2008</p></body></html>\n");
	}
	
	private void writeScriptHeader()
	{
		emit ("</TITLE>\r\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\r\n");
		emit ("<SCRIPT language=\"JavaScript\">\r\n");
		emit ("<!--\r\n");
		emit ("function addNics()  {\r\n");
		emit ("var x = 0;\r\n");
		emit ("top.nics = [];\r\n");
		String ifaces = InterfaceOptions.getInterfaceOptions ("");
		int lastPos = 0;
		while (true)
		{
			// Quotes are taken in consecutive pairs, and the search resumes after the closing
			// quote. For a"x"b"y"c the first pass takes quotes 1 and 3 and emits x. The next
			// search starts at 4 and finds quotes 5 and 7, emitting y, so b is never emitted.
			int start = ifaces.indexOf ('"', lastPos + 1);
			if (start < 0)
				break;
			int end = ifaces.indexOf ('"', start + 1);
			// indexOf returns -1 when no closing quote follows, which is below start, so an
			// unpaired opening quote ends the loop without emitting anything.
			if (end < start)
				break;
			emit ("top.nics [x++] = \"" + ifaces.substring (start+1, end) + "\";\r\n");
			lastPos = end;
		}
		emit ("}\r\n");
		emit ("//-->\r\n");
		// The body's onLoad calls addNics, so the browser fills top.nics with the interface names
		// once the page loads.
		emit ("</SCRIPT></HEAD><BODY onLoad=\"addNics();\">\r\n");
	}
	
	private void writeCheckbox (String value, String label)
	{
		emit ("<input type=\"checkbox\" name=\"" + value + "\"></input>" + label + "\n");
	}
	
	private void writeLayouts()
	{
		// The layouts form is written only when the constructor found "hdstrc" in FeatureSet.
		if (!featureHdstrc)
			return;

		emit ("<h2>Show Layouts</h2>\n");
		emit ("<p>Show Report File formats (layouts) for the selected device types\n");
		emit ("<br>Select devices using the check-boxes and then clicking 'Show'.</p>\n");
		emit ("<p>Alternately, DataStore record formats may be shown.</p>\n");
		// Each checked box posts its name, for example "adic", to /CGI-SHOWLAYOUTS. Unchecked
		// boxes are not sent by the browser.
		emit ("<form method=post action=\"/CGI-SHOWLAYOUTS\"" + ">\n");
		emit ("<p>");
		writeCheckbox ("datastore", "DataStore Format");
		emit ("</p><p>");
		writeCheckbox ("adic", "Adic");
		writeCheckbox ("archivas", "Archivas");
		writeCheckbox ("brocade", "Brocade");
		writeCheckbox ("cisco", "Cisco");
		writeCheckbox ("inrange", "CNT / Inrange");
		writeCheckbox ("mcdata", "McData");
		writeCheckbox ("mcd10k", "MCD10K");
		writeCheckbox ("mcdips", "McData IPS (Nishan)");
		writeCheckbox ("netapp", "NetApp");
		writeCheckbox ("titan", "Titan");
		emit ("</p><p>");
		// Model labels come from the record classes or from Config with defaults. For example, an
		// unset DF600Hname gives the label "9580 (DF600H)".
		writeCheckbox ("df800", Df800Record.defaultUnitName() + " (DF800)");
		writeCheckbox ("df700", DualControllerRecord.defaultModeName() + " (DF700)");
		writeCheckbox ("df600h", Config.getStringValueOrDefault ("DF600Hname", "9580") + " (DF600H)");
		writeCheckbox ("df600", Config.getStringValueOrDefault ("DF600name", "9500") + " (DF600) ");
		writeCheckbox ("df500", Config.getStringValueOrDefault ("DF500name", "9200") + " (DF500) ");
		emit ("</p><p><input type=\"submit\" value=\"Show\"></input>" + "\n");
		emit ("<input type=\"reset\" value=\"Reset\"></input>" + "\n");
		emit ("</p></form>" + "\n");
		emit ("<hr>" + "\n");
	}
}
