/*
 * Renders an HCAP display page as two tables drawn by the inherited writeTable. The node table
 * shows seven fixed columns from sub-object type 0. The storage table shows type 1 sub-objects,
 * and its column set depends on what the extents hold. Both constructors pass 112 to the
 * superclass.
 */
package hds.hitrack.dfmon;

final class ArchivasDisplayPage extends AbstractFibreReport {
    private static final int TIMEOUT_MS = 90000;

    ArchivasDisplayPage(HTTPService service) {
        super(service, 112);
        this.title = "HCAP (Archivas) Display";
    }

    ArchivasDisplayPage(StringBuffer response, FibreDevice device0) {
        super(response, device0, 112);
        this.title = "HCAP (Archivas) Display";
    }

    protected void writeDetails() {
        writeNodeTable();
        writeStorageTable();
    }

    private void writeNodeTable() {
        writeTable("Node Table", new int[]{1, 2, 3, 4, 5, 6, 7}, 0, true);
    }

    private void writeStorageTable() {
        int[] r1 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        int[] r0 = {1, 2, 3, 7, 8, 9, 10, 11};
        int[] deprecatedFields = {4, 5, 6};
        int[] theseFields = r0;
        Integer[] ext = table.sortedKeys(1, false);
        int i = 0;
        // Show the full column set only if some extent has a real value in a deprecated field.
        while (i < ext.length && theseFields == r0) {
            FibreSubObject extent = table.getSubObject(1, ext[i]);
            // A missing sub-object ends the scan, so the reduced set stays unless an earlier
            // extent has already switched it.
            if (extent == null) {
                break;
            }
            for (int f = 0; f < deprecatedFields.length && theseFields == r0; f++) {
                String fValue = extent.getFieldText(deprecatedFields[f]);
                // Null, empty or "deprecated" text in any case counts as no value; e.g. fields 4,
                // 5 and 6 all reading "Deprecated" keep r0, the eight-column set without them.
                if (!(fValue == null || fValue.length() <= 0 || "deprecated".equalsIgnoreCase(fValue))) {
                    theseFields = r1;
                }
            }
            i++;
        }
        writeTable("Storage Table", theseFields, 1, true);
    }
}
