/*
 * Writes debug and error lines to the Android log only when Const.getEnv() is not the production
 * mode, so production builds emit nothing at all. Every overload funnels into the three-argument
 * form, which builds the log tag from LOG_TAG plus a sub-tag and builds the message from a class
 * tag, the text and, in test mode, a marker prefix.
 */
package net.cyvenor.sdk;

import android.util.Log;

/**
 * Logging util class.
 *
 */
final public class CyvenorLog {

	private static final String LOG_TAG = "CyvenorSDK";
	private static final String TEST_MODE_TAG = "[TEST MODE]";

	/**
	 * Logging a debug message.
	 * @param message message
	 */
	public static void logDebug(String message) {
		logDebug("", "", message);
	}

	/**
	 * Logging a debug message.
	 * @param tag class name
	 * @param message message
	 */
	public static void logDebug(String tag, String message) {
		logDebug("", tag, message);
	}
	
	public static void logDebug(String subTag, String tag, String message) {
		if (Const.getEnv() != Const.ENV_MODE_PRODUCTION) {
			Log.d(CyvenorLog.buildTag(subTag), CyvenorLog.buildMessage(tag, message));
		}
	}

	/**
	 * Logging an error message.
	 * @param message message
	 */
	public static void logError(String message) {
		logError("", "", message);
	}

	/**
	 * Logging an error message.
	 * @param tag class name
	 * @param message message
	 */
	public static void logError(String tag, String message) {
		logError("", tag, message);
	}
	
	public static void logError(String subTag, String tag, String message) {
		if (Const.getEnv() != Const.ENV_MODE_PRODUCTION) {
			Log.e(CyvenorLog.buildTag(subTag), CyvenorLog.buildMessage(tag, message));
		}
	}
	
	/**
	 * Create a log tag.
	 * @param tag tag
	 * @return Log tag
	 */
	protected static String buildTag(String tag) {
		// No separator is inserted, so a sub-tag "X" yields LOG_TAG immediately followed by "X";
		// the shorter overloads pass "" and get LOG_TAG unchanged.
		StringBuffer sbTag = new StringBuffer(CyvenorLog.LOG_TAG);
		sbTag.append(tag);
		return sbTag.toString();
	}

	/**
	 * Create a log message.
	 * @param tag tag
	 * @param message message
	 * @return Log message
	 */
	protected static String buildMessage(String tag, String message) {
		StringBuffer buffer = new StringBuffer();
		if (Const.isTestMode()) {
			buffer.append(TEST_MODE_TAG).append(" ");
		}
		// A space always follows the tag, so the one-argument overloads, which pass an empty tag,
		// produce messages that begin with a space.
		buffer.append(tag).append(" ");
		buffer.append(message);
		return buffer.toString();
	}

}
