/*
 * Uploads report files to a remote host over HTTPS and lets an operator configure that link from a
 * web form. A constructor loads host, port, credentials, proxy id, certificate pattern and
 * interface from configuration. checkConfig applies submitted form values, getDetailConfig renders
 * the matching form, and writeConfig emits the settings back out. A send runs connect to build and
 * configure the Https client, then sendFile copies the report into a temporary file with its
 * transfer marker rewritten and PUTs it under userName/siteID. The client reports back through the
 * listener methods at the end, which mostly log and can override a rejected server certificate.
 */
package hds.hitrack.dfmon;

import elvovo.Https;
import elvovo.HttpsConnectedEvent;
import elvovo.HttpsConnectionStatusEvent;
import elvovo.HttpsDisconnectedEvent;
import elvovo.HttpsEndTransferEvent;
import elvovo.HttpsErrorEvent;
import elvovo.HttpsEventListener;
import elvovo.HttpsHeaderEvent;
import elvovo.HttpsRedirectEvent;
import elvovo.HttpsSSLServerAuthenticationEvent;
import elvovo.HttpsSSLStatusEvent;
import elvovo.HttpsSetCookieEvent;
import elvovo.HttpsStartTransferEvent;
import elvovo.HttpsStatusEvent;
import elvovo.HttpsTransferEvent;
import elvovo.ElvoVoException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.TooManyListenersException;
import java.util.Vector;

/**
 * secure HTTP (https) call-home agent
 */
final class HttpsAgent extends CallHomeAgent implements HttpsEventListener
{

    private static final int defaultPort = 53000;

    /** string displayed in web configuration instead of password */
	private static final String passwordMask = "*****";
	
	/** string indicating configuration has not been completed */
	private static final String notSetValue = "NOT_SET";

	/** Cached "HttpsLocal" setting; "true" binds the client to the local interface address. */
	private static String localFlag = null;

	/** Protocol name constant. */
	final static String protocolName = "HTTPS";

    /**
     * Credentials and settings below are filled by a constructor, may be replaced by checkConfig,
     * and are read by connect, the display methods and writeConfig.
     */
    private        String userName;
    private        String password;
    private        String host;
    private        String localInterface;
    private        String proxyId;
    /**
     * Regular expression that the issuer and subject of a rejected server certificate, joined
     * together, must fully match for SSLServerAuthentication to accept it anyway.
     */
    private        String certPattern;
    private        String authScheme;

    /**
     * The local address that last worked in connect; it is handed back to
     * LocalAddressEntry.selectAddresses on the next connect and starts as null.
     */
    private InetAddress localAddress;

    /**
     * Created afresh on each connect; disConnect and uploadFile use it, so either needs a prior
     * connect.
     */
    private Https client;

    private int port;
    
    /**
     * Uses Config.getValue, which throws ConfigException when a key is missing; any such failure
     * leaves the agent disabled and logged instead of failing construction.
     */
    HttpsAgent()
    {
       	try
        {
       		port          = Integer.parseInt(Config.getValue("httpsPort"));
            host          = Config.getValue("httpsHost");
            userName      = Config.getValue("ftpUserName");
            password      = Config.getValue("ftpPassword");
            proxyId       = Config.getValue("FTPSocksId");
            certPattern   = Config.getValue("HttpsCertRE");
            authScheme    = Config.getValue("HttpsAuthScheme");
            enabled       = Config.getValue("CallHomeEnabled").equalsIgnoreCase("yes");
            localInterface= Config.getStringValue("DefaultIFace");
            localAddress  = null;
        }
        catch(ConfigException ce)
        {
            enabled = false;
            LogWriter.addEntry(53601,
                "UNABLE TO CREATE HTTP(s) CLIENT - " + ce);
        }  
    }
    
    /**
     * Construct HTTP(s) agent using configured values, with defaults
     * @param host name of host to connect to
     */
    HttpsAgent(String host)
    {
     	// Unlike the no-argument constructor, every missing key falls back to a default, so this
     	// never disables the agent for lack of configuration; the local interface prefers
     	// "ftpLocalInterface" and falls back to "DefaultIFace" when that is unset.
     	port          = Config.getIntValueOrDefault("httpsPort", 80);
        this.host     = host;
        userName      = Config.getStringValueOrDefault("ftpUserName",     notSetValue);
        password      = Config.getStringValueOrDefault("ftpPassword",     notSetValue);
        proxyId       = Config.getStringValueOrDefault("FTPSocksId",      "");
        certPattern	  = Config.getStringValueOrDefault("HttpsCertRE",	  "");
        authScheme	  = Config.getStringValueOrDefault("HttpsAuthScheme", "basic");
        enabled       = Config.getStringValueOrDefault("CallHomeEnabled", "no").equalsIgnoreCase("yes");
        localInterface= Config.getStringValueOrDefault("ftpLocalInterface", notSetValue);
        if (localInterface.equals(notSetValue))
        	localInterface = Config.getStringValueOrDefault("DefaultIFace", "No Local IF");
        localAddress  = null;
    }

    /**
     * Turns a configured escape sequence into a CRLF pair, e.g. with escape "%%" the value "a%%b"
     * becomes "a\r\nb"; a null or empty escape leaves the value unchanged.
     */
    private String replaceEscape(String value, String escapeValue)
    {
        if(escapeValue == null || escapeValue.length() < 1) return value;
        else return(value.replace(escapeValue, "\r\n"));
    }
    
    /**
	 * Check to see if configuration parameters should be updated
	 * New values are set from parameters, if possible.
	 * return code indicates whether config file should be written
	 */    
    SettingValue checkConfig(HTTPService service)
    {
    	// Becomes true when any field differs from the submitted form, telling the caller to
    	// rewrite the configuration file.
    	boolean updated = false;
    	    	
        String paramValue = service.getParam("cfg_httpshost");
       	// A parameter absent from the form (null) leaves the current value untouched; only a
       	// different value counts as an update.
       	if (paramValue != null && !host.equals(paramValue))
       	{
            host = paramValue;
       		updated = true;
       	}

		paramValue = service.getParam("cfg_httpsliface");
		if (paramValue != null && !localInterface.equals(paramValue))
		{
		    localInterface = paramValue;
		    updated = true;
		}

        paramValue = service.getParam("cfg_httpsport");
        if (paramValue != null)
        {
        	// Starting from the current port means a non-numeric entry such as "abc" leaves value
        	// equal to port, so nothing is marked updated.
        	int value = port;
        	try
        	{
        		value = Integer.parseInt(paramValue);
        	}
        	catch (Exception e) { }		// keep current port when the value is not a number
        	if (value != port)
        	{
        		port = value;
        		updated = true;
        	}
        }

        paramValue = service.getParam("cfg_ftpuser");
        if (paramValue != null && !userName.equals(paramValue))
        {
        	userName = paramValue;
        	updated = true;
        }

       	String paramValue2 = service.getParam("cfg_ftppass1");
        String paramValue3 = service.getParam("cfg_ftppass2");
        // Both password boxes must be present in the form; otherwise the form is reported as
        // broken, though host, interface, port and user changes made above stay in the fields.
        if (paramValue2 == null || paramValue3 == null)
            return new SettingValue("formError");           
        else
        {
        	// The password changes only when a box holds something other than empty or the mask
        	// that getDetailConfig shows; submitting the untouched mask in both boxes keeps the
        	// stored password. For "abc" and "abc" the password becomes "abc"; for "abc" and "abd"
        	// the mismatch is reported and nothing else is checked.
        	if ((paramValue2.length() > 0 && !paramValue2.equals(passwordMask) || 
                 paramValue3.length() > 0 && !paramValue3.equals(passwordMask)))
        	{
        		if (!paramValue2.equals(paramValue3))
	        	{
	        		return new SettingValue("PasswordsNotMatched");
	        	}
        		else
        			password = paramValue2;
        		updated = true;
        	}
        }
        
        // The proxy form section is applied through ProxyConfig; when it changes, the agent adopts
        // that instance's name as its proxy id.
        ProxyConfig proxyConfig = new ProxyConfig(service.getParam("cfg_proxyName"), true);
        if (proxyConfig.applyForm(service))
        {
	        proxyId = proxyConfig.getInstanceName();
	        updated = true;
        }
        
        // look for updated base information
        if (super.checkConfig(service).flag == true)
        	updated = true;
        
        // Reached only when both password boxes were present and, if used, matched.
        return new SettingValue(updated);
    }
    
    /**
	 * Prepares the HTTPS client for the remote host, either directly or through a SOCKS firewall or HTTPS proxy
	 * returns success to indicate ready state
	 */    
    boolean connect()
    {
 		// Read on every connect, so a change to "escapeCRLF" takes effect on the next connection.
 		String escapeValue = Config.getStringValueOrDefault("escapeCRLF", "");

         // The proxy id must name an entry in the security store; an unknown id fails the connect
         // before any client is created.
         Field socks = SecurityStore.getItem(proxyId);
    	
        try
        {
        	if (socks == null)
        	{
                LogWriter.addEntry(53603,
                    "SOCKS SECURITY INTERFACE " + proxyId + " NOT FOUND");
				return false;
        	}
            // A new client per connect, registered with this agent so the event methods below
            // receive its callbacks.
            client = new Https();
            client.addHttpsEventListener(this);
            
            // Any scheme other than "digest", compared without case, is passed to the client as 0;
            // the configured default is "basic".
            int httpAuth = 0;
            if ("digest".equalsIgnoreCase(authScheme))
            	httpAuth = 1;
            
            client.setAuthScheme(httpAuth);		// includes digest authentication

            client.setURLScheme("https");		// rather than "http://"
            client.setURLServer(replaceEscape(host, escapeValue));
            client.setURLPath("");
            // Port 443 is the https default, so it is left implicit; any other value, e.g. 53000,
            // is set on the URL.
            if (port != 443) client.setURLPort( port );		// allow alternate port numbers
            
            client.setUser( replaceEscape(userName, escapeValue) );
            client.setPassword( replaceEscape(password, escapeValue) );

          	// The security entry's type picks the route: 5 configures a SOCKS firewall, 8 an HTTPS
          	// proxy, and any other type clears the firewall for a direct connection.
          	switch (socks.getFieldType())
     		{
     		case 5:
     			// Long value 4 gives the firewall type and 5 the port; labels 1, 2 and 3 hold
     			// user, password and host.
     			client.setFirewallType((int)socks.getLongValue(4));
     			client.setFirewallHost(socks.getLabel(3));
     			int tempInt = (int)socks.getLongValue(5);
     			// A port of zero or less keeps the client's default firewall port.
     			if(tempInt > 0) client.setFirewallPort( tempInt );
     			client.setFirewallUser(socks.getLabel(1));
     			client.setFirewallPassword(socks.getLabel(2));
         		// Debug trace only when configuration flag 0 is set; the password is shown as the
         		// mask.
         		if (Config.hasFlag(0))
         			LogWriter.addEntry(53405,
         				"Firewall:: Host: " + client.getFirewallHost() + 
         				", Type: " + client.getFirewallType() + 
         				", Port: " + client.getFirewallPort() + 
         				", User: " + client.getFirewallUser() +
         				", Password: " + passwordMask +
         				", AuthScheme: " + client.getAuthScheme());
     			break;
     			
     		case 8:
     			// Long value 4 sets the proxy SSL mode and 5 the port; labels 1, 2, 3 and 6 hold
     			// user, password, server and authorization text.
     			client.setProxySSL((int)socks.getLongValue(4));
     			client.setProxyUser(socks.getLabel(1));
     			client.setProxyPassword(socks.getLabel(2));
     			client.setProxyAuthorization(socks.getLabel(6));
     			client.setProxyServer(socks.getLabel(3));
     			int intValue = (int)socks.getLongValue(5);
     			if (intValue > 0) client.setProxyPort( intValue );
         		// Logged only under flag 0, with the password and authorization text masked.
         		if (Config.hasFlag(0))
         			LogWriter.addEntry(53405,
         				"HTTPs Proxy:: Host: " + client.getProxyServer() + 
         				", Port: " + client.getProxyPort() + 
         				", User: " + client.getProxyUser() +
         				", Password: " + passwordMask +
         				", SSL?: " + client.getProxySSL() +
         				", AuthText: " + passwordMask +
         				", AuthScheme: " + client.getAuthScheme());
     			break;
     		
     		default:
     			// no firewall or proxy
     			client.setFirewallType(0);
     		}

			if (localFlag == null)
				localFlag = Config.getStringValueOrDefault("HttpsLocal", "false");

			// Candidate local addresses for the configured interface, with the previously
			// successful address passed in.
			InetAddress[] addresses = LocalAddressEntry.selectAddresses(localInterface, localAddress);

			/* try each local address until we find one that works */
			for (int i = 0; i < addresses.length; i++)
			{
				try
				{
					// Binding to the local address happens only when "HttpsLocal" is "true";
					// otherwise the first candidate is taken without binding, and its address is
					// still remembered.
					if ("true".equalsIgnoreCase(localFlag))
						client.setLocalHost(addresses[i].getHostAddress());
					// The first address that does not throw wins and is kept for the next connect;
					// an exception moves on to the next candidate.
					localAddress = addresses[i];
					return true;
				}
				catch(ElvoVoException e)
				{
					if (Config.hasFlag(2))
					{
						LogWriter.addEntry(53406,
							"Failed to connect using local interface " + addresses[i].getHostAddress());
					}
				}
			}
			// No candidate addresses, or every one failed to bind.
			return false;
        }
        catch(ElvoVoException ie)
        {
            LogWriter.addEntry(53507,
                "Failed to find HTTPs server - " + ie);
			// Besides the system log, the failure is recorded in the call-home log without a
			// report entry.
			addLogEntry("CONNECT FAIL", "failed to find HTTPs server", null);
            return false;
        }
        catch(TooManyListenersException le)
        {
            LogWriter.addEntry(53608,
                "TOO MANY HTTPs LISTENERS");
        	addLogEntry("CONNECT FAIL", "Too Many HTTPs Listeners", null);
            return false;
        }
    }
    
    /** Count usage of this socks socks entry instance
	 * @param instance the proxyid of the security interface to check for
	 * @return 1 if usage as an Socks agent, else 0
	 */    
    protected int countOwnProxyUsers(String instance)
    {
    	// Only an exact match with this agent's proxy id counts, and a null instance never
    	// matches.
    	if (instance == null)
    		return 0;
    	else if (instance.equals(proxyId))
       		return 1;
    	else
    		return 0;
    }
    
    /**
	 * Close request to connection to the remote host
	 */    
    void disConnect()
    {
        try
        {
            // Works on the client made by the last connect; the client is not released, so the
            // next connect replaces it.
            client.setConnected(false);
        }
        catch(ElvoVoException ie)
        {
            LogWriter.addEntry(53509,
                "Failed to DisConnect: " + ie);
        }
    }
    
    /**
	 * returns a string describing where report files are sent
	 * <PRE>
	 * Of form [host]:[port]/[user] 
	 * </PRE>
	 */    
    String getDestination()
    {
    	// For host "srv", port 443 and user "u" this gives "srv:443/u", HTML-encoded for display.
    	return HTTPService.encode(new StringBuffer()
    		.append(host)
    		.append(':')
    		.append(port)
    		.append('/')
    		.append(userName).toString());
    }
    
    /**
	 * returns an HTML fragment for allowing configuration of agent
	 * This information is included on the details sub-page
	 * The information in this page matches items initialized in constructor
	 */    
    void getDetailConfig(StringBuffer page)
    {
    	// Compared with the current password to choose what the password boxes show: empty when
    	// they are equal, otherwise the mask; a missing "FTPpassword" key falls back to
    	// notSetValue.
    	String protectedPassword = notSetValue;
        try
        {
        	protectedPassword = Config.getValue("FTPpassword");
        }
        catch(ConfigException ce)
        {
        	protectedPassword = notSetValue;
        }
        
        String paramValue;
        // When the boxes show the mask and are submitted unchanged, checkConfig ignores them, so
        // the stored password is never echoed into the page.
        if (protectedPassword.equals(password))
        	paramValue = "";
        else
        	paramValue = passwordMask;
        
        page.append("<p>Detail configuration for HTTP(s) Agent selected in list above.</p>");
        
        // Input names here are the parameter names checkConfig reads back, so they must be renamed
        // together.
        page.append("<p><table>\n");
        page.append("<tr> <th>HDS Host:</th>");
        page.append("<td><input type=\"text\" name=\"cfg_httpshost\" value=\"");
        page.append(HTTPService.encode(host));
        page.append("\" size=\"40\" maxlength=\"40\"></input></td></tr>\n");

		page.append("<th>Local Interface:</th> <td><select name=\"cfg_httpsliface\">");
		page.append(InterfaceOptions.getInterfaceOptions(localInterface));
		page.append("</select></td></tr>\n");

        page.append("<tr> <th>Port:</th>");
        page.append("<td><input type=\"text\" name=\"cfg_httpsport\" value=\"");
        page.append(port);
        page.append("\" size=\"6\" maxlength=\"6\"></input></td></tr>\n");
    
        page.append("<tr> <th>UserName:</th>");
        page.append("<td><input type=\"text\" name=\"cfg_ftpuser\" value=\"");
        page.append(HTTPService.encode(userName));
        page.append("\" size=\"40\" maxlength=\"40\"></input></td></tr>\n");
        
        page.append("<tr> <th>Password:</th>");
        page.append("<td><input type=\"password\" name=\"cfg_ftppass1\" value=\"");
        page.append(paramValue);
        page.append("\"");
        page.append(" size=\"20\" maxlength=\"40\"></input>");
        
        page.append("<input type=\"password\" name=\"cfg_ftppass2\" value=\"");
        page.append(paramValue);
        page.append("\"");
        page.append(" size=\"20\" maxlength=\"40\"></input></td></tr>\n");
 
        // Proxy selection fields come from ProxyConfig for the current proxy id, and checkConfig
        // applies them through the same class.
        page.append(new ProxyConfig(proxyId, true).getFormHtml());
        
        // The base class adds its own fields, which its checkConfig handles.
        super.getDetailConfig(page);
        
        page.append("<p>Passwords must be entered twice, in adjacent boxes, where required.</p>\n");    
    }
    
    /**
	 * creates a single line of text describing the configuration used to transfer,
	 * including whether the agent is enabled
	 */

    String getLogDetail()
    {
        StringBuilder buffer = new StringBuilder(80);

        buffer.append("HTTPS");
        if (enabled)
        	buffer.append(":          ");
        else
        	buffer.append(" (disabled): ");
        buffer.append(host);
		buffer.append(new StringBuffer()
			.append(" (")
			.append(userName)
			.append(':')
			.append(port)
			.append('/')
			.append(passwordMask)
			.append(')')
			.toString());
		buffer.append(new StringBuffer()
			.append(' ')
			.append(localInterface)
			.toString());
		// The proxy part is left out when no proxy id is set.
		if (proxyId != null && proxyId.length() > 0)
		{
			buffer.append(new StringBuffer()
				.append(" proxyId(")
				.append(proxyId)
				.append(')')
				.toString());
		}
        return buffer.toString();
    }
    
    /**
	 * Returns the target for file transfer, suitable for logging reports and other display purposes
	 */    
    String getTarget()
    {
        return host;
    }
    
    String getType()
    {
    	// Display type name, spelled differently from protocolName.
    	return "HTTPs";
    }
    
    /**
	 * Tries to upload a report file to a remote host via HTTPS
	 * The report is first copied into a new temporary file, replacing the FTP marker
	 * (binary marker or XML tag) with the HTTPS one.
	 * The temporary file is removed after the upload attempt.
	 */    
    boolean sendFile(ReportFile entry)
    {
        // Field 9 of the report entry is taken as the report's file path.
        String path = entry.getFieldValue(9);
        File original = new File(path);
        // Temporary copy lives in the inherited directoryName, named "https" plus a compact
        // timestamp plus ".tmp".
        String tempName = directoryName + File.separatorChar + "https" +
            NetUtil.formatDate(new Date(), NetUtil.compactTime) + ".tmp";
        File temp = new File(tempName);
        try
        {
            InputStream in = new BufferedInputStream(new FileInputStream(original));
            OutputStream out = new BufferedOutputStream(new FileOutputStream(temp));
            LogWriter.addEntry(53110,
                "Copying " + path + " to " + tempName);
            /* copy the leading header bytes unchanged */
            int offset = entry.getTransferOffset();
            if(offset > 0)
            {
                byte[] temporary = new byte[offset];
                out.write(temporary, 0, in.read(temporary));
            }
            /* copy the original file w/ offset to the temp location */
            boolean firstTime = false;
            String errorString = null;
            byte[] buffer = new byte[1000];
            // The marker check runs only on the first buffer after the header, and only when an
            // offset exists.
            if(offset > 0) firstTime = true;
            while(in.available() > 0 && errorString == null)
            {
                int count = in.read(buffer);
                if(firstTime)
                {
                    firstTime = false;
                    if(entry.isBinary())
                    {
                        // Binary reports must start with 'F' at the offset, which becomes 'H'; any
                        // other byte stops the copy with an error.
                        if(buffer[0] == 'F') buffer[0] = 'H';
                        else errorString = "FAILED BINARY MARKER [" + (char)buffer[0] + ']';
                    }
                    else
                    {
                        // The XML tag "<XferType>FTP   </XferType>" is 27 characters and its
                        // replacement "<XferType>HTTPS </XferType>" is also 27, so the overwrite
                        // keeps byte count and file layout unchanged.
                        String test = new String(buffer, 0, "<XferType>FTP   </XferType>".length());
                        // Left empty when the tag does not match, so the loop below writes nothing
                        // over the buffer.
                        byte[] newTag = new byte[0];
                        if("<XferType>FTP   </XferType>".equals(test))
                            newTag = "<XferType>HTTPS </XferType>".getBytes();
                        else errorString = "FAILED XML MARKER [" + test + ']';
                        for(int j = 0; j < newTag.length; ++j)
                            buffer[j] = newTag[j];
                    }
                }
                // Each buffer is written as read, including the first one after a failed marker
                // check; the loop then stops because errorString is set.
                out.write(buffer, 0, count);
            }
            in.close();
            out.flush();
            out.close();
            // A marker failure is reported only after both streams are closed, and the upload is
            // skipped.
            if(errorString != null)
            {
                LogWriter.addEntry(53611, errorString);
                return false;
            }
        }
        catch(IOException e)
        {
            LogWriter.addEntry(53612,
                "FAILED TO COPY REPORT FILE: " + e);
            return false;
        }
        // Field 8 is the site id; one without a dot gets ".<SiteID>" appended, e.g. "42" with
        // SiteID "east" becomes "42.east".
        String siteID = entry.getFieldValue(8);
        if(!siteID.contains(".")) siteID +=
            '.' + Config.getStringValueOrDefault("SiteID", notSetValue);
        // Uploaded to the URL path userName/siteID, so the user name acts as the remote folder.
        boolean good = uploadFile(tempName, 
        	new StringBuffer()
				.append(userName)
				.append('/')
				.append(siteID)
				.toString());
        if(good)
        {
            LogWriter.addEntry(53113,
                "File Transfer of " + tempName + " (" + path + ") to " +
                siteID + " Successful");
        	addLogEntry("SEND OK", "File Transfer Successful", entry);
        }
        else
        	addLogEntry("SEND FAIL", "Failed to Upload file ", entry);
        // Removed after any upload attempt, successful or not; a failed delete is only logged.
        if (temp.delete())
            LogWriter.addEntry(53114,
                "Temporary Report " + tempName + " deleted");
        else
            LogWriter.addEntry(53615,
                "FAILED TO DELETE TEMPORARY REPORT " + tempName);
        return(good);
    }
    
    /**
	 * uploads a file to the given path on the HTTP(s) host
	 */    
    private boolean uploadFile(String path, String name)
    {
        try
        {
            // Sets the file as the request body and the remote path, then issues a PUT to the URL
            // built by connect; any client exception means the upload failed.
            client.setAttachedFile(path);
            client.setURLPath(name);
            client.put(client.getURL());
            return(true);
        }
        catch(ElvoVoException ie)
        {
            LogWriter.addEntry(53516,
                "Failed to Upload report [" + path + "]: " + ie);
            return(false);
        }
    }
    
   	/**
	 * write out current details for all configured items
	 */
    void writeConfig(Vector entries)
    {
        String loadValue = null;
        String activeValue = null;
        String enabledString;
        // Saved as "yes" or "no", the same words both constructors compare against when reading
        // "CallHomeEnabled".
        if (enabled )
        	enabledString = "yes";
        else
        	enabledString = "no";

        // Each entry is a "key = value" line; the key spellings here are what gets written back to
        // the configuration file.
        entries.addElement("HTTPsPort        = " + port);
        entries.addElement("FTPuserName      = " + userName);
        entries.addElement("FTPpassword      = " + password);
        entries.addElement("FTPlocalInterface= " + localInterface);
        entries.addElement("FTPSocksId       = " + proxyId);
        entries.addElement("CallHomeEnabled  = " + enabledString);
        entries.addElement("HTTPsHost        = " + host);
    }

    ////////////////////
    // Event Handlers //
    ////////////////////
    public void connected(HttpsConnectedEvent event)
    {
        // Like most handlers below, this only traces when configuration flag 2 is set.
        if (Config.hasFlag(2))
            LogWriter.addEntry(53420,
                "Connected: " + event.description + " (" + event.statusCode + ')');
    }

    public void connectionStatus(HttpsConnectionStatusEvent event)
    {
        if (Config.hasFlag(2))
            LogWriter.addEntry(53421,
                "ConnectStatus: " + event.description + " (" + event.statusCode + ')');
    }

    public void disconnected(HttpsDisconnectedEvent event)
    {
        if (Config.hasFlag(2))
            LogWriter.addEntry(53422,
                "Disconnected: " + event.description + " (" + event.statusCode + ')');
    }

    public void endTransfer(HttpsEndTransferEvent event)
    {
        // Direction 0 is logged as the client side and 1 as the server side; any other value is
        // logged as its number.
        if (Config.hasFlag(2))
             switch(event.direction)
            {
            case 0:
                LogWriter.addEntry(53423,
                    "End Client Transfer");
                break;
            case 1:
                LogWriter.addEntry(53423,
                    "End Server TRansfer");
                break;
            default:
                LogWriter.addEntry(53424,
                    "End Transfer: " + event.direction);
                break;
            }
    }

    /**
     * Logged on every call, whatever the flags.
     */
    public void error(HttpsErrorEvent event)
    {
        LogWriter.addEntry(53625,
            "ERROR: " + event.description + " (" + event.errorCode + ')');
    }

    public void header(HttpsHeaderEvent event)
    {
        if (Config.hasFlag(2))
            LogWriter.addEntry(53426,
                "Header: " + event.field + "=" + event.value);
    }

    public void redirect(HttpsRedirectEvent event)
    {
        // Regardless of the log level, this should be logged.
        LogWriter.addEntry(53227, "Redirect "
                    + (event.accept ? "accept" : "REJECT")
                    + " location: " + event.location);
    }

	/**
	 * Cookies from the server are ignored.
	 */
	public void setCookie(HttpsSetCookieEvent event)
	{ }

    public void SSLServerAuthentication(HttpsSSLServerAuthenticationEvent event)
    {
        if (Config.hasFlag(2))
            LogWriter.addEntry(53429,
                "SSL Authentication: "
                + (event.accept ? "Accepted!" : "REJECTED")
                +"  Issuer(" + event.certIssuer
                + ") Subject(" + event.certSubject
                + ") Status(" + event.status
                + ')');
        // The client's own decision stands when it accepted the certificate; a rejection can be
        // overturned when issuer followed by subject fully matches certPattern, e.g. issuer "CN=A"
        // and subject "CN=B" give "CN=ACN=B", which ".*CN=B" matches. An empty pattern matches
        // only an empty string.
        if (!event.accept)
        {
        	// Servers cert will include Issuer and Subject info.
        	// Combining them says a lot.  Matching them against the configured RE confirms it is okay
        	String issuerAndSubject = new StringBuffer()
        		.append(event.certIssuer)
        		.append(event.certSubject).toString();

        	if ((issuerAndSubject).matches(certPattern))
        	{
        		// Setting accept on the event is how this handler overrides the client's
        		// rejection.
        		event.accept = true;
	            	LogWriter.addEntry(53130,
	            		"Certificate accepted");
        	}
		}
    }

    public void SSLStatus(HttpsSSLStatusEvent event)
    {
        if (Config.hasFlag(2))
            LogWriter.addEntry(53431,
                "SSL Status: " + event.message);
    }

    public void startTransfer(HttpsStartTransferEvent event)
    {
        if (Config.hasFlag(2))
             switch(event.direction)
           {
            case 0:
                LogWriter.addEntry(53432,
                    "Start Client Transfer");
                break;
            case 1:
                LogWriter.addEntry(53432,
                    "Start SERVER Transfer");
                break;
            default:
                LogWriter.addEntry(53433,
                    "Start Transfer: " + event.direction);
                break;
            }
    }

    public void status(HttpsStatusEvent event)
    {
        if (Config.hasFlag(2))
            LogWriter.addEntry(53434,
                "Status: "
                + "Description(" + event.description
                + ") HTTPversion(" + event.HTTPVersion
                + ") status(" + event.statusCode + ')');
    }

    public void transfer(HttpsTransferEvent event)
    {
        if (Config.hasFlag(2))
        {
            // Direction 0 is logged as "from" the client and any other value as "TO".
            LogWriter.addEntry(53435,
                "Transfer " + event.bytesTransferred + " bytes "
                + ((event.direction == 0) ? "from" : "TO")
                + " client");
            // Transferred content is logged only for direction 1 and only when flag 1024 is also
            // set, on top of flag 2.
            if (event.direction == 1
                && Config.hasFlag(1024))
            {
                LogWriter.addEntry(53436,
                    new String(event.text));
            }
        }
    }
}
