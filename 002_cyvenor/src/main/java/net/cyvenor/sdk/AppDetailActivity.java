/*
 * Detail screen for one offer. It takes the DaoApp passed in the intent and shows a waiting
 * indicator. A background loader then re-fetches the offer by id through CyvenorFactory and binds
 * it on the UI thread, or posts an ErrorDialog. onCreate, onRestart and onResume each start the
 * loader, so a first launch runs it twice. jumpMarket records a download tap and opens the offer's
 * jump URL in a viewer. waitingState tells manageWaitingCancelation whether cancelling the
 * indicator should leave the screen.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.io.InterruptedIOException;

import net.cyvenor.util.ErrorDialog;
import net.cyvenor.util.ServerMaintenanceException;
import net.cyvenor.util.Waiting;
import net.cyvenor.util.WaitingListenerInterface;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;

/**
 * [CyvenorSDK]: Wall details
 *
 */
public class AppDetailActivity extends Activity implements WaitingListenerInterface {
	/**
	 * Starts as the intent extra and is replaced by each loader run with the fetched object; it is
	 * read and written from worker threads and the UI thread.
	 */
	private DaoApp daoapp = null;

	/**
	 * Created with the activity on the main thread, so Runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The factory's active activity at creation; it owns every error dialog the loader builds.
	 */
	private Activity lastActivity;

	private static final int WAITING_STATE_REFRESH_APP_INFO = 0;
	private static final int WAITING_STATE_PREPARE_JUMP_MARKET = 1;

	/**
	 * Assigned only at the end of onCreate; loader results arriving while it is still null are
	 * dropped.
	 */
	private AppDetailActivity self;
	/**
	 * Cleared only when a cancelled load hands control back to a WallActivity parent. After that,
	 * loader results and errors are ignored.
	 */
	private boolean showing = true;
	private int waitingState = WAITING_STATE_REFRESH_APP_INFO;
	/**
	 * Serialises jumpMarket worker threads so repeated taps run one after another.
	 */
	private Object threadLocker = new Object();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			int layoutId = 0;
			{
				layoutId = Const.getProperLayoutId("cyvenor_detail");
			}
			setContentView(layoutId);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// アクティビティライフサイクル
		if(CyvenorFactory.activeAppInformation == null || CyvenorFactory.activeActivity == null) {
			finish();
			return;
		}

		lastActivity = CyvenorFactory.activeActivity;

		Bundle bundle = getIntent().getExtras();
		// The offer arrives serialized under the "httpDataList" extra; only its id is used before
		// the loader replaces it.
		daoapp = (DaoApp) bundle.getSerializable("httpDataList");

		waitingState = WAITING_STATE_REFRESH_APP_INFO;
		Waiting.show(AppDetailActivity.this, true);
		new Thread(detailLoader).start();
		MLog.d("AppDetailActivity", daoapp.getAppId());

		// A tracking failure is swallowed so it never stops the screen from opening.
		try {
			CyvenorFactory.sendView(daoapp.getAppId());
		} catch (Exception e) {}
		self = this;
	}

	@Override
	protected void onPause() {
		Waiting.dismiss();
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		waitingState = WAITING_STATE_REFRESH_APP_INFO;
		Waiting.show(AppDetailActivity.this, true);
		new Thread(detailLoader).start();
		MLog.d("AppDetailActivity", daoapp.getAppId());
	}

	@Override
	protected void onResume() {
		super.onResume();
		waitingState = WAITING_STATE_REFRESH_APP_INFO;
		Waiting.show(AppDetailActivity.this, true);
		new Thread(detailLoader).start();
		MLog.d("AppDetailActivity", daoapp.getAppId());
	}

	/**
	 * Fetches by the current object's id, swaps daoapp for the fetched copy, then binds it and
	 * drops the indicator on the UI thread. Each exception type maps to its own message;
	 * ErrorDialog is posted to the handler as a Runnable.
	 */
	private Runnable detailLoader = new Runnable(){
		public void run() {
			ErrorDialog errorDialog = null;

			try {
				String appId = daoapp.getAppId();
				MLog.d("AppDetailActivity", "app id : " + daoapp.getAppId());
				daoapp = CyvenorFactory.getDaoApp(appId);
				MLog.d("AppDetailActivity", "Loaded app = " + daoapp.getAppId() + " campaign id : " + daoapp.getCampaignId());
				handler.post(new Runnable() {
						public void run() {
							if(self!=null && self.showing) {
								daoapp.setViewData(self);
								Waiting.dismiss();
							}
						}
				});
			} catch (ServerMaintenanceException se) {
				errorDialog = new ErrorDialog(lastActivity, "Server is under maintenance. Sorry for the inconvenience.", "ERROR");
			} catch (ConnectionPoolTimeoutException cpe) {
				errorDialog = new ErrorDialog(lastActivity, "Fail to connect internet, because timeout.", "ERROR", true);
			} catch (ConnectTimeoutException ce) {
				errorDialog = new ErrorDialog(lastActivity, "Fail to connect internet, timeout.", "ERROR", true);
			} catch (InterruptedIOException ie) {
				errorDialog = new ErrorDialog(lastActivity, "Fail to connect internet, interrupted io exception.", "ERROR", true);
			} catch (IOException io) {
				errorDialog = new ErrorDialog(lastActivity, "Fail to connect internet! io exception.", "ERROR", true);
			} catch (Exception e) {
				e.printStackTrace();
				String errorMessage = e.getMessage() != null ? e.getMessage() : "";
				errorDialog = new ErrorDialog(lastActivity, "Sorry, an error occurred " + errorMessage, "ERROR", true);
			}

			// An error reaches the user only while the screen is still marked as showing.
			if(errorDialog != null && self!=null && self.showing) {
				handler.post(errorDialog);
			}
		}
	};

	public void jumpMarket(View v) {
		// Switching state means cancelling this indicator will not close the screen.
		waitingState = WAITING_STATE_PREPARE_JUMP_MARKET;
		Waiting.show(AppDetailActivity.this);

		Thread t = new Thread(){
			public void run(){

				synchronized(threadLocker) {
					try {
						// The tap is recorded before the URL is read. If recording throws, no
						// viewer is opened and a server-error toast is shown instead.
						CyvenorFactory.sendDownloadTap(daoapp);

						String strUri = null;
						try {
							strUri = daoapp.getJumpUrl();
						} catch (Exception e) {
							e.printStackTrace();
						}
						Waiting.dismiss();

						if(strUri != null) {
							MLog.d("AppListActivity.jumpMarket", "url=" + strUri);
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
							// Needed for the viewer to start as its own task, separate from this
							// activity's stack.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							runOnUiThread(new Runnable(){
								public void run(){
									// startActivity throws here on the UI thread when no app opens the URL.
									try {
										startActivity(intent);
									} catch (Exception e) {
										MLog.e("AppDetailActivity.jumpMarket", "market intent " + e.getClass().getName() + " " +e.getMessage());
										toastErrorMessage("Can not access market "+( e.getMessage() != null ? e.getMessage() : "") );
									}
								}
							});
						}
					} catch (Exception e) {
						MLog.e("AppDetailActivity.jumpMarket", "sendDownloadTap " + e.getClass().getName() + " " +e.getMessage());
						Waiting.dismiss();

						try {
							toastErrorMessage(CyvenorFactory.activeActivity.getString(Const.getProperStringId("cyvenorMessageServerError")) + (e.getMessage() != null ? e.getMessage() : ""));
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		};

		t.start();
	}

	/**
	 * Posts to the UI thread so worker threads can call it; uses the application context for the
	 * toast.
	 */
	private void toastErrorMessage(final String message) {
		runOnUiThread(
			new Runnable(){
				public void run(){
					Toast toast = Toast.makeText(AppDetailActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT);
					toast.show();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch(keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		// When hosted inside another activity, Back goes to that parent so it can handle the
    		// navigation.
    		if(getParent() != null) {
    			return getParent().onKeyDown(keyCode, event);
    		} else {
    			return super.onKeyDown(keyCode, event);
    		}
    	default:
    		return super.onKeyDown(keyCode, event);
    	}
	}

	/**
	 * @return the daoapp
	 */
	public DaoApp getDaoapp() {
		return daoapp;
	}

	@Override
	public void manageWaitingCancelation() {
		if(this.waitingState == WAITING_STATE_REFRESH_APP_INFO) {
			Waiting.dismiss();
			if( this.getParent() instanceof WallActivity ) {
				this.showing = false;
				((WallActivity)this.getParent()).showPreviousActivity();
			} else {
				finish();
			}
		}
	}
}
