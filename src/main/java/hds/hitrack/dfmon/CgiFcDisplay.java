package hds.hitrack.dfmon;

/**
 * Represents the report that is generated for a generic fibre channel switch read through the
 * FC management MIB (Inrange 0x30, Brocade generic 0x110, QLogic 0x130; system data FcConnUnit):
 * the revision table (slot 0) and the sensor table (slot 1).
 */
final class CgiFcDisplay extends AbstractFibreReport {

    CgiFcDisplay(HTTPService hs) {
        // 0 accepts any of the three switch types on a request.
        super(hs, 0);
        title = "Fibre Channel Switch Display";
    }

    CgiFcDisplay(StringBuffer buffer, FibreDevice fKey) {
        // Here 0 is no wildcard, so the device's own type is passed.
        super(buffer, fKey, (fKey == null) ? 0 : fKey.getStatusBits() & 0xFF0);
        title = "Fibre Channel Switch Display";
    }

    protected void writeDetails() {
        writeTable("Revision Table", new int[]{0, 2, 3, 4}, 0, true);
        writeTable("Sensor Table", new int[]{0, 2, 3, 4, 5, 6, 7, 8}, 1, true);
    }
}
