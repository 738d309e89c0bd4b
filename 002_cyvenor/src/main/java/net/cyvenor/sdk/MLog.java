/*
 * Writes Android log lines under a common tag. Every d and e overload funnels into its
 * three-argument form, which builds the tag as "CyvenorSDK" plus innerTag. The message is
 * otherTag, a space and msg, prefixed with "[TEST MODE] " while Const reports test mode. For
 * example, d("x") logs tag "CyvenorSDK" with message " x": the leading space comes from the empty
 * otherTag.
 */
package net.cyvenor.sdk;

import android.util.Log;

/**
 * Mobile Log<br>
 * ログを出力するためのクラスです。<br>
 * アプリ開発側でログを出力することも出来ます。<br>
 * Android LogCatに出力される為、どこで出力したか確認がしやすくなります。<br>
 */
public class MLog {

    private static final String TAG_DEBUG = "CyvenorSDK";

    private static final String TAG_TEST_MODE = "[TEST MODE]";
    /**
     * debugログレベルで出力します。（LogCat D）
     * @param msg ログ出力文字列
     */
    public static void d(final String msg) {

        d("", "", msg);
    }
    /**
     * debugログレベルで出力します。（LogCat D）
     * @param otherTag メッセージの先頭につける文字列
     * @param msg ログ出力文字列
     */
    public static void d(final String otherTag, final String msg) {

        d("", otherTag, msg);
    }
    /**
     * debugログレベルで出力します。（LogCat D）
     * @param innerTag TAGにつける文字列
     * @param otherTag メッセージの先頭につける文字列
     * @param msg ログ出力文字列
     */
    public static void d(final String innerTag, final String otherTag, final String msg) {

        Log.d(makeTag(innerTag), makeMessge(otherTag, msg));
    }
    /**
     * errorログレベルで出力します。（LogCat E）
     * @param msg ログ出力文字列
     */
    public static void e(final String msg) {

        e("", "", msg);
    }
    /**
     * errorログレベルで出力します。（LogCat E）
     * @param otherTag メッセージの先頭につける文字列
     * @param msg ログ出力文字列
     */
    public static void e(final String otherTag, final String msg) {

        e("", otherTag, msg);
    }
    /**
     * errorログレベルで出力します。（LogCat E）
     * @param innerTag TAGにつける文字列
     * @param otherTag メッセージの先頭につける文字列
     * @param msg ログ出力文字列
     */
    public static void e(final String innerTag, final String otherTag, final String msg) {

        Log.e(makeTag(innerTag), makeMessge(otherTag, msg));
    }

    /**
     * ログのメッセージを作成します。<br>
     * テストモードの時は「[TEST MODE]」を加えます。
     * @param innerTag メッセージの先頭につける文字列
     * @param otherTag ログ出力文字列
     * @return マージした文字列
     */
    protected static String makeMessge(final String innerTag, final String otherTag) {
        // The first parameter receives otherTag and the second the message text. The space is
        // always appended, even when the first part is empty.
        final StringBuffer buf = new StringBuffer();
        if(Const.isInTestMode()) {//テストモード
           buf.append(TAG_TEST_MODE).append(" ");
        }
        buf.append(innerTag).append(" ");
        buf.append(otherTag);
        return buf.toString();
    }
    /**
     * インナークラス名を含むTAGを作成します。<br>
     * @param tag インナークラス名
     * @return マージした文字列
     */
    protected static String makeTag(final String tag) {
        // With an empty tag this yields exactly "CyvenorSDK", which is the case for every one- and
        // two-argument call.
        final StringBuffer rTag = new StringBuffer(TAG_DEBUG).append(tag);
        return rTag.toString();
    }
}
