/*
 * Static entry point that holds one AppInformation and the host Activity for the whole SDK.
 * startReward creates or updates both under the class lock, then can hand them to
 * TapHistoryNotifier for background install confirming. Every other call reads them through
 * getStartedAppInformation, which throws UninitializedException until both are set, so startReward
 * must come first. getDaoApp posts an app id to the detail URL and maps the JSON answer to a
 * DaoApp, while sendDownloadTap and sendView pass taps and views on to TapHistoryNotifier and
 * TrackingInfo.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * SDKの起点となるクラス<br>
 * startRewardでホストのActivityと設定（AppInformation）を保持し、インストール確認のバックグラウンド処理を開始します。<br>
 * startReward前の呼び出しはUninitializedExceptionを投げます。
 */
public class CyvenorFactory {

	/** startRewardで渡されたActivity（開始前はnull） */
	protected static Activity activeActivity = null;

	/** 開始時に作られる設定（開始前はnull） */
	protected static AppInformation activeAppInformation = null;

	/**
	 * SDKを開始し、インストール確認のバックグラウンド処理をConst.BG_CONFIRMING_SLEEP_MILISEC間隔で実行します。
	 */
	public static void startReward(Activity activity, Receiver receiver, String endUserId, String scenario)
			throws PackageManager.NameNotFoundException, InvalidSettingException {
		startReward(activity, receiver, endUserId, scenario, true, Const.BG_CONFIRMING_SLEEP_MILISEC);
	}

	/**
	 * SDKを開始します。既にAppInformationがあればそれを使い、Activityとレシーバだけを差し替えます。
	 *
	 * @param bgConfirming インストール確認のバックグラウンド処理を実行するか
	 * @param sleepMiliSec バックグラウンド処理の間隔（ミリ秒）
	 */
	public static void startReward(Activity activity, Receiver receiver, String endUserId, String scenario,
			boolean bgConfirming, long sleepMiliSec) throws PackageManager.NameNotFoundException, InvalidSettingException {
		// The lock keeps creation and the field updates together against concurrent startReward
		// calls; the notifier starts outside it. Reusing the existing AppInformation keeps values
		// such as the list type across restarts.
		synchronized (CyvenorFactory.class) {
			if (null == activeAppInformation) {
				activeAppInformation = new AppInformation(activity, receiver);
			} else {
				activeAppInformation.setActivity(activity);
				activeAppInformation.setReceiver(receiver);
			}
			// getStartedAppInformation needs this Activity as well as the AppInformation, so both
			// must be set for other calls to work.
			activeActivity = activity;
			activeAppInformation.setEndUserId(endUserId);
			activeAppInformation.setScenario(scenario);
		}
		if (bgConfirming) {
			// A JSONException from the notifier is only logged, so startReward still returns
			// normally.
			try {
				TapHistoryNotifier.start(activity, activeAppInformation, sleepMiliSec);
			} catch (JSONException e) {
				MLog.e("CyvenorFactory", "startReward", e.getClass().getName() + " " + e.getMessage());
			}
		}
	}

	/**
	 * オファーウォール（WallActivity）を起動するIntentを返します。
	 */
	public static Intent getIntent(Context context, String endUserId, String scenario) throws UninitializedException {
		AppInformation appInfo = getStartedAppInformation();
		// These setters change the shared AppInformation, so later calls such as sendView and
		// sendDownloadTap use the new user id and scenario.
		appInfo.setEndUserId(endUserId);
		appInfo.setScenario(scenario);
		return new Intent(context, WallActivity.class);
	}

	/**
	 * インストール完了確認のレポートを別スレッドで実行します。
	 */
	public static void runInstallReport() throws Exception {
		TapHistoryNotifier.runInstallReport(activeActivity, getStartedAppInformation());
	}

	public static void resetAllHistoryStatus() throws Exception {
		TapHistoryNotifier.resetTapStatusAll(activeActivity, getStartedAppInformation());
	}

	/**
	 * リワード設定（初回はサーバから取得）
	 */
	protected static DaoReward getRewardInfo() throws Exception {
		return DaoReward.getInstance(getStartedAppInformation());
	}

	/**
	 * アプリの詳細をサーバから取得します（リストタイプ11の時はデイリー）。
	 */
	protected static DaoApp getDaoApp(String appId) throws Exception {
		AppInformation appInfo = getStartedAppInformation();
		String url = Const.getUrl(Const.URL_NAME_DETAIL);
		if (Const.LIST_TYPE_DAILY == appInfo.getListType()) {
			url = Const.getUrl(Const.URL_NAME_DETAIL_DAIRY);
		}
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("aid", appId));
		// The app id goes as the single form parameter "aid".
		String response = new AppRequest(appInfo).post(url, paramList);

		JSONObject json;
		// An answer that is not a JSON object, either unparsable or another JSON type, is rethrown
		// with the raw response as its message.
		try {
			json = (JSONObject) new JSONTokener(response).nextValue();
		} catch (Exception e) {
			throw new Exception(response);
		}
		DaoApp daoApp = new DaoApp();
		// Missing fields fall back: app_id to the requested id, numbers to 0, campaign_id, price
		// and android_url to "", other strings to null.
		daoApp.setAppId(json.optString("app_id", appId));
		daoApp.setCampaignId(json.optString("campaign_id", ""));
		daoApp.setAppNo(json.optInt("app_number"));
		daoApp.setAppName(json.optString("app_name", null));
		daoApp.setImg(json.optString("img_url", null));
		daoApp.setIcon(json.optString("icon_url", null));
		daoApp.setMaxcount(json.optInt("maxcount"));
		daoApp.setMincount(json.optInt("mincount"));
		daoApp.setDlcount(json.optInt("dlcount"));
		daoApp.setPrice(json.optString("price", ""));
		daoApp.setPoint(json.optInt("point"));
		daoApp.setSummary(json.optString("summary", null));
		daoApp.setIntro(json.optString("intro", null));
		daoApp.setSocialMsg(json.optString("social_msg", null));
		daoApp.setPackageName(json.optString("package_name", null));
		daoApp.setDlurl(json.optString("dlurl", null));
		daoApp.setLimitTime(json.optString("limit_time", null));
		daoApp.setCatchCopy(json.optString("catch_copy", null));
		daoApp.setRemainSec(json.optString("remain_sec", null));
		daoApp.setAppsTitle(json.optString("apps_title", null));
		daoApp.setAppVersion(json.optString("app_version", null));
		daoApp.setAndroidUrl(json.optString("android_url", ""));
		daoApp.setIphoneUrl(json.optString("iphone_url", null));
		daoApp.setDisplayOrder(json.optInt("display_order"));
		daoApp.setRewardCurrency(json.optString("reward_currency", null));
		daoApp.setRewardNotify(json.optString("reward_notify", null));
		daoApp.setRewardPoint(json.optInt("reward_point"));
		daoApp.setRewardRate(json.optInt("reward_rate"));
		daoApp.setRewardSkin(json.optString("reward_skin", null));
		daoApp.setAppType(json.optInt("app_type"));
		daoApp.setOutcomeCondition(json.optString("outcome_condition", null));
		daoApp.setSdkFlag(json.optInt("sdk_flag"));
		return daoApp;
	}

	/**
	 * ダウンロードのタップを送信し、インストール確認の対象にします。
	 */
	protected static void sendDownloadTap(DaoApp app) throws Exception {
		AppInformation appInfo = getStartedAppInformation();
		// Uses the user id and scenario last stored by startReward or getIntent.
		sendDownloadTap(app, appInfo.getEndUserId(), appInfo.getScenario());
	}

	protected static void sendDownloadTap(DaoApp app, String endUserId, String scenario) throws Exception {
		TapHistoryNotifier.start(activeActivity, getStartedAppInformation(), app, endUserId, scenario,
				Const.BG_CONFIRMING_SLEEP_MILISEC);
	}

	/**
	 * 詳細画面の表示を送信します。
	 */
	protected static void sendView(String appId) throws UninitializedException {
		AppInformation appInfo = getStartedAppInformation();
		TrackingInfo trackingInfo = new TrackingInfo(appInfo);
		trackingInfo.setType(TrackingInfo.TYPE_VIEW);
		trackingInfo.addParam("aid", appId);
		trackingInfo.addParam("cuid", appInfo.getEndUserId());
		trackingInfo.run();
	}

	/**
	 * 開始前は""を返します（以下のgetterも同じ）。
	 */
	public static String getEndUserId() {
		// activeAppInformation is read twice here, so a concurrent start can change it between the
		// check and the call.
		return (null == activeAppInformation) ? "" : activeAppInformation.getEndUserId();
	}

	public static String getScenario() {
		return (null == activeAppInformation) ? "" : activeAppInformation.getScenario();
	}

	protected static String getAppKey() {
		return (null == activeAppInformation) ? "" : activeAppInformation.getApplicationKey();
	}

	protected static void setListType(int listType) throws UninitializedException {
		getStartedAppInformation().setListType(listType);
	}

	protected static int getListType() throws UninitializedException {
		return getStartedAppInformation().getListType();
	}

	private static AppInformation getStartedAppInformation() throws UninitializedException {
		// The field is read once so the null check and the returned value use the same object.
		AppInformation appInfo = activeAppInformation;
		if (null == appInfo || null == activeActivity) {
			throw new UninitializedException("Call CyvenorFactory.startReward(Activity activity, Receiver receiver, String endUserId, String scenario) before !");
		}
		return appInfo;
	}
}
