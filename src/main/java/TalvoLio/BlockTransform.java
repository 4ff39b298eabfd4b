package TalvoLio;

/**
 *  BlockTransform is an internal interface for transforms that process data in blocks.
 */
public interface BlockTransform {
    public boolean canTransformMultipleBlocks();
    public boolean canReuseTransform();
    public int getInputBlockSize();
    public int getOutputBlockSize();
    /**
     * transformBlock writes to outputBuffer at outOffset and returns a count. transformFinalBlock
     * returns its output as a new array.
     */
    public int transformBlock(byte[] inputBuffer, int offset, int len, byte[] outputBuffer, int outOffset) throws Exception;
    public byte[] transformFinalBlock(byte[] inputBuffer, int offset, int len) throws Exception;
}
