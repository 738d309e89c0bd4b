/*
 * Bridges script running in a WebView to the SDK and to Android intents. start initializes
 * Factory, enables JavaScript and exposes a new instance to the page under the name "CyvenorJs".
 * Page calls then go to Factory for offer walls, campaign launches, install reports and history
 * resets, to TapReporter for history JSON, or to the held Activity for Toasts, sharing and
 * browsing. Stored result errors are read from shared preferences as newline-separated,
 * tab-delimited records, capped, and formatted into display lines. Report, reset and error reading
 * lock on the instance, so they never overlap.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.cyvenor.util.ProgressDialogHelper;

import org.json.JSONException;

/**
 * JavaScriptから受け取る各種処理
 */
public class JSController {
	
	/** エラーの件数 */
	private final static int MAX_ERROR_LINES = 30;
	
	/**
	 * Used as the context for every intent, Toast and Factory call; only finish checks it for
	 * null.
	 */
	private Activity activity = null;
	private WebView webView = null;
	
	/**
	 * コンストラクタ
	 * @param activity ActivityのContext
	 * @param webview WebView
	 */
	public JSController(Activity activity, WebView webview) {
		this.activity = activity;
		this.webView = webview;
	}
	
	/**
	 * Factoryを初期化し、WebViewにJavaScriptインターフェースを登録する
	 * @param activity　Activity
	 * @param webView WebView
	 * @param keyword キーワード
	 * @param specialCode 特殊キー
	 */
	@JavascriptInterface
	public final static void start(final Activity activity, final WebView webView, final String keyword, final int specialCode) {
		// Factory is set up with a null second argument before the bridge is added; the page can
		// only reach the instance once JavaScript is enabled.
		JSController jsController = new JSController(activity, webView);
		Factory.initialize(activity, null, keyword, specialCode);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(jsController, "CyvenorJs");
	}
	
	/**
	 * ファクトリー初期化完了通知
	 * @return true : 初期化完了、false : 初期化未完了
	 */
	@JavascriptInterface	 
	public boolean isInitializationFinished() {
		return Factory.isInitializationFinished();
	}
	
	
	/**
	 * オファーウォール起動
	 * @param type タイプ
	 */
	@JavascriptInterface
	public void showOfferWall(String type) {
		// An empty string stands for no extra offer wall parameters.
		this.showOfferWall(type, "");
	}
	
	/**
	 * パラメータ付きオファーウォール起動
	 * @param type タイプ
	 * @param params パラメータ
	 */
	@JavascriptInterface
	public void showOfferWall(String type, String params) {
		Factory.launchOfferWall(this.activity, type, params);
	}
	
	
	
	/**
	 * 待機ダイアログを閉じる
	 */
	@JavascriptInterface
	public void dismissWaitingDialog() {
		ProgressDialogHelper.dismissAll();
	}
	
	/**
	 * マーケット遷移
	 * @param appName アプリ名
	 * @param campaignId キャンペーンID
	 * @param appId アプリID
	 * @param packageName パッケージ名
	 * @param jumpUrl 遷移先URL
	 * @param sdkFlag SDKフラグ
	 * @param endUserId エンドユーザーID
	 * @param scenario シナリオ
	 * @param useReceiver レシーバー使用フラグ
	 * @param data データ
	 */
	@JavascriptInterface
	public void jumpMarket(String appName, String campaignId, String appId
			, String packageName, String jumpUrl, int sdkFlag, String endUserId
			, String scenario, boolean useReceiver, String data) {
		Factory.launchCampaign(this.activity, appName, campaignId, appId
				, packageName, jumpUrl, sdkFlag, endUserId, scenario, useReceiver, data);
	}
	
	/**
	 * タップ履歴(キューデータ)をＪＳＯＮ形式で取得
	 * @return　タップ履歴のJSON文字列(失敗時はエラーのJSON)
	 */
	@JavascriptInterface
	public String getQueueUsingJSON() {
		try {
			return TapReporter.getHistoryJson();
		}catch(JSONException e) {
			e.printStackTrace();
			// Returns a JSON object with a single error key built from the exception message, so
			// the page always receives a string.
			return "{\"error\":\"" + e.getMessage() + "\"}";
		}
	}
	
	/**
	 * 直近のエラーをＪＳＯＮ形式で取得
	 * @return エラー履歴のJSON文字列
	 */
	@JavascriptInterface
	public String getErrorUsingJSON() {
		return TapReporter.getErrorHistoryJson();
	}
	
	/**
	 * Toastでエラーメッセージを表示
	 */
	@JavascriptInterface
	public void showErrors() {
		// With no stored errors the text is empty and the Toast shows nothing.
		String errorTextLine = this.getErrorsText();
		
		Toast toast = Toast.makeText(this.activity, errorTextLine, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Toastでの表示用にエラーメッセージを改行付きで取得
	 */
	@JavascriptInterface
	public String getErrorsText() {
		List<String> errors = this.getErrorTextLineList();
		// Every line gets a trailing newline, including the last; lines "a" and "b" give "a\nb\n".
		StringBuffer sb = new StringBuffer();
		for(String error : errors) {
			sb.append(error).append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * テキスト形式でのエラー内容
	 * @return キャンペーンID、トラッキングキー、エラー内容からなる表示用の行のリスト
	 */
	@JavascriptInterface
	public List<String> getErrorTextLineList() {
		List<String> errorLines = this.getStoredErrorLines();
		List<String> errorTextLineList = new ArrayList<String>();
		
		Iterator<String> it = errorLines.iterator();
		
		while(it.hasNext()) {
			StringBuffer sb = new StringBuffer();
			// Each record holds campaign ID, tracking key, status code and message separated by
			// tabs. Missing fields become empty, and a missing code becomes "201". For example
			// "c1\tk9\t500\ttimeout" yields "c1:k9: error 500:timeout". A record holding only "c1"
			// gets code 201, which then goes through the same status comparison below.
			String [] elements = it.next().split("\t");
			String campaignId = (elements.length >= 1 ? elements[0] : "");
			String trackingKey = (elements.length >= 2 ? elements[1] : "");
			String code = (elements.length >= 3 ? elements[2] : "201");
			String error = (elements.length >= 4 ? elements[3] : "");
			
			int codeNum;
			try {
				codeNum = Integer.parseInt(code);
			}catch(NumberFormatException e) {
				// A record whose code is not an integer is dropped from the list entirely rather
				// than shown.
				continue;
			}
			
			sb.append(campaignId).append(":").append(trackingKey).append(":");
			// The two duplicate-install statuses replace the code and message with fixed text;
			// every other code shows both.
			if(Offer.STATUS_ERROR_INSTALLED_BY_ANOTHER_APP == codeNum) {
				sb.append(" installed by another media!");
			}else if(Offer.STATUS_ERROR_INSTALLED_DUPLICATED == codeNum) {
				sb.append(" already installed!");
			}else {
				sb.append(" error ").append(code).append(":").append(error);
			}
			errorTextLineList.add(sb.toString());
		}
		
		return errorTextLineList;
	}
	
	/**
	 * インストールの効果測定を実行する。
	 * @return 0 : 成功、-1 : 失敗
	 */
	@JavascriptInterface
	public int confirmOfferResultAll() {
		// Locking on the instance keeps the report from running alongside a reset or an error
		// read. Any exception is turned into -1 for the page.
		synchronized(this) {
			try {
				Factory.runInstallReport();
			}catch(Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
		return 0;
	}
	
	/**
	 * すべての履歴の状態をリセットする。
	 */
	@JavascriptInterface
	public void resetAllHistoryStatus() {
		synchronized(this) {
			try {
				// Failures are only printed; the page gets no result either way.
				Factory.resetHistoryAll();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 既にストアされている結果エラーのリストを取得する。
	 * @return 既にストアされている結果エラー
	 */
	private List<String> getStoredErrorLines() {
		synchronized(this) {
			List<String> errorLines = new ArrayList<String>();
			SharedPreferences sharedPreferences = Const.getPreferences();
			
			// One record is stored per line. When the key is absent, the empty default splits into
			// one blank element, which the trim check skips, so the list comes back empty.
			String [] storedSplitErrors = sharedPreferences.getString("cyvenor_result_errors", "").split("\n");
			
			// Only non-blank lines count toward the cap, so at most the first 30 records, in
			// stored order, are returned.
			int max = MAX_ERROR_LINES;
			
			for(String storedError : storedSplitErrors) {
				if(max <= 0) {
					break;
				}
				if(storedError.trim().length() > 0) {
					max--;
					errorLines.add(storedError);
				}
			}
			
			return errorLines;
		}
	}
	
		
	
	/**
	 * アプリがインストール済みかチェック
	 * @param packageName パッケージ名
	 * @param isToastDisplay Toast表示
	 * @return true : インストール済み、false : 未インストール
	 */
	@JavascriptInterface
	public boolean isInstalled(String packageName, boolean isToastDisplay) {
		return Factory.isPackageInstalled(packageName);
	}
	
	/**
	 * アクティビティを終了する。
	 */
	@JavascriptInterface
	public final void finish() {
		// Without an Activity the call does nothing.
		if(this.activity != null) {
			this.activity.finish();
		}
	}
	
	/**
	 * Twitterへ投稿
	 * @param id ID
	 * @param nativeScheme ネイティブスキーマ
	 * @param adDesc 広告説明
	 * @param adUrl 広告URＬ
	 */
	@JavascriptInterface
	public void doTapTwitter(String id, String nativeScheme, String adDesc, String adUrl) {
		Logger.logDebug("Twitter comment=[" + adDesc + "] and linkUrl=[" + adUrl + "]");
		
		// Without a network connection the method returns silently and nothing is launched.
		if(!Factory.checkNetworkConnected(this.activity)) {
			return;
		}
		
		boolean isInstalled = false;
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, adDesc + "\n" + adUrl);
		intent.setType("text/plain");
		
		// Twitterへの投稿アプリが使用可能であるかどうかを確認
		List<ResolveInfo> resInfo = this.activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		for (ResolveInfo info : resInfo) {
			if (info.activityInfo.packageName.equals("com.twitter.android")) {
				isInstalled = true;
				intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				break;
			}
		}
		
		// Twitterがインストールされていた場合
		if (isInstalled) {
			this.activity.startActivity(intent);
		} else {
			// ブラウザからツイート
			Logger.logDebug("Twitter app not installed so publish via web");
			// The web fallback URL-encodes the description with the platform default encoding and
			// appends the link as given.
			Uri uri = Uri.parse("https://twitter.com/share?text=" + URLEncoder.encode(adDesc) + "&url=" + adUrl);
			Intent intentBrowserTweet = new Intent(Intent.ACTION_VIEW, uri);
			this.activity.startActivity(intentBrowserTweet);
		}
	}
	
	/**
	 * ブラウザ　遷移
	 * @param webUrl ブラウザ表示URL
	 */
	@JavascriptInterface
	public void showBrowser(String webUrl) {
		// The URL's scheme decides which app handles the view intent.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
		this.activity.startActivity(intent);
	}
	
	
	/**
	 * 共有
	 * @param title 広告タイトル
	 * @param adDesc 広告説明
	 */
	@JavascriptInterface
	public void share(String title, String adDesc) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, adDesc);
		// The chooser is shown even when only one app can take the text.
		this.activity.startActivity(Intent.createChooser(intent, "Share app detail"));
	}
	
	/**
	 * 他のページへ遷移
	 * @param apiPath API
	 */
	@JavascriptInterface
	public void movePage(final String apiPath) {
		// Called on the page's script thread, so the WebView and the Toast are used on the UI thread.
		this.activity.runOnUiThread(new Runnable() {
			public void run() {
				// The URL is built from the API path with an empty parameter list. The new page
				// replaces the current one in the same WebView.
				ApiRequest request = new ApiRequest();
				List params = new ArrayList();
				
				try {
					String url = request.buildUrl(apiPath, params, true);
					webView.loadUrl(url);
				} catch (Exception e) {
					// Any exception, including one from building the URL, is shown to the user as
					// a centered Toast with its message.
					Toast toast = Toast.makeText(activity, e.getMessage() , Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});
	}
	
	
	/**
	 * Sends plain text straight to one fixed app, leaving out any subject or body passed as null.
	 * If that app is not installed, the call only logs and nothing opens.
	 */
	@JavascriptInterface
	public void sendViaKakaoTalk(String title, String adDesc) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		
		if(title != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		if(adDesc != null) {
			intent.putExtra(Intent.EXTRA_TEXT, adDesc);
		}
		
		// Restricting the intent to one package means no other app can take it, so an absent app
		// raises ActivityNotFoundException instead of showing a chooser.
		intent.setPackage("com.kakao.talk");
		try {
			this.activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.logDebug("KakaoTalk app not installed");
		}
	}
}
