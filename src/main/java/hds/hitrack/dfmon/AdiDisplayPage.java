package hds.hitrack.dfmon;

/**
 * Represents the report that is generated for an ADIC i500 library (device type 0x60): the drive
 * table (slot 0 of AdicSys) and the partition table (slot 1).
 */
final class AdiDisplayPage extends AbstractFibreReport {

    AdiDisplayPage(HTTPService hs) {
        // 96 is the device type 0x60 named above.
        super(hs, 96);
        title = "ADIC Library Display";
    }

    AdiDisplayPage(StringBuffer buffer, FibreDevice fKey) {
        super(buffer, fKey, 96);
        title = "ADIC Library Display";
    }

    protected void writeDetails() {
        writeTable("Drive Table", new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, 0, true);
        // The partition list leaves out 6, which the drive list includes.
        writeTable("Partition Table", new int[]{1, 2, 3, 4, 5, 7, 8, 9, 10, 11}, 1, true);
    }
}
