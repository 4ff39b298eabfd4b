package TalvoLio;

/**
 * Runtime licence operations of the components. No licence can be verified here (the licence
 * data is not decoded), so the check always refuses and the look-up never finds a licence.
 */
public class Field {

  /** Error code of a refused licence check. */
  public static final int ERR_NO_LICENSE = 1;

  /**
   * Checks the runtime licence of the component with the given id. Always refuses.
   */
  public static void checkLicense(int componentId, Class component, String runtimeLicense) throws XmlException {
    // A null component gives a generic name in the message.
    throw new XmlException(ERR_NO_LICENSE, "No valid runtime license found for " + (component == null ? "the component" : component.getName()) + ".");
  }

  /**
   * Looks up an installed runtime licence for the component. None is found: returns null.
   */
  public static String lookupLicense(int componentId, Class component, int[] status) {
    // status is left as passed.
    return null;
  }
}
