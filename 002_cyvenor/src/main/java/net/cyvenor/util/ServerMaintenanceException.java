/*
 * Checked exception that HttpRequest throws when a request gets status 201, which it treats as the
 * server being under maintenance.
 */
package net.cyvenor.util;

/**
 * サーバメンテナンス中
 */
public class ServerMaintenanceException extends Exception {

	static final long	serialVersionUID	= 1L;

	/**
	 * コンストラクタ
	 *
	 */
	public ServerMaintenanceException() {
	}

	/**
	 * コンストラクタ
	 *
	 * @param message
	 */
	public ServerMaintenanceException(String message) {
		super(message);
	}

}
