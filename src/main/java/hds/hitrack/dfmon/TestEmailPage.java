package hds.hitrack.dfmon;

//
// This just tests an email interface.
//
final class TestEmailPage extends HtmlPageWriter
{
	private static final int TIMEOUT_MS = 90 * 1000;

	// The device reference passed with the request:
	private long deviceRef;
	// The device record, if the reference names one:
	private Device device;

	//
	// Handles 'empty' requests for email test pages.
	//
	TestEmailPage(HTTPService httpService)
	{
		// A missing or non-numeric "ref" parameter makes Long.parseLong throw during construction.
		super(httpService);

		// Remember where we came from:
		deviceRef = Long.parseLong(getParam("ref"));
		// References above 20 are looked up as DataStore records. 1 to 19 are passed to
		// CleanupTask as an int in renderBody, and everything else is rejected there.
		if (deviceRef > 20)
			device = (Device) DataStore.getSpecific(deviceRef);
		else
			device = null;
	}

	//
	// Mandatory method implementation for a HtmlPageWriter sub-class.
	//
	protected String describe()
	{
		return("Email Test");
	}

	//
	// Renders the email test page
	//
	void renderBody()
	{
		String origin;
		CleanupTask test;

		//
		// Send the initial header and start to render the body portion
		//
		httpService.responseCode(200);
		// An empty CRLF line separates the HTTP headers from the body that follows.
		emit("\r\n");
		emit("\n<html><head>\n<title>Hi-Track Monitor:");
		emit("Test Email");
		emit("</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\""
				+ " HREF=\"dfStyle.css\">\n</head><body>\n");

		//
		// Just in case, make us stand out...
		//
		emit("<h2>Testing EMail Interface</h2>\n");

		if (device == null)
		{
			// Reached also when a reference above 20 found no record, which then falls through to
			// the invalid message.
			if ((deviceRef > 0) && (deviceRef < 20))
			{
				test = new CleanupTask((int) deviceRef);
				test.send();

				emit("<p>" + test.getStatus() + "</p>\n");
				return;
			}
			LogWriter.addEntry(90601,
					"Cgi_TestEmail: Device Reference ("
					+ deviceRef + ") not valid!");
			emit("<p>Device reference was not valid!</p>\n");
			return;
		}

		//
		// Send the test with a temporary cause, then restore the
		// original one.
		//
		origin = device.getField(5);
		device.setField(5,
				"User Request");
		test = new CleanupTask(device);
		test.send();
		device.setField(5, origin);

		//
		// Render the result status text:
		//
		emit("<p>" + test.getStatus() + "</p>\n");
	}
}
