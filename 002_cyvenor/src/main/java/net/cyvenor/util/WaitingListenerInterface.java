package net.cyvenor.util;

/**
 * Waitingダイアログを表示するActivityが実装するインタフェース
 */
public interface WaitingListenerInterface {

	/**
	 * キャンセル可能なWaitingダイアログで戻るキーが押された時に呼ばれます。
	 */
	public void manageWaitingCancelation();

}
