package TalvoLio;

/**
 * Block transform over a cipher state: transformBlock takes whole blocks, transformFinalBlock
 * adds (encrypting) or strips (decrypting) PKCS#5 padding when the state's padding is 1.
 */
public abstract class AesBase implements BlockTransform {

    public boolean canReuseTransform;
    public boolean canTransformMultipleBlocks;
    public int inputBlockSize;
    public int outputBlockSize;
    public StateBase state;

    public AesBase(StateBase state) {
        this.state = state;
    }

    public abstract void processBlock(byte[] in, int inOffset, int inLength, byte[] out, int outOffset) throws Exception;

    public boolean canTransformMultipleBlocks() {
        return canTransformMultipleBlocks;
    }

    public boolean canReuseTransform() {
        return canReuseTransform;
    }

    public int getInputBlockSize() {
        return inputBlockSize;
    }

    public int getOutputBlockSize() {
        return outputBlockSize;
    }

    public int transformBlock(byte[] inputBuffer, int offset, int len, byte[] outputBuffer, int outOffset) throws Exception {
        processBlock(inputBuffer, offset, len, outputBuffer, outOffset);
        return len;
    }

    public byte[] transformFinalBlock(byte[] inputBuffer, int offset, int len) throws Exception {
        boolean padded = state.padding == 1;
        if (!state.decrypt) {
            // Always adds between 1 and inputBlockSize bytes. With 16-byte blocks, 20 bytes get 12
            // more, and 32 bytes get a whole extra block of 16.
            int pad = padded ? inputBlockSize - len % inputBlockSize : 0;
            byte[] data = new byte[len + pad];
            System.arraycopy(inputBuffer, offset, data, 0, len);
            for (int i = len; i < data.length; i++)
                data[i] = (byte) pad;
            // Works in place on the padded copy, so the caller's input buffer is left as it was.
            processBlock(data, 0, data.length, data, 0);
            return data;
        }
        byte[] data = new byte[len];
        processBlock(inputBuffer, offset, len, data, 0);
        // Empty input gives an empty result rather than a padding error.
        if (!padded || len == 0)
            return data;
        // The last decrypted byte says how many bytes to drop. It must be from 1 to
        // inputBlockSize.
        int pad = data[len - 1] & 0xFF;
        if (pad < 1 || pad > inputBlockSize)
            throw new CipherException("Padding is invalid.");
        return java.util.Arrays.copyOf(data, len - pad);
    }
}
