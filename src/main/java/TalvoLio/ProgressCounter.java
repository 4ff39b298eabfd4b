package TalvoLio;

/**
 * Progress of one transfer direction: total bytes expected, and the percent done.
 */
public class ProgressCounter {
  public long total = 0L;

  /** done as a percentage of total; 0 while total is 0. */
  public int progress(long done) {
    // Computed in long and truncated: 50 done of 200 gives 25.
    return total == 0 ? 0 : (int)(done * 100 / total);
  }
}
