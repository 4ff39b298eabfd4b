package TalvoLio;

/**
 * Root of the engines. designMode brackets the defaults a component applies at construction;
 * designTime tells whether the engine runs inside a design tool.
 */
public class EngineBase {

  /**
   * Both flags start false, so plain construction means runtime use.
   */
  public boolean designMode = false;

  public boolean designTime = false;

  public void setDesignTime(boolean designTime) {
    this.designTime = designTime;
  }
}
