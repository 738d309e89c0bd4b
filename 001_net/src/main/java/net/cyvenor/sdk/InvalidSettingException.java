/*
 * Checked exception with no state of its own that carries a detail message, a cause or both; each
 * constructor only passes its arguments to the matching Exception constructor.
 */
package net.cyvenor.sdk;

public class InvalidSettingException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidSettingException() {
		super();
	}
	

	public InvalidSettingException(String detailMessage) {
		super(detailMessage);
	}
	

	public InvalidSettingException(Throwable throwable) {
		super(throwable);
	}
	

	public InvalidSettingException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
