/*
 * Checked exception offering the four standard Throwable constructor forms, so callers can attach
 * a message, a cause, or both.
 */
package net.cyvenor.sdk;

public class UninitializedException extends Exception {
	private static final long serialVersionUID = 1L;

	public UninitializedException() {
		super();
	}

	public UninitializedException(String message) {
		super(message);
	}

	public UninitializedException(Throwable throwable) {
		super(throwable);
	}

	public UninitializedException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
