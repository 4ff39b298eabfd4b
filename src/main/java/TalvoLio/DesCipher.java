/*
 * Wraps the DES engine as a reusable block transform with fixed 8-byte input and output blocks.
 * processBlock passes its ranges and the key state to DesEngine.
 */
package TalvoLio;

public class DesCipher extends DesBase {

    private DesKeyState key;

    public DesCipher(DesKeyState key) {
        super(key);
        super.canReuseTransform = true;
        canTransformMultipleBlocks = true;
        inputBlockSize = 8;
        outputBlockSize = 8;
        this.key = key;
    }

    public void processBlock(byte[] in, int inOffset, int inLength, byte[] out, int outOffset) throws Exception {
        DesEngine.process(in, inOffset, inLength, out, outOffset, key);
    }

}
