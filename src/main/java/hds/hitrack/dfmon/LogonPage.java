/*
 * Handles logon. When the request lacks a user name or password, it writes the logon form;
 * otherwise it checks the credentials against SecurityStore and, on success, opens a Session and
 * answers with a frameset page. The constructor reads the request parameters once, and renderBody
 * branches on them. writeLogonPage also destroys any current session and expires the session
 * cookie, so showing the form ends the previous logon. Each failed check answers with the
 * LogonRejected form and writes its own log entry.
 */
package hds.hitrack.dfmon;

/**
 * First page encountered by the user.
 * Displays UserName and Password fields.
 */
final class LogonPage extends HtmlPageWriter {

    private static final int SESSION_TIMEOUT = 3600 * 5;

    private static final String COOKIE_NAME = "Maryland";

    private String userName;
    private String password;
    private String sessionId;

    LogonPage(HTTPService service) {
        super(service);
        // The typed SecretId box wins; the drop-down's ListId is used only when the box was sent
        // empty, which is why the form tells the user to clear the box before picking from the
        // list.
        userName = getParam("SecretId");
        if (userName == null || userName.length() < 1) {
            userName = getParam("ListId");
        }
        password = getParam("pword");
        sessionId = null;
    }

    void writeLogonPage() {
        StringBuffer cookieString = new StringBuffer();
        cookieString.append(COOKIE_NAME);
        // An expiry date in the past makes the browser drop any earlier session cookie of this
        // name.
        cookieString.append("=DELETE; expires=Mon, 01-Jan-01 01:01:01 GMT");
        String cookie = new String(cookieString.toString());

        Session session = httpService.getSession();
        if (session != null) {
            session.destroy();
        }
        httpService.responseCode(200);
        httpService.responseHeader("Set-Cookie:",
                cookie);
        httpService.responseHeader("cache-control:",
                "no-cache");

        emit("\n<html><head>\n");

        emit("<title>Hi-Track Monitor: Logon</title>\n");

        emit("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\n");
        emit("<meta http-equiv=\"Content-Script-Type\" content=\"text/javascript\">\n");
        emit("<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n");

        // If the form is loaded inside a frame, the script reloads the whole window at CGI-LOGON,
        // so the form never appears inside the frameset.
        emit("<script language=\"JavaScript\">\n");
        emit("<!--\n");
        emit("  function checkNoFrames() {\n");
        emit("  if ( top.length != 0 )\n");
        emit("    top.location.href = \"CGI-LOGON\"\n");
        emit("  }\n");
        emit("// -->\n");
        emit("</script>\n");

        emit("</head>\n");
        emit("<body onLoad=\"checkNoFrames()\">\n");
        emit("  <noscript>");
        emit("<b>Javascript must be enabled for this application.</b>");
        emit(" </noscript>\n");

        emit("<DIV class=Project>\n");
        emit("<h1><img src=\"hdslogo.gif\" height=22 width=87>\n");
        emit("&nbsp;&nbsp;&nbsp;\n");
        emit("Hi-Track Monitor</h1>\n");
        emit("</DIV>\n");

        emit("<h2>Logon to Hi-Track Monitor</h2>\n");

        String secIds[] = SecurityStore.namesByType(2);

        int normalIds = 0;
        int adminIds = 0;
        int i = 0;
        // This first pass only counts admin ids, so the two arrays below can be sized exactly; the
        // second pass fills them, and both passes test the same bit of long value 8.
        for (i = 0; i < secIds.length; i++) {
            SecurityUser user = (SecurityUser) SecurityStore.getItem(secIds[i]);
            long secRights = user.getLongValue(8);
            if (
                    (secRights & 0x100000L) != 0)
                adminIds++;
        }   //count of admin security id's


        // For example, 5 ids of which 2 are admins give 3 normal slots and 2 admin slots.
        String allNormalIds[] = new String[secIds.length - adminIds];
        String allAdminIds[] = new String[adminIds];

        int adminIdx = 0;
        // normalIds, still 0 here, serves as the fill index for the normal array, so after this
        // loop it equals the count of normal ids.
        for (i = 0; i < secIds.length; i++) {
            SecurityUser user = (SecurityUser) SecurityStore.getItem(secIds[i]);
            long secRights = user.getLongValue(8);
            if (
                    (secRights & 0x100000L) != 0) {
                //is an admin right
                allAdminIds[adminIdx++] = secIds[i];
            } else
                allNormalIds[normalIds++] = secIds[i];
        }   //split into admin and normal id's

        //a free text UserId box is offered when there are admin id's or a single normal id
        boolean showIdField = adminIdx > 0 ||
                normalIds == 1;

        // With exactly one normal id, its name is offered as the default text in the box.
        boolean labelField = normalIds == 1;

        // Two or more normal ids go into a drop-down instead. For example, 3 normal and 0 admin
        // ids give only the list, 1 normal id gives only the prefilled box, and 2 normal plus 1
        // admin give an empty box plus the list.
        boolean labelList = normalIds > 1;

        emit("<form name=\"Logon\" method=\"POST\" action=\"/CGI-LOGON\" >\n");

        if (showIdField || labelField) {
            if (labelField)
                emit("<p>Accept this default UserId, or enter a different UserId");

            else
                emit("<p>Enter a UserId");

            emit("<br><input type=\"text\" name=\"SecretId\" value=\"");
            // Only the single-normal-id case prefills the box; with admins alone, it is left
            // empty.
            if (labelField)
                emit(escapeHtml(allNormalIds[0]));
            emit("\" size=\"30\" ></input></p>\n");
        }   //id field

        if (labelList) {
            if (showIdField)
                emit("<p>Alternatively, make sure the above UserId box is empty, and select");

            else
                emit("<p>Select");
            emit(" one of the following UserIds\n");

            emit("<br><select name=\"ListId\">\n");
            for (i = 0; i < allNormalIds.length; i++) {
                SecurityUser user = (SecurityUser) SecurityStore.getItem(allNormalIds[i]);
                // The option value is the user's label 1, which is what renderBody compares the
                // submitted name against.
                String secLabel = user.getLabel(1);

                emit("  <option value=\"" + escapeHtml(secLabel) + '"');
                // Users holding this right are preselected in the list.
                if (
                        user.hasRight(2097152))
                    emit(" selected ");

                emit(">" + escapeHtml(secLabel) + '\n');
            }
            emit("</select>\n");
        }   //id list

        emit("<p>Enter the corresponding password and click the 'Logon' button.\n");

        emit("<br><input type=\"password\" name=\"pword\" value=\"\"></input></p>\n");
        emit("<p><input type=\"submit\" name=\"submit\" value=\"Logon\"></p>\n");
        emit("</form>\n");

        emit("</body></html>\n");
    }   //writeLogonPage

    protected String describe() {
        return "Logon";
    }   //describe

    /**
     * Replaces the five HTML-special characters with entities, e.g. a<b&c becomes a&lt;b&amp;c; a
     * null argument yields the text "null".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return String.valueOf(text);
        StringBuffer buf = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c); break;
            }
        }
        return buf.toString();
    }   //escapeHtml

    void renderBody() {
        // A missing parameter means no credentials were posted, so the form is shown instead of a
        // check.
        if (userName == null || password == null) {
            writeLogonPage();
            return;
        }

        String secIds[] = SecurityStore.namesByType(2);

        SecurityUser user = null;
        // Compares the submitted name with each user's label 1 and stops at the first match.
        for (int i = 0; i < secIds.length && user == null; i++) {
            SecurityUser tryUser = (SecurityUser) SecurityStore.getItem(secIds[i]);
            String secLabel = tryUser.getLabel(1);

            if (userName.equals(secLabel))
                user = tryUser;
        }   //for

        if (user == null) {
            httpService.responseForm("LogonRejected");
            LogWriter.addEntry(18501,
                    new StringBuffer().append("User Name ").append(userName).append(" is not known").toString());
            return;
        }   //null user

        // An unknown name and a wrong password are logged under different codes but give the
        // browser the same rejection form.
        if (!user.checkPassword(password)) {
            httpService.responseForm("LogonRejected");
            LogWriter.addEntry(18502,
                    new StringBuffer().append("User Name ").append(userName).append(" wrong password").toString());
            return;
        }


        // Session.create can return null, which is handled as a third rejection case.
        Session session = Session.create(user, httpService.getClientAddress());
        if (session == null) {
            httpService.responseForm("LogonRejected");
            LogWriter.addEntry(18503,
                    new StringBuffer().append("User Name ").append(userName).append(" cannot create new session").toString());
            return;
        }   //null session

        LogWriter.addEntry(18105,
                new StringBuffer().append("Logon User ").append(userName).append('(').append(session.getId()).append(')').toString());

        //answer with a FRAMESET page
        httpService.responseCode(200);
        // The cookie carries the new session id under the same name that writeLogonPage expires.
        httpService.responseHeader("Set-Cookie:",
                new String(new StringBuffer().append(COOKIE_NAME).append('=').append(session.getId()).toString()));

        emit("\r\n");
        emit("<html><head>\n");
        emit(
                new StringBuffer().append("<TITLE>Hi-Track Monitor: ").append(escapeHtml(userName)).append("</TITLE>\n").toString());
        emit("<script src=\"HitMonClient.js\"></script>");
        // The frameset loads the menu header and the about page as its two frames.
        emit("<FRAMESET ROWS=\"95,*\" BORDER=0>\n");
        emit("  <FRAME NAME=\"headFrame\" SRC=\"CGI-MENUHEAD\" SCROLLING=NO>\n");
        emit("  <FRAME NAME=\"bodyFrame\" SRC=\"CGI-ABOUT\">\n");
        emit("<NOFRAMES>\n");
        emit("<P>HTML FRAMES ARE REQUIRED !</P>\n");
        emit("</NOFRAMES>\n");
        emit("</FRAMESET>\n");
        emit("</head></html>\n");
    }   //renderBody


}   //LogonPage

//>>>>>  LogonPage.java
