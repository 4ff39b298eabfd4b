package hds.hitrack.dfmon;

/**
 * One row of the device summary, taken from a Device when the page is built. Columns 0 to 9 are
 * name, location, type, model, serial, status, last communication, site ID and the two IP
 * addresses, HTML-encoded; -1 is the item number and -2 the device reference.
 * The sort order is shared by all rows: +/-(column + 1), negative for descending.
 */
final class DeviceEntry
{
    private static final String[] COLUMN_KEYS = { "name", "location", "type", "model", "serial", "status", "lastcomm", "siteid", "ip1", "ip2" };

    private static int sortColumn = 0;
    private static boolean sortAscending = true;

    private final String[] columns = new String[COLUMN_KEYS.length];
    private final boolean[] notResponding = new boolean[3];
    private final long reference;
    private final int rawFlags;
    private int itemNumber;

    DeviceEntry(Device device)
    {
        reference = device.getReferenceNumber();
        rawFlags = device.getStatusBits();
        columns[0] = device.getField(0);
        columns[1] = device.getField(1);
        // The top nibble of the status bits picks the device class. For 0x2345 the class is 0x2000
        // (SNMP), and 0x0340 is looked up as the model.
        switch (rawFlags & 0xF000)
        {
            case 0x1000:
                columns[2] = "DF";
                columns[3] = (device instanceof DfDevice) ? ((DfDevice) device).getTypeName() : "";
                break;
            case 0x2000:
                columns[2] = "SNMP";
                columns[3] = CodeTable.lookupLabel(rawFlags & 0x0FF0);
                break;
            case 0x3000:
                columns[2] = "Software";
                // Only model bits 0x20 give HiC2NAS; every other software value shows as HiRSA.
                columns[3] = ((rawFlags & 0x0FF0) == 0x20) ? "HiC2NAS" : "HiRSA";
                break;
            default:
                columns[2] = "unknown";
                columns[3] = "";
                break;
        }
        columns[4] = device.getField(2);
        columns[5] = device.getField(4);
        columns[6] = NetUtil.formatDate(device.getDate2(8), NetUtil.slashDateTime);
        columns[7] = device.getField(3);
        // Addresses 1 and 2 fill columns 8 and 9. notResponding is indexed by address number, so
        // slot 0 stays false.
        for (int i = 1; i <= 2; i++)
        {
            LocalAddressEntry entry = device.getAddress(i);
            columns[7 + i] = (entry != null) ? entry.getIpName() : "";
            notResponding[i] = (entry != null)
                && (entry.getStatus() & LocalAddressEntry.FLAG_NOT_RESPONDING) != 0;
        }
        // Nulls become empty text here, so compareTo2 never meets a null column.
        for (int i = 0; i < columns.length; i++)
            columns[i] = HTTPService.encode(columns[i] == null ? "" : columns[i]);
    }

    String getColumn(int index)
    {
        if (index == -2)
            return Long.toString(reference);
        if (index == -1)
            return Integer.toString(itemNumber);
        return columns[index];
    }

    /** The device's status bits. */
    int getRawFlags()
    {
        return rawFlags;
    }

    /** Device class, type and model bits (0xFFF0 of the status bits). */
    int getFlags()
    {
        return rawFlags & 0xFFF0;
    }

    /** True when address 1 or 2 did not respond. */
    boolean isColumnSet(int address)
    {
        return notResponding[address];
    }

    void setCase(int number)
    {
        itemNumber = number;
    }

    /** Greater than 0 when this row sorts before the other one in the current order. */
    int compareTo2(DeviceEntry other)
    {
        int c = columns[sortColumn].compareToIgnoreCase(other.columns[sortColumn]);
        // Ascending order negates the comparison. Comparing "a" with "b" gives a negative c, so
        // the result is positive and "a" comes first.
        return sortAscending ? -c : c;
    }

    static synchronized void setSortOrder(int code)
    {
        // Code 3 selects column 2 ascending and -3 the same column descending. A code of 0, or one
        // beyond the last column, leaves the order unchanged.
        int column = Math.abs(code) - 1;
        if (column >= 0 && column < COLUMN_KEYS.length)
        {
            sortColumn = column;
            sortAscending = code > 0;
        }
    }

    /** Takes the key of a sort button ("up"/"down" plus key, e.g. "NAME.X"). */
    static synchronized void setSortColumn(String key, boolean ascending)
    {
        int dot = key.indexOf('.');
        if (dot >= 0)
            key = key.substring(0, dot);
        for (int i = 0; i < COLUMN_KEYS.length; i++)
        {
            if (COLUMN_KEYS[i].equalsIgnoreCase(key))
            {
                sortColumn = i;
                sortAscending = ascending;
                return;
            }
        }
        // An unknown key leaves the current order in place.
        LogWriter.addEntry(5606, "Unknown sort column: " + key);
    }

    static synchronized int getSortColumnIndex()
    {
        return sortAscending ? sortColumn + 1 : -(sortColumn + 1);
    }

    static synchronized String getSortColumnName()
    {
        return COLUMN_KEYS[sortColumn];
    }
}
