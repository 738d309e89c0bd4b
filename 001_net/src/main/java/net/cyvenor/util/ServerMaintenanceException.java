/*
 * A checked exception with a message; ApiClient rethrows it unchanged from its background request
 * task.
 */
package net.cyvenor.util;

/**
 * Thrown by HttpHelper when the server answers with status 201.
 */
public class ServerMaintenanceException extends Exception
{
    static final long serialVersionUID = 1L;

    public ServerMaintenanceException (String detailMessage) {
        super (detailMessage);
    }

}
