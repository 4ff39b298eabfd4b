package TalvoLio;

/**
 * State shared by the block transforms: mode (0 ECB, 1 CBC), padding (0 none, 1 PKCS#5),
 * the running IV, and the direction.
 */
public class StateBase {
  public int mode;
  public int padding;
  public byte[] iv;
  public boolean decrypt;
}
