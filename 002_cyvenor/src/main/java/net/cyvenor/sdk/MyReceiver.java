/*
 * Keeps a point balance and a short log of failed taps in Android SharedPreferences, with one
 * MyReceiver per preferences name held in a static map. retrieve and usePoints read the stored
 * amount, change it and write it back. finalizeOnError puts a new tab-separated error line in
 * front of the saved ones, and getErrorTextLineList and getErrorsText later parse those lines into
 * readable messages. Every method reads through the single static context, so one of the
 * getInstance overloads must run before any other call.
 */
package net.cyvenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MyReceiver implements Receiver {
	
	private String preferencesName = "_default";
	
	protected static String PREF_NAME_USER_POINTS = "cyvenor_sds_user_points";
	protected static String PREF_NAME_ITEM_AMOUNT = "amount"; 
	
	/**
	 * Shared by every instance. The two-argument getInstance overwrites it on each call, and the
	 * no-argument form sets it only while it is still null.
	 */
	private static Context context = null;
	private static final String PREF_ITEM_NAME_ERROR_CODE_ARRAY = "cyvenor_result_errors";
	/**
	 * Limits how many lines loadErrors returns. addError writes the new line before the older
	 * ones, so once the limit is reached the oldest line drops off.
	 */
	private static final int SAVING_ERROR_MAX = 30;
	
	/**
	 * Holds one instance per preferences name, so the per-instance lock in the read-modify-write
	 * methods covers every writer of that name's file within this class.
	 */
	private static HashMap<String, MyReceiver> userMap = new HashMap<String, MyReceiver>();
	
	private MyReceiver() {}
	
	private MyReceiver(String preferencesName) {
		this.preferencesName = preferencesName;
	}

	public static final MyReceiver getInstance() throws UninitializedException {
		if (null == context) {
			// No context was given and there is no active activity to take an application context
			// from, so the caller gets UninitializedException.
			if (null == CyvenorFactory.activeActivity) {
				throw new UninitializedException("MyReceiver.getInstance() must be called after CyvenorFactory.initialize()!");
			}
			context = CyvenorFactory.activeActivity.getApplicationContext();
		}
		if (!userMap.containsKey("")) {
			MyReceiver user = new MyReceiver("");
			userMap.put("", user);
		}
		return userMap.get("");
		
	}

	public static final MyReceiver getInstance(Context context, String sharedPreferencesName) {
		MyReceiver.context = context;
		if (!userMap.containsKey(sharedPreferencesName)) {
			MyReceiver user = new MyReceiver(sharedPreferencesName);
			userMap.put(sharedPreferencesName, user);
		}
		return userMap.get(sharedPreferencesName);
	}

	/**
	 * Adds the given amount to the stored points. amount can be negative too.
	 */
	@Override
	public boolean retrieve(int amount, TapHistory tapHistory) {
		// The lock makes the read, add and commit one step, so two calls on the same instance
		// cannot lose an update. For example, with 10 stored, retrieve(5) then retrieve(-3) leaves
		// 12. tapHistory is not used, and the result is always true.
		synchronized (this){
			SharedPreferences pref = context.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
			int amountPoints = pref.getInt(PREF_NAME_ITEM_AMOUNT, 0);
			amountPoints += amount;
			Editor editor = pref.edit();
			editor.putInt(PREF_NAME_ITEM_AMOUNT, amountPoints);
			// commit writes synchronously, so the new total is saved before the lock is released.
			editor.commit();
		}
		return true;
	}

	/**
	 * Stores the failed tap history as an error line.
	 */
	@Override
	public boolean finalizeOnError(TapHistory tapHistory) {
		addError(tapHistory);
		return true;
	}
	
	/**
	 * Returns the stored points.
	 */
	public int getPoints() {
		synchronized (this){
			SharedPreferences pref = context.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
			return pref.getInt(PREF_NAME_ITEM_AMOUNT, 0);
		}
	}
	
	/**
	 * Subtracts the given points and returns the remaining points.
	 */
	public int usePoints(int points) {
		synchronized (this){
			SharedPreferences pref = context.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
			int amountPoints = pref.getInt(PREF_NAME_ITEM_AMOUNT, 0);
			// There is no lower bound: with 5 stored, usePoints(8) stores and returns -3.
			amountPoints -= points;
			Editor editor = pref.edit();
			editor.putInt(PREF_NAME_ITEM_AMOUNT, amountPoints);
			editor.commit();
			return amountPoints;
		}
	}

	public void showErrors() {
		String errorsString = this.getErrorsText();
		Toast toast = Toast.makeText(context, errorsString, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	public String getErrorsText() {
		List<String> errorMessageList = this.getErrorTextLineList();
		StringBuffer buf = new StringBuffer();
		for (Iterator<String> iterator = errorMessageList.iterator(); iterator.hasNext();) {
			buf.append(iterator.next()).append("\n");
		}
		return buf.toString();
	}
	
	public List<String> getErrorTextLineList() {
		List<String> savedErrors = this.loadErrors();
		List<String> messageList = new ArrayList<String>();
		for (Iterator<String> iterator = savedErrors.iterator(); iterator
				.hasNext();) {
			StringBuffer buf = new StringBuffer();

			String line = iterator.next();
			String[] elms = line.split("\t");

			String appId = elms.length >= 1 ? elms[0] : "";
			String appName = elms.length >= 2 ? elms[1] : "";
			// A missing status falls back to 201. split drops trailing empty fields, so a line
			// saved with an empty error code comes back with three fields and lastCode stays
			// empty.
			String status = elms.length >= 3 ? elms[2] : "201";
			String lastCode = elms.length >= 4 ? elms[3] : "";

			try {
				int intStatus = Integer.parseInt(status);

				buf.append(appId).append(":")
					.append(appName).append(":");
				
				if (TapHistory.STATUS_ERROR_INSTALLED_BY_ANOTHER_APP == intStatus) {
					buf.append(" installed by another media!");
				} else if (TapHistory.STATUS_ERROR_INSTALLED_DUPLICATED == intStatus) {
					buf.append(" already installed!");
				} else {
					// For example, fields a1, Game, 7 and E9 give "a1:Game: error 7:E9", unless 7
					// equals one of the two TapHistory status constants checked above.
					buf.append(" error ").append(status).append(":").append(lastCode);
				}
				messageList.add(buf.toString());
			} catch (NumberFormatException e) { // このリストに入れないエラーの情報のため無視する。
			}

		}
		return messageList;
	}
	
	public int confirmOfferResultAll() {
		synchronized (this){
			try {
				// Returns 0 when runInstallReport returns normally and -1 when it throws. The
				// exception's stack trace is printed, and the exception is not rethrown.
				CyvenorFactory.runInstallReport();
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			return 0;
		}
	}
	
	private synchronized void addError(TapHistory tapHistory) {
		StringBuffer buf = new StringBuffer();

		// Nulls become empty strings and surrounding whitespace is trimmed before the four fields
		// are joined with tabs in the order that getErrorTextLineList reads back.
		String appName = (null == tapHistory.getAppName() ? "" : tapHistory.getAppName().trim());
		String appId = (null == tapHistory.getAppId() ? "" : tapHistory.getAppId().trim());
		String status = "" + tapHistory.getStatus();
		String lastCode = (null == tapHistory.getErrorCode() ? "" : tapHistory.getErrorCode().trim());

		buf
				.append(appId).append("\t")
				.append(appName).append("\t")
				.append(status).append("\t")
				.append(lastCode).append("\n");

		// The new line comes first, followed by the saved ones, so the log is newest first.
		// loadErrors returns at most 30 lines, so the stored string holds up to 31 and the next
		// read drops the oldest.
		List<String> savedErrors = this.loadErrors();
		
		for (Iterator<String> iterator = savedErrors.iterator(); iterator.hasNext();) {
			String line = iterator.next();
			buf.append(line).append("\n");			
		}
		
		SharedPreferences pref = context.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(PREF_ITEM_NAME_ERROR_CODE_ARRAY, buf.toString());
		editor.commit();
	}
	
	private List<String> loadErrors() {
		synchronized (this){
			List<String> retList = new ArrayList<String>();
			SharedPreferences pref = context.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
			String errorsLine = pref.getString(PREF_ITEM_NAME_ERROR_CODE_ARRAY, "");
			String[] errorStrArray = errorsLine.split("\n");
			int errorCount = 0;
			for (String line : errorStrArray) {
				// Blank lines are skipped and not counted, so an unset preference gives an empty
				// list.
				if (SAVING_ERROR_MAX <= errorCount) {
					break;
				}
				if (0 < line.trim().length()) {
					errorCount++;
					retList.add(line);
				}
			}
			return retList;
		}
	}
	
	private String getSharedPreferencesName() {
		// For example, the name "Default" gives the preferences file
		// cyvenor_sds_user_pointsDefault.
		return new StringBuffer(PREF_NAME_USER_POINTS).append(preferencesName).toString();
	}
}
