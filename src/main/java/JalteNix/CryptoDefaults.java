/*
 * Shared static defaults: a 12-byte and an 8-byte scratch array, and a BerBuffer on which
 * markSequence is called at class load, ignoring any BerException.
 */
package JalteNix;

public class CryptoDefaults {
    public static final byte[] SCRATCH_BUFFER_12 = new byte[12];
    public static final byte[] SCRATCH_BUFFER_8  = new byte[8];
    public static final BerBuffer DEFAULT_ENGINE;

    static {
        DEFAULT_ENGINE = new BerBuffer();
        try {
            DEFAULT_ENGINE.markSequence();
        } catch (BerException ber) {
        }
    }
}
