/*
 * STAND-IN for the javax.comm serial API (see CommPortIdentifier): a setting the port refuses.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
    public UnsupportedCommOperationException(String message) {
        super(message);
    }
}
