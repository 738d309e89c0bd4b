/*
 * Shows the app list through AppArrayAdapter and reloads it on a background thread on every
 * resume, with the Waiting dialog open until it finishes. Tapping an app either fetches the full
 * record in the background, sends a download tap and opens its jump URL with ACTION_VIEW, or loads
 * AppDetailActivity into WallActivity's view. waitingState records which background task the
 * dialog belongs to, so cancelling it closes the activity only during a list refresh.
 */
package net.cyvenor.sdk;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.cyvenor.util.Waiting;
import net.cyvenor.util.WaitingListenerInterface;

public class AppListActivity extends ListActivity implements WaitingListenerInterface{

	private AppArrayAdapter appArrayAdapter;
	private List<DaoApp> itemList = new ArrayList<DaoApp>(); // ListActivityに表示するアイテムのPOJOのリスト
	private boolean directMarket = false; // マーケットに直接遷移するかどうかのフラグ

	// ダウンロードスレッド
	private Thread threadRefreshList = null;

	/**
	 * Values for waitingState, which tells manageWaitingCancelation which background task the
	 * Waiting dialog belongs to.
	 */
	private static final int WAITING_STATE_REFRESH_LIST = 0;
	private static final int WAITING_STATE_PREPARE_JUMP_MARKET = 1;

	private int waitingState = WAITING_STATE_REFRESH_LIST;

	private int minimumPoints = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getListView().setFadingEdgeLength(0);
		this.getListView().setDividerHeight(0);

		this.getListView().setScrollingCacheEnabled(false);

		int listType = 0;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Missing extras leave listType 0, directMarket false and minimumPoints 0.
			listType = bundle.getInt("listType");
			directMarket = bundle.getBoolean("directMarket");
			minimumPoints = bundle.getInt("minimumPoints");
		}

		int layoutId = 0;
		// If the layout lookup or setListType throws, the error is swallowed and the adapter
		// receives layoutId 0.
		try {
			layoutId = Const.getProperLayoutId("cyvenor_row");
			CyvenorFactory.setListType(listType);
		} catch (Exception e) {

		}

		appArrayAdapter = new AppArrayAdapter(getApplicationContext(), layoutId, this,
				CyvenorFactory.activeAppInformation, listType, minimumPoints, directMarket, itemList);
		setListAdapter(appArrayAdapter);
	}

	@Override
	protected void onResume() {
		// ダイアログをクローズしてリストを再取得
		Waiting.dismiss();
		// Runs on every resume, so returning from the market or the detail view reloads the list.
		refreshList();

		super.onResume();
	}

	@Override
	protected void onPause() {
		// 非同期処理をキャンセル
		manageInterruptRefreshThread();

		Waiting.dismiss();

		super.onPause();
	}

	@Override
	public ListAdapter getListAdapter() {
		return super.getListAdapter();
	}

	@Override
	public ListView getListView() {
		return super.getListView();
	}

	@Override
	public long getSelectedItemId() {
		return super.getSelectedItemId();
	}

	@Override
	public int getSelectedItemPosition() {
		return super.getSelectedItemPosition();
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// 選択されたアプリ情報を取得します
		DaoApp daoApp = appArrayAdapter.getItem(position);

		// Goes to the market when directMarket is set or the price is "0" or empty; any other
		// price opens the detail view.
		if (directMarket
				|| daoApp.getPrice().equalsIgnoreCase("0")
				|| daoApp.getPrice().equalsIgnoreCase("")) {
			// Set before the dialog opens so that cancelling during this fetch does not finish the
			// activity.
			waitingState = WAITING_STATE_PREPARE_JUMP_MARKET;

			// Waiting Activity表示
			Waiting.show(this);

			// 非同期処理の開始
			Thread thread = new Thread() {
				public void run() {
					// Locking the adapter makes fetches from quick repeated taps run one after
					// another.
					synchronized (appArrayAdapter) {
						try {
							// On success jumpMarket closes the dialog; only the error path below
							// closes it here.
							DaoApp fullDaoApp = CyvenorFactory.getDaoApp(daoApp.getAppId());

							jumpMarket(fullDaoApp);
						} catch (Exception cause) {
							try {
								cause.printStackTrace();
								final String errorMessage;
								// An unknown host gets the network message; other errors get the
								// server message with the exception text added after a space, or
								// nothing added when that text is null.
								if (cause instanceof UnknownHostException) {
									errorMessage = CyvenorFactory.activeActivity.getString(Const
											.getProperStringId("cyvenorMessageNetworkError"));
								} else {

									final String errorComplement = (cause.getMessage() != null) ? new StringBuilder(
											" ").append(cause.getMessage()).toString() : "";
									errorMessage = CyvenorFactory.activeActivity
											.getString(Const.getProperStringId("cyvenorMessageServerError"))
											+ errorComplement;
								}

								// Posted to the UI thread because this code runs on the worker
								// thread.
								runOnUiThread(new Runnable() {
									public void run() {
										Toast toast = Toast.makeText(AppListActivity.this.getApplicationContext(),
												errorMessage, Toast.LENGTH_SHORT);
										toast.show();
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}

							Waiting.dismiss();
						}
					}
				}
			};

			// スレッドの開始
			thread.start();
		} else {
			Intent newActivity = new Intent(this, AppDetailActivity.class);
			newActivity.putExtra("httpDataList", daoApp);
			try {
				// If CyvenorFactory is not initialized the listType extra is left out and the
				// failure is only logged.
				newActivity.putExtra("listType", CyvenorFactory.getListType());
			} catch (UninitializedException e) {
				Log.d("CyvenorSDK", e.toString());	
			}

			newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Needs WallActivity.self to be set; the detail activity is loaded into its
			// LocalActivityManager under the id "AppDetailActivity" and swapped in with
			// replaceView.
			final Window mywindow = WallActivity.self.getLocalActivityManager().startActivity("AppDetailActivity",
					newActivity);

			Log.d("send_appid", daoApp.getAppId());

			WallActivity.self.replaceView(mywindow);
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		Log.d("CyvenorSDK", "AppListActivity.onKeyDown: back");
		// When hosted inside a parent activity, Back goes to that parent so it can manage its
		// embedded views.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 親Activityがある場合は
			if (getParent() != null) {
				// デフォルトの制御を行わずに、親のActivityにイベントを投げる
				return getParent().onKeyDown(keyCode, event);
			} else {
				// 親Activityがない場合は、デフォルトの制御を行う
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * マーケットアプリへ遷移
	 * 
	 * @param daoApp
	 */
	public void jumpMarket(final DaoApp daoApp) {
		// メタップスタップトラッキングを送信します
		try {
			Log.d("CyvenorSDK", "sendTapTracking");

			// A failed tap report is only logged and does not stop the jump.
			CyvenorFactory.sendDownloadTap(daoApp);

		} catch (Exception exc) {
			MLog.e("AppListActivity.jumpMarket",
					"sendDownloadTap " + exc.getClass().getName() + " " + exc.getMessage());
		}

		String strUri = null;
		try {
			// If getJumpUrl throws, strUri stays null and no intent is sent, though the dialog is
			// still closed below.
			strUri = daoApp.getJumpUrl();
			Log.d("CyvenorTestApp", strUri);
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		Waiting.dismiss();

		// マーケットへのIntentを発行する
		if (strUri != null) {
			MLog.d("AppListActivity.jumpMarket", "url=" + strUri);

			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
			// NEW_TASK opens the target in its own task, outside this list's stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// startActivity runs later on the UI thread, so the catch is there with it.
			runOnUiThread(new Runnable() {

				public void run() {
					try {
						startActivity(intent);
					} catch (Exception exc) {
						MLog.e("AppListActivity.jumpMarket", "market intent " + exc.getClass().getName() + " "
								+ exc.getMessage());
					}
				}

			});
		}

	}

	public void refreshList() {
		// Each call replaces threadRefreshList, so only the newest refresh can be interrupted; an
		// interrupted thread leaves the dialog open instead of closing it.
		threadRefreshList = new Thread() {
			public void run() {
				if (appArrayAdapter != null) {
					appArrayAdapter.getList();
				}
				if (!this.isInterrupted()) {
					Waiting.dismiss();
				}

			}
		};

		// Set before show so that a cancel during the refresh finishes the activity.
		waitingState = WAITING_STATE_REFRESH_LIST;
		Waiting.show(this, true);
		threadRefreshList.start();
	}

	private void manageInterruptRefreshThread() {
		try {
			// Null until the first refresh starts.
			if (threadRefreshList != null) {
				threadRefreshList.interrupt();
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	@Override
	public void manageWaitingCancelation() {
		// A cancel during the market fetch does nothing here, and that fetch runs on; a cancel
		// during a refresh clears the wall history, interrupts the thread and closes the activity.
		if (waitingState == WAITING_STATE_REFRESH_LIST) {
			WallActivity.clearWallActivityViewHistory();
			manageInterruptRefreshThread();
			Waiting.dismiss();
			super.finish();
		}
	}
}
