package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Abstract class for objects that generate HTML pages
 */
abstract class HtmlPageWriter
{
   static final int PAGE_LIMIT = 90;
   static final String BAD_STATUS_CELL = "<td class=badStatus>";
   static final String EMPTY_CELL = "<td></td>";
   static final String CRLF = "\r\n";
   static final String CAPTION_CLOSE = "</strong></caption>";
   static final String CAPTION_OPEN = "<caption><strong>";
   static final String CELL_ROW_END = "</td></tr>";
   static final String CELL_SEPARATOR = "</td><td>";
   static final String RIGHT_CELL_OPEN = "</td><td align=\"right\">";
   static final String CELL_CLOSE = "</td>";
   static final String CELL_OPEN = "<td>";
   static final String BODY_END = "</body></html>\n";
   static final String CELL_BREAK = "</td><td>";
   static final String HEADER_CLOSE = "</th>";
   static final String HEADER_OPEN = "<th>";
   static final String LINE_BREAK = "<br>";
   static final String NORMAL = "Normal";
   static final String ROW_CLOSE = "</tr>";
   static final String ROW_OPEN = "<tr>";
   static final String TABLE_CLOSE = "</table></p>\n";
   static final String TABLE_OPEN = "<p><table border>";
   static final String HEAD_START = "\n<html><head>\n<title>Hi-Track Monitor:";
   static final String HEAD_END = "</title>\n" +
         "<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n" +
         "</head><body>\n";
   static final String CLASS_NU = "dtcnu";
   static final String CLASS_IU = "dtciu";
   static final String CLASS_ND = "dtcnd";
   static final String CLASS_NORMAL = "dtcnormal";
   static final String CLASS_BLOCK = "dtcblock";
   static final String CLASS_STANDBY = "dtcstandby";
   static final String STATUS_GOOD_CLASS = "statusGood";
   static final String STATUS_WARN_CLASS = "statusWarn";
   static final String STATUS_ERROR_CLASS = "statusError";
   private static String stylesheetPath = null;
   /// connection
   protected HTTPService httpService;
   /// buffer to append details to rather than write to socket
   protected StringBuffer buffer;
   /// cleared when a required parameter is missing
   protected boolean valid;

   /**
    *  Create a new page with no buffer.
      */
   HtmlPageWriter (HTTPService connection)
   {
      this.httpService = connection;
      buffer = null;
      valid = false;
   }

   /**
    *  Create a new page with a buffer.
      *  Writes page details to buffer
      */
   HtmlPageWriter (StringBuffer embedded)
   {
      this.buffer = embedded;
      this.httpService = null;
   }

   /**
    *  Check if a user has specific access.
      */
   protected boolean checkUser (int level)
   {
      return checkAccess (level, true);
   }

   /**
    *  Check if a user has specific access.
      *  If reply is set, a refusal is sent and the session invalidated.
      */
   protected boolean checkAccess (int level, boolean reply)
   {
      // Without a connection there is no user, so embedded pages are always refused.
      if (httpService == null)
      {
         return false;
      }
      if (!httpService.getUser().hasRight (level))
      {
         if (reply)
         {
            httpService.responseForm ("NotAllowed");
            // The refusal page is sent before the session is invalidated.
            httpService.getSession().destroy();
         }
         return false;
      }
      return true;
   }

   String cellValue (String value)
   {
      // Null, blank, or a literal "<br>" all render as a line break so the cell does not collapse.
      // Any other text is escaped.
      if (value == null)
         return LINE_BREAK;
      if (value.trim().length() < 1)
         return LINE_BREAK;
      if (value.equalsIgnoreCase (LINE_BREAK))
         return LINE_BREAK;
      return NetUtil.escapeXml (value);
   }

   /**
    *  Write the "test email" form.
      *  This facility allows the administrator to test the email interface.
      */
   protected void writeMailTestForm (long recno)
   {
      if (httpService == null)
         return;
      String notifyDestination =
         Config.getStringValueOrDefault ("MailUser_Destination", "");
      String tstTitle =
         Config.getStringValueOrDefault ("MailUser_UserList", "");
      // The test form is shown only when both the destination and the user list are configured.
      if (notifyDestination.length() < 1
          || tstTitle.length() < 1)
         return;
      emit ("<p>" +
            "<form method=\"post\" action=\"CGI-TESTEMAIL\">\n");
      emit ("<input type=\"hidden\" name=\"ref\" value=\"" +
            recno + "\">\n");
      emit ("<input type=\"submit\" name=\"cmd\" value=\"Test Email\">\n");
      emit ("</form>" +
            "</p>\n");
      emit ("<p>You may test the email interface by clicking the above button.");
      emit ("<br>This will send the current device details as an email to the users");
      emit (" specified in the configuration.</p>\n");
   }

   /**
    *  Embed style sheet within the header.
      *  (so only one file is required to be sent).
      */
   protected void embedStyleSheet ()
   {
      // This closes the title tag opened by HEAD_START, so it has to follow the caller's title
      // text.
      emit ("</title>\n");
      emit ("<style>\n");
      // read and send file
      BufferedReader buffer;
      String line;

      buffer = null;

      try
      {
         // insure path is set up before needing it.
         if (stylesheetPath == null)
         {
            stylesheetPath =
               Config.getStringValueOrDefault ("HTMLdocRoot", "ftpDir") +
               File.separatorChar + "dfStyle.css";
         }
         // A missing or unreadable file is only logged, which leaves an empty style block.
         buffer = new BufferedReader (new FileReader (stylesheetPath));
         while ( (line = buffer.readLine()) != null)
            emit (line);
      }
      catch (IOException e)
      {
         LogWriter.addEntry (691,
                             "Cgi: FAILED TO EMBED STYLE SHEET ! - " +
                             e.getMessage());
      }
      try
      {
         if (buffer != null)
            buffer.close();
      }
      catch (IOException e)
      {
         ;
      }
      emit ("</style>\n");
      emit ("</head><body>\n");
   }

   protected String describe()
   {
      return "Not Defined";
   }

   /**
    *  Get a mandatory parameter.
      *  Never null when valid.
      *  Service pages are expected to handle failure.
      */
   protected String requireParam (String name)
   {
      String value = getParam (name);
      if (value != null)
         return value;
      LogWriter.addEntry (692,
                          "Cgi: Parameter '" + name + "' was null");
      valid = false;
      // Returns the text "null" rather than null, so callers can go on building output, but valid
      // is cleared and should be checked.
      return "null";
   }

   /**
    *  Print the window header.
      *  This is common to all windows.
      */
   protected void printHeader (String name)
   {
      StringBuffer savedBuffer;

      savedBuffer = null;
      // append blank line to end of header
      if (httpService != null)
      {
         httpService.responseCode (200);
         emit (CRLF);
      }
      // Existing buffer content is moved aside so that the header comes first. It is appended back
      // after the style sheet.
      if (buffer != null)
      {
         savedBuffer = new StringBuffer();
         savedBuffer.append (buffer);
         buffer.setLength (0);
      }
      emit (HEAD_START);        // <html><head>...
      emit (name);              // caller's title
      // Pages with a connection link to the external style sheet. Embedded pages inline it
      // instead, so a single file is enough.
      if (httpService != null)
         emit (HEAD_END);
      // embedStyleSheet moves "buffer" forward - must be restored
      if (buffer != null)
         embedStyleSheet();

      if (savedBuffer != null)
         buffer.append (savedBuffer);
      emit ("<HR>\n");
      emit ("<h2>");
      emit (name);
      emit ("</h2>\n");
   }

   /**
    *  Send a string to the client
      */
   protected void emit (String message)
   {
      // Output can go to both the socket and the buffer when both exist.
      if (httpService != null)
         httpService.send (message);
      if (buffer != null)
         buffer.append (message);
   }

   /**
    *  Get a parameter.
      *  May be null.
      */
   protected String getParam(String name)
   {
      // This fails with a null reference for embedded pages, which have no connection.
      return httpService.pget (name);
   }

   /**
    *  Dump data to client.
      */
   abstract void renderBody();

   protected void printHeaderRow (String [] items)
   {
      emit (ROW_OPEN);
      for (int i = 0; i < items.length; i++)
         emit (HEADER_OPEN + items[i] + HEADER_CLOSE);
      emit (ROW_CLOSE + "\n");
   }

   /**
    *  Print table header and its column headers.
      */
   protected void printTable (String caption, String [] headers)
   {
      emit (TABLE_OPEN +
            CAPTION_OPEN +
            caption +
            CAPTION_CLOSE);
      printHeaderRow (headers);
   }
}
