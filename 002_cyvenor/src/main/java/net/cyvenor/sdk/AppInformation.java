/*
 * Holds the SDK's per-app settings and device details, and keeps a first-in, first-out list of
 * TrackingInfo entries that outlives the process. init reads the ids, key, market and mode from
 * the manifest meta-data, may swap the mode for one saved in the last hour, passes the mode to
 * Const, and reads phone and SIM details from TelephonyManager. Nearly all String getters turn
 * null into "", so callers get empty text rather than null. The tracking list lives only in
 * SharedPreferences as newline-separated lines, and each poll, peek or add rebuilds the queue from
 * there, so the Activity must be set before any of them runs.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AppInformation {

	/**
	 * Stays null until setEndUserId receives non-empty text; getEndUserId reports null as "".
	 */
	private String endUserId = null;
	private String clientId = null;
	private String applicationId = null;
	private String applicationKey = null;
	private String promotionId = null;
	private String market_id = null;
	private String market = null;
	/**
	 * Set from the manifest meta-data and possibly replaced by the saved lastMode in init; the
	 * final value is also pushed into Const.
	 */
	private int mode = 0;
	private String imsi = null;

	private String imei = null;
	private Activity activity = null;

	private String networkOperator = null;
	private String networkOperatorName = null;
	private String simOperator = null;
	private String simOperatorName = null;

	private String userId = "";
	private String targetApplicationId = "";
	private String scenario = "";

	// 新着管理情報
	private String analyzeStatus = "";

	/**
	 * Stays null when the one-argument constructor is used; setReceiver ignores null, so once set
	 * it cannot be cleared through that setter.
	 */
	private Receiver receiver = null;

	private int listType = 0;

	protected AppInformation(Activity activity) throws InvalidSettingException,
			PackageManager.NameNotFoundException {
		init(activity, null);
	}

	protected AppInformation(Activity activity, Receiver receiver)
			throws InvalidSettingException, PackageManager.NameNotFoundException {
		init(activity, receiver);
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for an unknown package, and init passes that
	 * to the caller; absent string keys leave the fields null, which the getters turn into "".
	 */
	private void init(Activity activity, Receiver receiver)
			throws InvalidSettingException, PackageManager.NameNotFoundException {
		this.activity = activity;
		this.receiver = receiver;

		ApplicationInfo info = activity.getPackageManager()
				.getApplicationInfo(activity.getPackageName(),
						PackageManager.GET_META_DATA);

		this.clientId = info.metaData.getString("net.cyvenor.sdk.CLIENT_ID");
		this.applicationId = info.metaData.getString("net.cyvenor.sdk.APP_ID");
		this.applicationKey = info.metaData.getString("net.cyvenor.sdk.APP_KEY");
		this.promotionId = info.metaData.getString("net.cyvenor.sdk.PROMOTION_ID");
		this.market = info.metaData.getString("net.cyvenor.sdk.MARKET");

		// getInt yields 0 when the key is absent, so 0 is the default mode.
		this.mode = info.metaData.getInt("net.cyvenor.sdk.MODE");

		// ぷちテスト用
		SharedPreferences pref = activity.getSharedPreferences(
				"CYVENOR_SDK_MODE", Activity.MODE_PRIVATE);
		// On first use both preferences are missing, so lastTime is 0, the elapsed time far
		// exceeds one hour, and the manifest mode is kept.
		int lastMode = pref.getInt("lastMode", 0);
		long lastTime = pref.getLong("lastTime", 0);
		// 1時間以上経過していたら、lastModeの更新
		if (System.currentTimeMillis() - lastTime > 3600000L) {
			SharedPreferences.Editor e = pref.edit();
			e.putInt("lastMode", this.mode);
			e.putLong("lastTime", 0);
			e.commit();
		} else {
			// 以前のプチテストに戻す
			if (lastMode == 1 || lastMode == 11
					|| lastMode == 21) {
				this.mode = lastMode;
			}
		}
		// Every init saves the effective mode with the current time, so the hour is counted from
		// the latest init; launches less than an hour apart keep a restored mode going.
		SharedPreferences.Editor e = pref.edit();
		e.putInt("lastMode", this.mode);
		e.putLong("lastTime", System.currentTimeMillis());
		e.commit();

		// Const側にもmodeを持たせる
		Const.setMode(this.mode);

		// Without the phone-state permission these TelephonyManager calls throw SecurityException,
		// which init does not catch; any null results become "" in the getters.
		TelephonyManager manager = (TelephonyManager) activity
				.getSystemService(Activity.TELEPHONY_SERVICE);
		imsi = manager.getSubscriberId();

		imei = manager.getDeviceId();

		// market_id is filled with the platform's Settings.Secure.ANDROID_ID value.
		market_id = Settings.Secure.getString(
				activity.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		networkOperator = manager.getNetworkOperator();

		networkOperatorName = manager.getNetworkOperatorName();

		simOperator = manager.getSimOperator();

		simOperatorName = manager.getSimOperatorName();
	}

	protected int getMode() {
		return this.mode;
	}

	/**
	 * Turns null into "" so callers can append or compare the result without a null check; the
	 * other String getters follow the same rule.
	 */
	public String getEndUserId() {
		if (this.endUserId == null) {
			return "";
		}

		return this.endUserId;
	}

	public void setEndUserId(String endUserId) {
		// Null or empty input is ignored, so an earlier value stays in place; equalsIgnoreCase
		// against "" is only a test for emptiness.
		if (endUserId == null || "".equalsIgnoreCase(endUserId)) {
			return;
		}

		this.endUserId = endUserId;
	}

	protected String getUserId() {
		if (this.userId == null) {
			return "";
		}

		return this.userId;
	}

	protected String getClientId() {
		if (this.clientId == null) {
			return "";
		}

		return this.clientId;
	}

	protected void setClientId(String clientId) {
		this.clientId = clientId;
	}

	protected String getApplicationId() {
		if (this.applicationId == null) {
			return "";
		}

		return this.applicationId;
	}

	protected void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	protected String getApplicationKey() {
		if (this.applicationKey == null) {
			return "";
		}

		return this.applicationKey;
	}

	protected void setApplicationKey(String applicationKey) {
		this.applicationKey = applicationKey;
	}

	protected String getPromotionId() {
		if (this.promotionId == null) {
			return "";
		}

		return this.promotionId;
	}

	protected void setPromotionId(String promotionId) {
		this.promotionId = promotionId;
	}

	protected String getMarketId() {
		if (this.market_id == null) {
			return "";
		}

		return this.market_id;
	}

	protected void setMarketId(String market_id) {
		this.market_id = market_id;
	}

	protected String getMarket() {
		if (this.market == null) {
			return "";
		}

		return this.market;
	}

	protected void setMarket(String market) {
		this.market = market;
	}

	protected String getImsi() {
		if (this.imsi == null) {
			return "";
		}

		return this.imsi;
	}

	protected void setImsi(String imsi) {
		this.imsi = imsi;
	}

	protected String getImei() {
		if (this.imei == null) {
			return "";
		}

		return this.imei;
	}

	protected void setImei(String imei) {
		this.imei = imei;
	}

	protected void setUserId(String userId) {
		this.userId = userId;
	}

	protected String getTargetApplicationId() {
		if (this.targetApplicationId == null) {
			return "";
		}

		return this.targetApplicationId;
	}

	protected void setTargetApplicationId(String targetApplicationId) {
		this.targetApplicationId = targetApplicationId;
	}

	/**
	 * メタップスシナリオを取得
	 * 
	 * @return メタップスシナリオを返す。
	 */
	protected String getScenario() {
		if (this.scenario == null) {
			return "";
		}

		return this.scenario;
	}

	/**
	 * メタップスシナリオを設定
	 * 
	 * @param scenario メタップスシナリオ
	 */
	protected void setScenario(String scenario) {
		// Same rule as setEndUserId: null or empty input leaves the current scenario unchanged.
		if (scenario == null || "".equalsIgnoreCase(scenario)) {
			return;
		}

		this.scenario = scenario;
	}

	protected Activity getActivity() {
		return this.activity;
	}

	protected void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 新着管理情報取得
	 * 
	 * @return 新着管理情報を返す。
	 */
	protected String getAnalyzeStatus() {
		if (this.analyzeStatus == null) {
			return "";
		}

		return this.analyzeStatus;
	}

	/**
	 * 新着管理情報設定
	 */
	protected void setAnalyzeStatus(String analyzeStatus) {
		this.analyzeStatus = analyzeStatus;
	}

	/**
	 * リストタイプ取得
	 * 
	 * @return リストタイプ
	 */
	protected int getListType() {
		return listType;
	}

	/**
	 * リストタイプ設定
	 */
	protected void setListType(int listType) {
		this.listType = listType;
	}

	/**
	 * レシーバ取得
	 * 
	 * @return レシーバ
	 */
	protected Receiver getReceiver() {
		return receiver;
	}

	/**
	 * レシーバ設定（nullの場合は設定しない）
	 */
	protected void setReceiver(Receiver receiver) {

		if (receiver == null) {
			return;
		}

		this.receiver = receiver;
	}

	/**
	 * OS情報文字列を取得
	 * 
	 * @return OS情報を返す。
	 */
	protected String getOsString() {
		// Appends eight build fields after "Android", each ending in ";". A null field leaves an
		// empty slot, so every value keeps its position, for example "Android4.4;" then
		// INCREMENTAL, SDK and so on up to FINGERPRINT.
		StringBuffer osString = new StringBuffer("Android");
		
		if (android.os.Build.VERSION.RELEASE == null) {
			osString.append(";");
		} else {
			osString.append(android.os.Build.VERSION.RELEASE).append(";");
		}

		if (android.os.Build.VERSION.INCREMENTAL == null) {
			osString.append(";");
		} else {
			osString.append(android.os.Build.VERSION.INCREMENTAL).append(";");
		}

		if (android.os.Build.VERSION.SDK == null) {
			osString.append(";");
		} else {
			osString.append(android.os.Build.VERSION.SDK).append(";");
		}

		if (android.os.Build.BRAND == null) {
			osString.append(";");
		} else {
			osString.append(android.os.Build.BRAND).append(";");
		}

		if (android.os.Build.DEVICE == null) {
			osString.append(";");
		} else {
			osString.append(android.os.Build.DEVICE).append(";");
		}

		if (android.os.Build.MODEL == null) {
			osString.append(";");
		} else {
			osString.append(android.os.Build.MODEL).append(";");
		}

		if (android.os.Build.PRODUCT == null) {
			osString.append(";");
		} else {
			osString.append(android.os.Build.PRODUCT).append(";");
		}

		if (android.os.Build.FINGERPRINT == null) {
			osString.append(";");
		} else {
			osString.append(android.os.Build.FINGERPRINT).append(";");
		}

		return osString.toString();
	}

	/**
	 * トランザクションログリストの先頭からログを取り出して返却する
	 * 
	 * @return トランザクションログ
	 */
	protected TrackingInfo pollTrackingInfo() {
		// Removes the head from the rebuilt copy and stores the rest.
		Queue<TrackingInfo> queue = getTrackingQueue();
		// Returns null when the stored list is empty; the remaining entries are written back even
		// then.
		TrackingInfo trackingInfo = queue.poll();
		setTrackingQueue(queue);
		return trackingInfo;
	}

	/**
	 * トランザクションログリストの先頭のログを返却する
	 * 
	 * @return トランザクションログ
	 */
	protected TrackingInfo peekTrackingInfo() {
		// Rebuilds the queue only to read its head; nothing is written back.
		Queue<TrackingInfo> queue = getTrackingQueue();
		return queue.peek();
	}

	/**
	 * トランザクションログリストの最後尾にログを追加する
	 * 
	 * @param trackingInfo トランザクションログ
	 */
	protected void addTrackingInfo(TrackingInfo trackingInfo) {
		Queue<TrackingInfo> queue = getTrackingQueue();
		// Stored lines that failed to parse were already dropped by getTrackingQueue, so this
		// write also removes them from preferences.
		queue.add(trackingInfo);
		setTrackingQueue(queue);

		return;
	}

	/**
	 * トランザクションログリストをプリファレンスに保存する
	 * 
	 * @param queue トランザクションログリスト
	 */
	private void setTrackingQueue(Queue<TrackingInfo> queue) {
		StringBuffer buf = new StringBuffer();
		String line;

		Iterator<TrackingInfo> it = queue.iterator();
		while (it.hasNext()) {
			TrackingInfo info = it.next();

			line = info.toLineString();

			// An entry whose toLineString is null or empty is not written and is lost from the
			// stored list.
			if (line != null && line.length() > 0) {
				buf.append(line).append("\n");
			}
		}

		// プリファレンス設定
		SharedPreferences pref = activity.getSharedPreferences(
				"CYVENOR_SDK_PREFERENCE", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// trim removes the trailing newline; an empty queue is stored as "".
		editor.putString("TrackingList", buf.toString().trim());
		editor.commit();

		return;
	}

	/**
	 * プリファレンスからトランザクションログリストを生成する
	 * 
	 * @return トランザクションログリスト
	 */
	private Queue<TrackingInfo> getTrackingQueue() {
		// A new queue is built on every call, so no queue state is kept in memory between calls.
		Queue<TrackingInfo> retQueue = new ConcurrentLinkedQueue<TrackingInfo>();
		TrackingInfo trackingInfo;
		int num;

		String[] lines = getTrackingLines();

		if (lines == null) {
			return retQueue;
		}

		// "".split("\n") yields one empty element, which the length check skips, so an empty
		// preference gives an empty queue.
		for (num = 0; num < lines.length; num++) {
			if (lines[num] != null && lines[num].length() > 0) {
				trackingInfo = new TrackingInfo(this);
				// Lines that lineToMember rejects are skipped, so one bad line does not stop the
				// rest from loading.
				if (trackingInfo.lineToMember(lines[num])) {
					retQueue.add(trackingInfo);
				}
			}
		}

		return retQueue;
	}

	/**
	 * プリファレンス文字列取得
	 * 
	 * @return プリファレンス文字列リスト
	 */
	private String[] getTrackingLines() {
		SharedPreferences pref;

		Activity activity = getActivity();

		pref = activity.getSharedPreferences("CYVENOR_SDK_PREFERENCE", Activity.MODE_PRIVATE);

		final String line = pref.getString("TrackingList", "");

		// split drops trailing empty strings, so a trailing newline adds no extra element.
		return line.split("\n");
	}

	/*
	 * ネットワークオペレータ
	 */
	protected String getNetworkOperator() {
		if (this.networkOperator == null) {
			return "";
		}

		return this.networkOperator;
	}

	protected void setNetworkOperator(String networkOperator) {
		this.networkOperator = networkOperator;
	}

	/*
	 * ネットワークオペレータ名
	 */
	protected String getNetworkOperatorName() {
		if (this.networkOperatorName == null) {
			return "";
		}

		return this.networkOperatorName;
	}

	protected void setNetworkOperatorName(String networkOperatorName) {
		this.networkOperatorName = networkOperatorName;
	}

	/*
	 * SIMオペレータ
	 */
	protected String getSimOperator() {
		if (this.simOperator == null) {
			return "";
		}

		return this.simOperator;
	}

	protected void setSimOperator(String simOperator) {
		this.simOperator = simOperator;
	}

	/*
	 * SIMオペレータ名
	 */
	protected String getSimOperatorName() {
		if (this.simOperatorName == null) {
			return "";
		}

		return this.simOperatorName;
	}

	protected void setSimOperatorName(String simOperatorName) {
		this.simOperatorName = simOperatorName;
	}

}
