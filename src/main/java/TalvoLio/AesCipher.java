/*
 * Wraps the AES engine as a reusable block transform with 16-byte input and output blocks.
 * processBlock passes its byte ranges and the shared state to AesEngine.
 */
package TalvoLio;

public class AesCipher extends AesBase {

    private CompressionState context;

    public AesCipher(CompressionState context) {
        super(context);
        super.canReuseTransform = true;
        canTransformMultipleBlocks = true;
        inputBlockSize = 16;
        outputBlockSize = 16;
        this.context = context;
    }

    public void processBlock(byte[] in, int inOffset, int inLength, byte[] out, int outOffset) throws Exception {
        AesEngine.process(in, inOffset, inLength, out, outOffset, context);
    }

}
