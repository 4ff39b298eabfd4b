package hds.hitrack.dfmon;

/**
* This class renders the record format pages, for the DataStore or for
* the report files.
*/
class ShowLayoutsPage extends HtmlPageWriter
{
	//
	// Create an instance of this class - just calls the base class's
	// constructor:
	//
	ShowLayoutsPage(HTTPService parent)
	{
		super(parent);
	}

	//
	// Pulls the parameter, and decides whether it is on or off.
	//
	private boolean isOptionOn(String paramName)
	{
		String value = getParam(paramName);

		if (value == null)
			return(false);

		// Only a value of "on" in any letter case counts. A missing parameter or any other value
		// is off, which matches how unchecked HTML checkboxes are sent.
		return(value.equalsIgnoreCase("on") ? true : false);
	}

	//
	// Mandatory method implementation for a HtmlPageWriter sub-class.
	//
	protected String describe()
	{
		return("Show Layouts");
	}

	/**
	* This is required by the base class, so that it can query our body.
	*/
	void renderBody()
	{
		int type;

		// Send the initial header and start to render the body
		// portion of the page.
		httpService.responseCode(200);
		// An empty CRLF line separates the HTTP headers from the body that follows.
		emit("\r\n");
		emit("\n<html><head>\n<title>Hi-Track Monitor:");
		emit("Record Formats");
		emit("</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head><body>\n");

		//
		// Determine which type of output is required...
		//
		if (isOptionOn("datastore"))
		{
			emit("<h2>DataStore Record Formats</h2>\n");
			emit("<p>The following tables show record formats in the"
					+ " DataStore");
			// The file name comes from the DFFileStore setting, defaulting to DFFILE.STORE.
			emit(" (filename: "
					+ Config.getStringValueOrDefault("DFFileStore", "DFFILE.STORE")
					+ ")</p>\n");
			// This type is passed to every renderer below: 0 selects DataStore layouts, 1
			// report-file layouts.
			type = 0;
		}
		else
		{
			// Anything other than datastore=on gives report-file layouts.
			emit("<h2>Report File Record Formats</h2>\n");
			emit("<p>The following tables show record formats for"
					+ " files sent to the Hi-Track Server.</p>\n");
			type = 1;
		}
		//
		// Process ADIC-specific entities:
		//
		if (isOptionOn("adic"))
		{
			// Vendor sections are independent and may be combined; they are always emitted in this
			// fixed order. With none selected, only the header and footer appear.
			emit(AdicSys.reportFor(type));
			emit(AdicDrive.buildPage(type));
			emit(AdicPartition.describe(type));
		}
		//
		// Process Archivas-related tables:
		//
		if (isOptionOn("archivas"))
		{
			emit(ArchivasSys.htmlReport(type));
			emit(ArchivasNode.getHtml(type));
			emit(ArchivasStorage.render(type));
		}
		//
		// Various Brocade entities:
		//
		if (isOptionOn("brocade"))
		{
			emit(BrocadeSys.renderHtml(type));
			emit(BrocadeSensor.getHtml(type));
			emit(BrocadePort.reportFor(type));
		}
		//
		// Process some Cisco-specific entities:
		//
		if (isOptionOn("cisco"))
		{
			emit(CiscoSys.getReport(type));
			emit(CiscoMdsFru.htmlForType(type));
			emit(CiscoMdsSensor.toHtml(type));
			// Here type is always 0 or 1, so its "Bad Type" branch is not reached from this page.
			emit(CiscoPortRecord.renderTable(type));
		}
		//
		// Process InRange-specific entities:
		//
		if (isOptionOn("inrange"))
		{
			emit(FcConnUnit.renderReport(type));
			emit(FcConnSensor.describeSensor(type));
			emit(RevisionRecord.renderReport(type));
		}
		//
		// Process some McData EF-6000 entities:
		//
		if (isOptionOn("mcdata"))
		{
			emit(Ef6000Sys.getReportHtml(type));
			emit(Ef6000Fru.getHtml(type));
			emit(Ef6000Port.renderPage(type));
			emit(Es1000Port.renderReport(type));
		}
		//
		// Process any McData Eos entities:
		//
		if (isOptionOn("mcd10k"))
		{
			emit(McdEosSys.renderHtml(type));
			emit(McDataEosBoardTemp.describeTemp(type));
			emit(McDataEosFru.report(type));
			emit(EosBoard.getReport(type));
			emit(EosPort.getReport(type));
		}
		//
		// Process IPS-related (McD I/P Series) reports:
		//
		if (isOptionOn("mcdips"))
		{
			emit(McdNishanSys.renderPage(type));
			emit(McDataNishanCard.getReport(type));
			emit(Fan.getReport(type));
			emit(PowerSupply.renderPage(type));
			emit(VoltageSensor.getReport(type));
			emit(McDataPort.renderReport(type));
		}
		//
		// Process any NetApp devices which might be recorded:
		//
		if (isOptionOn("netapp"))
		{
			emit(NetAppDevice.getReport(type));
		}
		//
		// Process Titan-related entities:
		//
		if (isOptionOn("titan"))
		{
			emit(TitanSys.renderPage(type));
			emit(TitanPower.getHtml(type));
			emit(TitanTemp.renderPage(type));
			emit(FanRecord.toHtml(type));
			emit(TitanClusterPNode.renderTable(type));
			emit(TitanClusterVNode.getReportHtml(type));
			emit(TitanSystemDrive.buildHtmlReport(type));
			emit(TitanLicense.renderPage(type));
		}
		emit("<p>Copyright Example Storage Corp, 2001-2007</p>");
	}
}
