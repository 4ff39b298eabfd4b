/*
 * Sends report files to a remote FTP server for the call-home framework, and lets a web form show
 * and edit the FTP settings. One of two constructors loads the settings from Config. checkConfig
 * changes them from HTTP request parameters, getDetailConfig renders them as HTML and writeConfig
 * writes them back as text lines. A transfer needs connect first, which builds a fresh Ftps client
 * with this object registered as its event listener, then sendFile calls on that client, then
 * disConnect. The port range, SSL profile name and last-config time are static, so every instance
 * shares them, and connect refreshes them.
 */
package hds.hitrack.dfmon;

import elvovo.Ftps;
import elvovo.FtpsConnectionStatusEvent;
import elvovo.FtpsDirListEvent;
import elvovo.FtpsEndTransferEvent;
import elvovo.FtpsErrorEvent;
import elvovo.FtpsEventListener;
import elvovo.FtpsPITrailEvent;
import elvovo.FtpsSSLServerAuthenticationEvent;
import elvovo.FtpsSSLStatusEvent;
import elvovo.FtpsStartTransferEvent;
import elvovo.FtpsTransferEvent;
import elvovo.ElvoVoException;

import java.net.InetAddress;
import java.util.Date;
import java.util.TooManyListenersException;
import java.util.Vector;

/**
 * Holds one FTP target's settings and the live client session, and receives that client's events
 * through the FtpsEventListener methods at the end.
 */
final class FtpAgent extends CallHomeAgent implements FtpsEventListener
{
    /**
     * Stands in for the real password in logs and the form; checkConfig treats a submitted value
     * equal to it as "no new password".
     */
    private static final String passwordMask = "*****";
    private static final int defaultTimeout = 15000;
    /**
     * Starts at the epoch; connect replaces it with the current time whenever
     * Config.isBeforeStartup(lastConfigTime) is true, and then reloads portRange and sslName.
     */
    private static Date lastConfigTime = new Date(0);  // the time that 'configuration' was read from the Config file
    /**
     * Text such as PortRange=50000-50024 that connect builds and passes to the client's config
     * call; it stays null until connect builds it.
     */
    private static String portRange = null;
    /**
     * Profile name that means SSL is on: checkConfig and getDetailConfig compare sslId with it for
     * the checkbox, and connect may replace it from FtpSslName.
     */
    private static String sslName = "HDS FTP";

    private String             host;
    private String             localInterface;
    /**
     * Local address of the last successful logon, fed back to LocalAddressEntry.selectAddresses on
     * later connects; null until one succeeds.
     */
    private InetAddress        localAddress;
    private int                port;
    private String             userName;
    private String             password;
    private String             account;
    private String             socksId;
    private String             sslId;
    private boolean            passive;
    /**
     * Created anew by each connect; sendFile and disConnect use it and rely on connect having run
     * first.
     */
    private Ftps               ftpClient;
    /**
     * Set by connect to true when FeatureSet contains ftpput, which makes sendFile upload the file
     * instead of appending to it.
     */
    private boolean            uploadMode;
    /**
     * Passed to the client only when the SSL security field has type code 7; otherwise connect
     * uses mode 3.
     */
    private int                sslStartMode;
    private String             socksHost;
    private int                socksPort;

    
    /**
     * Reads the settings from the plain configuration keys through Config.getValue. Fields read
     * before a ConfigException keep their values, and the agent is disabled.
     */
    FtpAgent()
    {
        try
        {
            port = Integer.parseInt( Config.getValue( "ftpPort" ) );
            host = Config.getValue( "ftpHost" );
            userName = Config.getValue( "ftpUserName" );
            password = Config.getValue( "ftpPassword" );
            account = Config.getValue( "ftpAccount" );
            socksId = Config.getValue( "FTPSocksId" );
            sslId = Config.getValue( "ftpSslId" );
            enabled = Config.getValue( "CallHomeEnabled" ).equalsIgnoreCase( "yes" );
            passive = Config.getValue( "ftpPassive" ).equalsIgnoreCase( "yes" );
            localInterface = Config.getStringValue( "DefaultIFace" );
            localAddress = null;

            socksHost = Config.getValue( "FTPsoHost" );
            socksPort = Integer.parseInt( Config.getValue( "FTPsoPort" ) );
            // A missing FTPsslStartMode key gives 0 instead of an exception.
            sslStartMode = Config.getIntValueOrDefault("FTPsslStartMode", 0);
        }
        catch( ConfigException ce )
        {
            enabled = false;
            LogWriter.addEntry( 601, "UNABLE TO CREATE FTP CLIENT" +
                    " - " + ce );
        }

    }

   
    /**
     * The agent key itself becomes the remote host, and the other settings come through the typed
     * Config getters.
     */
    FtpAgent( String agentKey )   // constructor to apply settings for the specified target
    {
        try
        {
            port = Config.getIntValue(   "ftpPort");
            host =          agentKey;
            userName       = Config.getStringValue( "ftpUserName" );
            password       = Config.getStringValue( "ftpPassword" );
            // Defaults to empty so that connect's account.length() check has a string to test.
            account        = Config.getStringValueOrDefault(       "ftpAccount", "" );
            socksId        = Config.getStringValue( "FTPSocksId" );
            sslId          = Config.getStringValue( "FtpSslId" );
            enabled        = Config.getStringValue( "CallHomeEnabled" ).equalsIgnoreCase( "yes" );
            passive        = Config.getStringValue( "ftpPassive" ).equalsIgnoreCase( "yes" );

            // check if have a local interface for this target
            localInterface = Config.getStringValue(  "ftpLocalInterface" );
            // NOT_SET is the value that marks no per-target interface, so the shared default
            // interface applies.
            if ( localInterface.equals( "NOT_SET" ))
            {
                // if not, use the default
                localInterface = Config.getStringValue( "DefaultIFace" );
            }
            // Cleared so that the first connect has no preferred local address.
            localAddress   = null;

            socksHost      = Config.getStringValue( "FTPsoHost" );
            socksPort      = Config.getIntValue(    "FTPsoPort" );
            sslStartMode = Config.getIntValueOrDefault("FTPsslStartMode", 0);
        }
        catch( ConfigException ce )
        {
            // An agent whose settings could not all be read is disabled, so it is not offered as
            // enabled.
            enabled = false;
            LogWriter.addEntry(15602, "FAILED TO CONFIGURE FTP CLIENT - " + ce );
        }
    }


/** Replace the configured text delimiter with a CR/LF.
 */
    private String replaceDelimiter( String value, String delimiter )
    {
        // An empty delimiter must be skipped: String.replace with an empty target would insert
        // CR/LF between every character and at both ends.
        if (delimiter == null  ||  delimiter.length() < 1)
        {
            return value;
        }
        // Every occurrence is replaced; e.g. value a||b with delimiter || becomes a, CR, LF, b.
        return value.replace( delimiter, "\r\n" );
    }
    /**
     * Applies the submitted form to this agent's fields and reports whether anything changed. An
     * absent text parameter leaves its field alone, while an absent checkbox reads as off. It
     * returns early with an error SettingValue when a password box is absent or the two boxes
     * differ. In that case the SSL, proxy and superclass settings are not applied, but fields
     * changed before that point stay changed.
     */
    SettingValue checkConfig( HTTPService request )
    {
        boolean changed = false;
        int int_port;
        String request_value = request.getParam( "cfg_ftphost" );
        if (request_value != null)
        {
            if( !host.equals( request_value ))
            {
                host = request_value;
                changed = true;
            }
        }
        request_value = request.getParam( "cfg_ftpliface" );
        if (request_value != null)
        {
            if (!localInterface.equals( request_value ))
            {
                localInterface = request_value;
                changed = true;
            }
        }

        request_value = request.getParam( "cfg_ftpport" );
        if (request_value != null)
        {
            try
            {
                // A port that is not a number falls back to the current port and so counts as no
                // change; e.g. cfg_ftpport=abc leaves a port of 21 at 21.
                int_port = Integer.parseInt( request_value );
            }
            catch( Exception nfe )    { int_port = port; }  // not an integer
            if (int_port != port)
            {
                port = int_port;
                changed = true;
            }
        }
        request_value = request.getParam( "cfg_ftpuser" );
        if (request_value != null)
        {
            if( !userName.equals( request_value ))
            {
                userName = request_value;
                changed = true;
            }
        }

        String password1 = request.getParam( "cfg_ftppass1" );
        String password2 = request.getParam( "cfg_ftppass2" );
        // Both password boxes must be present; their absence marks a form that was not built by
        // getDetailConfig.
        if (password1 == null  ||  password2 == null)
        {
            return new SettingValue( "formError" );
        }

        // A new password is taken only when a box holds something other than empty or the mask.
        // E.g. secret and ***** differ and give PasswordsNotMatched, while two empty boxes or two
        // masks keep the old password.
        if ((password1.length() > 0  &&  !password1.equals(passwordMask))
              || (password2.length() > 0  &&  !password2.equals(passwordMask)))
        {
            if( !password1.equals( password2 ))
            {
                return new SettingValue( "PasswordsNotMatched" );   // mismatched passwords
            }
            password = password1;
            changed = true;
        }
        request_value = request.getParam( "cfg_ftpPassive" );
        // A browser sends no parameter for an unchecked box, so null reads as off and clears
        // passive.
        boolean uiCheckbox = "on".equalsIgnoreCase( request_value );
        if( uiCheckbox != passive )
        {
            passive = uiCheckbox;
            changed = true;
        }

        // The SOCKS host and port fields are read only when the direct SOCKS settings are in use,
        // the same test getDetailConfig uses to decide whether to show them.
        if (isSocksUsable())
        {
            request_value = request.getParam( "cfg_ftpsockshost" );
            if (request_value != null)
            {
                if( !socksHost.equals( request_value ))
                {
                    socksHost = request_value;
                    changed = true;
                }
            }

            request_value = request.getParam( "cfg_ftpsocksport" );
            if (request_value != null)
            {
                try
                {
                    int_port = Integer.parseInt( request_value );
                }
                catch( Exception nfe )    { int_port = socksPort; }  // not an integer
                if (int_port != socksPort)
                {
                    socksPort = int_port;
                    changed = true;
                }
            }
        }
        
        request_value = request.getParam( "cfg_ftpSslId" );
        uiCheckbox = "on".equalsIgnoreCase( request_value );
        // Compares the checkbox with whether sslId currently names the SSL profile; turning it off
        // stores None, turning it on stores sslName.
        if (uiCheckbox != sslName.equals( sslId ))
        {
            sslId = uiCheckbox ? sslName : "None";
            changed = true;
        }
        
        // check if a socks profile is to be applied
        ProxyConfig proxy = new ProxyConfig( request.getParam( "cfg_proxyName" ), false );
        // A true result means the proxy part of the form chose or changed a profile, and that
        // profile's instance name becomes socksId.
        if (proxy.applyForm( request ))
        {
            socksId = proxy.getInstanceName();
            changed = true;
        }

        // The superclass applies the settings common to all agents; its change flag is ORed into
        // this result.
        if (super.checkConfig( request ).flag)
        {
            changed = true;
        }
        return new SettingValue( changed );
    }
    
    
    private boolean isSocksUsable()
    {
        // Direct SOCKS settings need a non-empty host and a port of zero or more; e.g. an empty
        // socksHost gives false whatever socksId names.
        if (socksHost == null  ||  socksHost.length() < 1  ||  socksPort < 0)
        {
            return false;
        }
        
        Field socket = SecurityStore.getItem( socksId );
        // They apply only when socksId has no SecurityStore entry, or names one of type code 3;
        // any other stored type takes precedence.
        if (socket == null  ||  socket.getFieldType() == 3)
        {
            return true;
        }
        return false;
    }
    

    // attempt to Login to the FTP server
    // return true if connection is successful
    boolean connect()
    {
        // make sure 'socksId' is not null
        if (socksId == null  ||  socksId.trim().length() < 1)
        {
            // Whitespace-only ids are replaced too, and the field keeps None, so a later
            // writeConfig saves None.
            socksId = "None";
        }
        String delimiter = Config.getStringValueOrDefault( "escapeCRLF", "" );  // delimiter used in pw to replace CRLF

        // get an instance of the firewall type, host, port (if SOCKS)
        Field socketField = SecurityStore.getItem( socksId );
        Field sslField = SecurityStore.getItem( sslId );
        // With direct settings, a temporary SOCKS field built from socksHost and socksPort
        // replaces the stored lookup, so a socksId with no entry no longer fails the null check
        // below.
        if (isSocksUsable())
        {
            socketField = new SecuritySocks( "tempName", socksHost, socksPort );
        }

        // The shared static settings are reloaded only when this test is true; stamping
        // lastConfigTime first means later connects skip the reload until the test is true again.
        if (Config.isBeforeStartup( lastConfigTime ))
        {
            lastConfigTime = new Date();
        
            int portMin = Config.getIntValueOrDefault("ActivePortStart", 50000);
            int portMax = Config.getIntValueOrDefault("ActivePortEnd",   50024);
            // With no keys set this gives PortRange=50000-50024; configured bounds are copied as
            // they are, without checking their order.
            portRange = new StringBuffer(80).append("PortRange=").append(String.valueOf(portMin))
                    .append('-').append(String.valueOf(portMax)).toString();
            LogWriter.addEntry(15121, "Define " + portRange);
            sslName = Config.getStringValueOrDefault( "FtpSslName", sslName);
        }
        // Re-read on every connect, so a FeatureSet change applies to the next session;
        // lower-casing makes the ftpput match case-insensitive.
        uploadMode = Config.getStringValueOrDefault( "FeatureSet", "").toLowerCase().indexOf("ftpput") >= 0;
       
        try
        {
            // check if we could create the SOCKS and SSL security instances
            if (socketField == null)
            {
                LogWriter.addEntry( 15603, "SOCKS SECURITY INTERFACE " + socksId + " NOT FOUND" );
                return( false );
            }
            if (sslField == null)
            {
                LogWriter.addEntry( 15604, "SSL SECURITY INTERFACE " + sslId + " NOT FOUND" );
                return( false );
            }

            // Create the FTP client
            ftpClient = new Ftps();
            // Registering before config and logon makes every event of this session reach the
            // handlers below; a second listener would raise TooManyListenersException, caught at
            // the end.
            ftpClient.addFtpsEventListener(this);  // redirects callbacks to the handler methods of this class
            ftpClient.config( portRange );

            // Pass all the connect parameters to the client
            ftpClient.setRemoteHost( replaceDelimiter( host, delimiter ) );
            // Port 21 is not passed on, so the client's remote port is left as it is.
            if (port != 21)
            {
                ftpClient.setRemotePort( port );
            }
            ftpClient.setUser( replaceDelimiter( userName, delimiter ) );
            ftpClient.setPassword( replaceDelimiter( password, delimiter ) );
            if (account.length() > 0)
            {
                ftpClient.setAccount( replaceDelimiter( account, delimiter ));
            }
            ftpClient.setPassive( passive );
            // The active port range is logged only in active mode and only when diagnostic flag 2
            // is set.
            if (!passive  &&  Config.hasFlag(2))
            {
                LogWriter.addEntry( 15422, "Using "+ ftpClient.config("PortRange"));
            }

            // if we require a socks firewall, pass details to client
            if (socketField.getFieldType() == 5)
            {
                ftpClient.setFirewallType( (int) socketField.getLongValue( 4 ));
                ftpClient.setFirewallHost( socketField.getLabel( 3 ) );
                int socksPort = (int) socketField.getLongValue( 5 );
                // A port of zero or less is not passed, leaving the client's firewall port
                // untouched.
                if (socksPort > 0)
                {
                    ftpClient.setFirewallPort( socksPort );
                }
                ftpClient.setFirewallUser( socketField.getLabel( 1 ) );
                ftpClient.setFirewallPassword( socketField.getLabel( 2 ) );

                if( Config.hasFlag(0))
                {
                    // The firewall password is logged only as the mask.
                    LogWriter.addEntry( 15419, "Firewall:: Host: " + ftpClient.getFirewallHost() +
                            ", Type: " + ftpClient.getFirewallType() +
                            ", Port: " + ftpClient.getFirewallPort() +
                            ", User: " + ftpClient.getFirewallUser() +
                            ", Password: " + passwordMask );
                }
            }
            else
            {
                ftpClient.setFirewallType( 0 );  // FwNone
            }
            
            // if we require an SSL connection, set the mode
            if (sslField.getFieldType() == 7)
            {
                ftpClient.setSSLStartMode(sslStartMode);
            }
            else
            {
                ftpClient.setSSLStartMode(3);
            }

            // Try each IP address (if multiple) to resolve the hostnames given if a local interface is to be used
            InetAddress[] localAddresses = LocalAddressEntry.selectAddresses( localInterface, localAddress );
            // Each local address is tried in turn: the first successful logon stores that address
            // and returns true. An empty array skips the loop and falls through to CONNECT FAIL.
            for ( int n = 0; n < localAddresses.length; n++ )
            {
                try
                {
                    if (n > 0)
                    {
                        // Before a retry, logoff resets the client after the failed attempt; an
                        // exception from it is caught below like a failed logon, and the loop
                        // moves on.
                        ftpClient.logoff();  // try each local address until one works...
                    }
                    ftpClient.setLocalHost( localAddresses[n].getHostAddress() );

                    // Now Login to the FTP server
                    ftpClient.logon();
                    localAddress = localAddresses[n];  // save the successful address in the class
                    return( true );  // connected OK
                }
                catch( ElvoVoException ex )
                {
                    // A failure on one address is logged only with flag 2, and the loop tries the
                    // next one.
                    if (Config.hasFlag(2))
                    {
                        LogWriter.addEntry( 15410, "Failed to connect using local interface " + localAddresses[n].getHostAddress() );
                    }
                }
            }
        }
        catch( ElvoVoException ex )
        {
           // Reached when setting up the client fails before or outside the address loop.
           LogWriter.addEntry( 15505, "Failed to find FTP server - " + ex );
           addLogEntry( "CONNECT FAIL", "failed to find FTP server", null );
           return( false );
        }
        catch( TooManyListenersException ex )
        {
           LogWriter.addEntry( 15608, "TOO MANY FTP LISTENERS" );
           addLogEntry( "CONNECT FAIL", "Too Many FTP Listeners", null );
           return( false );
        }
         
        // Reached when every local address failed or there were none to try.
        addLogEntry( "CONNECT FAIL", "No FTP Command Connection", null );
        return( false );
    }
   
    
    /**
     * Counts this agent's uses of the named security item: 1 when it equals socksId, otherwise 0,
     * and 0 for null.
     */
    protected int countOwnProxyUsers( String securityItemName )
    {
        if (securityItemName == null)
        {
            return 0;
        }
        if (securityItemName.equals( socksId ))
        {
            return 1;   // we use this socks profile
        }
        return 0;
    }
    
    
    // attempt to DisConnect FTP client
    void disConnect()
    {
        // Errors are logged, not thrown; ftpClient must already have been created by connect.
        try
        {
            ftpClient.logoff();
        }
        catch( ElvoVoException ex )
        {
           LogWriter.addEntry( 15506, "Failed to DisConnect: " + ex );
        }
    }
   
    String getDestination()
    {
        // Builds host:port/user and HTTP-encodes it; e.g. host ftp1, port 21, user ops gives
        // ftp1:21/ops before encoding.
        return( HTTPService.encode( new StringBuffer(300).append( host ).append( ':'
                ).append( port ).append( '/' ).append( userName ).toString() ));
    } 
   
    
    /**
     * Appends the form rows that checkConfig reads back. Both password boxes are empty when the
     * stored password equals the FTPpassword config value and hold the mask otherwise, so
     * resubmitting the form unchanged never sets a new password.
     */
    void getDetailConfig( StringBuffer sb)
    {
        String configPassword = "NOT_SET";
        String resetPassword = null;
        try
        {
            configPassword = Config.getValue( "FTPpassword" );
        }
        catch( ConfigException ce )    { }  // keep "NOT_SET"
        if (configPassword.equals( password ))
            resetPassword = "";
        else
            resetPassword = passwordMask;

        sb.append( "<p>Detail configuration for FTP Agent selected in list above.</p>" );
        sb.append( "<p><table>\n" );

        sb.append( "<tr> <th>Acme Host:</th>" );
        // Typed values pass through HTTPService.encode before going into an attribute; the numeric
        // ports are appended directly.
        sb.append( "<td><input type=\"text\" name=\"cfg_ftphost\" value=\"" ).append( HTTPService.encode( host ));
        sb.append( "\" size=\"40\" maxlength=\"40\"></input></td></tr>\n" );

        // generate the option list for the select dropdown list
        sb.append( "<th>Local Interface:</th> <td><select name=\"cfg_ftpliface\">" );
        sb.append( InterfaceOptions.getInterfaceOptions( localInterface ));
        sb.append( "</select></td></tr>\n" );

        sb.append( "<tr> <th>Port:</th>" );
        sb.append( "<td><input type=\"text\" name=\"cfg_ftpport\" value=\"" ).append( port );
        sb.append( "\" size=\"6\" maxlength=\"6\"></input></td></tr>\n" );

        sb.append( "<tr> <th>UserName:</th>" );
        sb.append( "<td><input type=\"text\" name=\"cfg_ftpuser\" value=\"" ).append( HTTPService.encode( userName ));
        sb.append( "\" size=\"40\" maxlength=\"40\"></input></td></tr>\n" );

        sb.append( "<tr> <th>Host Password:</th>" );
        sb.append( "<td><input type=\"password\" name=\"cfg_ftppass1\" value=\"").append( resetPassword ).append("\"");
        sb.append( " size=\"20\" maxlength=\"40\"></input>" );
        sb.append( "<input type=\"password\" name=\"cfg_ftppass2\" value=\"").append( resetPassword ).append("\"");
        sb.append( " size=\"20\" maxlength=\"40\"></input></td></tr>\n" );

        sb.append( "<tr> <th>Modes:</th>" );
        sb.append( "<td>Passive: <input type=\"checkbox\" name=\"cfg_ftppassive\"" );
        if (passive)
        {
            sb.append( " checked " );
        }
        sb.append( "></input>" );
        
        sb.append( "Use SSL:" );
        sb.append( "<input type=\"checkbox\" name=\"cfg_ftpSslId\"" +
                   "onClick=\"top.setFtpSslPort(this.form)\"" );
        // The box is checked only when sslId is exactly the current sslName.
        if (sslName.equals( sslId ))
        {
            sb.append( " checked " );
        }
        sb.append( "></input></td></tr>\n" );
        
        // generate SOCKS host details or the dropdown list for security profiles
        if (isSocksUsable())
        {
            sb.append( "<tr> <th>SOCKS Host:</th>" );
            sb.append( "<td><input type=\"text\" name=\"cfg_ftpsockshost\" value=\"").append( HTTPService.encode( socksHost ));
            sb.append( "\" size=\"40\" maxlength=\"40\"></input></td></tr>\n" );

            sb.append( "<tr> <th>SOCKS Port:</th>" );
            sb.append( "<td><input type=\"text\" name=\"cfg_ftpsocksport\" value=\"" ).append( socksPort );
            sb.append( "\" size=\"6\" maxlength=\"6\"></input></td></tr>\n" );
        }
        else
        {
            // Otherwise the ProxyConfig form for the current socksId is shown, and checkConfig
            // reads it back through applyForm.
            ProxyConfig proxyCfg = new ProxyConfig ( socksId, false );
            sb.append( proxyCfg.getFormHtml() );
        }
               
        super.getDetailConfig( sb );
        sb.append( "<p>Passwords must be entered twice, in adjacent boxes, where required.</p>\n" );
    }  

    
    String getLogDetail()
    {
        StringBuilder sb = new StringBuilder( 80 );
        sb.append( "FTP" );
        if( enabled )
        {
            // The enabled and disabled prefixes are both 13 characters long, so the host columns
            // line up.
            sb.append( ":            " );
        }
        else
        {
            sb.append( " (disabled): " );
        }
        sb.append( host ).append( " (" ).append( userName ).append( ':' ).append( port ).append( '/' ).append( passwordMask );
        if (account != null  &&  account.length() > 0)
        {
            sb.append( ':' ).append( account );
        }
        sb.append( ") " ).append( localInterface );
        if (socksId != null  &&  socksId.length() > 0)
        {
            sb.append( " socksId(" ).append( socksId ).append( ')' );
        }
        if (sslId != null  &&  sslId.length() > 0)
        {
            sb.append( " sslId(" ).append( sslId ).append( ')' );
        }
        if (passive)
        {
            sb.append( " passive" );
        }
        else
        {
            sb.append( " active" );
        }

        return( sb.toString() );
    }
   
    
    String getTarget() 
    { 
        return( host ); 
    }
    
    
    String getType() 
    { 
        return( "FTP" ); 
    }
    
    
    boolean sendFile( ReportFile report ) 
    {
        // Field 9 holds the local path and field 8 the remote name.
        String localFileName = report.getFieldValue( 9 );
        String remoteFileName = report.getFieldValue( 8 );
        
        // A remote name with no dot gets the site id appended; e.g. report with SiteID S1 becomes
        // report.S1, and with no SiteID, report.NOT_SET.
        if (remoteFileName.indexOf( '.' ) < 0)
        {
            remoteFileName += ('.' + Config.getStringValueOrDefault( "SiteID", "NOT_SET" ));
        }
        
        try
        { 
            ftpClient.setTransferMode( 2 );
            ftpClient.setLocalFile( localFileName );
            ftpClient.setRemoteFile( remoteFileName );
            // uploadMode, set by connect from FeatureSet, chooses upload; otherwise the file is
            // appended to the remote file.
            if (uploadMode)
            {
                ftpClient.upload();
            }
            else
            {
                ftpClient.append();
            }
        } catch( ElvoVoException ex ) 
        {
           LogWriter.addEntry( 15507, "Failed to Upload report [" +
                localFileName + "]: " + ex );
           // A failed transfer is logged and reported, and the session stays open for the caller
           // to disconnect.
           addLogEntry( "SEND FAIL", "Failed to Upload file ", report );
           return( false );
        }
        LogWriter.addEntry( 15109, "File Transfer of " +
                localFileName + " to " + remoteFileName + " Successful" );
        addLogEntry( "SEND OK", "File Transfer Successful", report );
        return( true );
    }    
    
      
    void writeConfig( Vector lines )
    {
        // Writes key = value lines that hold the current settings. The password is written as
        // stored, and the SOCKS host and port only while the direct SOCKS settings apply.
        String outString = null;
        String trueFalse;
        if (enabled)
            trueFalse = "yes";
        else
            trueFalse = "no";
        if (passive)
            outString = "yes";
        else
            outString = "no";

        lines.addElement( new StringBuffer( 80 ).append( "FTPport          = " ).append( port ).toString() );
        lines.addElement( new StringBuffer( 80 ).append( "FTPuserName      = " ).append( userName ).toString() );
        lines.addElement( new StringBuffer( 80 ).append( "FTPpassword      = " ).append( password ).toString() );
        lines.addElement( new StringBuffer( 80 ).append( "FTPpassive       = " ).append( outString ).toString() );
        lines.addElement( new StringBuffer( 80 ).append( "FTPlocalInterface= " ).append( localInterface ).toString() );
        // Same test as checkConfig and getDetailConfig, so only SOCKS values in use are saved.
        if (isSocksUsable())
        {
            lines.addElement( new StringBuffer( 80 ).append( "FTPsoHost        = " ).append( socksHost ).toString() );
            lines.addElement( new StringBuffer( 80 ).append( "FTPsoPort        = " ).append( socksPort ).toString() );
        }
        lines.addElement( new StringBuffer( 80 ).append( "FTPSocksId       = " ).append( socksId ).toString() );
        lines.addElement( new StringBuffer( 80 ).append( "FTPSslId         = " ).append( sslId ).toString() );
        lines.addElement( new StringBuffer( 80 ).append( "CallHomeEnabled  = " ).append( trueFalse ).toString() );
        lines.addElement( new StringBuffer( 80 ).append( "FTPhost          = " ).append( host ).toString() );
    }


    /***** EVENT HANDLERS ********************************************/
    
    public void connectionStatus( FtpsConnectionStatusEvent e )
    {
        // Connection events are logged only when diagnostic flag 2 is set.
        if (Config.hasFlag(2))
        {
            LogWriter.addEntry( 15411, "FTP Connection Event: " +
                    e.connectionEvent + ", " + e.description + " [" + e.statusCode + ']' );
        }
    }

    /**
     * Directory listings are not used, so this event is ignored.
     */
    public void dirList( FtpsDirListEvent e )
    {
    }

    public void endTransfer( FtpsEndTransferEvent e )
    { 
        if (Config.hasFlag(2))
        {
            LogWriter.addEntry( 15412, "FTP Transfer Completed" );
        }
    }

    public void error( FtpsErrorEvent e )
    { 
        // Errors are logged whatever the flags, unlike the other events.
        LogWriter.addEntry( 15513, "FTP Error: (" + e.errorCode + ") - " + e.description );
    }

    public void PITrail( FtpsPITrailEvent e )
    { 
        if (Config.hasFlag(2))
        {
            int type = 0;
            // Direction 0, direction 1 and any other value each get their own log code, so the log
            // can tell the directions apart.
            switch( e.direction )
            {
                case 0:
                    type = 15415;
                    break;
                case 1:
                    type = 15414;
                    break;
                default:
                    type = 15416;
            }
            LogWriter.addEntry( type, e.message );
        }
    }

    public void SSLServerAuthentication( FtpsSSLServerAuthenticationEvent e )
    { 
        // Certificate details are logged only with flag 2.
        if (Config.hasFlag(2))
        {
            LogWriter.addEntry( 15417, "SSL Authenticate: " +
                    " Issuer: " + e.certIssuer + ",  Subject: " + e.certSubject +
                    ",  Status: " + e.status + ",  Accept? " + e.accept );
        }
        // the certificate is accepted only if the library's own validation accepted it
    }

    public void SSLStatus( FtpsSSLStatusEvent e )
    { 
        if (Config.hasFlag(2))
        {
            // SSL status messages are logged only when flag 2 is set.
            LogWriter.addEntry( 418, "SSL Status: " + e.message );
        }
    }

    public void startTransfer( FtpsStartTransferEvent e )
    {
        // Logged on every transfer, whereas endTransfer logs only with flag 2.
        LogWriter.addEntry( 15420, "FTP Transfer Started" );
    }

    /**
     * Transfer progress events are ignored.
     */
    public void transfer( FtpsTransferEvent e )
    { 
    }

}   // End of FtpAgent.java
