/*
 * Sends install tracking or, for the referrer type, reads the stored install referrer through
 * consumeReferrer, as a Runnable that reschedules itself on a Handler. run checks connectivity and
 * then dispatches on the type set by setTrackingType. When the network is down or the send throws,
 * the same instance is posted again after a delay taken from server settings, so it repeats until
 * a send completes.
 */
package net.cyvenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TrackingTask implements Runnable {

	/** インストールトラッキング */
	protected static final int ACTION_INSTALL = 41;
	/** リファラートラッキング */
	protected static final int ACTION_REFERRER = 42;

	/** ハンドラ */
	private Handler handler = new Handler();

	/** タスク実行時のアクション */
	private int trackingType;

	/**
	 * The Handler field is created with the constructing thread's Looper, so instances must be
	 * built on a thread that has one, and every retry runs there.
	 */
	protected TrackingTask() {}

	/**
	 * 処理したい内容を設定
	 *
	 * @param type 処理したい内容
	 */
	protected void setTrackingType(int type) {

		trackingType = type;
	}

	/**
	 * タスク実行処理
	 */
	protected void sendTracking() throws Exception {

		// An unset or unknown type does nothing and reschedules nothing.
		switch (trackingType) {
		case ACTION_INSTALL:
			CyvenorLog.logDebug("Install send tracking");
			sendInstallTracking();
			break;
		case ACTION_REFERRER:
			CyvenorLog.logDebug("Referrer send tracking");
			sendReferrerTracking();
			break;
		default:
			break;
		}
	}

	/**
	 * インストールをサーバー送信します。
	 *
	 * @throws Exception
	 */
	private void sendInstallTracking() throws Exception {
		
		SharedPreferences sp = Const.getPreferences();
		
		// Keyed by application id. The marker is written only after post returns, so a
		// failed send throws into run and is retried there.
		if ("INSTALLED".equalsIgnoreCase(sp.getString(Factory.getApplicationId(), ""))) {
			return;
		}

		String url = ServerSettings.getUrl("advertReportInstall");
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("aid", Factory.getApplicationId()));
		ApiClient client = new ApiClient();
		client.post(url, postParams, true, true);

		// インストールトラッキング済みにして以後送信しない
		sp.edit().putString(Factory.getApplicationId(), "INSTALLED").commit();
	}

	/**
	 * リファラを送信します。
	 */
	private void sendReferrerTracking() {

		String referrer = InstallReferrerReceiver.consumeReferrer(Factory.activity);

		if (referrer != null && referrer.length() > 0) {

			CyvenorLog.logDebug("There is a referrer to notify " + referrer);

			try {

				CyvenorLog.logDebug("We notify the server that referrer is " + referrer);

			} catch (Exception e) {
				// 何かの理由で失敗したばあはもう一度保存する
				InstallReferrerReceiver.saveReferrer(Factory.activity, referrer);
			}
		}
	}

	@Override
	public void run() {

		// ネットワーク状況をチェック
		ConnectivityManager connectivityManager = (ConnectivityManager) Factory.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo currentNetInfo = connectivityManager.getActiveNetworkInfo();

		// The delay is the jittered base times trackNoConnectSleepMult; for example, base 30000
		// and multiplier 2 give 54002 to 65998 ms.
		if (currentNetInfo == null) {
			// ネットが無い場合もう一度実行
			handler.postDelayed(this, getSleepDelay() * ServerSettings.getLongSetting("trackNoConnectSleepMult"));
			return;
		}

		// A network that is present but not connected waits the same jittered interval.
		if (!currentNetInfo.isConnected()) {
			// 本当に接続状態かのもう一度チェック
			handler.postDelayed(this, getSleepDelay() * ServerSettings.getLongSetting("trackNoConnectSleepMult"));
			return;
		}

		// Only a thrown exception reschedules; a normal return, including the already-installed
		// skip, ends the cycle.
		try {

			CyvenorLog.logDebug("Start tracking thread!");

			// そろそろトラッキングを送ります
			sendTracking();

		} catch (Exception e) {

			e.printStackTrace();

			CyvenorLog.logDebug(e.getClass() + " " + e.getMessage());

			// エラーハンドリング
			handler.postDelayed(this, ServerSettings.getLongSetting("trackExceptionSleep"));
		}
	}

	/**
	 * 送信間隔に乱数を加えます。
	 * @return 実行間隔(ミリ秒)
	 */
	private long getSleepDelay() {

		Random random = new Random();
		// 設定値
		long base = ServerSettings.getLongSetting("trackNoConnectSleepBase");
		// 微調整
		long delta = random.nextLong() % (base / 10);
		// Java's remainder keeps the sign of nextLong, so delta lies strictly within base/10
		// either way; base 30000 yields 27001 to 32999.
		return base + delta;
	}
}
