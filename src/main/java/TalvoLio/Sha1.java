/*
 * Computes SHA-1 digests incrementally. update copies bytes into a 64-byte buffer, and as each
 * block fills, processBlock mixes it into the five-word hashState. digest pads the last block with
 * the message bit length, runs the final compression and writes the state out as 20 big-endian
 * bytes. It also marks the object finished, so padding is not applied again until reset starts a
 * new message.
 */
package TalvoLio;

/**
 *  Implements the SHA1 algorithm.
 */
public class Sha1 extends HashAlgorithm {
    /**
     *  Initializes a new instance of the <code>SHA1</code> class.
     *
     */
    public Sha1() {
        // hashSize is counted in bits; 160 bits gives the 20-byte result that digest builds.
        super.hashSize = Sha1.HashSizeValue;

        try {
            this.reset();
        }
        catch(Exception ex) {

        }
    }

    /**
     *  Initialize the hash algorithm.
     */
    public void reset() throws CryptoException {
        this.countLow = 0;
        this.countHigh = 0;
        this.bufferOffset = 0;
        // These are the standard SHA-1 initial hash values; the count and buffer offset restart at
        // zero, so any partly filled block from an earlier message is discarded.
        this.hashState[0] = 0x67452301;
        this.hashState[1] = 0xefcdab89;
        this.hashState[2] = 0x98badcfe;
        this.hashState[3] = 0x10325476;
        this.hashState[4] = 0xc3d2e1f0;
        this.finished = false;
        this.lengthOverflow = false;
    }

    /**
     *  Finalizes the hash computation and returns the computed hash value.
     */
    public byte[] digest() {
        byte[] myRet = new byte[20];

        // Padding runs once per message; the buffer and bit count are then cleared, and a repeated
        // call just reads out hashState again.
        if (!this.finished) {
            this.padBuffer();

            for (int i = 0; i < 64; i++) {
                this.buffer[i] = 0;
            }

            this.countLow = 0;
            this.countHigh = 0;
            this.finished = true;
        }

        for (int i = 0; i < 20; i++) {
            // Byte i comes from word i/4, highest byte first; for example, i = 5 takes word 1
            // shifted right by 16.
            myRet[i] = (byte)(this.hashState[i >>> 2] >>> 8 * (3 - (i & 3)));
        }

        return myRet;
    }

    /**
     *  Routes data written to the object into the hash algorithm for computing the hash.
     *
     *  @param  data
     *          array containing data growing hash
     *  @param  offset
     *          offset in array where associated data begins
     *  @param  len
     *          len of data to use in the update
     */
    public void update(byte[] data, int offset, int len) {
        if (data == null) {
            throw new NullArgumentException("data");
        }

        // countLow and countHigh form a 64-bit count of message bits, 8 per byte. When countLow
        // wraps to 0 it carries into countHigh, and if countHigh also wraps, lengthOverflow blocks
        // all further input until reset.
        while (len > 0 && !this.lengthOverflow) {
            len--;
            this.buffer[this.bufferOffset++] = data[offset++];
            this.countLow += 8;

            if (this.countLow == 0) {
                this.countHigh++;

                if (this.countHigh == 0) {
                    this.lengthOverflow = true;
                }
            }

            if (this.bufferOffset == 64) {
                this.processBlock();
            }
        }
    }

    private void processBlock() {
        int i = 0;
        int[] hash = new int[80];

        // Loads the block as 16 big-endian words, masking each byte so sign extension stays out of
        // the higher bits, then expands them to 80 words, each rotated left by one.
        for (i = 0; i < 16; i++) {
            hash[i] = ((this.buffer[i * 4] << 24 & 0xFF000000) | (this.buffer[i * 4 + 1] << 16 & 0x00FF0000) | (this.buffer[i * 4 + 2] << 8 & 0x0000FF00) | (this.buffer[i * 4 + 3] & 0x000000FF));
        }

        for (i = 16; i < 80; i++) {
            int hashi = hash[i - 3] ^ hash[i - 8] ^ hash[i - 14] ^ hash[i - 16];
            hash[i] = (hashi << 1 | hashi >>> 31);
        }

        int a = this.hashState[0];
        int b = this.hashState[1];
        int c = this.hashState[2];
        int d = this.hashState[3];
        int e = this.hashState[4];

        int temp;

        // Rounds 0-19 use the choose function, where b selects bits from c or d; rounds 20-39 and
        // 60-79 use parity, and rounds 40-59 use majority. Each round rotates b left by 30 and
        // shifts the working words down.
        for (i = 0; i < 20; i++) {
            temp = (((a << 5) | (a >>> 27)) + ((b & c)
                                               | ((~b) & d))
                    + e
                    + hash[i]
                    + Sha1.roundConstants[0]);
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
        }

        for (i = 20; i < 40; i++) {
            temp = (((a << 5) | (a >>> 27)) + (b
                                               ^ c
                                               ^ d)
                    + e
                    + hash[i]
                    + Sha1.roundConstants[1]);
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
        }

        for (i = 40; i < 60; i++) {
            temp = ((((a << 5) | (a >>> 27)) + (b & c | b & d | c & d) + e + hash[i] + Sha1.roundConstants[2]));
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (i = 60; i < 80; i++) {
            temp = (((a << 5) | (a >>> 27)) + (b
                                               ^ c
                                               ^ d)
                    + e
                    + hash[i]
                    + Sha1.roundConstants[3]);
            e = d;
            d = c;
            c = (b << 30 | b >>> 2);
            b = a;
            a = temp;
        }

        // The working words are added back into the state modulo 2^32, and the buffer is emptied
        // for the next block.
        this.hashState[0] += a;
        this.hashState[1] += b;
        this.hashState[2] += c;
        this.hashState[3] += d;
        this.hashState[4] += e;
        this.bufferOffset = 0;
    }

    /**
     * Appends the 0x80 byte (-128) and zeros up to byte 56, which leaves eight bytes for the
     * big-endian bit count. Example: with 60 bytes buffered there is no room, so 0x80 goes at 60,
     * zeros fill 61-63, that block is processed, and a second block of 56 zeros plus the length
     * follows.
     */
    private void padBuffer() {
        if (this.bufferOffset > 55) {
            this.buffer[this.bufferOffset++] = -128;

            while (this.bufferOffset < 64) {
                this.buffer[this.bufferOffset++] = 0;
            }

            this.processBlock();

            while (this.bufferOffset < 56) {
                this.buffer[this.bufferOffset++] = 0;
            }
        }
        else {
            this.buffer[this.bufferOffset++] = -128;

            while (this.bufferOffset < 56) {
                this.buffer[this.bufferOffset++] = 0;
            }
        }

        this.buffer[56] = (byte)(this.countHigh >>> 24);
        this.buffer[57] = (byte)(this.countHigh >>> 16);
        this.buffer[58] = (byte)(this.countHigh >>> 8);
        this.buffer[59] = (byte)this.countHigh;
        this.buffer[60] = (byte)(this.countLow >>> 24);
        this.buffer[61] = (byte)(this.countLow >>> 16);
        this.buffer[62] = (byte)(this.countLow >>> 8);
        this.buffer[63] = (byte)this.countLow;
        this.processBlock();
    }

    /**
     * These are the standard SHA-1 round constants, one for each group of 20 rounds.
     */
    private final static int[] roundConstants = { 0x5a827999, 0x6ed9eba1, 0x8f1bbcdc, 0xca62c1d6 };
    /* package */ final static int HashSizeValue = 160;

    private int[] hashState = new int[20];
    private int bufferOffset = 0;
    private byte[] buffer = new byte[64];
    private int countHigh = 0;
    private int countLow = 0;
    private boolean finished = false;
    private boolean lengthOverflow = false;
}
