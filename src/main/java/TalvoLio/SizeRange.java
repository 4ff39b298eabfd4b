package TalvoLio;

/**
 * Legal sizes in bits, from min to max in steps of step.
 */
public class SizeRange {
  public int min;
  public int max;
  public int step;

  public SizeRange(int min, int max, int step) {
    this.min = min;
    this.max = max;
    this.step = step;
  }
}
