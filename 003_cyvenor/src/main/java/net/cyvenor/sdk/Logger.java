/*
 * Writes Android log lines under the tag "CyvenorSDK" with an optional common ID added, and the
 * message is preceded by a per-screen ID and, in test mode, "[TEST MODE]". The debug and error
 * overloads fill missing IDs with empty strings and write only when the environment mode is not
 * production. logErrorIfNotSilent ignores the environment mode and is controlled only by the
 * silent flag that setSilent changes. Outside test mode, logDebug("x") gives tag "CyvenorSDK" and
 * message " x", because an empty logId still gets its trailing space.
 */
package net.cyvenor.sdk;

import android.util.Log;

/**
 * ログ出力クラスです.
 *
 */
public final class Logger
{
    /**
     * LogCatで表示されるTAG名
     *
     */
    private static final String LOG_TAG = "CyvenorSDK";

    /** テストモード時の通常ログメッセージ頭 */
    private static final String TEST_MODE_PREFIX = "[TEST MODE]";

    /** ログ出力を無効にするフラグ */
    private static boolean silent = false;

    /**
     * ログ出力を抑える
     *
     * @param silent
     */
    protected static void setSilent(boolean silent)
    {
        // A static flag shared by every caller in the process, and only logErrorIfNotSilent reads
        // it.
        Logger.silent = silent;
    }

    /**
     * デバッグログ表示.(共通IDのみ)<br />
     *
     * @param message ログ用メッセージ
     */
    public static void logDebug(String message)
    {
        logDebug("", "", message);
    }

    /**
     * デバッグログ表示.(個別IDのみ)<br />
     * 各画面などの個別IDを指定してください.<br />
     * テスト実行モード時は、[TEST MODE]が接頭辞につきます.
     *
     * @param logId 各画面などの個別ID
     * @param message ログ用メッセージ
     */
    public static void logDebug(String logId, String message)
    {
        logDebug("", logId, message);
    }

    /**
     * デバッグログ表示.(共通IDと個別ID)<br />
     * 各画面などの個別IDを指定してください.<br />
     * テスト実行モード時は、[TEST MODE]が接頭辞につきます.
     *
     * @param commonLogId 共通ID
     * @param logId 各画面などの個別ID
     * @param message ログ用メッセージ
     */
    public static void logDebug(String commonLogId, String logId, String message)
    {
        // In production, debug output is dropped whatever the silent flag holds.
        if (Const.getEnvMode() != Const.ENV_MODE_PRODUCTION)
        {
            Log.d(buildTag(commonLogId), buildMessage(logId, message));
        }
    }

    /**
     * エラーログ表示.(共通IDのみ)<br />
     *
     * @param message ログ用メッセージ
     */
    public static void logError(String message)
    {
        logError("", "", message);
    }

    /**
     * エラーログ表示.(個別IDのみ)<br />
     * 各画面などの個別IDを指定してください.<br />
     *
     * @param logId 各画面などの個別ID
     * @param message ログ用メッセージ
     */
    public static void logError(String logId, String message)
    {
        logError("", logId, message);
    }

    /**
     * エラーログ表示.(共通IDと個別ID)<br />
     * 各画面などの個別IDを指定してください.<br />
     *
     * @param commonLogId 共通ID
     * @param logId 各画面などの個別ID
     * @param message ログ用メッセージ
     */
    public static void logError(String commonLogId, String logId, String message)
    {
        // Same production gate as debug, so these errors are also hidden in production.
        if (Const.getEnvMode() != Const.ENV_MODE_PRODUCTION)
        {
            Log.e(buildTag(commonLogId), buildMessage(logId, message));
        }
    }
    /**
     * エラーログ表示.(個別IDのみ)<br />
     * 各画面などの個別IDを指定してください.<br />
     *
     * @param logId 各画面などの個別ID
     * @param message ログ用メッセージ
     */
    public static void logErrorIfNotSilent(String logId, String message)
    {
        logErrorIfNotSilent("", logId, message);
    }

    /**
     * エラーログ表示.(共通IDと個別ID)<br />
     * 各画面などの個別IDを指定してください.<br />
     *
     * @param commonLogId 共通ID
     * @param logId 各画面などの個別ID
     * @param message ログ用メッセージ
     */
    public static void logErrorIfNotSilent(String commonLogId, String logId, String message)
    {
        // Not gated by the environment mode, so these errors do appear in production unless
        // setSilent(true) was called.
        if (!silent)
        {
            Log.e(buildTag(commonLogId), buildMessage(logId, message));
        }
    }

    /**
     * LogCatのTAG用文字列を作成します.
     *
     * @param commonLogId 共通ID
     * @return LogCat用文字列
     */
    protected static String buildTag(String commonLogId)
    {
        // The common ID is appended with no separator; "Net" gives the tag "CyvenorSDKNet".
        return new StringBuffer(LOG_TAG).append(commonLogId).toString();
    }

    /**
     * ログ用メッセージ文字列を作成します.
     *
     * @param logId ログID
     * @param message ログ用メッセージ
     * @return メッセージ文字列
     */
    protected static String buildMessage(String logId, String message)
    {
        StringBuffer sb = new StringBuffer();
        // The prefix depends on Const.isTestMode(), which is separate from the environment mode
        // that decides whether anything is logged.
        if (Const.isTestMode())
        {
            sb.append(TEST_MODE_PREFIX).append(" ");
        }

        // StringBuffer.append writes "null" for a null logId, and a space follows even an empty
        // one.
        sb.append(logId).append(" ");
        sb.append(message);

        return sb.toString();
    }
}
