/*
 * Checked exception for requests that are not valid or for settings that were never supplied. All
 * four constructors forward unchanged to the matching Exception constructor, so the message and
 * cause behave exactly as in Exception.
 */
package net.cyvenor.sdk;

/**
 * 不正なリクエストまたは情報不足に起因するExceptionの汎用クラス。
 * <p>
 * 初期化されていないインスタンスやセットされていない情報を参照しようとしたときに発生する。
 *
 */
public class InvalidSettingException extends Exception {
    /**
     * シリアル
     */
    private static final long serialVersionUID = 1L;
    /**
     * Constructor
     */
    public InvalidSettingException() {
        super();
    }
    /**
     * Constructor
     * @param detailMessage
     */
    public InvalidSettingException(String detailMessage) {
        super(detailMessage);
    }
    /**
     * Constructor
     * @param throwable
     */
    public InvalidSettingException(Throwable throwable) {
        super(throwable);
    }
    /**
     * Constructor
     * @param detailMessage
     * @param throwable
     */
    public InvalidSettingException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
