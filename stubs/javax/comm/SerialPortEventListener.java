/*
 * STAND-IN for the javax.comm serial API (see CommPortIdentifier): the port's event listener.
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
    void serialEvent(SerialPortEvent event);
}
