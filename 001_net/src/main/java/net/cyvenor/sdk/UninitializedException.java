/*
 * A checked exception that callers must declare or catch; its constructors only forward a message
 * and/or cause to Exception.
 */
package net.cyvenor.sdk;

/**
 * SDK初期化前に、SDKの機能を呼び出そうとした際に出ます。<br>
*/
public class UninitializedException extends java.lang.Exception {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

    /**
     * Default constructor.
     */
	public UninitializedException() {
	}

    /**
     * Constructor.
     * @param msg エラーメッセージ
     */
	public UninitializedException(String msg) {
		super(msg);
	}

    /**
     * Constructor.
     * @param e エラー
     */
	public UninitializedException(Throwable e) {
		// Exception(Throwable) also uses the cause's toString() as the message when the cause is
		// non-null.
		super(e);
	}

    /**
     * Constructor.
     * @param msg エラーメッセージ
     * @param e エラー
     */
	public UninitializedException(String msg, Throwable e) {
		super(msg, e);
	}

}
