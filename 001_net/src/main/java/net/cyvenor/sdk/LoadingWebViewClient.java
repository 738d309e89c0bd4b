package net.cyvenor.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

/**
 * オファーウォール表示やオプション表示時にWebViewの表示状態を監視するクラス<br>
 * コンテンツの取得中はローディング画面をレンダーするなど画面遷移に応じた動作を挿入するために使用します
 */
final class LoadingWebViewClient extends WebViewClient {

	/**
	 * Written on the UI thread by the page callbacks and read by the timeout thread.
	 */
	private volatile boolean pageLoading = false;

	private Activity activity;
	private WebView webView;
	private Thread timeoutThread;

	/**
	 * コンストラクタ
	 *
	 * @param activity WebView表示先のActivity
	 * @param webView 状態を監視させる対象のWebView
	 */
	protected LoadingWebViewClient(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// Check if no network connections
		if (!Factory.checkNetwork(activity)) return true;

		// Returning true above blocks navigation when the network check fails; false lets the
		// WebView load the URL itself.
		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {

		// Webページのロードを検知したのでフラグをたてる
		pageLoading = true;

		// ローディングダイアログ表示
		net.cyvenor.util.ProgressHelper.showProgress(activity, true, ServerSettings.getString("loadingMessage"));
		
		// ロードタイムアウト検知スレッドを走らせる
		// The previous page's thread is stopped first, so that it cannot time this page out.
		if (timeoutThread != null) {
			timeoutThread.interrupt();
		}
		timeoutThread = new Thread() {
			@Override
			public void run() {
				try {
					// タイムアウト秒数待ってからチェック
					Thread.sleep(ServerSettings.getLongSetting("webViewTimeOut"));
					// An interrupt that arrives after the sleep ends is caught by this check. An
					// interrupt during the sleep raises InterruptedException instead, which ends
					// the thread quietly.
					if (!isInterrupted() && isPageLoading()) {
						// この間もWebページのロードが終わっていない場合、ロードを停止してタイムアウトダイアログを表示
						if (activity != null) {
							// Stopping the load, dismissing the dialogs and showing a Toast have to
							// run on the UI thread.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									webView.stopLoading();
									net.cyvenor.util.ProgressHelper.dismissAll();
									Toast.makeText(activity, ServerSettings.getString("timeOut"), Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				} catch (InterruptedException ie) {}
			}
		};
		// A new thread starts for every page start and ends on its own after webViewTimeOut
		// milliseconds, or when the next page starts.
		timeoutThread.start();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// ページロード完了なのでローディングダイアログをキャンセル
		net.cyvenor.util.ProgressHelper.dismissAll();
		// タイムアウトスレッドにロード完了を知らせる
		pageLoading = false;
	}

	/**
	 * WebViewClientのonPageStartedを検知し、Webページ表示中かどうか判定する
	 * @return true 表示中
	 *         false 表示完了
	 */
	public boolean isPageLoading() {
		return pageLoading;
	}

	/**
	 * このクラスの処理をキャンセルする。<br>
	 * 状態検知のためのスレッドを停止させる。
	 */
	public void cancelTimeout() {
		try {
			if (timeoutThread != null) {
				timeoutThread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		webView.stopLoading();
	}


	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
		// onReceivedError below hears only of network errors, whose codes are negative; a server
		// error on the page itself comes here and goes on to it with its HTTP status.
		if (request.isForMainFrame() && errorResponse.getStatusCode() >= 500) {
			onReceivedError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		try {
			// Codes of 500 and above show the maintenance message; every other code is treated as
			// a timeout.
			if (errorCode >= 500) {
				// サーバーエラーの場合
				String message = ServerSettings.getString("webviewErrorMaintenance");
				view.loadData(new String(message.getBytes("UTF8"), "UTF8"), "text/html", "UTF8");
			} else {
				// タイムアウトの場合
				String message = ServerSettings.getString("webviewErrorTimeOut");
				view.loadData(new String(message.getBytes("UTF8"), "UTF8"), "text/html", "UTF8");
			}
		} catch (UnsupportedEncodingException e) {
			Toast toast = Toast.makeText(activity, ServerSettings.getString("webviewErrorTimeOut"), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

		} catch (Exception e) {
			Toast toast = Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
}
