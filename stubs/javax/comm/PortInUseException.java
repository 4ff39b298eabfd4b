/*
 * STAND-IN for the javax.comm serial API (see CommPortIdentifier): the port is owned already.
 */
package javax.comm;

public class PortInUseException extends Exception {
    public String currentOwner;

    public PortInUseException(String owner) {
        super("Port in use by " + owner);
        currentOwner = owner;
    }
}
