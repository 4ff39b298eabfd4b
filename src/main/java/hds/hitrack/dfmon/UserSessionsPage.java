package hds.hitrack.dfmon;

/**
 * Displays information about the current active sessions.
 */
final class UserSessionsPage extends HtmlPageWriter {

    private String[] userNames;
    private String[] sessionStarts;
    private String[] currentRequests;
    private String[] ipAddresses;
    /**
     * Counts filled slots; sessions that vanish between listing and lookup are skipped, leaving
     * the arrays partly unused past count.
     */
    private int count = 0;

    /**
     * Create a new page writer to display the active sessions in the monitor
     * process.
     * @param htService The HTTP Service connection for this web page's client.
     */
    UserSessionsPage(HTTPService htService) {
        super(htService);
    }

    /**
     * Load the lists of interesting information about active sessions,
     * after letting expired sessions be removed.
     */
    private void loadSessions() {
        // Expiring first keeps stale sessions out of the listing.
        Session.expireSessions();
        String[] sessionIds = Session.listSessionIds();
        userNames = new String[sessionIds.length];
        sessionStarts = new String[sessionIds.length];
        currentRequests = new String[sessionIds.length];
        ipAddresses = new String[sessionIds.length];

        for (int i = 0; i < sessionIds.length; i++) {
            Session session = Session.find(sessionIds[i]);
            if (session == null) continue;
            SecurityUser owner = session.getUser();
            // Assumes every found session has a user; a null owner would throw here.
            userNames[count] = owner.getLabel(1);
            sessionStarts[count] = session.getField(2);
            currentRequests[count] = session.getField(0);
            ipAddresses[count] = session.getField(1);
            count++;
        }
    }

    /**
     * @return A string describing this type of page.
     */
    protected String describe() { return "User Display"; }

    /**
     * Generate the list of current user sessions.
     */
    void renderBody() {
        printHeader("Current User Sessions");
        // Loading at render time means each page view shows the live session list.
        loadSessions();
        emit("<p><table border>");
        emit("<tr><th>User Name</th><th>Session Started</th><th>Current Request</th><th>User IP Address</th></tr>\n");
        for (int i = 0; i < count; i++) {
            emit("<tr><td>"+escapeHtml(userNames[i])+"</td>"
                +"<td>"+escapeHtml(sessionStarts[i])+"</td>"
                +"<td>"+escapeHtml(currentRequests[i])+"</td>"
                +"<td>"+escapeHtml(ipAddresses[i])+"</td>"
                +"</tr>");
        }
        emit("</table></p>\n\n");
    }

    /**
     * @return The text with HTML special characters replaced by entities.
     */
    private static String escapeHtml(String text) {
        // Null passes through unchanged, so it is written into the cell as the text "null".
        if (text == null) return null;
        StringBuffer buff = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': buff.append("&lt;"); break;
                case '>': buff.append("&gt;"); break;
                case '&': buff.append("&amp;"); break;
                case '"': buff.append("&quot;"); break;
                // Quotes are escaped too, so the value is also safe inside an attribute.
                case '\'': buff.append("&#39;"); break;
                default: buff.append(c);
            }
        }
        return buff.toString();
    }

}
