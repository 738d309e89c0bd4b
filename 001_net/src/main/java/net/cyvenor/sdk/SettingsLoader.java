/*
 * Fetches configuration from a settings URL through ApiRequest and caches it in static fields
 * until the expire time given in the reply passes. Every getter first calls loadSettings, which
 * returns at once while the cache is fresh; otherwise, under a class-wide lock, it sends device
 * and app identifiers and hands the JSON reply to parseSettings. On any failure it parses a
 * built-in default reply with English strings instead, clears the expiry so the next getter
 * retries, and rethrows. Only the token and URL getters pass that error on; the others swallow it
 * and return whatever is cached.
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

import net.cyvenor.util.DeviceInfoException;
import net.cyvenor.util.IdentifierUtil;
import net.cyvenor.util.ServerConnectionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通信して設定内容を取得するクラスです。
 *
 */
public final class SettingsLoader {

	/**
	 * These three values are passed unchanged to ApiRequest.get for the settings request.
	 */
	private static final int readTimeout = 60000;
	private static final int connectTimeout = 60000;
	private static final int retryCount = 10;
	
	/**
	 * Unlike the maps and lists, token, tokenSecret and latestVersion are overwritten only when a
	 * reply contains them, so they outlive a fallback to the defaults.
	 */
	private static String token = null;
	private static String tokenSecret = null;
	private static Map<String,String> urls = new HashMap<String, String>();
	private static Map<String, String> settings = new HashMap<String, String>();
	private static Map<String, String> strings = new HashMap<String, String>();

	private static List<String> processes = new ArrayList<String>();
	private static List<String> executables = new ArrayList<String>();
	private static List<String> files = new ArrayList<String>();
	private static List<String> packageNames = new ArrayList<String>();	
	private static String latestVersion = null;

	/**
	 * Null means nothing usable is cached; isExpired treats it as stale, so the first getter call
	 * always goes to the network.
	 */
	private static Date expireDate = null;
	/**
	 * Set to the server's message when a reply's result is not OK.
	 */
	private static String resultMessage = "";
	
	/**
	 * トークンを返します。
	 */
	protected static String getToken() throws ServerConnectionException, DeviceInfoException {
		loadSettings();
		return token;
	}

	/**
	 * トークンシークレットを返します。
	 */
	protected static String getTokenSecret() throws ServerConnectionException, DeviceInfoException {
		loadSettings();
		return tokenSecret;
	}

	/**
	 * 取得されたURLを返します。
	 */
	protected static String getUrl(String key) throws ServerConnectionException, DeviceInfoException {
		loadSettings();
		return urls.get(key);
	}

	/**
	 * 取得されたSettingsを返します。
	 */
	protected static String getSetting(String key) {
		// Load failures are swallowed here, so the caller gets the previous or default settings,
		// or null for a missing key.
		try {
			SettingsLoader.loadSettings();
		} catch (ServerConnectionException e) {
			// ここではエラーは返さない
		} catch (DeviceInfoException e) {
			// ここではエラーは返さない
		}
		return settings.get(key);
	}

	/**
	 * 取得されたSettingsを返します。
	 */
	protected static long getLongSetting(String key) {
		long val = 0;
		try {
			// A missing key gives null, and Long.parseLong(null) also throws
			// NumberFormatException, so absent and malformed values both yield 0; for example "42"
			// gives 42 and "4x" gives 0.
			val = Long.parseLong(getSetting(key));
		} catch (NumberFormatException e) {
			// エラーが発生しても0返却する
		}
		return val;
	}
	
	/**
	 * 取得されたSettingsを返します。
	 */
	protected static int getIntSetting(String key) {
		int val = 0;
		try {
			// Values outside int range, such as "3000000000", also fail to parse and give 0.
			val = Integer.parseInt(getSetting(key));
		} catch (NumberFormatException e) {
			// エラーが発生しても0返却する
		}
		return val;
	}
	
	/**
	 * 多言語対応で利用する言語ごとのテキスト情報
	 */
	protected static String getLocalizedString(String key) {
		try {
			SettingsLoader.loadSettings();
		} catch (ServerConnectionException e) {
			// ここではエラーは返さない
		} catch (DeviceInfoException e) {
			// ここではエラーは返さない
		}
		return strings.get(key);
	}
	
	/**
	 * メモリー領域に存在しているチェック対象プロセス名
	 */
	protected static List<String> getProcesses() {
		try {
			SettingsLoader.loadSettings();
		} catch (ServerConnectionException e) {
			// ここではエラーは返さない
		} catch (DeviceInfoException e) {
			// ここではエラーは返さない
		}
		// This is the list held at the time of the call; a later load assigns a new list to the
		// field rather than changing this one.
		return processes;
		
	}
	
	/**
	 * チェック対象の実行ファイル名
	 */
	protected static List<String> getExecutables() {
		try {
			SettingsLoader.loadSettings();
		} catch (ServerConnectionException e) {
			// ここではエラーは返さない
		} catch (DeviceInfoException e) {
			// ここではエラーは返さない
		}
		return executables;
		
	}

	/**
	 * ファイルシステムに存在しているチェック対象ファイル名
	 */
	protected static List<String> getFiles() {
		try {
			SettingsLoader.loadSettings();
		} catch (ServerConnectionException e) {
			// ここではエラーは返さない
		} catch (DeviceInfoException e) {
			// ここではエラーは返さない
		}
		return files;
		
	}

	/**
	 * 端末にインストールされているチェック対象パッケージ名
	 */
	protected static List<String> getPackageNames() {
		try {
			SettingsLoader.loadSettings();
		} catch (ServerConnectionException e) {
			// ここではエラーは返さない
		} catch (DeviceInfoException e) {
			// ここではエラーは返さない
		}
		return packageNames;
		
	}

	/**
	 * 最新のバージョン
	 */
	protected static String getLatestVersion() {
		try {
			SettingsLoader.loadSettings();
		} catch (ServerConnectionException e) {
			// ここではエラーは返さない
		} catch (DeviceInfoException e) {
			// ここではエラーは返さない
		}
		return latestVersion;
		
	}

	protected static void setExpireDate(Date expdt) {
		expireDate = expdt;
	}
	
	/**
	 * キャッシュされた設定情報を信用してよいか確認します。ライフサイクル終了時刻を確認して返します
	 */
	private static boolean isExpired() {
		
		if (expireDate == null) {
			return true;
		}
		
		// A stored time exactly equal to now still counts as fresh, because only after() marks it
		// expired.
		final Date now = new Date();
		if (now.after(expireDate)) {
			return true;
		}
		
		return false;
	}

	/**
	 * 設定の有効期限を確認し、必要ならば通信します。
	 * 
	 * @throws ServerConnectionException サーバの接続に失敗しました。
	 */
	protected static void loadSettings() throws ServerConnectionException, DeviceInfoException {
		
		// Fast path without locking while the cache is fresh; the check is repeated inside the
		// lock below.
		if (!isExpired()) {
			return;
		}
		// The class, not the settings map that a load replaces, so that every thread takes one lock;
		// a thread that waited for it finds the settings loaded already.
		synchronized (SettingsLoader.class) {
			if (!isExpired()) {
				return;
			}
			try {
				final ApiRequest request = new ApiRequest();
				final List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Getting the user identifier may throw DeviceInfoException, which is caught
				// separately below so that it reaches the caller unchanged.
				params.add(new BasicNameValuePair("userIdentifier", IdentifierUtil.getUserIdentifier(Factory.context, Const.getIdentifierSource(), Const.getIdentifierOption())));
				params.add(new BasicNameValuePair("mode", String.valueOf(Const.getMode())));
				params.add(new BasicNameValuePair("env", String.valueOf(Const.getEnv())));
				params.add(new BasicNameValuePair("said", Factory.getApplicationId()));
				// 端末情報
				params.add(new BasicNameValuePair("lcl", Locale.getDefault().toString()));
				// 通信実行
				final String json = request.get(Const.getSettingsUrl(), params, false, false, connectTimeout, readTimeout, retryCount);
	
				Logger.debug("SettingsLoader", "Result:" + json);
				
				// 通信結果をParse
				parseSettings(json);
	
			} catch (DeviceInfoException e) {
				// The default reply leaves urls, settings and all check lists empty, but token,
				// tokenSecret and latestVersion keep their values from an earlier load.
				parseSettings(buildDefaultSettings());
				// Clearing the expiry undoes the ten-minute expiry that the defaults set, so the
				// next getter call tries the server again.
				setExpireDate(null);
				Logger.error(e.getClass() + " " + e.getMessage());
				throw e;
			} catch (Exception e) {
				// This also catches the ServerConnectionException that parseSettings throws for a
				// non-OK result or undecodable JSON.
				parseSettings(buildDefaultSettings());
				// This must run before the expiry is cleared: while the defaults' expiry is still
				// in the future, the nested loadSettings returns at once and the message comes
				// from the default strings instead of starting another load.
				String s = getLocalizedString("serverConnectionError");
				setExpireDate(null);
				Logger.error(e.getClass() + " " + e.getMessage());
				throw new ServerConnectionException(s);
			} 
		}
	}
	
	private static void parseSettings(String json)
			throws ServerConnectionException {
		// response内容をParse
		Logger.debug("Response " + json);
		
		// The collections are filled as fresh locals and assigned only at the end, so a decode
		// error partway through leaves the previous collections in place.
		final Map<String, String> newurls = new HashMap<String, String>();
		final Map<String, String> newsettings = new HashMap<String, String>();
		final Map<String, String> newstrings = new HashMap<String, String>();
		final List<String> newprocesses = new ArrayList<String>();
		final List<String> newexecutables = new ArrayList<String>();
		final List<String> newfiles = new ArrayList<String>();
		final List<String> newpackageNames = new ArrayList<String>();
		try {
			final JSONObject map = new JSONObject(json);
			// Any result other than OK, compared ignoring case, is rejected with the server's
			// message; a missing result or message key throws JSONException instead.
			if (!map.getString("result").equalsIgnoreCase("OK")) {
				SettingsLoader.resultMessage = map.getString("message");
				throw new ServerConnectionException("Can not get setting's list :" + SettingsLoader.resultMessage);
			}
			
			// The expire text must match this pattern and is read in the device's default time
			// zone; an unparsable value leaves the expiry null, so the load still succeeds but the
			// next getter call reloads.
			final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				SettingsLoader.setExpireDate(formatter.parse(map.getString("expire")));
			} catch (ParseException e) {
				SettingsLoader.setExpireDate(null);
			}
	
			// settings
			if (map.has("urls")) {
				readStringMap(map.getJSONObject("urls"), newurls);
			}
			if (map.has("settings")) {
				readStringMap(map.getJSONObject("settings"), newsettings);
			}
			if (map.has("strings")) {
				readStringMap(map.getJSONObject("strings"), newstrings);
			}
			if (map.has("checklist")) {
				final JSONObject checks = map.getJSONObject("checklist"); 
				if (checks.has("processes")) {
					readStringList(checks.getJSONArray("processes"), newprocesses);
				}
				if (checks.has("executables")) {
					readStringList(checks.getJSONArray("executables"), newexecutables);
				}
				if (checks.has("files")) {
					readStringList(checks.getJSONArray("files"), newfiles);
				}
				if (checks.has("packageNames")) {
					readStringList(checks.getJSONArray("packageNames"), newpackageNames);
				}
			}
			if (map.has("latestVersion")) {
				SettingsLoader.latestVersion = map.getString("latestVersion");
			}
			
			if (map.has("token")) {
				SettingsLoader.token = map.getString("token");
			}
			if (map.has("tokenSecret")) {
				SettingsLoader.tokenSecret = map.getString("tokenSecret");
			}

			// Each field is replaced by reference, so a caller still holding an old collection
			// never sees it change.
			SettingsLoader.urls = newurls;
			SettingsLoader.settings = newsettings;
			SettingsLoader.strings = newstrings;
			SettingsLoader.processes = newprocesses;
			SettingsLoader.executables = newexecutables;
			SettingsLoader.files = newfiles;
			SettingsLoader.packageNames = newpackageNames;
	
		} catch (JSONException e) {
			// Malformed JSON or a missing required key ends as ServerConnectionException, which
			// loadSettings turns into the default fallback.
			Logger.error("SettingsLoader", "Can not decode setting's list");
			throw new ServerConnectionException("Can not decode setting's list");
		}
	}

	/**
	 * JSONObjectのKey、Value共にStringとみなし、Key-Valueそれぞれを配列セットします。
	 */
	private static void readStringMap(final JSONObject jo, final Map<String, String> map) throws JSONException {
		// Keys come from a raw Iterator and are cast to String; a key already in the target map
		// would be overwritten, but callers always pass a new empty map.
		for (final Iterator it = jo.keys(); it.hasNext();) {
			final String key = (String) it.next();
			map.put(key, jo.getString(key));
			
			Logger.debug("SettingsLoader", key + " -> " + map.get(key));
		}
	}

	/**
	 * JSONArrayの要素をStringとみなし、リストに追加します。
	 */
	private static void readStringList(final JSONArray ja, final List<String> list) throws JSONException {
		for (int i = 0; i < ja.length(); i++) {
			list.add(ja.getString(i));
			
			// Index i addresses the element just added only because the caller always passes an
			// empty list.
			Logger.debug("SettingsLoader", i + " -> " + list.get(i));
		}
	}
	
	/**
	 * Builds a JSON reply in the same shape as the server's, with result OK so that parseSettings
	 * accepts it; the tabs and spaces are only JSON whitespace.
	 */
	private static String buildDefaultSettings() {
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final Calendar tenMins = GregorianCalendar.getInstance();
		// The expiry is ten minutes after now, formatted with the same pattern parseSettings
		// reads; for example, a call at 09:55 writes 10:05 on the same day.
		tenMins.add(GregorianCalendar.MINUTE, 10);
		
		final StringBuilder builder = new StringBuilder();
		builder.append("\t{ ")
			.append("\t\"result\":\"OK\", ")
			.append("\t\"message\":\"\", ")
			.append("\t\"expire\":\"").append(formatter.format(tenMins.getTime())).append("\", ")
			.append("\t\"").append("strings").append("\": { ")
			.append("\t\t\"").append("optionConfirm").append("\":\"Confirm offer Results\", ")
			.append("\t\t\"").append("optionRefresh").append("\":\"Refresh\", ")
			.append("\t\t\"").append("optionPrevious").append("\":\"Previous\", ")
			.append("\t\t\"").append("optionFinish").append("\":\"Finish and back\", ")
			.append("\t\t\"").append("timeOut").append("\":\"Loading time out\", ")
			.append("\t\t\"").append("waitingMessage").append("\":\"Loading... please wait a few seconds\", ")
			.append("\t\t\"").append("deviceInfoError").append("\":\"Connection not possible due to terminal error\", ")
			.append("\t\t\"").append("noNetworkError").append("\":\"Can not be used without network\", ")
			.append("\t\t\"").append("serverConnectionError").append("\":\"Failed to retrieve data. Please wait a few moments before retrying.\", ")
			.append("\t\t\"").append("loadingMessage").append("\":\"Now Loading...\", ")
			.append("\t\t\"").append("webviewErrorTimeOut").append("\":\"No available network!\", ")
			.append("\t\t\"").append("webviewErrorMaintenance").append("\":\"Our servers are currently under maintenance.\" ")
			.append("\t} ")
			.append(" } ");
				
		return builder.toString();
	}
}
