package hds.hitrack.dfmon;

/**
* Navigation bar of the top frame (CGI-MENUHEAD): the logo, the product title and user, and the
* links the user's rights allow, each opening in the body frame.
*/
final class CgiMenuHead extends HtmlPageWriter
{
	CgiMenuHead (HTTPService httpService)
	{
		super (httpService);
	}

	protected String describe()
	{
		return ("Menu");
	}

	void renderBody ()
	{
		SecurityUser user = httpService.getUser();
		// A missing user still gets a page, labelled with AboutPage.UNKNOWN_VALUE and showing no
		// rights links.
		String userId = (user == null) ? AboutPage.UNKNOWN_VALUE : user.getLabel (1);

		httpService.responseCode (200);
		emit ("\r\n");
		emit ("<html><head><title>Monitor</title>\r\n");
		emit ("<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\r\n");
		emit ("</head><body>\n<table width=\"100%\"><tr>\n");
		emit ("<td><img src=\"hdslogo.gif\" border=0></td>\n");
		// Only the user id goes through encode; link targets and labels are fixed strings.
		emit ("<td nowrap><b>Monitor</b><br>User: " + HTTPService.encode (userId) + "</td>\n");
		emit ("<td>");
		link (user, SecurityUser.RIGHT_SUMMARY, "CGI-SUMMARY", "Summary");
		if (allows (user, SecurityUser.RIGHT_DEVICE_MANAGEMENT))
			emit ("<a href=\"javascript:top.addNewDevice()\">Add Device</a> | ");
		link (user, SecurityUser.RIGHT_CHANGE_CONFIG, "baseCfg.jlml", "Configuration");
		link (user, SecurityUser.RIGHT_CHANGE_CONFIG, "localTcp.jlml", "Local TCP/IP");
		link (user, SecurityUser.RIGHT_CHANGE_CONFIG, "configDta.jlml", "Transport Agents");
		link (user, SecurityUser.RIGHT_CHANGE_CONFIG, "timezone.jlml", "Time Zone");
		link (user, SecurityUser.RIGHT_CHANGE_CONFIG, "CGI-DEBUG", "Debug");
		// Either transport right alone is enough, because allows tests for any shared bit.
		link (user, SecurityUser.RIGHT_TRANSPORT_CONTROL | SecurityUser.RIGHT_TRANSPORT_DISPLAY,
			"CGI-CALLHOMEHISTORY", "Transport");
		link (user, SecurityUser.RIGHT_SECURITY_MANAGEMENT, "CGI-USERMANAGE", "Users");
		link (user, SecurityUser.RIGHT_SECURITY_MANAGEMENT, "CGI-SESSIONS", "Sessions");
		// About and Logoff are shown to everyone, including a missing user.
		emit ("<a href=\"CGI-ABOUT\" target=\"bodyFrame\">About</a> | ");
		// _top replaces the whole frameset rather than just the body frame.
		emit ("<a href=\"CGI-LOGON\" target=\"_top\">Logoff</a>");
		emit ("</td></tr></table>\n</body></html>\n");
	}

	/** True when the user holds any of the rights. */
	private boolean allows (SecurityUser user, int rights)
	{
		return (user != null) && (user.getLongValue (8) & rights) != 0;
	}

	private void link (SecurityUser user, int rights, String target, String label)
	{
		if (allows (user, rights))
			emit ("<a href=\"" + target + "\" target=\"bodyFrame\">" + label + "</a> | ");
	}
}
