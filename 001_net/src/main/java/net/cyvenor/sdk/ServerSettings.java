/*
 * Holds the server-supplied configuration in static fields: URLs, numeric settings, message
 * strings, four check lists, a latest version and a token pair. It refreshes them lazily, because
 * every getter first calls fetchSettings, which contacts the server only when expireDate is unset
 * or already past. The response's expire field sets the next refresh time. On any failure the
 * built-in default response is parsed instead and the expiry is cleared, so the next getter call
 * tries the server again. Fetching runs under the class lock.
 */
package net.cyvenor.sdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.cyvenor.util.DeviceInfo;
import net.cyvenor.util.DeviceInfoException;
import net.cyvenor.util.ServerConnectionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバーから取得したコンフィグを保持するクラス
 */
public final class ServerSettings
{
	// サーバーへの接続タイムアウト/ミリ秒
	private static final int connectTimeout = 60000;
	// サーバーからのレスポンス取得タイムアウト/ミリ秒
	private static final int readTimeout = 60000;
	// サーバーからの再試行回数
	private static final int maxRetries = 10;

	/**
	 * Unlike the maps and lists, these two are overwritten only when a response carries them, so a
	 * failed fetch, whose default response has neither, leaves the last token pair in place.
	 */
	private static String token = null;
	private static String tokenSecret = null;

	// サーバーから受信した各種URLが入ります
	private static Map<String, String> urls = new HashMap<String, String>();

	// サーバーから受信した各種セッティングを保持しています
	private static Map<String, String> settings = new HashMap<String, String>();

	// サーバーから受信した各種メッセージを保持しています
	private static Map<String, String> strings = new HashMap<String, String>();

	// サーバーから受信した起動しているプロセス名のチェック用
	private static List<String> processes = new ArrayList<String>();

	// サーバーから受信した実行ファイル名のチェック用
	private static List<String> executables = new ArrayList<String>();

	// サーバーから受信した存在しているファイルのチェック用
	private static List<String> files = new ArrayList<String>();

	// サーバーから受信した利用するパッケージ名のチェック用
	private static List<String> packageNames = new ArrayList<String>();

	// 最新版情報
	private static String latestVersion = null;

	// 有効期限
	private static Date expireDate = null;

	// エラーメッセージ
	private static String errorMessage = "";
	
	/**
	 * トークン取得
	 * @return String
	 * @throws ServerConnectionException
	 * @throws DeviceInfoException
	 */
	protected static String getToken()
			throws ServerConnectionException, DeviceInfoException {

		// 有効期限が切れていたら自動フェッチ
		fetchSettings();

		return token;
	}

	/**
	 * トークンシークレット取得
	 * @return String
	 * @throws ServerConnectionException
	 * @throws DeviceInfoException
	 */
	protected static String getTokenSecret()
			throws ServerConnectionException, DeviceInfoException {

		// 有効期限が切れていたら自動フェッチ
		fetchSettings();

		return tokenSecret;
	}

	/**
	 * URL取得
	 * @param key
	 * @return String
	 * @throws ServerConnectionException
	 * @throws DeviceInfoException
	 */
	protected static String getUrl(String key) throws ServerConnectionException, DeviceInfoException {

		// 有効期限が切れていたら自動フェッチ
		fetchSettings();

		return urls.get(key);
	}

	/**
	 * 設定値取得
	 * @param key
	 * @return String
	 */
	protected static String getSetting(String key) {

		// Connection and device-info failures are swallowed here, so callers get the last parsed
		// values; after a failed fetch those come from the default response, which has no settings
		// section, so every key then maps to null.
		try {
			// 有効期限が切れていたら自動フェッチ
			fetchSettings();
		} catch (ServerConnectionException e) {
			// 強制終了させない
		} catch (DeviceInfoException e) {
			// 強制終了させない
		}

		return settings.get(key);
	}

	/**
	 * Long型の設定値取得
	 * @param key
	 * @return long
	 */
	protected static long getLongSetting(String key) {

		long value = 0;

		try {
			// A missing key yields null, which Long.parseLong rejects with NumberFormatException
			// just as it rejects non-numeric text, so both read as 0; callers using this for
			// delays or timeouts then get a zero wait.
			value = Long.parseLong(getSetting(key));
		} catch(NumberFormatException e) {
			value = 0;
		}

		return value;
	}
	
	/**
	 * int型の設定値取得
	 * @param key
	 * @return int
	 */
	protected static int getIntSetting(String key) {

		int value = 0;

		try {
			// Same fallback as getLongSetting: null, non-numeric or out-of-int-range text gives 0.
			value = Integer.parseInt(getSetting(key));
		} catch(NumberFormatException e) {
			value = 0;
		}

		return value;
	}

	/**
	 * ダイアログ・トースト等のメッセージ文字列取得
	 * @param key
	 * @return String
	 */
	protected static String getString(String key) {
		
		try {
			// 有効期限が切れていたら自動フェッチ
			fetchSettings();
		} catch (ServerConnectionException e) {
			// 強制終了させない
		} catch (DeviceInfoException e) {
			// 強制終了させない
		}

		return strings.get(key);
	}

	/**
	 * プロセス名リスト取得
	 * @return List<String>
	 */
	protected static List<String> getProcesses() {

		try {
			// 有効期限が切れていたら自動フェッチ
			fetchSettings();
		} catch (ServerConnectionException e) {
			// 強制終了させない
		} catch (DeviceInfoException e) {
			// 強制終了させない
		}

		// Returns the list object itself; a later successful parse swaps in a new list rather than
		// filling this one, so a caller holding it keeps the older contents.
		return processes;
	}

	/**
	 * 実行ファイル名リスト取得
	 * @return List<String>
	 */
	protected static List<String> getExecutables() {

		try {
			// 有効期限が切れていたら自動フェッチ
			fetchSettings();
		} catch (ServerConnectionException e) {
			// 強制終了させない
		} catch (DeviceInfoException e) {
			// 強制終了させない
		}

		return executables;
	}

	/**
	 * ファイルリスト取得
	 * @return List<String>
	 */
	protected static List<String> getFiles() {

		try {
			// 有効期限が切れていたら自動フェッチ
			fetchSettings();
		} catch (ServerConnectionException e) {
			// 強制終了させない
		} catch (DeviceInfoException e) {
			// 強制終了させない
		}

		return files;
	}

	/**
	 * パッケージ名リスト取得
	 * @return List<String>
	 */
	protected static List<String> getPackageNames() {

		try {
			// 有効期限が切れていたら自動フェッチ
			fetchSettings();
		} catch (ServerConnectionException e) {
			// 強制終了させない
		} catch (DeviceInfoException e) {
			// 強制終了させない
		}

		return packageNames;
	}
	
	/**
	 * 最新版情報取得
	 * @return String
	 */
	protected static String getLatestVersion() {
		
		try {
			// 有効期限が切れていたら自動フェッチ
			fetchSettings();
		} catch (ServerConnectionException e) {
			// 強制終了させない
		} catch (DeviceInfoException e) {
			// 強制終了させない
		}

		return latestVersion;
	}
	
	/**
	 * 有効期限セット
	 * @param date
	 */
	protected static void setExpireDate(Date date) {
		
		ServerSettings.expireDate = date;
	}
	
	/**
	 * 有効期限切れチェック
	 * @return boolean
	 */
	private static boolean isExpired() {
		
		// No expiry means nothing has been fetched yet, or the last fetch failed and cleared it,
		// so the data counts as stale.
		if (expireDate == null) {
			return true;
		}

		Date now = new Date();
		if (now.after(expireDate)) {
			return true;
		}
		
		return false;
	}

	/**
	 * サーバーから最新の設定値をフェッチします。
	 * もし受信できなかった場合はデフォルト値をセットします。
	 */
	protected static void fetchSettings() throws ServerConnectionException, DeviceInfoException {

		// Unlocked fast path: while the expiry is in the future, getters return without taking the
		// lock.
		if (!isExpired()) {
			return;
		}

		// The class, not the settings map that a fetch replaces, so that every thread takes one lock;
		// a thread that waited for it finds the settings fetched already.
		synchronized (ServerSettings.class) {
			if (!isExpired()) {
				return;
			}

			try {
				ApiClient apiClient = new ApiClient();
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The request carries the device identifier, SDK mode, environment, application id
				// and default locale (for example ja_JP); getExtendedInfo may throw
				// DeviceInfoException, which is handled separately below.
				params.add(new BasicNameValuePair("userIdentifier", DeviceInfo.getExtendedInfo(Factory.activity, Const.getSecret(), Const.getSecretPrefix())));
				params.add(new BasicNameValuePair("mode", String.valueOf(Const.getMode())));
				params.add(new BasicNameValuePair("env", String.valueOf(Const.getEnv())));
				params.add(new BasicNameValuePair("said", Factory.getApplicationId()));
				params.add(new BasicNameValuePair("lcl", Locale.getDefault().toString()));
				// Any exception from this call or from parsing lands in the generic catch below,
				// including a result other than OK.
				String retval = apiClient.get(Const.getBaseUrl(), params, false, false, connectTimeout, readTimeout, maxRetries);
				CyvenorLog.logDebug("SettingsLoader", "Result length:" + (retval == null ? 0 : retval.length())); // token secret は表示させないこと
				parseResponse(retval);
			} catch (DeviceInfoException e) {
				// Defaults are parsed first so that strings such as loadingMessage exist even with
				// no server; that parse sets an expiry ten minutes ahead, which the next line then
				// clears so the next getter retries at once.
				parseResponse(buildDefaultResponse());
				setExpireDate(null);
				CyvenorLog.logError(e.getClass() + " " + e.getMessage());
				throw e;
			} catch (Exception e) {
				parseResponse(buildDefaultResponse());
				// Read before the expiry is cleared: getString calls fetchSettings again on this
				// same thread, which re-enters the class lock, finds the ten-minute default expiry
				// and returns, so no nested request is made. After setExpireDate(null), the same
				// call would start a fetch inside this catch.
				final String message = getString("serverConnectionError");
				setExpireDate(null);
				CyvenorLog.logError(e.getClass() + " " + e.getMessage());
				throw new ServerConnectionException(message);
			}
		}
	}

	/**
	 * レスポンスをパースして各設定に代入します
	 * @param response
	 */
	private static void parseResponse(String response) throws ServerConnectionException {
		CyvenorLog.logDebug("Response length " + (response == null ? 0 : response.length()));

		// New collections are filled and assigned only at the end, so a JSON error partway through
		// leaves the previous maps and lists in use; expiry, errorMessage, latestVersion, token
		// and tokenSecret, by contrast, are written as soon as they are read.
		Map<String, String> newUrls = new HashMap<String, String>();
		Map<String, String> newSettings = new HashMap<String, String>();
		Map<String, String> newStrings = new HashMap<String, String>();
		List<String> processes = new ArrayList<String>();
		List<String> executables = new ArrayList<String>();
		List<String> files = new ArrayList<String>();
		List<String> packageNames = new ArrayList<String>();

		try {
			JSONObject json = new JSONObject(response);

			// A missing result or message field raises JSONException, reported as a decode
			// failure. A result other than OK, in any letter case, is kept in errorMessage and
			// raised as ServerConnectionException, which the catch below does not handle.
			if (!json.getString("result").equalsIgnoreCase("OK")) {
				errorMessage = json.getString("message");
				throw new ServerConnectionException("Can not get setting's list :" + errorMessage);
			}

			// 有効期限の解析
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				// The expire text is read in the device's default time zone. Text that does not
				// match the pattern clears the expiry, so the next getter refetches, while a
				// missing expire field is a JSONException.
				setExpireDate(sdf.parse(json.getString("expire")));
			} catch (ParseException e) {
				setExpireDate(null);
			}

			if (json.has("urls")) {
				parseStringMap(json.getJSONObject("urls"), newUrls);
			}

			if (json.has("settings")) {
				parseStringMap(json.getJSONObject("settings"), newSettings);
			}

			if (json.has("strings")) {
				parseStringMap(json.getJSONObject("strings"), newStrings);
			}

			if (json.has("checklist")) {

				JSONObject checklistJson = json.getJSONObject("checklist");

				if (checklistJson.has("processes")) {
					parseStringList(checklistJson.getJSONArray("processes"), processes);
				}

				if (checklistJson.has("executables")) {
					parseStringList(checklistJson.getJSONArray("executables"), executables);
				}

				if (checklistJson.has("files")) {
					parseStringList(checklistJson.getJSONArray("files"), files);
				}

				if (checklistJson.has("packageNames")) {
					parseStringList(checklistJson.getJSONArray("packageNames"), packageNames);
				}
			}

			if (json.has("latestVersion")) {
				latestVersion = json.getString("latestVersion");
			}
			
			if (json.has("token")) {
				token = json.getString("token");
			}

			if (json.has("tokenSecret")) {
				tokenSecret = json.getString("tokenSecret");
			}

			// These swaps happen only after every section has parsed; each getter then returns
			// whichever collection the field holds at that moment.
			ServerSettings.urls = newUrls;
			ServerSettings.settings = newSettings;
			ServerSettings.strings = newStrings;
			ServerSettings.processes = processes;
			ServerSettings.executables = executables;
			ServerSettings.files = files;
			ServerSettings.packageNames = packageNames;
		} catch (JSONException e) {
			CyvenorLog.logError("SettingsLoader", "Can not decode setting's list");
			throw new ServerConnectionException("Can not decode setting's list");
		}
	}

	/**
	 * 引数で指定されたJSONObjectをStringのMapにデコードします。
	 * @param object
	 * @param map
	 * @throws JSONException
	 */
	private static void parseStringMap(JSONObject object, Map<String, String> map) throws JSONException {
		for (Iterator<String> keys = object.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, object.getString(key));
			CyvenorLog.logDebug("SettingsLoader", key + " -> " + map.get(key));
		}
	}

	/**
	 * 引数で指定されたJSONArrayをStringのListにデコードします。
	 * @param object
	 * @param list
	 * @throws JSONException
	 */
	private static void parseStringList(JSONArray object, List<String> list) throws JSONException {
		// list.get(i) matches the element just added only because the list starts empty, and
		// parseResponse always passes a new list.
		for (int i=0; i<object.length(); i++) {
			list.add(object.getString(i));
			CyvenorLog.logDebug("SettingsLoader", i + " -> " + list.get(i));
		}
	}

	/**
	 * デフォルトのAPIレスポンスを構築します
	 * @return
	 */
	private static String buildDefaultResponse() {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Ten minutes from now, formatted with the same pattern parseResponse reads, so the
		// defaults carry a valid expire field.
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.add(Calendar.MINUTE, 10);

		// Contains only result, message, expire and a strings section. With no urls, settings or
		// checklist, those collections become empty, and token, tokenSecret and latestVersion keep
		// their prior values.
		return
			"\t{ "+
			"\t\"result\":\"OK\", "+
			"\t\"message\":\"\", "+
			"\t\"expire\":\"" + sdf.format(calendar.getTime()) + "\", "+
			"\t\"" + "strings" + "\": { "+
			"\t\t\"" + "optionConfirm" + "\":\"Confirm offer Results\", "+
			"\t\t\"" + "optionRefresh" + "\":\"Refresh\", "+
			"\t\t\"" + "optionPrevious" + "\":\"Previous\", "+
			"\t\t\"" + "optionFinish" + "\":\"Finish and back\", "+
			"\t\t\"" + "timeOut" + "\":\"Loading time out\", "+
			"\t\t\"" + "waitingMessage" + "\":\"Loading... please wait a few seconds\", "+
			"\t\t\"" + "deviceInfoError" + "\":\"Connection not possible due to terminal error\", "+
			"\t\t\"" + "noNetworkError" + "\":\"Can not be used without network\", "+
			"\t\t\"" + "serverConnectionError" + "\":\"Failed to retrieve data. Please wait a few moments before retrying.\", "+
			"\t\t\"" + "loadingMessage" + "\":\"Now Loading...\", "+

			"\t\t\"" + "webviewErrorTimeOut" + "\":\"No available network!\", "+
			"\t\t\"" + "webviewErrorMaintenance" + "\":\"Our servers are currently under maintenance.\" "+

			"\t} "+
			" } ";
	}
}
