/*
 * Checked exception that MyReceiver.getInstance() throws when it has no context and no active
 * activity; the constructors forward to Exception.
 */
package net.cyvenor.sdk;

public class UninitializedException extends Exception {

	private static final long serialVersionUID = 1L;

    public UninitializedException() { super(); }
	public UninitializedException(String detailMessage) { super(detailMessage); }
	public UninitializedException(Throwable throwable) { super(throwable); }
    public UninitializedException(String detailMessage, Throwable throwable) { super(detailMessage, throwable); }
}
