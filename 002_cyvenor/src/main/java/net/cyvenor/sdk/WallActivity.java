/*
 * Shows the offer wall: an ActivityGroup that embeds AppListActivity in a frame, loads the list
 * title asynchronously and shows a JavaScript-enabled footer page. Embedded screens are tracked on
 * a static Window stack; replaceView pushes and shows a window, and the back key pops back to the
 * previous one. Each resume restarts reward tracking with the values captured in onCreate and
 * triggers the install report.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Stack;

import net.cyvenor.util.ErrorDialog;

public class WallActivity extends ActivityGroup {

	/**
	 * アプリ一覧の見出しを非同期で取得するためのスレッドクラス
	 *
	 */
	private class AsyncRewardInfoLoader extends AsyncTask<Activity, Void, DaoReward> {

		@Override
		protected DaoReward doInBackground(Activity... act) {

			try {
				// The result is also kept in the outer field; on failure that field keeps its
				// previous value, null on a first load.
				rewardInfo = CyvenorFactory.getRewardInfo();
			} catch (Exception e) {
				Activity activity = null;
				if (act.length > 0) {
					activity = act[0];
				}
				ErrorDialog errorDialog = new ErrorDialog(activity,
						new StringBuilder("Error:　").append(e.getMessage()).toString(),
						"ERROR");
				// The dialog is posted to the main-thread handler because this runs on a worker
				// thread; onPause drops it if it is still pending.
				handler.post(errorDialog);
			}
			return rewardInfo;
		}

		@Override
		protected void onPostExecute(DaoReward rewardInfo)
		{
			// タイトルバー表示
			try {

				TextView titleView = (TextView)findViewById(Const.getProperResourceId("cyvenor_app_title"));
				// A null result throws here and is only logged, leaving the title unchanged.
				String appTitle = rewardInfo.getAppsTitle();
				if (Const.isInTestMode()) {
					appTitle = new StringBuilder(String.valueOf(appTitle)).append("\n[Running TEST MODE]").toString();
					titleView.setTextColor(Color.RED);
				}
				titleView.setText(appTitle);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// メンバ変数
	private boolean directMarket = false;
	private int minimumPoints = 0;
	protected final Handler handler = new Handler();
	protected FrameLayout listFrame = null;
	protected DaoReward rewardInfo = null;
	protected static WallActivity self;
	/**
	 * Static, so the history is shared by every WallActivity instance and outlives a finish unless
	 * clearWallActivityViewHistory runs.
	 */
	private static Stack<Window> historyStack = new Stack<Window>();
	protected static boolean isReplacing = false;
	private Activity lastActivity;
	private Receiver lastReceiver;
	private String endUserId = null;
	private String scenario = null;

	// Option Menu ofst
	private static final int OPTION_CONFIRM_ALL		= Menu.FIRST;
	private static final int OPTION_FINISH			= Menu.FIRST + 1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// メンバ変数セット
		int listType = 0;
		// Missing extras leave 0, false and 0, which are forwarded unchanged to AppListActivity.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			listType = bundle.getInt("listType");
			directMarket = bundle.getBoolean("directMarket");
			minimumPoints = bundle.getInt("minimumPoints");
		}

		// Without an initialized factory there is no source activity or receiver to report to, so
		// the activity closes at once.
		if (null == CyvenorFactory.activeAppInformation
				|| null == CyvenorFactory.activeActivity) {
			finish();
			return;
		}
		endUserId = CyvenorFactory.getEndUserId();
		scenario = CyvenorFactory.getScenario();
		// Captured here so every onResume uses the values seen at creation.
		lastActivity = CyvenorFactory.activeActivity;
		lastReceiver = CyvenorFactory.activeAppInformation.getReceiver();

		try {
			CyvenorFactory.setListType(listType);
		} catch (Exception e) {
			ErrorDialog errorDialog = new ErrorDialog(this,
					new StringBuilder("Error:　").append(e.getMessage()).toString(),
					"ERROR");
			handler.post(errorDialog);
		}

		// 見出し取得の非同期処理
		final AsyncRewardInfoLoader asyncRewardInfoLoader = new AsyncRewardInfoLoader();
		// onPostExecute looks up the title view; it runs on the main thread only after onCreate
		// returns, so setContentView has already happened.
		asyncRewardInfoLoader.execute(this);

		// コンテンツを表示
        try {
        	// 必ずLayoutは取れる前提
        	int layoutId = Const.getProperLayoutId("cyvenor_wall");
        	setContentView(layoutId);

        	// リスト要素用のリソースを取得
        	listFrame = (FrameLayout)findViewById(Const.getProperResourceId("cyvenor_wall_list"));
        	Intent intent = new Intent(this, AppListActivity.class);
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	intent.putExtra("listType", listType);
        	intent.putExtra("directMarket", directMarket);
        	intent.putExtra("minimumPoints", minimumPoints);
        	// The child's Window is what replaceView attaches to listFrame; clearing the history
        	// first makes this list the only entry.
        	Window frameWindow = getLocalActivityManager().startActivity("AppListActivity", intent);
        	// Activityのヒストリーを一旦クリアする
        	clearWallActivityViewHistory();
    		// 今回のActivityを表示
    		replaceView(frameWindow);
    		// Set only after the list is shown; if setup throws, the test-mode and footer steps
    		// are skipped.
    		self = this;
        } catch (Exception e) {
        	e.printStackTrace();
        	return;
        }

        if (Const.isInTestMode()) {
        	try {
        		LinearLayout appTitleLayout = (LinearLayout)findViewById(Const.getProperResourceId("cyvenor_titlebar_inner"));
        		if (null != appTitleLayout) {
        			appTitleLayout.setBackgroundColor(Color.BLACK);
        		}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
        }

        // フッタ表示
        try {
            JSController jsController = new JSController(this);
            WebView footerView = (WebView)findViewById(Const.getProperResourceId("cyvenorWebViewFooter"));
            footerView.getSettings().setJavaScriptEnabled(true);
            footerView.addJavascriptInterface(jsController, "CyvenorJs");
            footerView.loadUrl(Const.getUrlFooter());
        } catch (Exception e) {
            // Any failure, including a missing view, is only logged, so layouts without a footer
            // still work.
            Log.d("CyvenorSDK", "footer web view 'cyvenorWebViewFooter' is not found.");
        }
	}

	/**
	 * 表示するViewを差し替える
	 */
	protected void replaceView(Window window) {
		// Pushed before the swap, so showPreviousActivity must pop twice to reach the earlier
		// window.
		historyStack.push(window);
		// このwindowの表示準備
		while(isReplacing) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		isReplacing = true;
		View v = window.getDecorView();
		// A decor view that already has a parent is left in place, since a View may have only one
		// parent.
		if(v.getParent() == null) {
			// listFrameに今回の表示分を設定
			listFrame.removeAllViews();
			listFrame.addView(v);
		}
		isReplacing = false;
	}

	public static void clearWallActivityViewHistory() {
		historyStack.clear();
	}

	/**
	 * 戻るキーが押された時の処理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (KeyEvent.KEYCODE_BACK != keyCode) {
			return super.onKeyDown(keyCode, event);
		}

		// With fewer than two windows there is nothing to go back to, so the history is cleared
		// and the default back handling runs.
		if(historyStack.empty() || historyStack.size() < 2) {
			historyStack.clear();
			return super.onKeyDown(keyCode, event);
		}

		showPreviousActivity();
		return true;
	}

	protected void showPreviousActivity(){
		// Example: with stack A, B, B is popped, then A, and replaceView pushes A again, leaving
		// just A.
		if(historyStack.empty() || historyStack.size() < 2) {
			return;
		}

		// 最後のウィンドウを捨てる
		historyStack.pop();
		// 前のウィンドウを表示
		Window window = historyStack.pop();
		if(window != null) {
			replaceView(window);
		}
	}

	/**
	 * リストに戻った際に未通知のインストール報酬を通知するキック処理
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// インストール報酬コンファームAPI呼び出しのキック
		try {
			// Runs on every resume, so returning from another app triggers the report; any failure
			// shows its message as a toast.
			CyvenorFactory.startReward(lastActivity, lastReceiver, endUserId, scenario);
			CyvenorFactory.runInstallReport();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPause() {
		ErrorDialog.dismissAndRemoveListDialog();
		// A null token drops every pending post, including queued error dialogs, so none appears
		// after the pause.
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	/**
	 * オプションメニューを作成する.<br>
	 *
	 * @param menu メニュー<br>
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			String menuConfirm = "Confirm offer Results";
			int idConfirm = Const.getProperStringId("cyvenorLabelOptionConfirm");
			// A result of -1 keeps the built-in English label.
			if (-1 != idConfirm) {
				menuConfirm = getResources().getString(idConfirm);
			}
			menu.add(0, OPTION_CONFIRM_ALL, 1, menuConfirm).setIcon(android.R.drawable.ic_dialog_alert);

			// BACKメニューを表示
			String menuFinish = "Finish and back";
			int idFinish = Const.getProperStringId("cyvenorLabelOptionFinish");
			if (-1 != idFinish) {
				menuFinish = getResources().getString(idFinish);
			}
			menu.add(0, OPTION_FINISH, 2, menuFinish).setIcon(android.R.drawable.ic_media_previous);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * オプションメニューのリスナ.<br>
	 *
	 * @param item アイテム<br>
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case OPTION_CONFIRM_ALL:
				try {
					CyvenorFactory.runInstallReport();
				} catch (Exception e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
				break;
			case OPTION_FINISH:
				clearWallActivityViewHistory();
				finish();
				break;
		}
		return true;
	}

	/**
	 * インストール結果をコンファーム（半自動）.<br>
	 */
	public void confirmOfferResultAll(View v)
	{
		// The View parameter fits the signature Android requires for click handlers named in
		// layout XML.
		try {
			CyvenorFactory.runInstallReport();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * ボタン「戻る」.<br>
	 */
	public void goBack(View v) {
		// Clearing the static history first keeps a later WallActivity from starting with stale
		// windows.
		clearWallActivityViewHistory();
		finish();
	}
}
