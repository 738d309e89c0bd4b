/*
 * A checked exception that carries only a message, so every caller must catch or declare it.
 */
package net.cyvenor.util;

/**
 * Thrown when the device's identifiers can't be read, or when a device check finds a listed
 * process, executable, file or package.
 */
public class DeviceInfoException extends Exception
{
    static final long serialVersionUID = 1L;

    public DeviceInfoException (String detailMessage) {
        super (detailMessage);
    }

}
