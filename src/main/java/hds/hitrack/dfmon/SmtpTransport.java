package hds.hitrack.dfmon;

import elvovo.Filemailers;
import elvovo.FilemailersConnectionStatusEvent;
import elvovo.FilemailersEndTransferEvent;
import elvovo.FilemailersErrorEvent;
import elvovo.FilemailersEventListener;
import elvovo.FilemailersPITrailEvent;
import elvovo.FilemailersSSLServerAuthenticationEvent;
import elvovo.FilemailersSSLStatusEvent;
import elvovo.FilemailersStartTransferEvent;
import elvovo.FilemailersTransferEvent;
import elvovo.ElvoVoException;

import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.Vector;

/**
 * SMTP Transport, uses TelteTix Classes.
 * 
 */
final class SmtpTransport 
	extends CallHomeAgent
	implements FilemailersEventListener
{
	static final int reportId = 9000;

	//-------------------------------
	// Field numbers to identify specific items managaged by menu.
	private static final int IDX_SOURCE = 0;
	private static final int IDX_DESTINATION = 1;
	private static final int IDX_DELIVERY_NOTIFY = 2;
	private static final int IDX_REPLY_TO = 3;
	private static final int IDX_FIREWALL_ID = 4;
	private static final int IDX_SECURITY_ID = 5;
	private static final int IDX_HOST = 6;
	private static final int IDX_PORT = 7;
	private static final int IDX_LOCAL_INTERFACE = 8;
	private static final int IDX_USER_ID = 9;
	private static final int IDX_TIMEOUT = 10;
	private static final int IDX_MAX_SIZE = 11;
	private static final int IDX_COUNT = 12;

	static final String typeName = "SMTP";

	private static final int[] detailOrder = {
		IDX_HOST, IDX_PORT, IDX_LOCAL_INTERFACE,
		IDX_SOURCE, IDX_DESTINATION, IDX_REPLY_TO,
		IDX_USER_ID, IDX_FIREWALL_ID, IDX_SECURITY_ID, IDX_TIMEOUT 
	};

	private static final String[] detailLabels = {
		"Mail Server", "Port", "Local Interface",
		"From", "To", "Delivery Failure Notification",
		"Mail Server User ID", "Firewall ID", "SSL ID", "Timeout (sec.)" 
	};

	// Working variables.
									/// Values, indexed by the IDX_xxx values above.
	private DataField[] settings;			///<  Configuration settings.
	private InetAddress localAddress;	///<  Address used by transport agent's IP interface.

	//----------------------------------
	/// Constructor.
	SmtpTransport()
	{
		initSettings();

		try
		{
			// When the value cannot be read, enabled keeps its inherited value.
			enabled = Config.getValue("CallHomeEnabled").equalsIgnoreCase("yes");
		}
		catch( CodedException ignore ) {}

		for( int i = 0 ; i < settings.length ; i++ )
		{
			try
			{
				// A setting that fails to load is logged and skipped. The remaining settings are
				// still loaded.
				settings[i].setValue( Config.getValue( settings[i].getName()));
			}
			catch( CodedException ce )
			{
				LogWriter.addEntry( 9804,
					"FAILED TO CONFIGURE ["+ i +"] '"+ settings[i].getName()
					+"' - "+ ce);
			}
		}
	}

	//----------------------------------
	/// Constructor.
	/// Use settings to configure as above, but get values from 
	/// the configured items' display text.
	/// Fix Interface setting if not set.
	/// @param accessoryName	Not used.
	SmtpTransport( String accessoryName )
	{
		initSettings();

		// Defaults to off.
		enabled = Config.getStringValueOrDefault("CallHomeEnabled","no")
					.equalsIgnoreCase("yes");
		for( int i = 0 ; i < settings.length ; i++ )
		{
			try
			{	// Use the configured item's display text.
				// This constructor takes each setting from the item's display text rather than its
				// raw value.
				ReportField field = Config.getItem(
										settings[i].getName());
				settings[i].setValue( field.getDisplayText());
			}
			catch( CodedException ce )
			{
				LogWriter.addEntry( 9804,
					"FAILED TO CONFIGURE ["+ i +"] '"+ settings[i].getName()
					+"' - "+ ce);
			}
		}

		// Make sure interface is set.
		if( settings[ IDX_LOCAL_INTERFACE ].toString().equals("NOT_SET") )
		{
			settings[ IDX_LOCAL_INTERFACE ].setValue(
				Config.getStringValueOrDefault("DefaultIFace","NOT_SET"));
		}
	}

	//----------------------------------
	/// Configure settings array.
	private void initSettings()
	{
		// The array size equals IDX_COUNT, and every slot from 0 to 11 is filled below.
		settings = new DataField[ 12 ];
		// SMTP settings.
		settings[ IDX_SOURCE ] = new InputField("SmtpSource",40);
		settings[ IDX_DESTINATION ] = new InputField("SmtpDestination",40);
		settings[ IDX_DELIVERY_NOTIFY ] = new InputField("SmtpDeliveryNotify",40);
		settings[ IDX_REPLY_TO ] = new InputField("SmtpReplyTo",40);

		settings[ IDX_FIREWALL_ID ] = new InputField("SmtpFirewallId",40);
		settings[ IDX_SECURITY_ID ] = new InputField("SmtpSecurityId",40);
		settings[ IDX_HOST ] = new InputField("SmtpHost",40);
		settings[ IDX_LOCAL_INTERFACE ] = new InputField("SmtpLocalInterface",40);
		settings[ IDX_USER_ID ] = new InputField("SmtpUserId",40);

		// Numeric settings.
		settings[ IDX_PORT ] = new IntField( "SmtpPort");
		settings[ IDX_TIMEOUT ] = new IntField( "SmtpTimeout");
		settings[ IDX_MAX_SIZE ] = new IntField( "SmtpMaxSize" );

		localAddress = null;	// Set when sending messages.
	}

	//----------------------------------
	/// Check and update any device settings.
	/// @param http	Current client message.
	/// @return Setting whose flag is true if anything was modified.
	SettingValue checkConfig( HTTPService http )
	{
		boolean changed = false;
		for( int i = 0 ; i < settings.length ; i++ )
		{
			// Only parameters present in the request are applied, and only when they differ from
			// the current text. This keeps the change flag from being set by an unchanged form.
			String value = http.getParam("cfg_"+ settings[i].getName());
			if( value != null )
			{
				if( !settings[i].toString().equals( value ))
				{
					settings[i].setValue(value);
					changed = true;
				}
			}
		}
		// The base class's settings are always checked too, even when nothing here changed. The
		// flags are ORed together.
		if( super.checkConfig( http ).flag )	changed = true;

		return( new SettingValue( changed ));
	}

	//----------------------------------
	/// Opens transport mechanism to send  files.
	boolean connect()
	{
		// No connection is opened here. Each send in sendMessage opens its own connection.
		return( true );		// Connect when sending.
	}

	//----------------------------------
	/// Get Receiver's destination name/identifier.
	/// @return destination identifier, encoded.
	String getDestination()
	{
		// Returns host:port in encoded form, while getTarget returns the same text unencoded.
		return( HTTPService.encode( 
				settings[ IDX_HOST ].toString() +':'+
				settings[ IDX_PORT ].toString()
				));
	}

	//----------------------------------
	/// Configuration HTML for details of entry.
	/// @param html Output buffer to produce for browser. On
	///				Input, contains detail HTML before config string.
	void getDetailConfig( StringBuffer html )
	{
		html.append("<p>Detail configuration for SMTP Client selected in list above.</p>");

		// generate base config.
		html.append("<p><table>\n");
		// detailOrder and detailLabels are parallel arrays, so entry i of one must match entry i
		// of the other. IDX_DELIVERY_NOTIFY and IDX_MAX_SIZE are not shown on this page, and the
		// label "Delivery Failure Notification" sits at the IDX_REPLY_TO position.
		for( int i = 0 ; i < detailOrder.length ; i++ )
		{
			int size = 10;
			int fi = detailOrder[i];
			html.append("<tr> <th>").append( detailLabels[i] ).append("</th>");

			// Integer fields get a 6-character box. String fields use their declared maximum
			// length (40 here). Any other type keeps the default of 10.
			switch( settings[fi].getType() )
			{
			case typeInt:
				size = 6;
				break;
			case typeString:
				size = (int)settings[fi].getMaxLength();
				break;
			}
			
			int[] types = null;
			String name;

			// The cases fall through on purpose, and the null test on types lets only the first
			// matching case pick the type list. Firewall, user and SSL IDs therefore share the
			// select-building code below. Each case must keep its guard, or a later case would
			// overwrite the earlier choice.
			switch( fi )
			{
			case IDX_FIREWALL_ID:
				if( types == null ) { types = SecurityStore.PROXY_TYPES; name = SecurityStore.TYPE_NAMES[3]; }
			case IDX_USER_ID:
				if( types == null ) { types = SecurityStore.USER_ID_TYPES; name = SecurityStore.TYPE_NAMES[5]; }
			case IDX_SECURITY_ID:
				if( types == null ) { types = SecurityStore.SSL_TYPES; name = SecurityStore.TYPE_NAMES[4]; }
				html.append("<td><select name=\"cfg_")
						.append( settings[fi].getName()).append("\">");
				getDetailConfigSecurity( html,
						SecurityStore.namesByTypes(types),
						settings[fi].toString());
				break;
			case IDX_LOCAL_INTERFACE:
				html.append("<td><select name=\"cfg_")
						.append( settings[fi].getName()).append("\">");
				html.append( InterfaceOptions.getInterfaceOptions(
								settings[fi].toString()) );
				break;
			default:
				html.append("<td><input type=\"text\" name=\"cfg_")
						.append( settings[fi].getName());
				// Values are escaped because they go inside a double-quoted HTML attribute. A
				// quote in a setting would otherwise end the attribute early.
				html.append("\" value=\"").append( escapeHtml( settings[fi].toString()));
				html.append("\" size=\"").append( size )
							.append( "\" maxlength=\"" ).append( size );
				html.append( "\"></input></td></tr>\n");
				break;
			}
		}

		super.getDetailConfig( html );
	}

	//----------------------------------
	/// Escape text for use inside an HTML attribute value.
	/// @param s	Text to escape.
	/// @return	Escaped text.
	private static String escapeHtml( String s )
	{
		StringBuilder sb = new StringBuilder( s.length() + 16 );
		for( int i = 0 ; i < s.length() ; i++ )
		{
			char c = s.charAt(i);
			switch( c )
			{
			case '&':  sb.append("&amp;");  break;
			case '<':  sb.append("&lt;");   break;
			case '>':  sb.append("&gt;");   break;
			case '"':  sb.append("&quot;"); break;
			case '\'': sb.append("&#39;");  break;
			default:   sb.append(c);        break;
			}
		}
		return( sb.toString() );
	}

	//----------------------------------
	/// Brief name of destination used in GUI to identify particular transport.
	String getTarget()
	{
		return( settings[ IDX_HOST ].toString() +':'+ 
				settings[ IDX_PORT ].toString() );
	}

	//----------------------------------
	/// Get string that names Transport agent type.
	String getType() { return( typeName ); }

	//----------------------------------
	/// Send email.  Assumes at least one attachment.
	/// @return	true if successfully sent, false on error.
	private boolean sendMessage()
	{
		// Get settings.

		Field firewall = SecurityStore.getItem(settings[IDX_FIREWALL_ID].toString());
		Field auth = SecurityStore.getItem(settings[IDX_USER_ID].toString());
		Field ssl = SecurityStore.getItem(settings[IDX_SECURITY_ID].toString());

		// Internal log of message is one line per label,value pair.
		// Standard format of ID is  STATIONID+"_"+NBR
		// where:
		// 	NBR	hex digits of the current time.
		String messageID = siteId +'_'
							+ NetUtil.toHex( (new Date()).getTime(), 8 );
		String messageText =
			"\r\nMonitor Version: "+ 
				Config.getStringValueOrDefault("version","unknown") +
			"\r\nJRE Version:     "+ System.getProperty("java.vm.version")+
			"\r\nOS Version:      "+ System.getProperty("os.name") +
			"  "+ System.getProperty("os.version") +
			"\r\nStart Time       "+
				Config.getStringValueOrDefault("startTime","unknown") +
			"\r\nMessage ID:      "+ messageID;

		// A fresh mailer is built for every attempt, so no settings from a previous address carry
		// over.
		Filemailers mailer = new Filemailers();

		try
		{	// Configure connection to Mail Server.
			mailer.addFilemailersEventListener(this);
			// The attachment is the zip that compressFiles produced first.
			mailer.addAttachment( directoryName + java.io.File.separatorChar + zipFileName );
			mailer.setSubject(
					"HTM "+ siteId
					+ ": "+ ( (callType == 'P')?"Daily Report":"Incident" ));

			// Try to set 'From' to something reasonable, if empty.
			if( settings[IDX_SOURCE].toString().length() < 1 || settings[IDX_SOURCE].toString().equals("NOT_SET") )
			{
				mailer.setFrom(
					"HiTrack.Monitor@"+ siteId +".hit");
			}
			else
			{
				mailer.setFrom(settings[IDX_SOURCE].toString());
			}
			// Set email recipient.
			mailer.setSendTo( settings[IDX_DESTINATION].toString());
			// Set message details.
			mailer.setMessageId( messageID );
			mailer.setMessageText( messageText );
			mailer.setPriority(2);
			// Set optional fields.
			if( settings[ IDX_DELIVERY_NOTIFY ].toString().length() > 1 && !settings[ IDX_DELIVERY_NOTIFY ].toString().equals("NOT_SET"))
				mailer.setDeliveryNotificationTo(
					settings[IDX_DELIVERY_NOTIFY].toString());
			if( settings[ IDX_REPLY_TO ].toString().length() > 1)
				mailer.setReplyTo(
					settings[IDX_REPLY_TO].toString());

			// Set firewall parameters.
			if( firewall.getFieldType() == 5 /*FWall*/)
			{
				// Configre firewall support.
				mailer.setFirewallType((int) firewall.getLongValue( 4 ));
				mailer.setFirewallHost( firewall.getLabel( 3 ));
				int port = (int) firewall.getLongValue( 5 );
				// A port of 0 or less leaves the mailer's default firewall port in place.
				if( port > 0 )	mailer.setFirewallPort( port );
				mailer.setFirewallUser( firewall.getLabel( 1 ));
				mailer.setFirewallPassword( firewall.getLabel( 2 ));
			}
			else mailer.setFirewallType( 0 /*none*/);

			// Set SSL/TLS parameters.
			if( ssl.getFieldType() == 7 /*SSL*/)
			{
				// Configre secure connection.
				mailer.setSSLStartMode( 0 );
			}
			else mailer.setSSLStartMode( 3 );

			// localAddress must already be set by sendFiles before this call.
			mailer.setLocalHost( localAddress.getHostAddress());

			// Set up Mail Server info.
			mailer.setMailPort((int) settings[IDX_PORT].getMaxLength());
			mailer.setMailServer(settings[IDX_HOST].toString());

			// Set up Mail Server User ID, if appropriate.
			if( auth.getFieldType() == 6 /*AuthID*/)
			{
				mailer.setAuthMechanism((int) auth.getLongValue( 3 ));
				mailer.setPassword( auth.getLabel( 2 ));
				mailer.setUser( auth.getLabel( 0 ));
			}

			// Configre timeout parameters.
			mailer.setTimeout( (int) settings[IDX_TIMEOUT].getMaxLength());

			// Attempt to send.
			LogWriter.addEntry( 100,
				"  Attempting Connection to Mail Server at "+
				mailer.getMailServer()
				+ "  at port "+ mailer.getMailPort()
				+ "  via "+  mailer.getLocalHost());
			mailer.send();

			LogWriter.addEntry( 9110, "Sent SMTP message, ID: "+ messageID);
			return( true );
		}
		catch( ElvoVoException ce )
		{
			LogWriter.addEntry( 9605, "FAILED TO SEND EMAIL: "+ ce);
		}
		catch( TooManyListenersException tm )
		{
			LogWriter.addEntry( 9611, "TOO MANY LISTENERS");
		}
		return( false );
	}

	//----------------------------------
	/// Check if type is handled by this Transport class.
	///	@param	type	String that identifies type of receiver.
	///	@return	true if type is handled.
	boolean canHandle( String type )
	{ 
		// Suports anything via SMTP gateway .
		return( true );
	}

	//----------------------------------
	/// Perform all processing needed to send files.
	/// @return true if successful, false on error.
	boolean sendFiles()
	{
		// Flag 2 turns on start-of-transport tracing.
		if( Config.hasFlag( 2 ))
		{
			LogWriter.addEntry( 9412, "Starting SMTP Email Transport");
		}

		// The trace message is logged even when the transport is disabled. The disabled check
		// comes after it.
		if( !enabled )	return( false );

		// When compression fails, nothing is sent and no address is tried.
		if( !compressFiles() )	return( false );

		// Send as Email message via SMTP.
		boolean sent = false;
		InetAddress[] al = LocalAddressEntry.selectAddresses(
						settings[ IDX_LOCAL_INTERFACE ].toString(),
						localAddress );
		// Stop at the first local address that sends successfully. localAddress is left pointing
		// at that address for later sends.
		for( int i = 0 ; !sent && (i < al.length) ; i++ )
		{	// Try using each address if more than one is available,
			// till we get one that works.

			localAddress = al[i];

			// Try using interface.
			sent = sendMessage();
			// Flag 32 turns on per-interface failure logging and the verbose protocol and SSL
			// callbacks.
			if( !sent && Config.hasFlag( 32 ))
			{
				LogWriter.addEntry( 9414,
						"Send Via Interface "+
						localAddress.getHostAddress() +" Failed");
			}
		}
		if( !sent )
		{
			// After every address fails, localAddress is cleared so the next resolve does not
			// start from a failing one.
			localAddress = null;
			addLogEntry("Send Failed",
				"Could not send ZipFile to Hi-Track", null );
			return( false );
		}
		LogWriter.addEntry( 9113, "ZipFile successfully sent");

		// If we get here, we have successfully sent the file.
		// Dispose of compressed and uncompressed copies of files.
		for( ReportFile rf : (List<ReportFile>) zipList )
		{
			addLogEntry("Report Sent", "Compressed", rf );
			rf.delete2();
		}
		addLogEntry("Send Successful","ZipFile sent to Hi-Track",null);
		return( true ); 
	}

	//----------------------------------
	/// Write configuration info into the buffer.
	/// Ascii text with the following format:  
	///		key...key = value\n, etc.
	/// @param	buffer	Vector to which lines are added.
	void writeConfig( Vector buffer )
	{
		String bf = (enabled?"yes":"no");
		int maxLen = 0;
		for( int i = 0 ; i < settings.length ; i++ )
		{
			// The longest setting name sets the column width, so every "name = value" line has its
			// '=' aligned. For example, "SmtpLocalInterface" (18 chars) pads "SmtpHost" with 10
			// spaces.
			if( settings[i].getName().length() > maxLen )
				maxLen =  settings[i].getName().length();
		}

		// Write out all non-empty configuration settings.
		for( int i = 0 ; i <= settings.length ; i++ )
		{
			// Host is written last.
			if( i == IDX_HOST ) continue;
			int idx = i;
			if( idx == settings.length )
			{
				// After all other settings are written, write the
				// enabled status and then the host.
				idx = IDX_HOST;
				buffer.addElement("CallHomeEnabled"
							+"  = "+ bf );
			}
													
			// Empty settings are left out entirely. This holds for the host too, but the
			// CallHomeEnabled line has already been added by then.
			if( settings[idx].toString().length() < 1 )	continue;
			StringBuilder sb = new StringBuilder(80);
			sb.append( settings[idx].getName() );
			while( sb.length() < maxLen )	sb.append(' ');
			sb.append(" = ");
			if( settings[idx].toString().length() < 1 )
			{	// Fill in blank answers.
				sb.append("<blank>");
			}
			else	sb.append(settings[idx].toString());
			buffer.addElement( sb.toString() );
		}
	}

	//--------------------------------
	// TelteTix SMTP Callbacks. ------------------------------------
	//--------------------------------

	public void connectionStatus(FilemailersConnectionStatusEvent connectionstatusevent)
	{	// Error messages get logged by error, not here.

		LogWriter.addEntry( 9101, "Connect: ["
			+ connectionstatusevent.connectionEvent +"] "+
			connectionstatusevent.description
			+"  ["+ connectionstatusevent.statusCode +']');
	}

	public void endTransfer(FilemailersEndTransferEvent endtransferevent)
	{
		LogWriter.addEntry( 9102, "End SMTP Transfer");
	}

	public void error(FilemailersErrorEvent errorevent)
	{
		LogWriter.addEntry( 9606, "SMTP ERROR! ["
				+ errorevent.errorCode +"] "+ errorevent.description );
	}

	public void PITrail(FilemailersPITrailEvent pitrailevent)
	{
		if( !Config.hasFlag( 32 ))
			return;

		String dir = "info: ";
		// Direction 0 is client, 1 is server, and any other value is labelled info.
		switch( pitrailevent.direction )
		{
		case 0: dir = "client: "; break;
		case 1: dir = "server: "; break;
		}
		LogWriter.addEntry( 9407, dir+ pitrailevent.message );
	}

	public void SSLServerAuthentication(FilemailersSSLServerAuthenticationEvent sslserverauthenticationevent)
	{
		if( !Config.hasFlag( 32 ))
			return;

		LogWriter.addEntry( 9408, "SSL Authentication: "
				+" Issuer(" + sslserverauthenticationevent.certIssuer+")"
				+"  Subject(" +sslserverauthenticationevent.certSubject +")"
				+"  Status(" + sslserverauthenticationevent.status +")"
				+"  "+ (sslserverauthenticationevent.accept?
						"accepted":"REJECTED"));
	}

	public void SSLStatus(FilemailersSSLStatusEvent sslstatusevent)
	{
		if( !Config.hasFlag( 32 ))
			return;

		LogWriter.addEntry( 9409, "SSL Status: "+
			sslstatusevent.message );
	}

	public void startTransfer(FilemailersStartTransferEvent starttransferevent)
	{
		LogWriter.addEntry( 9103, "Start SMTP Transfer");
	}

	public void transfer(FilemailersTransferEvent transferevent) {}

}	// SmtpTransport class.
