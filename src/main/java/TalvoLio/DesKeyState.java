package TalvoLio;

/**
 * Key state of a DES or triple-DES transform, one key schedule per DES pass.
 */
public class DesKeyState extends StateBase {
  public int[] key1 = new int[32];
  public int[] key2 = new int[32];
  /**
   * Stays null until set; single DES points it at key1.
   */
  public int[] key3;
}
