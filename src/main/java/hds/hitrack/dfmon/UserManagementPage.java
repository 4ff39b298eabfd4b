package hds.hitrack.dfmon;

/**
 * This class implements an HTML Page for managing users.
 * This page will provide 2 tables to display the defined Monitor Users -
 * the first lists all of the user names of the current 'selected' type
 * and allows the selection of one user to be displayed in the second table.
 * The first table also allows the general display type to be changed.
 * <p>
 * The second table on the page shows the details of the User selected
 * in the first table.
 */
final class UserManagementPage extends HtmlPageWriter
{
    // Key to locate the displayType in the Session Object
    private final static String DISPLAY_TYPE_KEY = "UM displayType";

    // Key to locate the selected User in the Session Object
    private final static String DETAIL_USER_KEY = "UM detailUser";

    // This is placed (initially) in the 'addUser' field.
    private final static String ADD_NEW_USER_TEXT = "-Add New User Here-";

    // Currently selected user (from the Detail column)
    private Field selectedUser;           // Field item of the selected user

    // Detail user key String from the Session Object
    // (the Username of the User in detail display)
    private String detailUser;

    // Session to store most of the sticky stuff
    private Session session;

    // String of the name of the SecurityStore item type
    // (this is set as required by the display)
    private String typeName = "";

    // Security Store type of the objects to display.
    // Set from the 'id' parameter of a GET request, or from the
    // display type while rendering the type selector.
    private int typeIndex = 0;

    // Selected display type (from the session or the type list)
    private int displayType;

    /**
     * Constructor - using the HTTPService's session
     * retrieve the displayType and detailUser key values.
     * @param http http service
     */
    UserManagementPage(HTTPService http)
    {
        super(http);
        session = http.getSession();
        if (session != null) {
            // Defaults to display type 2 when the session holds none; a type of 2 makes renderBody
            // show the user type table rather than the object table.
            displayType = (int)session.getLong(DISPLAY_TYPE_KEY,2);
            detailUser = session.getString(DETAIL_USER_KEY,null);
        }
    }

    /**
     * Unencode a user name just before it is rendered for user.
     * Each character is inspected, and:
     * <ul>
     * <li> If the character is 'L', it is dropped and the next
     * character is appended in lowercase.
     * <li> If the character is 'U', it is dropped and the next
     * character is appended unchanged.
     * <li> Else the character is appended unchanged.
     * </ul>
     * All of this allow user names to have mixed case, and
     * ensures security names still have distinct names
     * with upper and lower case.
     *
     * @param n name to be displayed
     * @return string for display
     */
    private String decodeName(String n) {
        // Decoding never makes the name longer, so the original length is enough capacity. A
        // trailing 'U' or 'L' with nothing after it makes charAt(++i) run past the end and throw.
        StringBuffer s = new StringBuffer((int)(n.length()));

        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            switch (c) {
                case 'U' :
                    // Skips the marker and copies the following character unchanged; for example
                    // "UALB" decodes to "Ab".
                    s.append(n.charAt(++i));
                    break;
                case 'L' : {
                        s.append(Character.toLowerCase(n.charAt(++i)));
                    }
                    break;
                default :
                    s.append(c);
            }
        }
        return s.toString();
    }

    /**
     * Encode the user name to allow upper and lower case
     * to be represented.   Each uppercase character is preceded
     * by a 'U', each lowercase character by an 'L', and every
     * character is emitted as its uppercase equivalent.
     * The encoded string is the same length or longer than
     * the original string.
     *
     * @param n name
     * @return encoded string (an upper and lowercase)
     */
    private String encodeName(String n) {
        // The worst case is a marker for every character, which doubles the length: "Ab" encodes
        // as "UALB".
        StringBuffer buffer = new StringBuffer((int)(n.length() * 2));

        for (int i = 0; i < n.length(); i++) {
            char ch = n.charAt(i);

            // Mark the case of the character
            if (Character.isUpperCase(ch)) buffer.append('U');
            // Characters with no case, such as digits, get no marker and decodeName copies them
            // unchanged.
            if (Character.isLowerCase(ch)) buffer.append('L');

            buffer.append(Character.toUpperCase(ch));
        }

        return buffer.toString();
    }

    /**
     * Escape a text value for inclusion in HTML content or a
     * quoted attribute value.
     *
     * @param s text to be written
     * @return HTML encoded text
     */
    private static String escapeHtml(String s) {
        // String.valueOf makes a null argument come out as the text "null" rather than throwing.
        String t = String.valueOf(s);
        StringBuffer buf = new StringBuffer(t.length() + 16);
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            switch (c) {
                case '&' : buf.append("&amp;"); break;
                case '<' : buf.append("&lt;"); break;
                case '>' : buf.append("&gt;"); break;
                case '"' : buf.append("&quot;"); break;
                case '\'' : buf.append("&#39;"); break;
                default : buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Describe this page
     */
    protected String describe()
    {
        return "User Management";
    }

    /**
     * Render the body of the HTML.
     */
    void renderBody()
    {
        if (!checkUser(SecurityUser.RIGHT_SECURITY_MANAGEMENT))
            return;
        handleRequest();
        // handleRequest may already have sent a response, and in that case no page body is
        // written.
        if (!httpService.isResponseSent())
        {
            printHeader("User Management");
            emit("<p><form name=\"userform\" method=\"post\" action=\"/CGI-USERMANAGE\"");
            emit("onSubmit=\"return top.passwordCheck(this)\">\n");
            renderTypeSelector();
            // When typeIndex is 2 the user type table is shown, which has no delete or add rows.
            if (typeIndex==2) {
                renderUserTypeTable();
            }
            else {
                renderObjectTable();
            }
            renderDetail();
            emit("</form><hr>\n");
            emit("</body></html>\n");
        }
    }

    /**
     * Handle the request to display a certain set of Users
     */
    private void handleRequest()
    {
        int ct = 0;

        //  Handle GET request - set all local data items for display construction
        if (httpService.getHttpCmd().equalsIgnoreCase("get")) {
            String id = httpService.getParam("id");
            if (id != null) {
                for (int i=0; i<SecurityStore.TYPE_NAMES.length; i++) {
                    if (id.equals(SecurityStore.TYPE_NAMES[i].replace(' ','_'))) {
                        // A GET sets only typeIndex and then returns, so delete, update and add
                        // requests are processed only on a POST.
                        typeIndex = SecurityStore.TYPE_CODES[i];
                        displayType = typeIndex;
                        session.setAttribute(DISPLAY_TYPE_KEY,new Long(displayType));
                        break;
                    }
                }
            }
            return;
        }

        // Delete any users requiring deletion (the fields are named
        // according to the User in the Current Table row).
        String[] deleteList = httpService.pSearch("delete_");
        for (int i=0; deleteList != null && i<deleteList.length; i++) {
            if ("delete".equalsIgnoreCase(httpService.pget(deleteList[i]))) {
                // 7 is the length of "delete_"; what remains is the encoded name written by
                // renderObjectTable, and it is decoded before removal.
                String userName = deleteList[i].substring(7);
                SecurityStore.removeItem(decodeName(userName));
                ct++;
            }
        }

        // Find the selected Object to be detailed,
        // and update it.
        Field item = SecurityStore.getItem(detailUser);
        // Looking up the detail user happens before the "detail" parameter is read, so any edits
        // on the form apply to the user that was shown, not the one just selected.
        if (item != null)
        {
            if (item.updateFrom(httpService)) {
                ct++;

                // Adjust name if changed
                if (!detailUser.equals(item.getLabel(0))) {
                    SecurityStore.removeItem(detailUser);  // remove from store
                    SecurityStore.addItem(item);           // and add back with new name
                }
            }
        }

        // See if the detail User has been changed
        String newDetail = httpService.pget("detail");
        String newUser   = httpService.pget("newUser"); // check for AddUser
        if (newDetail != null && !(newDetail.equals(detailUser))) {
            detailUser = newDetail;
            session.setAttribute(DETAIL_USER_KEY,detailUser);
        }

        // Handle adding of a new user
        if (newUser != null && !(newUser.equals(ADD_NEW_USER_TEXT))) {
            SecurityStore.addType(displayType,newUser);
            detailUser = newUser;
            session.setAttribute(DETAIL_USER_KEY,detailUser);
            ct++;
        }

        // See if the table type has been changed
        int newType = (int)NetUtil.parseLongOrZero(httpService.pget("typelist"));
        // A missing or non-numeric typelist value parses to 0, which leaves the display type
        // unchanged.
        if (newType > 0 && newType != displayType) {
            displayType = newType;
            session.setAttribute(DISPLAY_TYPE_KEY,new Long(displayType));
        }

        // The store is saved only if something was deleted, updated or added during this request.
        if (ct != 0) {
            SecurityStore.save();
        }
    }

    /**
     * Render the table for the current list of the selected Security Object Type
     */
    private void renderObjectTable() {
        String[] columnNames = { "Detail", "Security Name", "Delete?" };

        emit("<h3>Currently Defined '" + typeName + "' Security Objects</h3>\n");
        emit("<p>The table displayed below shows all Security Objects of type '" + typeName + "'.");
        emit("<br>All Security Objects are identified by a <strong>Security Name</strong>, ");
        emit("which must be unique amongst all Security Objects.");
        emit("<br>The table allows new Security Objects (" + typeName + ") to be defined, ");
        emit("and current objects to be deleted.  The object selected by the <strong>Detail</strong>");
        emit(" column may be configured in tables lower down this page.");
        emit("<br>The Security Name cannot be changed in this table - it may be changed in the");
        emit(" detail display for a Security Object.</p>");
        emit(SecurityStore.typeName(typeIndex));
        emit("<p><table border>");
        printHeaderRow(columnNames);

        String[] userList = SecurityStore.namesByType(typeIndex);

        // if detailUser is not found in the current list, set it to null (and the first item will be selected)
        boolean found = false;
        // The detail user can be from a different type or may have been deleted, so it is checked
        // against the current list before use.
        for (int i=0;found==false && i<userList.length;i++) {
            if (userList[i].equals(detailUser))
                found = true;
        }

        if (!found) {
            detailUser = null;
        }

        if (detailUser == null && userList.length > 0)
            detailUser = userList[0];

        for (int i = 0; i < userList.length; i++) {
            Field user = SecurityStore.getItem(userList[i]);

            String detailButton =
                "<input type=\"radio\" name=\"detail\" value=\"" + escapeHtml(userList[i]) + '"';

            // If the list is empty, detailUser can still be null here, but the loop body then
            // never runs.
            if (detailUser.equals(userList[i])) {
                detailButton += " checked ";
                // Only a checked row sets selectedUser, and renderDetail depends on this.
                selectedUser = user;
            }

            detailButton += "></input>";

            emit("<tr><td>" + detailButton + "</td>"
                + "<td>" + escapeHtml(user.getLabel(0)) + "</td>"
                + "<td>" + "<input type=\"text\" name=\"delete_" + escapeHtml(encodeName(userList[i])) + "\" maxLength=6></input>" + "</td>"
                + "</tr>");
        }

        // Final row for entering possible AddUser name (this must be handled correctly on update)
        emit("<tr><td><br></td><td><input type=\"text\" name=\"newUser\" value=\"" + ADD_NEW_USER_TEXT + "\"maxLength=40></input></td><td></td></tr>");
        emit("</table></p>\n");
        emit("To Delete an entry, enter 'delete' in the entry's delete field, and click 'refresh'.</p>\n");
        emit("<p><input type=\"submit\" value=\"Refresh\"></input></p>\n");
        emit("<hr>\n");
    }

    /**
     * Render the Table {@code detailUser} if set.
     */
    private void renderDetail() {
        if (selectedUser == null) {
                emit("<p>No User has been selected for the detail display.</p>\n");
                return;
        }

        // Saves the detail user back to the session, possibly after renderObjectTable has replaced
        // it with the first name in the list.
        session.setAttribute(DETAIL_USER_KEY, detailUser);
        emit("<h3>Detail for " + typeName + " '" + escapeHtml(selectedUser.getLabel(0)) + "'</h3>\n");

        emit(selectedUser.toHtml());
        emit("<input type=\"submit\" value=\"Refresh\"></input> \n");
    }

    /**
     * Render the combined table choice and drop-down list for selecting
     * the User table to display.
     */
    private void renderTypeSelector() {
        emit("<h3> Select type of Security Obect to display </h3>\n");
        emit("<p>The Monitor manages several different types of Security Object.\n");
        emit("<br>Select the type from the list and click 'Refresh'.</p>\n");
        emit("<select name=\"typelist\">\n");
        for (int i=0; i<SecurityStore.TYPE_NAMES.length; i++) {
            emit("  <option value=\"" + SecurityStore.TYPE_CODES[i] + '"');
            // This sets typeName and typeIndex from the display type, which a GET id also sets.
            if (SecurityStore.TYPE_CODES[i] == displayType) {
                emit(" selected ");
                typeName = SecurityStore.TYPE_NAMES[i];
                typeIndex = SecurityStore.TYPE_CODES[i];
            }
            emit(">" + SecurityStore.TYPE_NAMES[i] + "</option>\n");
        }
        emit("</select>\n");
        emit("<input type=\"submit\" value=\"Refresh\"></input> \n");
        emit("<hr>\n");
    }

    /**
     * Layout table with a list of available User and Group
     * names, from which a detail User is selected.
     */
    private void renderUserTypeTable() {
        String[] columnNames = { "Detail", "User Name" };

        emit("<h3>Defined Monitor User Types</h3>\n");
        emit("<p>The table displayed below shows all Monitor User Types");
        emit("<br>Select the user to be displayed in the 'detail' table");
        emit(" by clicking its <strong>Detail</strong> button and click 'Refresh'.</p>");
        emit("<p><table border>");
        printHeaderRow(columnNames);

        String[] typeList = SecurityStore.namesByType(typeIndex);

        // Default to the first Detail User in this display type
        if (detailUser == null && typeList.length > 0)
            detailUser = typeList[0];

        for (int i = 0; i < typeList.length; i++) {
            Field user = SecurityStore.getItem(typeList[i]);

            String detailButton =
                "<input type=\"radio\" name=\"detail\" value=\"" + escapeHtml(typeList[i]) + '"';

            // Unlike renderObjectTable, this does not check that detailUser is in the list, so a
            // user from another type leaves no row checked.
            if (detailUser.equals(typeList[i])) {
                detailButton += " checked ";
                selectedUser = user;
            }

            detailButton += "></input>";

            emit("<tr><td>" + detailButton + "</td>"
                + "<td>" + escapeHtml(user.getLabel(0)) + "</td>"
                + "</tr>");
        }

        emit("</table></p>\n");
        emit("<p><input type=\"submit\" value=\"Refresh\"></input></p>\n");
        emit("<hr>\n");
    }
}
