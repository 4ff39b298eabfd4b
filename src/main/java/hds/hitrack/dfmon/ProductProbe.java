/*
 * Supplies a fixed probe request and parses the device's reply into a product name. The name is
 * read from 8 bytes at position 20, shifted by 2 when flag bit 0x02 is set. A DF600 reply whose
 * 8-byte serial ends in "D60H" is reported as DF600H.
 */
package hds.hitrack.dfmon;

final class ProductProbe implements ByteCodec {
    private static final byte[] probeRequest= new byte[] {
        0x14, 0, 0, 0x0a, 0x12, 0, 0, 0, (byte) 0xb8, 0, 0, 0, 0, 0
    };

    ProductProbe(DfDevice adev) {
	agent= adev;
	productName= "*unknown";
    }
    private DfDevice agent;

    public byte[] getData() {
	// Returns a copy, so callers cannot alter the shared static request.
	byte[] tmp= new byte[probeRequest.length];
	for (int ix= 0; ix < tmp.length; ix++) {
	    tmp[ix]= probeRequest[ix];
	}
	return tmp;
    }

    String getProductName() {
	return productName;
    }
    private String productName;

    public boolean accept(byte[] response, byte flags) {
        // For example, flags 0x02 give offset 2, so the reply needs at least 30 bytes and the name
        // comes from bytes 22 to 29.
        int offset= (flags & 0x02) == 0 ? 0 : 2;
        if (response.length < (28 + offset)) { return false; }
        productName= new String(response, 20 + offset, 8).toUpperCase().trim();
        if (response.length > (48 + offset) &&
              productName.startsWith("DF600")) {
            String serial= new String(response, 36 + offset, 8)
              .trim().toUpperCase();
            LogWriter.addEntry(90100,
              "(DfscInquiry)product serial = " + serial);
            if (serial.endsWith("D60H")) {
                productName= "DF600H";
            }
        }
        return true;
    }

    void reset(boolean link) { }
}
