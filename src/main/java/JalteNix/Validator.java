package JalteNix;

/**
 * Licence check of the component. The licence data is not decoded here, so no key can be verified
 * and the check refuses: the look-up finds no licence.
 */
public class Validator {

    /**
     * Always throws, whatever the key. The message names only the product number.
     */
    public static void validate(int product, String key) {
        throw new IllegalStateException("No valid license found for this product (" + product + ").");
    }
}
