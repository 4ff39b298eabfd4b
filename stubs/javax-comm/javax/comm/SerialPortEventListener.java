/*
 * Replacement for the javax.comm serial port API (see CommPortIdentifier): receives a port's events.
 */
package javax.comm;

public interface SerialPortEventListener extends java.util.EventListener
{
    void serialEvent(SerialPortEvent ev);
}
