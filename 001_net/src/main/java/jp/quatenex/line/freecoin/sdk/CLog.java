/*
 * Log calls are gated by two static switches that are off by default. i, e, w and d write only
 * when both showLog and showTestLog are set true, while ld and le need only showLog. Every entry
 * uses the same tag.
 */
package jp.quatenex.line.freecoin.sdk;

import android.util.Log;

public class CLog {

    private static boolean isDebug = false;
    private static boolean isTest = false;

    private static final String TAG = "LineFreeCoinSdk";

    public static void showLog(boolean mode) {
        isDebug = mode;
    }

    public static void showTestLog(boolean mode) {
        isTest = mode;
    }

    public static void i(String msg) {
        if(isDebug && isTest) Log.i(TAG, msg);
    }

    public static void e(String msg) {
        if(isDebug && isTest) Log.e(TAG, msg);
    }

    public static void w(String msg) {
        if(isDebug && isTest) Log.w(TAG, msg);
    }

    public static void d(String msg) {
        if(isDebug && isTest) Log.d(TAG, msg);
    }

    /**
     * These print with only the debug switch on, so the send results reach the log without test
     * mode.
     */
    public static void ld(String msg){
        if(isDebug) Log.d(TAG, msg);
    }

    public static void le(String msg){
        if(isDebug) Log.e(TAG, msg);
    }
}
