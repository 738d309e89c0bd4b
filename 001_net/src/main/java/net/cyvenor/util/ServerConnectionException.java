/*
 * A checked exception with or without a message. ApiClient throws the message-less form when its
 * wait for a background request fails or is interrupted.
 */
package net.cyvenor.util;

/**
 * Thrown by HttpHelper for any response status other than 200 or 201, and by ApiClient,
 * ServerSettings and FeaturedAppFetcher when a request or its answer fails.
 */
public class ServerConnectionException extends Exception
{
    static final long serialVersionUID = 1L;

    public ServerConnectionException () {}

    public ServerConnectionException (String detailMessage) {
        super (detailMessage);
    }

}
