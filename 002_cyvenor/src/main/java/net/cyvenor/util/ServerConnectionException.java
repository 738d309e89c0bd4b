/*
 * Checked exception that HttpRequest throws when a reply status is neither 200 nor 201, with a
 * message such as "Response=404".
 */
package net.cyvenor.util;

/**
 * 接続失敗
 */
public class ServerConnectionException extends Exception {

	static final long	serialVersionUID	= 1L;

	/**
	 * コンストラクタ
	 *
	 */
	public ServerConnectionException() {
	}

	/**
	 * コンストラクタ
	 *
	 * @param message
	 */
	public ServerConnectionException(String message) {
		super(message);
	}



}
