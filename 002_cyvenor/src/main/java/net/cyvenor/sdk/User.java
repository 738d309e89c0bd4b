/*
 * Keeps reward points and a log of failed install confirmations in Android SharedPreferences, one
 * preferences file per name suffix. Instances are cached in a static map keyed by that suffix, so
 * each suffix has exactly one User and one lock. All instances share one static Context, which
 * must be set through either getInstance before any preference access. The SDK delivers results
 * through the Receiver methods: retrieve adds points, and finalizeOnError appends a tab-separated
 * record that getErrorTextLineList later turns into readable lines for getErrorsText and
 * showErrors.
 */
package net.cyvenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * User キャッシュ制御用クラス.<br>
 *
 */
public class User implements Receiver {
	/**
	 * Both getInstance methods pass their own suffix through the String constructor, so this
	 * default applies only to the no-argument constructor.
	 */
	private String preferencesName = "_default";
	
	protected static String PREF_NAME_USER_POINTS = "cyvenor_sds_user_points";
	protected static String PREF_NAME_ITEM_AMOUNT = "amount";
	
	/**
	 * Shared by every cached instance, so the last Context passed to getInstance(Context, String)
	 * applies to all of them.
	 */
	private static Context context = null;
	/**
	 * All error records live under this one key as a newline-separated string whose lines hold
	 * tab-separated appId, appName, status and error code.
	 */
	private static final String PREF_ITEM_NAME_ERROR_CODE_ARRAY = "cyvenor_result_errors";
	private static final int SAVING_ERROR_MAX = 30;
	
	// ユーザキャッシュマップ
	private static HashMap<String, User> userMap = new HashMap<String, User>();

	private User() {
		super();
	}
	
	private User(String spName) {
		super();
		preferencesName = spName;
	}
	
	/**
	 * @throws UninitializedException
	 */
	public final static User getInstance() throws UninitializedException {
		// Falls back to the active activity's application only while no context has been set.
		if (null == context) {
			if (null == CyvenorFactory.activeActivity) {
				throw new UninitializedException(
						"User.getInstance() must be called after CyvenorFactory.initialize()!");
			}
			context = CyvenorFactory.activeActivity.getApplicationContext();
		}
		// The no-argument form always uses the empty suffix, so it returns the same instance as
		// getInstance(context, "").
		if (false == userMap.containsKey("")) {
			User user = new User("");
			userMap.put("", user);
		}

		return userMap.get("");
	}

	/**
	 * コンテキストを設定しインスタンスを取得する
	 */
	public final static User getInstance(Context context, String sharedPreferencesName) {
		// Overwrites the shared context even when an instance for this name is already cached.
		User.context = context;
		if (false == userMap.containsKey(sharedPreferencesName)) {
			User user = new User(sharedPreferencesName);
			userMap.put(sharedPreferencesName, user);
		}

		return userMap.get(sharedPreferencesName);
	}

	/**
	 * インストール報酬を保存します
	 */
	@Override
	public boolean retrieve(int amount, TapHistory tapHistory) {
		// 他のマルチスレッドでの処理が終わるのを待つ
		synchronized (this) {
			// The read-modify-write happens under this instance's lock, so concurrent retrieve and
			// usePoints calls on the same User run one at a time; a missing balance counts as 0.
			SharedPreferences pref = context.getSharedPreferences(
					getSharedPreferencesName(), Context.MODE_PRIVATE);
			int amountPoints = pref.getInt(PREF_NAME_ITEM_AMOUNT, 0);
			amountPoints += amount;
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(PREF_NAME_ITEM_AMOUNT, amountPoints);
			editor.commit();
		}

		// Always reports success to the Receiver caller.
		return true;
	}
	
	@Override
	public boolean finalizeOnError(TapHistory tapHistory) {
		// インストールコンファーム失敗の情報を保存する
		addError(tapHistory);
		return true;
	}
	
	/**
	 * 報酬ポイントを取得する.
	 * 
	 * @return 報酬ポイント
	 */
	public int getPoints() {
		// 他のマルチスレッドでの処理が終わるのを待つ
		synchronized (this) {
			SharedPreferences pref = context.getSharedPreferences(
					getSharedPreferencesName(), Context.MODE_PRIVATE);
			return pref.getInt(PREF_NAME_ITEM_AMOUNT, 0);
		}
	}
	
	/**
	 * 報酬ポイントを使う.
	 * 
	 * @param points ポイント
	 * @return 残ポイント数
	 */
	public int usePoints(int points) {
		// 他のマルチスレッドでの処理が終わるのを待つ
		synchronized (this) {
			SharedPreferences pref = context.getSharedPreferences(
					getSharedPreferencesName(), Context.MODE_PRIVATE);
			int amountPoints = pref.getInt(PREF_NAME_ITEM_AMOUNT, 0);
			// No lower bound is applied: a balance of 5 minus 8 stores and returns -3.
			amountPoints -= points;
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(PREF_NAME_ITEM_AMOUNT, amountPoints);
			editor.commit();
			return amountPoints;
		}
	}

	/**
	 * インストール報酬でエラーになった情報を表示します
	 */
	public void showErrors() {
		String errorsString = getErrorsText();
		// With no saved errors the text is empty and the toast still shows.
		Toast toast = Toast.makeText(context, errorsString, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * 保存されているインストールコンファームエラーコードを取得する
	 * 
	 */
	public String getErrorsText() {
		List<String> errorMessageList = getErrorTextLineList();
		StringBuffer buf = new StringBuffer();
		for (String errorMessage : errorMessageList) {
			buf.append(errorMessage).append("\n");
		}
		return buf.toString();
	}

	/**
	 * 保存されているインストールコンファームエラーコードを取得する
	 *
	 */
	public List<String> getErrorTextLineList() {
		List<String> savedErrors = loadErrors();
		List<String> messageList = new ArrayList<String>();
		for (String line : savedErrors) {
			StringBuffer buf = new StringBuffer();
			// Missing trailing fields keep their defaults; a missing status becomes 201 and then
			// takes the generic branch unless it equals one of the two TapHistory constants.
			String[] elms = line.split("\t");
			String appId      = "";
			String appName    = "";
			String status = "201";
			String lastCode   = "";
			if (elms.length >= 1) appId = elms[0];
			if (elms.length >= 2) appName = elms[1];
			if (elms.length >= 3) status = elms[2];
			if (elms.length >= 4) lastCode = elms[3];
			try {
				// A non-integer status throws here and the empty catch drops that record. Example:
				// fields a1, Game, 5, E9, with 5 matching neither constant, give "a1:Game: error
				// 5:E9".
				int intStatus = Integer.parseInt (status);
				buf.append(appId).append(":").append(appName).append(":");
				if (TapHistory.STATUS_ERROR_INSTALLED_BY_ANOTHER_APP == intStatus) {
					buf.append(" installed by another media!");
				} else if (TapHistory.STATUS_ERROR_INSTALLED_DUPLICATED == intStatus) {
					buf.append(" already installed!");
				} else {
					buf.append(" error ").append(status).append(":").append(lastCode);
				}
				messageList.add(buf.toString());
			} catch (NumberFormatException e) {
			}
		}
		return messageList;
	}

	/**
	 * インストールコンファームの一括同期処理を呼び出す
	 */
	public int confirmOfferResultAll() {
		// 他のマルチスレッドでの処理が終わるのを待つ
		synchronized (this) {
			// The report runs while this instance's lock is held, so point reads and updates on
			// this User wait until it ends; any exception returns -1, success returns 0.
			try {
				CyvenorFactory.runInstallReport();
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			return 0;
		}
	}

	/**
	 * インストールコンファームエラーコードを保存する
	 *
	 */
	private synchronized void addError(TapHistory tapHistory) {
		StringBuffer buf = new StringBuffer();
		// Nulls become empty strings and each field is trimmed, so leading or trailing tabs and
		// newlines cannot add fields or lines to the record.
		String appName    = tapHistory.getAppName() == null ? "" : tapHistory.getAppName().trim();
		String appId      = tapHistory.getAppId() == null ? "" : tapHistory.getAppId().trim();
		String status = String.valueOf(tapHistory.getStatus());
		String lastCode   = tapHistory.getErrorCode() == null ? "" : tapHistory.getErrorCode().trim();
		buf.append(appId).append("\t")
				.append(appName).append("\t")
				.append(status).append("\t")
				.append(lastCode).append("\n");
		// The new entry goes first, so the list is newest-first. loadErrors returns at most 30
		// lines, so at most 31 are stored. The oldest falls off on the next load.
		List<String> savedErrors = loadErrors();
		for(String line: savedErrors) {
			buf.append(line).append("\n");
		}
		SharedPreferences pref =
				context.getSharedPreferences(
						this.getSharedPreferencesName(),
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_ITEM_NAME_ERROR_CODE_ARRAY, buf.toString());
		editor.commit();
	}

	/**
	 * 保存されているインストールコンファームエラーコードを取得する
	 * 
	 */
	private List<String> loadErrors() {
		// 他のマルチスレッドでの処理が終わるのを待つ
		synchronized (this) {
			List<String> retList = new ArrayList<String> ();
			SharedPreferences pref =
					context.getSharedPreferences(getSharedPreferencesName(),
							Context.MODE_PRIVATE);
			String errorsLine = pref.getString(PREF_ITEM_NAME_ERROR_CODE_ARRAY, "");
			// An empty stored value splits into one blank element, which the trim check skips,
			// giving an empty list.
			String[] errorStrArray = errorsLine.split("\n");
			int errorCount = 0;
			for(String line: errorStrArray) {
				if (SAVING_ERROR_MAX <= errorCount) {
					break;
				}
				if (line.trim().length() > 0) {
					errorCount++;
					retList.add(line);
				}
			}
			return retList;
		}
	}
	
	private String getSharedPreferencesName() {
		// For example, the suffix "_abc" gives the file "cyvenor_sds_user_points_abc".
		return new StringBuffer(PREF_NAME_USER_POINTS).append(preferencesName).toString();
	}
}
