package teltetix;

import java.util.EventObject;

/**
 * Carries the fields of one EvalEntity event; Xmlp.fireEvalEntity fills them in.
 */
public class XmlpEvalEntityEvent extends EventObject {

  /**
   * Both stay null until Xmlp.fireEvalEntity fills them in.
   */
  public String entity = null;
  public String value = null;

  public XmlpEvalEntityEvent(Object source) {
    super(source);
  }
}
