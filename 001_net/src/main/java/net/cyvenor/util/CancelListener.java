package net.cyvenor.util;

/**
 * プログレス ダイアログ上でのキャンセル操作を通知するためのコールバック インターフェースです。
 */
public interface CancelListener {
    /**
     * キャンセル操作を通知します。
     */
    void onCancel();
}
