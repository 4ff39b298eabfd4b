/*
 * Holds a level value and two 64-entry int tables named hashHead and hashPrev.
 */
package TalvoLio;

public class CompressionState extends StateBase {

    public int level = 10;
    public int[] hashHead = new int[64];
    public int[] hashPrev = new int[64];

}
