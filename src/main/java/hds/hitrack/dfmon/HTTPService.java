package hds.hitrack.dfmon;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

//*******************************************************************//
//*                                                                 *//
//* Service the HTML Web Server Client connections                  *//
//*   Note that this is used to handle both normal web server       *//
//*   functions (GET) and  to handle forms processing (POST).       *//
//*                                                                 *//
//*******************************************************************//
final class HTTPService implements RestartableRunnable
{
   // Status classes of a display cell (EnumField status tables, DataField kinds)
   static final int G_GOOD = 1;
   static final int G_WARNING = 2;
   static final int G_ERROR = 3;
   static final int G_UNKNOWN = 4;

   private HTTPService(String name_)         // Constructor
   {
      threadName = name_;                               // Thread Name
      params = new Hashtable(20,0.75f);
      responseTexts = new String[6];
      sendBuffer = new StringBuffer(80);
      // The thread starts inside the constructor, so every field run uses must be assigned above
      // this line.
      start();
   }

   private Thread thread;
   private Socket socket;
   private InetAddress clientAddress;               // View this in a debugger!
   private String threadName;
   private String requestUrl;
   private String httpCmd;
   private String httpVersion;
   private String hostName;
   private boolean responseSent;
   private String responseTexts[];
   private BufferedReader reader;
   private PrintWriter writer;
   private StringBuffer sendBuffer;
   private Hashtable params;
   private Session session;
   private SecurityUser user;

   private static String docRoot = null;
   private static ServerSocket serverSocket;
   private static int port;
   private final  static int basePort = 23000;
   private static String bindAddress;
   private static Vector services;
   private final static SimpleDateFormat httpDateFormat =
      new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zz", Locale.US);


   //*** Cache Control Default. Value = 0, defer to broser. > 0 Cache files for n minutes. < 0, cache files for -n seconds ***
   private static int cacheControl = 0;

   //********************************************************************
   //* Find the handler for a CGI request.                              *
   //********************************************************************

   private HtmlPageWriter findCgiHandler(String name_)
   {

      // Names must match exactly and with the same case. An unlisted "/CGI..." name returns null:
      // a GET then looks for a file of that name and a POST gets a 404.
      if (!name_.startsWith("/CGI"))
         return null;


      if (name_.equals("/CGI-BASECFG"))
         return new ConfigPageHandler(this);

      if (name_.equals("/CGI-USERMANAGE"))
         return new UserManagementPage(this);

      // "/CGI-ADD" and "/CGI-DELMOD" both use DeviceHandler. A new handler is created for every
      // request.
      if (name_.equals("/CGI-ADD"))
         return new DeviceHandler(this);

      if (name_.equals("/CGI-DEVDETAIL"))
         return new DeviceDetailPage2(this);

      if (name_.equals("/CGI-SUMMARY"))
         return new DeviceSummaryPage(this);

      if (name_.equals("/CGI-MENUHEAD"))
         return new CgiMenuHead(this);

      if (name_.equals("/CGI-DF800DISPLAY"))
         return new HardwareStatusPage(this);

      if (name_.equals("/CGI-HDDSES1DISPLAY"))
         return new Es1DisplayPage(this);

      if (name_.equals("/CGI-MCDDISPLAY"))
         return new DeviceDisplayPage(this);

      if (name_.equals("/CGI-CISCODISPLAY"))
         return new CiscoDeviceDetailPage(this);

      if (name_.equals("/CGI-BROCADEDISPLAY"))
         return new BrocadeDeviceDisplay(this);

      if (name_.equals("/CGI-ADICDISPLAY"))
         return new AdiDisplayPage(this);

      if (name_.equals("/CGI-ARCHIVASDISPLAY"))
         return new ArchivasDisplayPage(this);

      if (name_.equals("/CGI-MCDEOSDISPLAY"))
         return new McDataDeviceDisplay(this);

      if (name_.equals("/CGI-MCDNISHANDISPLAY"))
         return new McdNishanDisplayPage(this);

      if (name_.equals("/CGI-NADISPLAY"))
         return new NetAppDeviceDisplay(this);

      if (name_.equals("/CGI-TITANDISPLAY"))
         return new NasPlatformDisplay(this);

      if (name_.equals("/CGI-SHOWDEVICE"))
         return new DeviceDetailPage(this);

      if (name_.equals("/CGI-FCDISPLAY"))
         return new CgiFcDisplay(this);

      if (name_.equals("/CGI-DEVSOFTDETAIL"))
         return new ErrorReportPage(this);

      if (name_.equals("/CGI-DFSIMPLETRACE"))
         return new SimpleTraceCollector(this);

      if (name_.equals("/CGI-DEBUG"))
         return new CGI_Debug(this);

      if (name_.equals("/CGI-LOGON"))
         return new LogonPage(this);

      if (name_.equals("/CGI-ABOUT"))
         return new AboutPage(this);

      if (name_.equals("/CGI-SHOWLAYOUTS"))
         return new ShowLayoutsPage(this);

      if (name_.equals("/CGI-TESTEMAIL"))
         return new TestEmailPage(this);

      if (name_.equals("/CGI-TIMEZONE"))
         return new CgiTimeZone(this);

      if (name_.equals("/CGI-CALLHOMEHISTORY"))
         return new TransportHistoryPage(this);

      if (name_.equals("/CGI-DELMOD"))
         return new DeviceHandler(this);

      if (name_.equals("/CGI-C2NAS"))
         return new DeviceReportPage(this);

      if (name_.equals("/CGI-SESSIONS"))
         return new UserSessionsPage(this);

      return null; // Invalid Function name
   }

   //**********************************************************
   //* Set the navigation bar text.                           *
   //**********************************************************

   private void setNavigationTitle(String name_)
   {
      String title = null;

      // The name is matched exactly as passed, so a request path with a leading slash never
      // matches. A match needs a non-null session.
      if (name_.equals("addBase.jlml"))
         title = "Add Device (base)";
      else if (name_.equals("addDFDevice.jlml"))
         title = "Add DF Storage Device";
      else if (name_.equals("addFibre.jlml"))
         title = "Add Fibre Device";
      else if (name_.equals("baseCfg.jlml"))
         title = "Configuration";
      else if (name_.startsWith("ModDel"))
         title = "Device Management";
      else
         return;

      if (title == null)
         return;

      session.setAction(title);
   }

   //***************************************************
   //* Check if the Httpservice thread has died. If so, *
   //* ask that it be restarted.                        *
   //***************************************************

   public boolean checkForRestart()
   {
      // True once the run loop has ended, for example after six accept failures in a row.
      if (thread.isAlive() == false)
         return true;

      return false;
   }

   //*************************************
   //* Access Cookie string, if defined. *
   //*************************************

   static final String accessCookie = "Maryland";

   private void handleRequest()
   {

      String hostName = "";
      String httpVersion = null;
      responseSent = false;

      // Stylesheet and image requests are not logged, to keep page loads down to one entry.
      if (requestUrl.endsWith(".css") == false &&
          requestUrl.endsWith(".gif") == false) {
         LogWriter.addEntry(23119, "reqCmd(" + httpCmd + ") URL(" +
                      requestUrl + ')');
      }

      user = null;           // Security information for user
      // The cookie is looked up before a GET query string is parsed, so query fields cannot affect
      // the session. A POST body is already in params by this point.
      session = Session.find(getCookie(accessCookie));

      if (session == null) {
         // Without a session, only the logo, the stylesheet, the logon page and paths ending in
         // .pl (query removed) are served as asked. Matching is exact, so "/hdslogo.gif?x" is
         // redirected.
         if (requestUrl.equals("/hdslogo.gif") == false &&
             requestUrl.equals("/dfStyle.css") == false &&
             requestUrl.equals("/CGI-LOGON") == false &&
             (requestUrl.indexOf('?') < 0 ? requestUrl : requestUrl.substring(0, requestUrl.indexOf('?'))).endsWith(".pl") == false) {
            // The whole URL, query included, is replaced. An anonymous "/" therefore lands here
            // and never reaches the default route below.
            requestUrl = "/CGI-LOGON";
            httpCmd = "GET";
         }
      }
      else
         user = session.getUser();

      //*** If no target document was supplied, use the default route. ***

      if (requestUrl.length() < 1 ||        // No file given
          requestUrl.equals("/"))
         requestUrl = "/CGI-SUMMARY";

      //*** Access requested document or function identifier.  A reference to a ***
      //*** CGI function is resolved by findCgiHandler.                         ***

      HtmlPageWriter handler = null;

      if (httpCmd.equals("GET")) // GET CMD
      {
         int indx = requestUrl.indexOf('?');

         // The query is split off only when '?' is not the first character. The bare path is then
         // used for handler lookup and for the Content-Type.
         if (indx > 0) {
            String args = requestUrl.substring(indx + 1);
            requestUrl = requestUrl.substring(0, indx);
            parseParams(args);
         }

         handler = findCgiHandler(requestUrl);
         if (handler == null) {
            serveFile(requestUrl);
         }
      }
      else                                // Post Command
      {
         // Any method other than GET comes here. Only CGI handlers answer it; files are never
         // served.
         handler = findCgiHandler(requestUrl);
         if (handler == null) {
            sendNotFound(requestUrl);
         }
      }

      //*** Run the CGI-Handler over its target. ***

      if (handler != null) {
         // The action is recorded before rendering, so session listings show the current page even
         // if rendering fails.
         if (session != null) {
            session.setAction(handler.describe());
         }
         handler.renderBody();
      }

      //*** Complete output packet. ***

      try {
         // Buffered output must reach the client before the close. run closes the socket again
         // afterwards, and closing a closed Socket has no effect.
         writer.flush();
         socket.close();
         if (Config.hasFlag(4))
            LogWriter.addEntry(23436, "Disconnecting");
      }
      catch (InterruptedIOException ex) {
         throw new MonitorThreadTerminateException(true);
      }
      catch (IOException ex) {
         LogWriter.addEntry(23622, "FAILED TO DISCONNECT - " + ex);
      }
   }


   //********************************************************
   //* Parse a set of parameters and values from the web    *
   //* POST buffer.  Encode each set into the parameter     *
   //* table contained by this class.                       *
   //********************************************************

   private void parseParams(String data)
   {
      StringBuffer pName = new StringBuffer();
      StringBuffer pValue = new StringBuffer();
      boolean collectingName = true;
      int port = 0;
      String hexChars = "0123456789ABCDEF";

      //*** For debugging, show parameter data. ***

      if (Config.hasFlag(4))
         LogWriter.addEntry(23428, data);

      //*** Parse data bytes from post block. ***

      try {
         // For example, "a=1&b=x%2By+z" stores A="1" and B="x+y z". Names are upper-cased but
         // values are not, and a repeated name keeps its last value.
         while (port < data.length()) {
            char ch1 = data.charAt(port++);
            switch (ch1) {
               // Every '=' switches to the value and is itself dropped, so "a=b=c" stores A="bc".
               case '=':
                  collectingName = false;   // Value, not name.
                  break;
               case '&':
                  collectingName = true;
                  // The pair is stored at each '&'. An empty pair such as "&&" stores an empty
                  // name with an empty value.
                  params.put(pName.toString().toUpperCase(), pValue.toString());
                  if (Config.hasFlag(4)) {
                     LogWriter.addEntry(23425, "pName: " + pName.toString().toUpperCase() + "   pValue: " + pValue.toString());
                  }
                  pName.setLength(0);
                  pValue.setLength(0);
                  break;
               case '+':
                  if (collectingName) {
                     pName.append(' ');
                  } else {
                     pValue.append(' ');
                  }
                  break;
               case '%':
                  // Decode the two hex digits following the % sign
                  char ch2 = (char) Integer.parseInt(data.substring(port, port + 2), 16);
                  // A '%' must be followed by two hex digits. A short or bad escape throws into
                  // the catch below, and the pair being built is lost.
                  port += 2;
                  if (collectingName) {
                     pName.append(ch2);
                  } else {
                     pValue.append(ch2);
                  }
                  break;
               default:
                  if (collectingName) {
                     pName.append(ch1);
                  } else {
                     pValue.append(ch1);
                  }
                  break;
            }
         }
         // The last pair has no trailing '&', so it is stored here. Empty input stores "" with
         // value "".
         params.put(pName.toString().toUpperCase(), pValue.toString());
         if (Config.hasFlag(4)) {
            LogWriter.addEntry(23425, "pName: " + pName.toString().toUpperCase() + "   pValue: " + pValue.toString());
         }
      }
      catch (Exception ex) {
         // Only the exact interrupt classes end the thread. Other failures are logged, and pairs
         // stored before the failure remain.
         String exClassName = ex.getClass().getName();
         if ("java.io.InterruptedIOException".equals(exClassName) ||
             "java.lang.InterruptedException".equals(exClassName)) {
            throw new MonitorThreadTerminateException(true);
         }
         LogWriter.addEntry(23608, "PARAMETER DECODE FAILED - " + ex);
      }
   }

   //*********************************************************************
   //*  Encode a string so that it can be embedded in an XML data block. *
   //*********************************************************************

   static String encode(String source)
   {
      String specialChars = "<>&\"";
      StringBuffer newString = new StringBuffer(source.length() + 100);

      for (int ii = 0; ii < source.length(); ii++) {
         char currentChar = source.charAt(ii);

         // Only <, >, & and " change; each becomes a numeric reference, so '<' gives "&#60;". A
         // null source throws.
         if (specialChars.indexOf(currentChar) < 0)
            newString.append(currentChar);
         else {
            newString.append('&');
            newString.append('#');
            newString.append((int) currentChar);
            newString.append(';');
         }
      }


      return newString.toString();
   }


   //***************************************************************
   //* Get the host name of the web browser client.                 *
   //***************************************************************

   String getClientAddress()
   {
      // This does a reverse lookup; when no name is found it returns the textual address.
      return clientAddress.getHostName();
   }

   //***************************************************
   //* Return a cookie value, or null if no cookie is  *
   //* in the client request.                          *
   //***************************************************

   private String getCookie(String cookieName_)
   {
      String useValue = null;
      String rtnValue = null;

      //*** Collect a list of cookie values from the header. ***

      String cookieString = getParam("COOKIE");
      if (cookieString == null)
         return null;

      // For example, "a=1; Maryland=xyz" is split at ';', each part is trimmed, and the name is
      // matched without regard to case.
      StringTokenizer cookies = new StringTokenizer(cookieString, ";");

      while (cookies.hasMoreElements()) {
         String nameValue = ((String) cookies.nextToken()).trim();

         //*** Isolate cookie name and value. ***

         StringTokenizer nameValueTokens = new StringTokenizer(nameValue, "=");
         // Parts with no '=' or with more than one, such as "k=a=b" or "k=", are skipped.
         if (nameValueTokens.countTokens() != 2)
            continue;                            // Invalid encoded string!

         String name = nameValueTokens.nextToken();
         String value = nameValueTokens.nextToken();
         if (Config.hasFlag(4)) {
            LogWriter.addEntry(23429, "getCookie: " + name + "=" + value);
         }

         // The first matching cookie wins.
         if (name.equalsIgnoreCase(cookieName_))
            return value;
      }

      return null;
   }

   //*****************************************************
   //* Get the type of HTTP request command (GET, POST). *
   //*****************************************************

   String getHttpCmd()
   {
      return httpCmd;
   }

   //************************************************************
   //* Format a URI address for this server so that it can      *
   //* be used in HTML statements via HREF='...'.  Return a     *
   //* String that can be embedded in statements.               *
   //************************************************************

   static String getLocalURI()
   {
      StringBuffer rtnValue = new StringBuffer(100);

      try {
         InetAddress ipAddress = InetAddress.getLocalHost();
         String hostName = ipAddress.getHostName();

         rtnValue.append("http://");
         rtnValue.append(hostName);
         rtnValue.append(':');
         rtnValue.append(port);
         rtnValue.append('/');
      }
      catch (UnknownHostException ex) {
         // The fallback uses the name of the server socket's bound address.
         LogWriter.addEntry(23737, "FAILED TO GET LOCAL HOST ADDRESS - " + ex);
         rtnValue.setLength(0);
         rtnValue.append("http://");
         rtnValue.append(serverSocket.getInetAddress().getHostName());
         rtnValue.append(':');
         rtnValue.append(port);
         rtnValue.append('/');
      }

      return rtnValue.toString();
   }

   //*************************************************************
   //*  Find a form parameter by name.                           *
   //*************************************************************

   String getParam(String pName_)
   {
      //*** Get parameter by name. ***

      String nameString = pName_.toUpperCase();
      // Names are looked up upper-cased and values come back trimmed; the result is null when the
      // name is absent.
      String value = (String) params.get(nameString);

      if (Config.hasFlag(4))
         LogWriter.addEntry(23416, "GetParam (" + nameString + ") = " + value);
      if (value == null)
         return null;

      return value.trim();
   }

   //***********************************************
   //* Return a server-socket of the appropriate   *
   //* sort (plain or SSL encoded).                *
   //***********************************************

   private static ServerSocket createServerSocket(int maxQueue_)
   {
      SecuritySSL keyConfig = null; // Certificate Manager

      try {
         String keyName = Config.getStringValueOrDefault("HTTPsCertName", "");
         if (keyName.length() < 1) {
            // An empty HTTPsCertName gives a plain socket. An empty bind address passes null,
            // which listens on all local addresses.
            return new ServerSocket(port, maxQueue_, bindAddress.length() > 0 ? InetAddress.getByName(bindAddress) : null);
         }
         //*** SSL Key has been specified. ***

         Field secItem = SecurityStore.getItem(keyName);
         // The named security item must exist and be of field type 7; otherwise the service stops
         // through fatal.
         if (secItem == null) {
            HitDFmon.fatal(23900, "No SecurityInterface matches name: " + keyName);
         }
         else if (secItem.getFieldType() != 7) {
            HitDFmon.fatal(23900, "SecurityInterface name " + keyName + " is not a KeyStore");
         }
         else {
            keyConfig = (SecuritySSL) secItem;
         }

         KeyStore keyStore = KeyStore.getInstance("JKS");
         // Label 1 is opened as the key store file and label 2 is its password; label 5 is then
         // used as the key password.
         keyStore.load(new FileInputStream(keyConfig.getLabel(1)), keyConfig.getLabel(2).toCharArray());

         KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
         kmf.init(keyStore, keyConfig.getLabel(5).toCharArray());

         SSLContext sslContext = SSLContext.getInstance("SSLv3");
         sslContext.init(kmf.getKeyManagers(), null, null);

         ServerSocketFactory factory = sslContext.getServerSocketFactory();
         LogWriter.addEntry(23100, "Creating SSLl Server Socket");
         return (SSLServerSocket) factory.createServerSocket(port, maxQueue_, bindAddress.length() > 0 ? InetAddress.getByName(bindAddress) : null);
      }
      catch (InterruptedIOException ex) {
         throw new MonitorThreadTerminateException(true);
      }
      catch (Exception ex) {
         // Any other failure stops the service through fatal, after which null is returned.
         HitDFmon.fatal(23909, "HTTP SERVICE DAEMON FAILURE - " + ex);
      }
      return null;
   }

   Session getSession()
   {
      return session;
   }

   SecurityUser getUser()
   {
      return user;
   }

   //*********************************************************************
   //*  Get Parameter value given name of field.                         *
   //*********************************************************************

   String pget(String fname_)
   {
      return getParam(fname_);
   }

   //*********************************************************************
   //* Search the parameter table associated with this agent's web       *
   //* request.  Return the set of parameter names that match the prefix *
   //* given in prefix_.  The prefix is converted to upper case          *
   //* for the search.                                                   *
   //*********************************************************************

   String[] pSearch(String prefix_)
   {
      Vector matches = null;

      //*** Check all parameter names. ***

      String pMatch = prefix_.toUpperCase();

      Enumeration keys = params.keys();
      while (keys.hasMoreElements()) {
         String keyName = (String) keys.nextElement();

         // Stored names are upper-case, so the prefix is upper-cased too. For example, "dev"
         // matches DEVNAME and DEVICE1 in Hashtable order, which is not defined.
         if (keyName.startsWith(pMatch)) {
            if (matches == null)
               matches = new Vector(2);
            matches.addElement(keyName);
         }
      }

      //*** Render vector into a string array. ***

      if (matches == null)
         return null;

      // Callers get null, never an empty array, when nothing matches.
      String[] rtnArray = (String[]) matches.toArray(new String[matches.size()]);

      return rtnArray;
   }

   //******************************************************
   //* Format a date according to RFC 1123 format.        *
   //******************************************************

   private String formatDate(Date date_)
   {
      // SimpleDateFormat is not thread-safe, and every service thread shares this one.
      synchronized (httpDateFormat) {
         return httpDateFormat.format(date_);
      }
   }

   //*************************************************************
   //*   Create the service threads and the main server socket.  *
   //*************************************************************

   static void initialise()
   {
      final int defaultOfferDepth = 3;
      final int defaultConnections = 3;
      int ii;
      // The threads are named HT01, HT02 and so on, each with at least two digits.
      DecimalFormat dFormat = new DecimalFormat("HT00");

      TimeZone gmt = TimeZone.getTimeZone("GMT");
      // HTTP dates are in GMT. This must be set before any thread formats or parses a date.
      httpDateFormat.setTimeZone(gmt);

      //*** Get configuration parameters, create services. ***

      try {
         port = Config.getIntValue("HTMLservicePort");
         bindAddress = Config.getStringValue("HTMLserviceIP");

         int maxQueue = Config.getIntValueOrDefault("HTMLofferDepth",defaultOfferDepth);
         int nConnections = Config.getIntValueOrDefault("HTMLparallel",defaultConnections);

         docRoot = Config.getStringValueOrDefault("HTMLdocRoot", "Documents");

         cacheControl = Config.getIntValueOrDefault("HTTPcacheControl",cacheControl);

         // Trim blanks from the IP bind address.

         bindAddress = bindAddress.trim();

         // Offer the listening socket.

         serverSocket = createServerSocket(maxQueue);
         // The listening socket must exist first, because each constructor starts a thread that
         // calls accept on it at once.
         LogWriter.addEntry(23101, "Offered HTML Service on TCP port " + port);

         // Create processing thread instances.

         services = new Vector(nConnections);
         // All the threads accept on the same server socket, so HTMLparallel limits how many
         // requests are served at the same time.
         for (ii = 0; ii < nConnections; ii++) {
            services.addElement(new HTTPService(dFormat.format(ii + 1)));
         }
      }
      catch (ConfigException ex) {
         HitDFmon.fatal(23909, "HTTP SERVICE DAEMON FAILURE - " + ex);
      }
   }


   //**********************************************************
   //* Returned true if response was already sent; false if   *
   //* a response is still needed.                            *
   //**********************************************************

   boolean isResponseSent()
   {
      return responseSent;
   }

   //********************************************************************
   //* Send error screen to the client who asked for a missing page.    *
   //********************************************************************

   private void sendNotFound(String reqFile_)
   {
      LogWriter.addEntry(638, "URL not available: " + reqFile_);

      // responseCode leaves the headers open. The leading "\n" in the first body send supplies the
      // blank line that ends them.
      responseCode(404);

      responseHeader("Cache-Control", "no-cache");
      send("\n<html><head>\n<title>Hi-Track Monitor:");
      send("404");
      send("</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n</head><body>\n");
      send("<h2>404 - Resource Not Found</h2>\n");
      send("<p>The URL '");
      // The requested name is echoed back only in encoded form.
      send(encode(reqFile_));
      send("' could not be found on the this server</p>\n");
      send("<p><a href=\"CGI-SUMMARY\">Display the Device Summary Page</a></p>\n");
      send("<hr></body></html>");
   }

   //******************************************************************
   //*  Read the file specified by the caller, embed it in an HTTP    *
   //* response packet and return.                                    *
   //******************************************************************

   private void serveFile(String pileName_)
   {
      BufferedOutputStream sOut;
      FileInputStream fin = null;

      int nBytes;
      int ii;
      String boundary = null;
      boolean cacheChecked = false;

      setNavigationTitle(pileName_);

      // Inside this try, a name that starts with '.' or contains ".." is replaced by
      // IllegalReference. It then resolves to that name under docRoot or gets a 404.
      try {
         //*** Open the data file. ***

         if (pileName_.startsWith(".") || pileName_.indexOf("..") >= 0)
            pileName_ = "IllegalReference";

         // A request path keeps its leading slash. For example, docRoot "Documents" and
         // "/dfStyle.css" give "Documents//dfStyle.css" before the separator is swapped for the
         // platform's own.
         String fName = new StringBuffer().append(docRoot).append("/").append(pileName_).toString();
         fName = fName.replace('/', File.separatorChar);

         if (Config.hasFlag(4)) {
            LogWriter.addEntry(23423, "FullName = " + fName);
         }

         //*** Check if the file exists. ***

         File diskFile = new File(fName);
         // The time is cut to whole seconds because HTTP dates carry no milliseconds, so a browser
         // echoing this Last-Modified value compares equal to it. For example, 12345 ms becomes
         // 12000 ms.
         Date fileDate = new Date(diskFile.lastModified() / 1000 * 1000); // whole seconds, as HTTP dates

         if (diskFile.exists()) {
            //**************************************************************
            //*  This following section processes the various requests     *
            //* that can be directed at the server.  The majority of       *
            //* requests are file transfers.  However, the jlml sort of    *
            //* file is a server-side expansion which is processed by      *
            //* creating a file-filter and asking it to expand it using    *
            //* internal server state information.                         *
            //**************************************************************


            if (fName.endsWith(".jlml")) {
               // A .jlml page is always expanded fresh and sent with no-cache, so the
               // If-Modified-Since check is skipped.
               cacheChecked = true; // Don't process browser cache

               //***************************************************************
               //* Set an action name, being the title of the file that is to  *
               //* be morphed into an HTML page display.                       *
               //*                                                             *
               //* Slashes are skipped; the name ends at the first dot.        *
               //* Each capital letter after the first starts a new word.      *
               //***************************************************************

               StringBuffer logText = new StringBuffer(40);

               // The action name is built from the path. For example, "/addDFDevice.jlml" gives
               // "Add D F Device", "/baseCfg.jlml" gives "Base Cfg" and "/sub/page.jlml" gives
               // "Subpage".
               for (int indx = 0; indx < pileName_.length(); indx++) {
                  char ch = pileName_.charAt(indx);

                  if (ch == '/')
                     continue;

                  if (ch == '.')
                     break;

                  if (logText.length() == 0 &&           // Capitalise 1st character
                      ch >= 'a' &&
                      ch <= 'z') {
                     ch = (char) (ch - 32);
                  }

                  if (logText.length() > 0 &&
                      ch >= 'A' &&
                      ch <= 'Z') {
                     logText.append(' ');
                  }
                  logText.append(ch);
               }

               if (session != null) {
                  session.setAction(logText.toString());
               }

               FileJLFilter expanderThread = null;

               try {
                  expanderThread =
                          new FileJLFilter(diskFile, this, responseTexts, params);
               }
               catch (Exception ex) {
                  LogWriter.addEntry(23639, "FILEFILTER FAILED: " + ex);
               }

               //*** If there was a failure creating the filter    ***
               //*** thread, send a NOT FOUND.                     ***

               if (expanderThread != null) {
                  responseCode(200);
                  responseHeader("Cache-Control", "no-cache");
                  // This blank line ends the headers; the filter then writes the body. No
                  // Content-Length is sent, and Connection: Close lets the client read to end of
                  // stream.
                  send("\r\n");

                  expanderThread.readFile();
                  return;
               }

               // The filter could not be built, so the client gets a 404 even though the file
               // exists.
               sendNotFound(pileName_);
               return;
            }

            //*****************************************************************
            //* Before transmitting the file, check if the browser has a good *
            //* cached copy that it would like to use.  No need to send the   *
            //* file twice. If picked up a good copy, then not much to do and *
            //* exit.                                                         *
            //*****************************************************************

            if (!cacheChecked) {
               String cString = (String) params.get("IF-MODIFIED-SINCE");

               if (cString != null) {
                  try {
                     Date compDate;
                     synchronized (httpDateFormat) {
                        // The format object is shared with formatDate and with other service
                        // threads, so parsing is synchronized on it. A string that cannot be
                        // parsed throws and falls through to a full transfer.
                        compDate = httpDateFormat.parse(cString);
                     }
                     if (compDate == null) {
                        LogWriter.addEntry(23640, "NULL DATE");
                        Date ttt = new Date(0);
                        LogWriter.addEntry(23641, "File Date: " + NetUtil.formatDate(fileDate, NetUtil.slashDateTime) + ", Browser String: '" + cString);
                     } else if (fileDate.before(compDate) ||
                                fileDate.equals(compDate)) {
                        // The file date must not be later than the browser's date. In that case
                        // only headers and a blank line are sent, and setting cacheChecked skips
                        // the transfer below.
                        responseCode(HttpURLConnection.HTTP_NOT_MODIFIED);
                        responseHeader("Last-Modified:", formatDate(fileDate));
                        send("\r\n");

                        if (Config.hasFlag(4)) {
                           LogWriter.addEntry(23432, "(" + pileName_ + ") Use file cache in browser");
                        }
                        cacheChecked = true; // Stop the file transfer logic
                     }
                  }
                  catch (Exception ex) {
                     String exClassName = ex.getClass().getName();
                     if ("java.io.InterruptedIOException".equals(exClassName) ||
                         "java.lang.InterruptedException".equals(exClassName)) {
                        throw new MonitorThreadTerminateException(true);
                     }
                     LogWriter.addEntry(23633, "FAILED TO CONVERT BROWSER DATE- " + ex);
                  }
               }
            }

            //*** If not done yet, send the file across the link. ***

            if (!cacheChecked) {
               responseCode(HttpURLConnection.HTTP_OK);
               responseHeader("Last-Modified:", formatDate(fileDate));
               responseHeader("Content-Length:", Long.toString(diskFile.length()));
               if (cacheControl != 0) {
                  // The config value 5 gives max-age=300 (minutes turned into seconds). The value
                  // -30 gives max-age=30. Zero sends no Cache-Control header.
                  int minutes = cacheControl > 0 ? cacheControl * 60 : cacheControl * -1;
                  responseHeader("Cache-Control", "max-age=" + minutes);
               }

               // The header block ends here and the writer is flushed before the file bytes go
               // straight to the socket's output stream. Without the flush, buffered header text
               // would arrive after the body.
               writer.print("\r\n");
               writer.flush();

               fin = new FileInputStream(diskFile);
               sOut = new BufferedOutputStream(socket.getOutputStream());

               byte[] dbuffer = new byte[3000];


               do {
                  nBytes = fin.read(dbuffer, 0, dbuffer.length); // fill IO block
                  if (nBytes > 0) {              // Got something: transfer it
                     sOut.write(dbuffer, 0, nBytes);
                  }
               }
               while (nBytes > 0);            // Repeat until done

               sOut.flush();
               fin.close();
               fin = null;
            }
         }
         else                              // File does not exist
         {
            sendNotFound(pileName_);
         }
      }
      catch (Exception ex) {
         // Exact class names are compared, so a subclass such as SocketTimeoutException does not
         // end the thread here; it is logged and answered with a 404.
         String exClassName = ex.getClass().getName();
         if ("java.io.InterruptedIOException".equals(exClassName) ||
             "java.lang.InterruptedException".equals(exClassName)) {
            throw new MonitorThreadTerminateException(true);
         }

         //*** ERROR CANNOT SUPPLY FILE TO CLIENT ***

         sendNotFound(pileName_);
         LogWriter.addEntry(23634, "Cannot Supply File: " + ex);
      }

      //********************************************************
      //*  Close the data file.  Protect close from failing!   *
      //********************************************************

      try {
         // The file is still open only if the transfer failed partway.
         if (fin != null) {
            fin.close();
         }
      }
      catch (InterruptedIOException ex) {
         throw new MonitorThreadTerminateException(true);
      }
      catch (IOException ex) {
         // NULL BODY FOR CATCH BLOCK
      }

   }

   //**************************************************
   //*   Receive request from the web browser client. *
   //**************************************************

   void receive() // Check for data
   {
      String linex = "";
      int state = 1;

      // Only states 1, 2 and 6 are used. Every early return skips handleRequest, so nothing is
      // written to the client.
      while (state < 5) {
         try {
            linex = reader.readLine();

            //*** Check if link is dead. ***

            if (linex == null) {
               LogWriter.addEntry(23242, "Read Disconnect");
               return;
            }
         }
         catch (InterruptedIOException ex) {
            throw new MonitorThreadTerminateException(true);
         }
         catch (IOException ex) {
            LogWriter.addEntry(23643, "FAILED TO READ SOCKET - " + ex);
            return;
         }

         //*** For debugging, show all of the lines received. ***

         if (Config.hasFlag(4))
            LogWriter.addEntry(23444, "Received [" + state + "] " + linex);

         switch (state) {

            //*** The first line received decodes the ***
            //*** form GET cmd URI HTTP_version.      ***

            case 1:
               StringTokenizer lineTokens = new StringTokenizer(linex);

               // A request line needs at least method, URL and version, as in "GET /x HTTP/1.1".
               // Extra tokens are ignored.
               if (lineTokens.countTokens() < 3) {
                  LogWriter.addEntry(23614, "HTTP Client Function Error - " + linex);
                  return; // Lose the socket
               }
               else {
                  httpCmd = lineTokens.nextToken();
                  requestUrl = lineTokens.nextToken();
                  httpVersion = lineTokens.nextToken();
                  state = 2;
               }
               break;

            //*** Additional lines are HTTP parameter  ***
            //*** statements e.x. 'connection: alive'. ***


            case 2:
               String nullLine = null;
               int indx = linex.indexOf(':');
               // A line with no colon, or a colon at index 0 or 1, ends the headers. The blank
               // line after the headers is the usual case.
               if (indx < 2) {
                  // End of parameter list with no body
                  // CAN HAPPEN WITH HTTP GETs
                  String contentLengthStr = pget("Content-Length");
                  // Without Content-Length there is no body to read; this holds for a GET and for
                  // a POST that sends none. State 6 ends the loop and lets the request run.
                  if (contentLengthStr == null) {
                     state = 6;  // Process WITH GET
                  } else {
                     //*** Data presented as part of transfer. ***
                     int contentLength;
                     try {
                        contentLength = Integer.parseInt(contentLengthStr.trim(), 10);
                     }
                     catch (NumberFormatException ex) {
                        contentLength = -1;
                     }
                     // A negative or non-numeric Content-Length drops the request without any
                     // reply; run then closes the socket.
                     if (contentLength < 0) {
                        LogWriter.addEntry(23614, "HTTP Client Function Error - Content-Length " + contentLengthStr);
                        return;
                     }
                     String postData = readPostData(contentLength);
                     // Post data may carry passwords, so only its size is logged
                     LogWriter.addEntry(23146, "CGI Post: " + postData.length() + " chars");
                     parseParams(postData);
                     state = 6; // Process WITH post data
                  }
               }
               else                       // Store this parameter
               {
                  String header = linex.substring(0, indx);
                  String hdrValue = linex.substring(indx + 1).trim(); // Skip ": "
                  // Header names are stored upper-cased, so getParam("Content-Length") finds
                  // "CONTENT-LENGTH". Form fields later go into the same table, and a later put
                  // under the same name replaces the earlier value.
                  params.put(header.toUpperCase(), hdrValue);
               }
               break;
         }
      }

      //*** Completed receipt of operation data and parameters. ***

      if (state > 5) {
         // Only reached through state 6, once all headers (and any body) are read.
         handleRequest();
      }
   }


   //********************************************************************
   //*  Read up to length_ characters of request body, in chunks, as    *
   //* they arrive from the client.                                     *
   //********************************************************************

   private String readPostData(int length_)
   {
      // Buffers are capped at 8192 characters whatever the declared length. A length of 0 reads
      // nothing and returns "".
      int chunkSize = Math.min(length_, 8192);
      StringBuffer postData = new StringBuffer(chunkSize);
      char chunk[] = new char[chunkSize];
      int remaining = length_;

      try {
         while (remaining > 0) {
            int nChars = reader.read(chunk, 0, Math.min(remaining, chunk.length));
            // If the stream ends early, or a read fails, whatever arrived so far is returned.
            if (nChars < 0)
               break;
            postData.append(chunk, 0, nChars);
            remaining -= nChars;
         }
      }
      catch (IOException ex) {
         LogWriter.addEntry(23645, "READ FAILED!" + ex);
      }
      return postData.toString();
   }

   //********************************************************************
   //*  Send an HTTP page reponse classification code.  The HTTP server *
   //* normally supplies response headers it wants the client to be     *
   //* aware of and then responds with the actual data.                 *
   //********************************************************************

   void responseCode(int code_)
   {
      String httpVersion = "HTTP/1.1";
      String outDate = null;
      String status = null;

      switch (code_) {
         case 100:
            status = "Continue";
            break;
         case HttpURLConnection.HTTP_OK:
            status = "OK";
            break;
         case HttpURLConnection.HTTP_NOT_FOUND:
            status = "Not Found";
            break;
         case HttpURLConnection.HTTP_NOT_MODIFIED:
            status = "Not Modified";
            break;
         default:
            status = "*unknown*";
            break;
      }

      // Unlisted codes get the reason text "*unknown*". The caller must still end the headers with
      // a blank line before any body.
      send(httpVersion + " " + code_ + " " + status + "\r\n");

      responseHeader("Server:", "HDS Hi-Track Server/1.1");
      responseHeader("Date:", formatDate(new Date()));
      responseHeader("Connection:", "Close");
      // The type follows the requested URL, not the file that is served. A .jlml sent for a CGI
      // request therefore goes out as text/html.
      responseHeader("Content-Type:", contentType(requestUrl));
   }

   //*** The media type of a reply, from the requested name. CGI pages and .jlml forms are HTML. ***

   private static String contentType(String url_)
   {
      // Suffixes are compared case-insensitively, so "/A.GIF" gives image/gif. Unknown names and
      // null give text/html.
      String name = (url_ == null) ? "" : url_.toLowerCase();
      String types[][] = {{".css", "text/css"}, {".js", "text/javascript"}, {".gif", "image/gif"},
                          {".png", "image/png"}, {".jpg", "image/jpeg"}, {".xml", "text/xml"}, {".txt", "text/plain"}};
      for (int ii = 0; ii < types.length; ii++)
         if (name.endsWith(types[ii][0]))
            return types[ii][1];
      return "text/html";
   }

   //**********************************************************
   //*  Send a JL/ML form as a response using the form name   *
   //* plus the JLML indicator.                               *
   //**********************************************************

   void responseForm(String fileName_)
   {
      LogWriter.addEntry(23106, "responseForm: " + fileName_);
      // This is set before serving, so it stays true even when the form ends in a 404.
      responseSent = true; // Flag, a response has been sent
      serveFile(fileName_ + ".jlml");
   }

   //**********************************************************
   //*  Send a JL/ML form as a response using the form name   *
   //* plus the JLML indicator.                               *
   //**********************************************************

   void responseForm(String fileName_, String textArray_[])
   {
      // The caller's array is kept, not copied. run nulls its entries before the next connection.
      responseTexts = textArray_;
      responseForm(fileName_);
   }

   //********************************************************************
   //*  Send an HTTP header line.  The HTTP can normally provide a list *
   //* of data that the server wants the client to be aware of.         *
   //********************************************************************

   void responseHeader(String tag_, String value_)
   {
      send(tag_);
      // Tags may be given with or without the colon; "Last-Modified:" and "Cache-Control" both
      // give "Name: value".
      if (!tag_.endsWith(":"))
         send(":");
      send(" ");
      send(value_);
      send("\r\n");
   }

   //****************************************************************
   //* Run the HTML service thread on the web-browser socket.       *
   //****************************************************************

   public void run()
   {
      int ii;
      final int MAXRETRIES = 6;
      int retries = 0;


      try {
         LogWriter.addEntry(23104, "Starting HTTP Service Thread");
         HitDFmon.INSTANCE.registerDaemonThread(this);
         // This replaces the constructor's six slots with ten, which bounds the ids
         // setResponseText accepts.
         responseTexts = new String[10];

         // Process incoming HTTP Requests

         while (retries < MAXRETRIES) {
            try {
               // Get the server socket.

               socket = serverSocket.accept();
               // close waits up to 3 seconds for unsent data before the connection is dropped.
               socket.setSoLinger(true, 3);

               // Get read and write streams.

               reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
               writer = new PrintWriter(socket.getOutputStream());

               clientAddress = socket.getInetAddress();
               if (Config.hasFlag(4))
                  LogWriter.addEntry(23112, "HTTP Service Connection from " + clientAddress);

               // Process this connection's data.

               params.clear();

               // This instance is reused for each connection, so values left by the previous
               // request are cleared (params just above, responseTexts here).
               for (ii = 0; ii < responseTexts.length; ii++)
                  responseTexts[ii] = null;

               try {
                  receive();
               }
               catch (MonitorThreadTerminateException ex) {
                  throw ex;
               }
               catch (RuntimeException ex) {
                  // A request failure is recorded and the partial reply is flushed. The thread
                  // keeps serving.
                  new StackTraceRecorder(ex);
                  writer.flush();
               }
               socket.close();

               // Only consecutive failures count; six in a row end the thread.
               retries = 0; // Number of connection faults in a row
            }
            catch (InterruptedIOException ex) {
               throw new MonitorThreadTerminateException(true);
            }
            catch (IOException ex) {
               LogWriter.addEntry(23605, "ACCEPT() FAILED, " + ex);
               // A failed close after a request counts here too, not just a failed accept.
               retries++;
            }
         }
         LogWriter.addEntry(23107, "Thread Ending!");
      }
      catch (MonitorThreadTerminateException ex) {
         LogWriter.addEntry(23600, "Caught MTTE: " + ex);
      }
      catch (RuntimeException ex) {
         new StackTraceRecorder(ex);
      }
   }

   //*************************************************
   //*    Send a bytestream to the web browser.      *
   //*************************************************

   void send(String data_)                 // Send a string
   {
      if (Config.hasFlag(4)) {
         // In debug mode the text is collected until a line ends, then logged without its
         // terminator. For example, "HTTP/1.1 200 OK\r\n" is logged as HTTP/1.1 200 OK.
         sendBuffer.append(data_);
         if (data_.endsWith("\r\n") || data_.endsWith("\n")) {
            int sLen = data_.endsWith("\r\n") ? 2 : 1;
            LogWriter.addEntry(23447, "Send: '" + sendBuffer.substring(0, sendBuffer.length() - sLen).toString() + "'");
            sendBuffer.setLength(0); // Release data buffer
         }
      }
      writer.write(data_);
   }


   //**********************************************************
   //* Set data into the parameter array.  These parameters   *
   //* can be used to supply values to a file filter.         *
   //**********************************************************

   void setResponseText(int id, String value_)
   {
      if (responseTexts == null)
         return;

      // Ids at or beyond the array length are ignored.
      if (responseTexts.length <= id)
         return;

      responseTexts[id] = value_;
   }

   //***********************************************
   //*  Create a thread and run it.                *
   //***********************************************

   public boolean start()
   {
      try {
         thread = new Thread(this, threadName); // New Thread
         // Service thread is killable
         thread.setDaemon(true);
         // A daemon thread does not keep the JVM running.
         thread.start();
         LogWriter.addEntry(23102, "Created HTTP Service Thread [" + threadName + ']');
         return true;
      }
      catch (IllegalThreadStateException ex) {
         HitDFmon.fatal(23903, "FAILED TO START HTML SERVICE THREAD [" + threadName + "], EXCEPTION = " + ex);
         return false;
      }
   }
}
