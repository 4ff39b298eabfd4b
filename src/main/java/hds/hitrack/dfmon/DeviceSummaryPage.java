/*
 * Builds the device summary HTML page from one request. It reads the view state first: on GET it
 * comes from session attributes and an optional page link, and on POST it comes from form fields,
 * where checked device boxes can also apply a group command. It then sorts every device into four
 * status sections and splits the filtered entries into numbered pages, recording page starts in a
 * 12-slot cyclic table. Last it writes the current page and stores the state in the session for
 * the next GET. renderBody calls parseRequest and then writePage; handleRefresh resets the view
 * state and calls writePage directly.
 */
package hds.hitrack.dfmon;

import java.util.Date;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Each instance is meant for one page render: the section lists, counters and page table are set
 * only in the constructor, and classifyDevices and assignPages add to them.
 */
final class DeviceSummaryPage extends HtmlPageWriter {
    private static final int TIMEOUT_MILLIS = 5000;
    private static final int PAGE_SLOT_COUNT = 12;
    /**
     * These four filter bits match the four sections and the four checkboxes; a section's entries
     * are listed only when its bit is set in filterMask.
     */
    private static final int FILTER_NOT_MONITORED = 1;
    private static final int FILTER_DEVICE_ERROR = 2;
    private static final int FILTER_COMM_ERROR = 4;
    private static final int FILTER_OKAY = 8;
    /**
     * 1 | 2 | 4 | 8 = 15, so every section is shown.
     */
    private static final int FILTER_ALL = 15;
    /**
     * Section numbers index sectionLists directly, so the array has five slots and classifyDevices
     * only fills slots 1 to 4.
     */
    private static final int SECTION_DEVICE_ERRORS = 1;
    private static final int SECTION_COMM_ERRORS = 2;
    private static final int SECTION_DEVICES_OKAY = 3;
    private static final int SECTION_NOT_MONITORED = 4;
    private static final int SECTION_COUNT = 5;
    /**
     * These are checkbox names; on POST, the presence of a name sets the matching filter bit.
     */
    private static final String NOT_QUERIED_PARAM = "notQueried";
    private static final String DEV_ERROR_PARAM = "devError";
    private static final String COMM_ERROR_PARAM = "commError";
    private static final String NO_ERROR_PARAM = "noError";
    /**
     * Session attribute names under which writePage stores the view state and parseRequest reads
     * it back on GET.
     */
    private static final String FILTERS_KEY = "SU_currentFilters";
    private static final String PAGE_KEY = "SU_currentPage";
    private static final String SORT_KEY = "SU_sortCode";
    private static final String REFRESH_KEY = "SU_refreshTime";
    private static final String MAX_PAGE_KEY = "SU_maxPage";
    /**
     * These three arrays run in parallel, one entry per data column 0 to 9 of a row. A key follows
     * "up" or "down" in the sort-arrow input names, and parseRequest strips that prefix to get the
     * column back.
     */
    private static final String[] COLUMN_KEYS = { "name", "location", "type", "model", "serial", "status", "lastcomm", "siteid", "ip1", "ip2" };
    private static final boolean[] COLUMN_SORTABLE = { true, true, true, true, true, false, false, true, true, false };
    private static final String[] COLUMN_LABELS = { "Name", "Location", "Type", "Model", "Serial", "Status", "Last Communication", "Site ID.", "IP Address 1", "IP Address 2"};
    /**
     * Static values shared by all instances, refreshed from Config in the constructor.
     */
    private static String productVersion = null;
    private static String startTime = null;
    private static String UNKNOWN_VALUE = "unknown";
    private static String siteId = "NOT_SET";
    private static String defaultIface = "-any-";
    /**
     * It starts at the epoch and is moved to the reload time whenever the static values are
     * re-read.
     */
    private static Date initDate = new Date(0);
    /**
     * Lists indexed by section number; each holds that section's DeviceEntry objects in display
     * order.
     */
    private LinkedList[] sectionLists;
    private boolean sortAscending;
    /**
     * When false, addToSection skips the ordered walk and appends, keeping device-chain order.
     */
    private boolean sortedInsert;
    private boolean pendingRefresh;
    private boolean canEditDevices;
    /**
     * Parallel cyclic tables of 12 slots. Each slot holds a page number (0 = empty), the section
     * the page starts in, and the start index within that section's list.
     */
    private int[] pageNumbers;
    private int[] pageSections;
    private int[] pageStartIndex;
    /**
     * Holds the last slot written by assignPages; writeSectionTables reuses it as a scan index.
     */
    private int cyclicIndex;
    private int currentPage;
    private int lastPage;
    private int currentSection;
    private int filterMask;
    /**
     * These run on across sections, so numbering and page breaks continue from one section into
     * the next.
     */
    private int countOnPage;
    private int pageCount;
    private int deviceIndex;
    private int refreshTime;
    private int maxPageEntries;
    /**
     * These totals count every device, whatever the filter, and feed the summary table.
     */
    private int totalDevices;
    private int okayDevices;
    private int commErrorDevices;
    private int notMonitoredDevices;
    private int deviceErrorDevices;
    private Device currentDevice;
    private String submitAction;
    private String sortCode;
    /**
     * The initializer runs after super(httpService) and before the constructor body, so the body
     * can already read the user from the session.
     */
    private Session session = httpService.getSession();
    private Date pageCreated;

    DeviceSummaryPage(HTTPService httpService) {
        super(httpService);
        // Right 1 controls the edit links, the item checkboxes and whether group commands run.
        canEditDevices = session.getUser().hasRight(1);
        // The shared static values are re-read only when Config.isBeforeStartup(initDate) holds,
        // after which initDate is moved to the present.
        if (Config.isBeforeStartup(initDate)) {
            initDate = new Date();
            productVersion = Config.getStringValueOrDefault("Version", UNKNOWN_VALUE);
            startTime = Config.getStringValueOrDefault("StartTime", UNKNOWN_VALUE);
            siteId = Config.getStringValueOrDefault("SiteID", siteId);
            defaultIface = Config.getStringValueOrDefault("DefaultIFace", defaultIface);
        }
        sectionLists = new LinkedList[SECTION_COUNT];
        for (int i = 0; i < SECTION_COUNT; ++i) {
            sectionLists[i] = new LinkedList();
        }
        pageCreated = new Date();
        // Twelve slots, the value of PAGE_SLOT_COUNT.
        pageNumbers = new int[12];
        pageSections = new int[12];
        pageStartIndex = new int[12];
        cyclicIndex = 0;
        sortedInsert = true;
        sortAscending = true;
        sortCode = "sortCode";
        totalDevices = 0;
        okayDevices = 0;
        commErrorDevices = 0;
        notMonitoredDevices = 0;
        deviceErrorDevices = 0;
        countOnPage = 0;
        // This replaces the 0 set above; -1 makes the first increment in assignPages land on slot
        // 0.
        cyclicIndex = -1;
        // Item numbers passed to setCase start at 1.
        deviceIndex = 1;
        // It starts at 1 so that with no devices at all, writePage clamps currentPage to 1.
        lastPage = 1;
        pageCount = 0;
    }

    /**
     * Puts the entry before the first element it compares above (compareTo2 > 0), otherwise at the
     * end. An element comparing 0 is passed over, so equal entries follow the ones already
     * present. With [A, B, C], where the new entry beats B but not A, it goes in at index 1.
     */
    private void addToSection(final int section, final DeviceEntry deviceEntry) {
        if (sortedInsert) {
            ListIterator<DeviceEntry> listIterator = sectionLists[section].listIterator();
            while (listIterator.hasNext()) {
                // The index is taken before next(), so add(index, ...) puts the new entry in front
                // of other.
                final int index = listIterator.nextIndex();
                final DeviceEntry other = listIterator.next();
                if (deviceEntry.compareTo2(other) > 0) {
                    if (Config.hasFlag(4)) {
                        LogWriter.addEntry(5402, "Add " + deviceEntry.getColumn(0) + " to list: " + section + " before " + other.getColumn(0));
                    }
                    // The list is changed behind the iterator, which is safe only because the
                    // method returns right away without using the iterator again.
                    sectionLists[section].add(index, deviceEntry);
                    return;
                }
            }
        }
        // This is reached when the walk found no place or sorting is off.
        if (Config.hasFlag(4)) {
            LogWriter.addEntry(5403, "Add " + deviceEntry.getColumn(0) + " to End list: " + section);
        }
        sectionLists[section].addLast(deviceEntry);
    }

    /**
     * Walks the device chain from Device.getFirstDevice through getNextDevice, choosing the
     * section by the low four status bits. 1 is okay (section 3), 2 or 5 is a comm error (section
     * 2), 3 is not monitored (section 4), and 4 or 6 is a device error (section 1). The counters
     * always grow; the list add happens only when the filter bit is set. Status 0x23 masks to 3
     * and lands in section 4.
     */
    private void classifyDevices() {
        currentDevice = Device.getFirstDevice();
        while (currentDevice != null) {
            ++totalDevices;
            final DeviceEntry deviceEntry = new DeviceEntry(currentDevice);
            switch (currentDevice.getStatusBits() & 0xF) {
                case 1: {
                    ++okayDevices;
                    if ((filterMask & 0x8) != 0x0) {
                        addToSection(3, deviceEntry);
                        break;
                    }
                    break;
                }
                case 2:
                case 5: {
                    ++commErrorDevices;
                    if ((filterMask & 0x4) != 0x0) {
                        addToSection(2, deviceEntry);
                        break;
                    }
                    break;
                }
                default: {
                    // An unexpected status is reset to "not monitored" and counted as such
                    LogWriter.addEntry(5608, "*** INVALID DEVICE STATUS: 0x" + NetUtil.toHex(currentDevice.getStatusBits() & 0xF, 8));
                    // This is the same call the "nomonitor" group command uses.
                    currentDevice.updateStatus(15, 3);
                    ++notMonitoredDevices;
                    if ((filterMask & 0x1) != 0x0) {
                        addToSection(4, deviceEntry);
                        break;
                    }
                    break;
                }
                case 3: {
                    ++notMonitoredDevices;
                    if ((filterMask & 0x1) != 0x0) {
                        addToSection(4, deviceEntry);
                        break;
                    }
                    break;
                }
                case 4:
                case 6: {
                    ++deviceErrorDevices;
                    if ((filterMask & 0x2) != 0x0) {
                        addToSection(1, deviceEntry);
                        break;
                    }
                    break;
                }
            }
            currentDevice = currentDevice.getNextDevice();
        }
    }

    /**
     * The filter bit picks both the CSS class and the checkbox name, and the box is pre-checked
     * when the bit is in filterMask. With filter 4 and filterMask 12 it writes class=badTime, the
     * name commError, "checked" and then the count. A value outside 1, 2, 4 and 8 gives a cell
     * with no class and an empty name.
     */
    private void writeFilterCell(final int filter, final int count) {
        this.emit("<td ");
        switch (filter) {
            case 1: {
                this.emit("class=notMonitor");
                break;
            }
            case 2: {
                this.emit("class=badStatus");
                break;
            }
            case 4: {
                this.emit("class=badTime");
                break;
            }
            case 8: {
                this.emit("class=goodStatus");
                break;
            }
        }
        this.emit("><input type=\"checkbox\" name=\"");
        switch (filter) {
            case 1: {
                this.emit("notQueried");
                break;
            }
            case 2: {
                this.emit("devError");
                break;
            }
            case 4: {
                this.emit("commError");
                break;
            }
            case 8: {
                this.emit("noError");
                break;
            }
        }
        this.emit("\"");
        if ((filterMask & filter) != 0x0) {
            this.emit(" checked ");
        }
        this.emit("></input>");
        this.emit(String.valueOf(count));
        this.emit("</td>");
    }

    protected String describe() {
        return "Device Summary";
    }

    /**
     * Sets defaults, then fills the state from the session on GET or from the posted form on any
     * other method. Sort arrows, Previous/Next/page buttons and group commands are handled only on
     * the posted path.
     */
    private void parseRequest() {
        currentPage = 1;
        filterMask = 15;
        sortAscending = true;
        if (httpService.getHttpCmd().equals("GET")) {
            // With the default -1, all four filter bits test as set, so every section shows.
            filterMask = session.getInt("SU_currentFilters", null, -1);
            currentPage = session.getInt("SU_currentPage", null, 1);
            final int sortOrder = session.getInt("SU_sortCode", null, 1);
            refreshTime = session.getInt("SU_refreshTime", "SummaryRefresh", 60);
            maxPageEntries = session.getInt("SU_maxPage", "SummaryMaxEntry", 40);
            // The sort order lives in static DeviceEntry state and must be set before
            // classifyDevices sorts entries in.
            DeviceEntry.setSortOrder(sortOrder);
            // "cp" comes from the Go to Page links and overrides the stored page; text that does
            // not parse keeps the session value.
            final String pageParam = this.getParam("cp");
            if (pageParam != null) {
                try {
                    currentPage = Integer.parseInt(pageParam);
                }
                catch (NumberFormatException ex) {}
            }
            return;
        }
        // The mask is rebuilt from the checkboxes because browsers leave unchecked boxes out of a
        // form post. Checking devError and noError gives 2 | 8 = 10.
        filterMask = 0;
        if (httpService.getParam("notQueried") != null) {
            filterMask |= 0x1;
        }
        if (httpService.getParam("devError") != null) {
            filterMask |= 0x2;
        }
        if (httpService.getParam("commError") != null) {
            filterMask |= 0x4;
        }
        if (httpService.getParam("noError") != null) {
            filterMask |= 0x8;
        }
        submitAction = this.getParam("submit");
        // This parse is outside any try, so a missing or non-numeric "current" field throws out of
        // parseRequest.
        currentPage = Integer.parseInt(this.getParam("current"));
        sortCode = this.getParam("sortcode");
        // Only "ascending", in any case, gives true; a missing value gives false.
        sortAscending = "ascending".equalsIgnoreCase(this.getParam("sortdirection"));
        // If a parse fails, the remaining steps of this block are skipped and both fields keep
        // their current values.
        try {
            refreshTime = Integer.parseInt(this.getParam("refreshtime"));
            maxPageEntries = Integer.parseInt(this.getParam("maxPage"));
            final ConfigItem refreshField = (ConfigItem)Config.getItem("SummaryRefresh");
            // The value is clamped to the config item's range; with a range of 10 to 600, an input
            // of 5 becomes 10 and 900 becomes 600.
            if (refreshTime < refreshField.getMinValue()) {
                refreshTime = refreshField.getMinValue();
            }
            if (refreshTime > refreshField.getMaxValue()) {
                refreshTime = refreshField.getMaxValue();
            }
            final ConfigItem maxEntryField = (ConfigItem)Config.getItem("SummaryMaxEntry");
            if (maxPageEntries < maxEntryField.getMinValue()) {
                maxPageEntries = maxEntryField.getMinValue();
            }
            if (maxPageEntries > maxEntryField.getMaxValue()) {
                maxPageEntries = maxEntryField.getMaxValue();
            }
        }
        catch (CodedException ex) {
            LogWriter.addEntry(5609, "FAILED TO FETCH CONFIG ITEMS: " + ex.getMessage());
        }
        catch (NumberFormatException ex) {
            LogWriter.addEntry(5507, "Invalid Parameters" + ex.getMessage());
        }
        // With no submit value, the post came from a sort arrow. The first parameter name with the
        // prefix is used, so "upserial" sets ascending on "serial" and "downserial" sets
        // descending.
        if (submitAction == null) {
            final String[] upParams = httpService.pSearch("up");
            if (upParams != null) {
                DeviceEntry.setSortColumn(upParams[0].substring(2), true);
            }
            else {
                final String[] downParams = httpService.pSearch("down");
                if (downParams != null) {
                    DeviceEntry.setSortColumn(downParams[0].substring(4), false);
                }
                else {
                    LogWriter.addEntry(5605, "NO SORT ORDER !");
                }
            }
        }
        else if (submitAction.equalsIgnoreCase("previous")) {
            --currentPage;
            if (currentPage < 1) {
                currentPage = 1;
            }
        }
        else if (submitAction.equalsIgnoreCase("next")) {
            ++currentPage;
        }
        else if (submitAction.equalsIgnoreCase("refesh")) {
            currentPage += 0;
        }
        else if (submitAction.startsWith("page")) {
            submitAction = submitAction.substring(4);
            currentPage = Integer.parseInt(submitAction);
        }
        final String groupCmd = this.getParam("groupCmd");
        // Group commands run only for users with edit rights, and only when an action other than
        // "none" was chosen.
        if (canEditDevices && groupCmd != null && !groupCmd.equalsIgnoreCase("none")) {
            final String[] items = httpService.pSearch("item");
            for (int i = 0; items != null && i < items.length; ++i) {
                long deviceRef = 0L;
                try {
                    // Checkbox names are "item" plus the device reference, so "item1234" gives
                    // reference 1234; a malformed name is logged and skipped.
                    deviceRef = Long.parseLong(items[i].substring(4));
                }
                catch (NumberFormatException ex) {
                    LogWriter.addEntry(5610, "INVALID ITEM SELECTOR: " + items[i]);
                    continue;
                }
                // A device may have been removed since the page was drawn; a missing one is logged
                // and the loop goes on.
                currentDevice = Device.getDevice(deviceRef);
                if (currentDevice == null) {
                    LogWriter.addEntry(5211, "Device no longer available: " + deviceRef);
                }
                else {
                    if (groupCmd.equalsIgnoreCase("delete")) {
                        currentDevice.delete();
                    }
                    else if (groupCmd.equalsIgnoreCase("nomonitor")) {
                        currentDevice.updateStatus(15, 3);
                    }
                    else if (groupCmd.equalsIgnoreCase("monitor")) {
                        // Only devices whose low status is 3 (not monitored) change. They move to
                        // 5, which classifyDevices counts as a communication error until the next
                        // status update.
                        if ((currentDevice.getStatusBits() & 0xF) == 0x3) {
                            currentDevice.updateStatus(15, 5);
                            currentDevice.setField(4, "Re-Enabled");
                        }
                    }
                    else if (groupCmd.equalsIgnoreCase("cerdefault")) {
                        currentDevice.updateStatus(805306368, 0);
                    }
                    else if (groupCmd.equalsIgnoreCase("ceryes")) {
                        currentDevice.updateStatus(805306368, 805306368);
                    }
                    else if (groupCmd.equalsIgnoreCase("cerlocal")) {
                        currentDevice.updateStatus(805306368, 536870912);
                    }
                    else if (groupCmd.equalsIgnoreCase("cerno")) {
                        currentDevice.updateStatus(805306368, 268435456);
                    }
                    else if (groupCmd.equalsIgnoreCase("cerdefault")) {
                        currentDevice.updateStatus(805306368, 0);
                    }
                    else if (groupCmd.equalsIgnoreCase("traceyes")) {
                        currentDevice.updateStatus(0, 16777216);
                    }
                    else if (groupCmd.equalsIgnoreCase("traceno")) {
                        currentDevice.updateStatus(16777216, 0);
                    }
                    else {
                        LogWriter.addEntry(5512, "Invalid group command: " + groupCmd);
                    }
                    // This runs after every recognised or unrecognised command on a device that
                    // was found.
                    currentDevice.refresh();
                }
            }
        }
    }

    /**
     * Writes the item cell and then ten data cells. Each cell's CSS class comes from the column
     * index, currentSection (set by writeSectionTables) and the entry's flags. The status cell
     * also gets a detail link chosen by the exact flags value. The result is always true.
     */
    private boolean writeDeviceRow(final DeviceEntry deviceEntry) {
        this.emit("<tr>");
        if (canEditDevices) {
            this.emit("<td><a href=\"CGI-SHOWDEVICE?REF=");
            // Column -2 is the device reference used in detail links and in the checkbox name that
            // parseRequest reads back; column -1 is the shown item number.
            this.emit(deviceEntry.getColumn(-2) + "\">" + deviceEntry.getColumn(-1) + "</a>");
            this.emit("<input type=\"checkBox\" name=\"item" + deviceEntry.getColumn(-2) + "\"></input></td>");
        }
        else {
            this.emit("<td>" + deviceEntry.getColumn(-1) + "</td>");
        }
        for (int i = 0; i < 10; ++i) {
            final String column = deviceEntry.getColumn(i);
            // Column 6: every row in section 4 is marked not monitored, and "*never*" is marked as
            // a time problem.
            if (i == 6) {
                if (currentSection == 4) {
                    this.emit("<td class=notMonitor>");
                }
                else if (column.equalsIgnoreCase("*never*")) {
                    this.emit("<td class=badTime>");
                }
                else {
                    this.emit("<td>");
                }
            }
            else if (i == 4) {
                // Column 4 is marked when the 0xF000 nibble is exactly 0x2000 and bit 0x80000 is
                // set; raw flags 0x82030 meet both tests.
                final int rawFlags = deviceEntry.getRawFlags();
                if ((rawFlags & 0xF000) == 0x2000 && (rawFlags & 0x80000) != 0x0) {
                    this.emit("<td class=badTime>");
                }
                else {
                    this.emit("<td>");
                }
            }
            else if (i == 5) {
                switch (currentSection) {
                    case 2: {
                        this.emit("<td class=badTime>");
                        break;
                    }
                    case 4: {
                        this.emit("<td class=notMonitor>");
                        break;
                    }
                    case 1: {
                        this.emit("<td class=badStatus>");
                        break;
                    }
                    default: {
                        this.emit("<td class=goodStatus>");
                        break;
                    }
                }
                boolean hasDetailLink = true;
                // Only an exact flags value picks a detail page; any other value gets no link and
                // is logged only when Config flag 4 is set.
                switch (deviceEntry.getFlags()) {
                    case 4288: {
                        this.emit("<a href=\"CGI-DF800DISPLAY?REF=");
                        break;
                    }
                    case 12320: {
                        this.emit("<a href=\"CGI-C2NAS?REF=");
                        break;
                    }
                    case 8240:
                    case 8464:
                    case 8496: {
                        this.emit("<a href=\"CGI-FCDISPLAY?REF=");
                        break;
                    }
                    case 8224: {
                        this.emit("<a href=\"CGI-CISCODISPLAY?REF=");
                        break;
                    }
                    case 8208: {
                        this.emit("<a href=\"CGI-BROCADEDISPLAY?REF=");
                        break;
                    }
                    case 4160:
                    case 4240:
                    case 4256:
                    case 4272: {
                        this.emit("<a href=\"CGI-DEVDETAIL?REF=");
                        break;
                    }
                    case 8256: {
                        this.emit("<a href=\"CGI-MCDDISPLAY?REF=");
                        break;
                    }
                    case 12304: {
                        this.emit("<a href=\"CGI-DEVSOFTDETAIL?REF=");
                        break;
                    }
                    case 8304: {
                        this.emit("<a href=\"CGI-ARCHIVASDISPLAY?REF=");
                        break;
                    }
                    case 8512: {
                        this.emit("<a href=\"CGI-MCDEOSDISPLAY?REF=");
                        break;
                    }
                    case 8560: {
                        this.emit("<a href=\"CGI-HDDSES1DISPLAY?REF=");
                        break;
                    }
                    case 8768: {
                        this.emit("<a href=\"CGI-MCDNISHANDISPLAY?REF=");
                        break;
                    }
                    case 8288: {
                        this.emit("<a href=\"CGI-ADICDISPLAY?REF=");
                        break;
                    }
                    case 8320: {
                        this.emit("<a href=\"CGI-TITANDISPLAY?REF=");
                        break;
                    }
                    case 8272: {
                        this.emit("<a href=\"CGI-NADISPLAY?REF=");
                        break;
                    }
                    default: {
                        hasDetailLink = false;
                        if (Config.hasFlag(4)) {
                            LogWriter.addEntry(5413, "Unknown Device: status = 0x" + NetUtil.toHex(deviceEntry.getFlags(), 8) + ", Name: " + deviceEntry.getColumn(0) + ", IP1: " + deviceEntry.getColumn(8));
                            break;
                        }
                        break;
                    }
                }
                if (hasDetailLink) {
                    this.emit(deviceEntry.getColumn(-2));
                    this.emit("\"><img src=\"detail.gif\" border=0></a>&nbsp;");
                }
                if ((deviceEntry.getRawFlags() & 0x1000000) != 0x0) {
                    this.emit("[T]&nbsp;");
                }
            }
            else if (i == 7 && column.equalsIgnoreCase("not_set")) {
                this.emit("<td class=badStatus>");
            }
            else if (i == 8 && deviceEntry.isColumnSet(1)) {
                this.emit("<td class=badTime>");
            }
            else if (i == 9 && deviceEntry.isColumnSet(2)) {
                this.emit("<td class=badTime>");
            }
            else {
                this.emit("<td>");
            }
            // Whitespace-only values become <br> so the cell is not left empty.
            if (column.trim().length() < 1) {
                this.emit("<br>");
            }
            else {
                this.emit(column);
            }
            this.emit("</td>");
        }
        this.emit("</tr>\n");
        return true;
    }

    /**
     * Writes the table opening, caption and header row for a section. A disabled section writes
     * only an HTML comment. The sign of the sort column index marks direction: 0 or more shows the
     * ascending arrow as current, and below 0 shows the descending arrow as current.
     */
    private void writeSectionHeader(final int section) {
        final int sortColumnIndex = DeviceEntry.getSortColumnIndex();
        boolean enabled = true;
        final String sortColumnName = DeviceEntry.getSortColumnName();
        String title = null;
        switch (section) {
            case 4: {
                title = "Not Monitored";
                enabled = ((filterMask & 0x1) != 0x0);
                break;
            }
            case 1: {
                title = "Device Errors";
                enabled = ((filterMask & 0x2) != 0x0);
                break;
            }
            case 3: {
                title = "Devices Okay";
                enabled = ((filterMask & 0x8) != 0x0);
                break;
            }
            case 2: {
                title = "Communication Errors";
                enabled = ((filterMask & 0x4) != 0x0);
                break;
            }
            default: {
                title = "unknown";
                break;
            }
        }
        if (!enabled) {
            this.emit("\n<!-- SubTable " + title + " is not enabled.-->\n");
            return;
        }
        // There are 11 columns: the item column plus the ten data columns.
        this.emit("<p><table border cols=11 width=\"100%\" >\n");
        if (title != null) {
            this.emit("<caption><strong>" + title + "</strong></caption>\n");
        }
        this.emit("<thead><tr>");
        if (canEditDevices) {
            this.emit("<th><A href=\"addFrame.jlml\" onClick=\"top.addNewDevice();return false\">Item</A></th>");
        }
        else {
            this.emit("<th>Item</th>");
        }
        // Unsortable columns get only their label, with no arrow inputs.
        for (int i = 0; i < COLUMN_KEYS.length; ++i) {
            this.emit("<th>");
            if (COLUMN_SORTABLE[i]) {
                this.emit(COLUMN_LABELS[i]);
                this.emit("<input type=\"image\" name=\"up" + COLUMN_KEYS[i]);
                if (sortColumnName.equalsIgnoreCase(COLUMN_KEYS[i]) && sortColumnIndex >= 0) {
                    this.emit("\" src=\"ascendCurrent.gif\" height=8 width=6>");
                }
                else {
                    this.emit("\" src=\"ascendSort.gif\" height=8 width=6>");
                }
                this.emit("<input type=\"image\" name=\"down" + COLUMN_KEYS[i]);
                if (sortColumnName.equalsIgnoreCase(COLUMN_KEYS[i]) && sortColumnIndex < 0) {
                    this.emit("\" src=\"descCurrent.gif\" height=8 width=6>");
                }
                else {
                    this.emit("\" src=\"descSort.gif\" height=8 width=6>");
                }
            }
            else {
                this.emit(COLUMN_LABELS[i]);
            }
            this.emit("</th>");
        }
        this.emit("</tr></thead>\n");
    }

    // Numbers the entries of a section and records where each page starts in a cyclic table of 12 slots.
    private boolean assignPages(final int section) {
        // Page breaks run across sections: with 40 per page, a 30-entry section 1 and a 50-entry
        // section 2 give page 1 as all of section 1 plus section 2 indexes 0 to 9, and page 2
        // starting at section 2 index 10.
        ListIterator listIterator = sectionLists[section].listIterator();
        while (listIterator.hasNext()) {
            final int index = listIterator.nextIndex();
            ((DeviceEntry)listIterator.next()).setCase(deviceIndex++);
            ++countOnPage;
            // A new page starts at the very first entry (count 1) or when the count goes past
            // maxPageEntries.
            if (countOnPage <= maxPageEntries && countOnPage != 1) {
                continue;
            }
            countOnPage = 1;
            // Stopping after page currentPage + 6 keeps the current page in the 12 slots: for page
            // 10, slots hold pages 5 to 16. Returning false ends the assignPages chain in
            // writePage.
            if (++pageCount > currentPage + 6) {
                return false;
            }
            ++cyclicIndex;
            if (cyclicIndex >= 12) {
                cyclicIndex = 0;
            }
            // Once the early stop happens, lastPage is currentPage + 6 rather than the full page
            // count.
            lastPage = pageCount;
            pageNumbers[cyclicIndex] = pageCount;
            pageSections[cyclicIndex] = section;
            pageStartIndex[cyclicIndex] = index;
        }
        return true;
    }

    /**
     * Previous and Next become plain bracketed text when they cannot move, and both are left out
     * when there is only one page.
     */
    private void writeNavigation() {
        this.emit("<p>\n");
        this.emit("<input type=\"submit\" name=\"submit\" value=\"Refresh\"></input>\n");
        if (currentPage != 1 || lastPage != 1) {
            if (currentPage > 1) {
                this.emit("<input type=\"submit\" name=\"submit\" value=\"Previous\"></input>\n");
            }
            else {
                this.emit("[Previous]");
            }
            if (currentPage < lastPage) {
                this.emit("<input type=\"submit\" name=\"submit\" value=\"Next\"></input>\n");
            }
            else {
                this.emit("[Next]  ");
            }
        }
        this.emit(" Page Created: " + NetUtil.formatDate(pageCreated, NetUtil.slashDateTime));
        this.emit("</p>\n");
    }

    void renderBody() {
        // Right 16 is needed to view the page at all.
        if (!session.getUser().hasRight(16)) {
            httpService.responseForm("InsufficientPrivilege");
            return;
        }
        httpService.responseCode(200);
        this.emit("\r\n");
        this.parseRequest();
        this.writePage();
    }

    /**
     * This renders without reading the request: all filters, page 1 and no ordered insert, so
     * entries keep device-chain order.
     */
    void handleRefresh() {
        sortedInsert = false;
        sortAscending = true;
        currentPage = 1;
        filterMask = 15;
        this.writePage();
    }

    private void writePage() {
        this.classifyDevices();
        // The empty body only runs the chain, and && stops at the first section whose assignPages
        // returns false.
        if (this.assignPages(1) && this.assignPages(2) && this.assignPages(3) && this.assignPages(4)) {}
        // This catches a stored or requested page that no longer exists, such as after devices
        // were deleted.
        if (currentPage > lastPage) {
            currentPage = lastPage;
        }
        session.setAttribute("SU_currentPage", new Integer(currentPage));
        session.setAttribute("SU_currentFilters", new Integer(filterMask));
        // The sort column index is stored with its sign, which carries the direction; GET hands it
        // back to DeviceEntry.setSortOrder.
        session.setAttribute("SU_sortCode", new Integer(DeviceEntry.getSortColumnIndex()));
        session.setAttribute("SU_refreshTime", new Integer(refreshTime));
        session.setAttribute("SU_maxPage", new Integer(maxPageEntries));
        this.emit("\n<html><head>\n");
        this.emit("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\n");
        // The meta refresh reloads CGI-SUMMARY by GET, so each automatic reload takes the state
        // saved just above from the session.
        this.emit("<meta http-equiv=\"Refresh\" content=\"" + refreshTime);
        this.emit("; URL=CGI-SUMMARY\">\n");
        this.emit("<title>Device Summary List");
        this.emit("</title>\n<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"dfStyle.css\">\n");
        this.emit("<script language=\"JavaScript\"> <!--\n");
        this.emit("function checkFrames() {\n");
        // In the emitted script, the if only governs the redirect line; the top.siteId, defaultNic
        // and secid lines run whether or not there are frames.
        this.emit("if ( top.length == 0 )\n");
        this.emit("  top.location.href = \"CGI-LOGON\"\n");
        this.emit("top.siteId=\"" + siteId + "\";\r\n");
        this.emit("top.defaultNic=\"" + defaultIface + "\";\r\n");
        this.emit("top.secid = [];\r\n");
        this.emit("var x=0;\r\n");
        // It fills top.secid with the first label of each stored item of the SNMP security types.
        for (final String name : SecurityStore.namesByTypes(SecurityStore.SNMP_TYPES)) {
            final Field item = SecurityStore.getItem(name);
            if (item != null) {
                this.emit("top.secid [x++] = \"" + item.getLabel(0) + "\";\r\n");
            }
        }
        this.emit("}\n");
        this.emit("// -->\n");
        this.emit("</script></head><body onLoad=\"checkFrames()\">\n");
        this.writeBodyPrefix();
        this.writeForm();
        this.emit("<p><hr></p>\n");
        this.emit("</body></html>");
    }

    private void writeBodyPrefix() {
    }

    /**
     * Finds the slot holding currentPage and starts at the list index recorded there. It writes
     * rows until maxPageEntries is reached, closing each table and opening the next section's
     * header when a section runs out, and stops after section 4. Continuing the assignPages
     * example, page 1 writes 30 rows of section 1 and then 10 of section 2.
     */
    private void writeSectionTables() {
        boolean found = false;
        boolean anyPages = false;
        int rowCount = 0;
        // anyPages counts only the slots scanned up to the match, which is enough to tell that
        // some page exists.
        cyclicIndex = 0;
        while (cyclicIndex < 12) {
            if (pageNumbers[cyclicIndex] != 0) {
                anyPages = true;
            }
            if (pageNumbers[cyclicIndex] == currentPage) {
                found = true;
                break;
            }
            ++cyclicIndex;
        }
        // This keeps the index in range when no slot matched.
        if (cyclicIndex >= 12) {
            cyclicIndex = 0;
        }
        if (!found && anyPages) {
            this.emit("<h2> * LOGIC ERROR ! * </h2>\n");
            this.emit("Unable to locate current page in cyclic list.\n");
            this.emit("Current Page = " + currentPage + ", lastPage = " + lastPage);
            LogWriter.addEntry(5606, "UNABLE TO LOCATE PAGE: " + currentPage);
            return;
        }
        if (anyPages) {
            currentSection = pageSections[cyclicIndex];
            ListIterator<DeviceEntry> listIterator = sectionLists[currentSection].listIterator(pageStartIndex[cyclicIndex]);
            this.writeSectionHeader(currentSection);
            // The outer loop moves across sections and the inner loop fills rows until the page
            // holds maxPageEntries rows.
            while (rowCount < maxPageEntries) {
                while (listIterator.hasNext() && rowCount < maxPageEntries) {
                    ++rowCount;
                    this.writeDeviceRow(listIterator.next());
                }
                this.emit("</table>\n");
                if (currentSection >= 4) {
                    break;
                }
                if (rowCount < maxPageEntries) {
                    this.writeSectionHeader(++currentSection);
                    listIterator = sectionLists[currentSection].listIterator();
                }
            }
        }
        // The select's option values are matched ignoring case by parseRequest, so "noMonitor"
        // reaches the "nomonitor" branch.
        if (canEditDevices) {
            if (anyPages) {
                this.emit("<p>Click Item heading to add a new item.\n");
                this.emit("<br>Click Item number to edit or delete item.\n");
                this.emit("<br>Or use the boxes in the Item columm to <select name=\"groupCmd\">");
                this.emit("<option value=\"none\">-Select Action-</option> ");
                this.emit("<option value=\"delete\">Delete</option> ");
                this.emit("<option value=\"monitor\">Monitor</option> ");
                this.emit("<option value=\"noMonitor\">Don't Monitor</option> ");
                this.emit("<option value=\"cerDefault\">Default Comms Error Reporting</option>");
                this.emit("<option value=\"cerYes\">Report Comms Errors</option>");
                this.emit("<option value=\"cerLocal\">Report Comms Errors Locally</option>");
                this.emit("<option value=\"cerNo\">Don't Report Comms Errors</option>");
                this.emit("</select> selected Devices.</p>\n");
            }
            else {
                this.emit("<p><a href=\"addFrame.jlml\" onClick=\"top.addNewDevice();return false\">Add a device</a></p>\n");
            }
        }
        if (anyPages) {
            this.emit("<p>Click ");
            this.emit("<img src=\"ascendSort.gif\" height=8 width=8 border=0>");
            this.emit(" (ascending order) or ");
            this.emit("<img src=\"descSort.gif\" height=8 width=6 border=0>");
            this.emit(" (descending) in heading to sort that column.");
            this.emit(" (current order is shown with ");
            this.emit("<img src=\"ascendCurrent.gif\" height=8 width=6 border=0> or ");
            this.emit("<img src=\"descCurrent.gif\" height=8 width=6 border=0>).\n");
            this.emit("<br>Click <img src=\"detail.gif\" height=14 width=12 border=0> in status ");
            this.emit("entry for detailed information.</p>\n");
        }
    }

    /**
     * The filter checkboxes and the refreshtime and maxpage fields written here are what the next
     * form post reads back.
     */
    private void writeSummaryTable() {
        final String s = "";
        this.emit("<p><table><tr><td  class=outTable>");
        this.emit("<table border>\n");
        this.emit("<thead><tr>");
        this.emit("<th>Device Error</th>");
        this.emit("<th>Comms. Error</th>");
        this.emit("<th>Device Okay</th>");
        this.emit("<th>Not Monitored</th>");
        this.emit("<th>Total Devices</th>");
        this.emit("</tr></thead>\n");
        this.emit("<tbody><tr>");
        // The cells are written in column order, not bit order: device error (2), comm error (4),
        // okay (8), then not monitored (1).
        this.writeFilterCell(2, deviceErrorDevices);
        this.writeFilterCell(4, commErrorDevices);
        this.writeFilterCell(8, okayDevices);
        this.writeFilterCell(1, notMonitoredDevices);
        this.emit("<td>" + totalDevices + "</td>");
        this.emit("</tr></tbody>\n");
        this.emit("</table>\n");
        this.emit("</td><td class=outTable>");
        this.emit("<table border>\n");
        this.emit("<thead><tr>");
        this.emit("<th>Refresh</th>");
        this.emit("<th>Devices / Page</th>");
        this.emit("</tr></thead>\n");
        this.emit("<tbody><tr>");
        this.emit("<td><input type=\"text\" name=\"refreshtime\" value=\"" + refreshTime + "\" maxlength=3 size=3></input> Secs.</td>");
        this.emit("<td><input type=\"text\" name=\"maxpage\" value=\"" + maxPageEntries + "\" maxlength=3 size=3></input></td>");
        this.emit("</tr></tbody>\n");
        this.emit("</table></td></tr></table></p>\n");
    }

    /**
     * Writes the whole form: navigation at top and bottom, the counts table, the current page's
     * sections, the page links and the hidden fields that carry state to the next post.
     */
    private void writeForm() {
        this.emit("<form method=\"POST\" action=\"/CGI-SUMMARY\">\n");
        this.writeNavigation();
        this.writeSummaryTable();
        this.writeSectionTables();
        this.writeNavigation();
        if (lastPage > 1) {
            this.emit("<p> Go to Page: ");
            // Links follow slot order 0 to 11 and stop at the first slot with no section; each
            // link's colour comes from the section its page starts in.
            for (int i = 0; i < 12 && pageSections[i] != 0; ++i) {
                if (currentPage == pageNumbers[i]) {
                    this.emit("[" + currentPage + "]");
                }
                else {
                    this.emit("<a href=\"CGI-SUMMARY?cp=" + pageNumbers[i] + "\" ");
                    switch (pageSections[i]) {
                        case 4: {
                            this.emit("class=notMonitor");
                            break;
                        }
                        case 3: {
                            this.emit("class=goodStatus");
                            break;
                        }
                        case 2: {
                            this.emit("class=badTime");
                            break;
                        }
                        case 1: {
                            this.emit("class=badStatus");
                            break;
                        }
                    }
                    this.emit(">" + pageNumbers[i] + "</a>\n");
                }
            }
            this.emit("</p>\n");
        }
        // The current page, sort column and direction are posted back so that parseRequest can
        // rebuild the same view.
        this.writeHiddenLong("current", currentPage);
        this.writeHiddenInput("sortcode", DeviceEntry.getSortColumnName());
        this.writeHiddenInput("sortdirection", (DeviceEntry.getSortColumnIndex() < 0) ? "descending" : "ascending");
        this.emit("</form>");
    }

    private void writeHiddenLong(final String name, final long n) {
        this.writeHiddenInput(name, String.valueOf(n));
    }

    private void writeHiddenInput(final String name, final String value) {
        this.emit("<input type=\"hidden\" name=\"");
        this.emit(name);
        this.emit("\" value=\"");
        this.emit(value);
        this.emit("\"></input>\n");
    }
}
