package TalvoLio;

/**
 * Block transform over a DES key state; the block and padding handling is AesBase's.
 */
public abstract class DesBase extends AesBase {

    /**
     * The DES key state is handed to AesBase unchanged.
     */
    public DesBase(DesKeyState key) {
        super(key);
    }
}
