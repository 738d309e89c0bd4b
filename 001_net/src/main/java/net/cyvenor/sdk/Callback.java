package net.cyvenor.sdk;

/**
 * SDKの処理完了時に実行されるメソッドを提供します。
 */
public interface Callback {

	/**
	 * 処理が完了した場合実行されます。
	 */
	void execute();
}
