/*
 * Shows the offer wall in a WebView that fills the screen. onCreate finishes at once without a
 * client id or Factory.activity, then builds the WebView with a JSController bridge and a
 * LoadingWebViewClient. It loads a detail page when the intent carries a non-empty "aid" extra and
 * a list page otherwise, with URLs from ApiClient.buildUrl over ServerSettings entries. The back
 * key walks the WebView history before finishing, and the options menu offers an install report,
 * reload, back and finish. ProgressHelper dialogs are dismissed on pause and resume, and onCancel
 * stops a pending page load's timeout.
 */
package net.cyvenor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.cyvenor.util.CancelListener;
import net.cyvenor.util.DeviceInfoException;
import net.cyvenor.util.ProgressHelper;
import net.cyvenor.util.ServerConnectionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("SetJavaScriptEnabled")
public class WallActivity extends Activity implements CancelListener {

	private WebView webView = null;
	private LoadingWebViewClient webViewClient = null;
	private JSController jsController = null;

	/**
	 * This method would be called on creating WallActivity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The activity finishes before any view is built, so none of the fields below are set.
		if (Factory.getClientId() == null || Factory.activity == null) {
			finish();
			return;
		}

		// Without a network the method returns without finishing or setting a content view, and
		// webView stays null.
		if (!Factory.checkNetwork(this)) {
			return;
		}

		// Initialize activity Components.
		class DrawLayout {
			/**
			 * Fills the parent in both directions, with the given weight applied inside the
			 * vertical LinearLayout.
			 */
			public LinearLayout.LayoutParams html(float rate) {
				return new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT,
						rate);
			}
		}
		DrawLayout dlayout = new DrawLayout();
		webView = new WebView(this);
		
		jsController = new JSController(this, webView);

		webView.setId(1);

		// Set the UserAgentString to WebView.
		webView.getSettings().setUserAgentString(new StringBuffer("Cyvenor SDK ver").append("2.1.2").toString());
		// LOAD_NO_CACHE makes every load and reload fetch the page from the network.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		/** Set ChromeClient */
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
			}
		});

		/** Setting WebViewClient. */
		webViewClient = new LoadingWebViewClient(this, webView);
		webView.setWebViewClient(webViewClient);
		// Enable JavaScript.
		webView.getSettings().setJavaScriptEnabled(true);
		// Below API 17 the page's script reaches every public method through the bridge.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// The bridge is exposed to page script under the name "CyvenorJs"; on older versions,
			// pages calling that name find nothing.
			webView.addJavascriptInterface(jsController, "CyvenorJs");
		}
		webView.setVerticalScrollbarOverlay(true);
		// Setting WebView parameters.
		webView.setLayoutParams(dlayout.html(0.9F));

		LinearLayout linearView = new LinearLayout(this);
		linearView.setOrientation(LinearLayout.VERTICAL);
		// Draw Views
		linearView.addView(webView);

		setContentView(linearView);

		/** Loading Offer wall page */
		Intent intent = this.getIntent();
		String aid = intent.getStringExtra("aid");
		String cuid = intent.getStringExtra("cuid");
		String scn = intent.getStringExtra("scn");
		// A missing or empty "aid" selects the list page; "cuid" and "scn" are passed through even
		// when null.
		if (aid != null && aid.length() > 0) {
			loadDetailView(aid, cuid, scn);
		} else {
			loadListView(cuid, scn);
		}
	}

	@Override
	protected void onPause() {
		net.cyvenor.util.ProgressHelper.dismissAll();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		net.cyvenor.util.ProgressHelper.dismissAll();
		if (!Factory.checkNetwork(this)) {
			return;
		}
		// The current page is reloaded each time the activity returns to the foreground, so the
		// offer list reflects the latest state.
		webView.reload();
	}
	
	/**
	 * Option Menu Constant
	 */
	private static final int MENU_CONFIRM = Menu.FIRST;
	/**
	 * The ids start at Menu.FIRST and also serve as order values, so the items appear in this
	 * sequence.
	 */
	private static final int MENU_REFRESH = Menu.FIRST + 1;
	private static final int MENU_PREVIOUS = Menu.FIRST + 2;
	private static final int MENU_FINISH = Menu.FIRST + 3;

	/**
	 * Create an option menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		try {
			menu.add(Menu.NONE, MENU_CONFIRM, MENU_CONFIRM, ServerSettings.getString("optionConfirm"))
			.setIcon(android.R.drawable.ic_menu_set_as);
			menu.add(Menu.NONE, MENU_REFRESH, MENU_REFRESH, ServerSettings.getString("optionRefresh"))
			.setIcon(android.R.drawable.stat_notify_sync);
			menu.add(Menu.NONE, MENU_PREVIOUS, MENU_PREVIOUS, ServerSettings.getString("optionPrevious"))
			.setIcon(android.R.drawable.ic_media_rew);
			menu.add(Menu.NONE, MENU_FINISH, MENU_FINISH, ServerSettings.getString("optionFinish"))
			.setIcon(android.R.drawable.ic_media_previous);
		} catch (Exception e) {
			// If a ServerSettings lookup throws, the later items are skipped and the message is
			// shown as a centered toast. True is still returned, so any items already added are
			// displayed.
			e.printStackTrace();
			Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		return true;
	}
	
	/**
	 * This method would be called on pushing option menu.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CONFIRM:
			try {
				// Report failures are shown to the user as a long toast rather than propagated.
				Factory.runInstallReport();
			} catch (Exception exp) {
				Toast.makeText(this, exp.getMessage(), Toast.LENGTH_LONG).show();
			}
			break;

		case MENU_REFRESH:
			webView.reload();
			break;

		case MENU_PREVIOUS:
			webView.goBack();
			break;

		case MENU_FINISH:
			finish();
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Takes a View so it can be bound as a click handler; it does the same as the confirm menu
	 * item.
	 */
	public void onReportClick(View v){
		try {
			Factory.runInstallReport();
		} catch (Exception exp) {
			Toast.makeText(this, exp.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	public void loadListView(String cuid, String scn) {
		try {
			net.cyvenor.sdk.ApiClient apiClient = new ApiClient();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("cuid", cuid));
			params.add(new BasicNameValuePair("scn", scn));
			// The list URL gets the "cuid" and "scn" parameters; failures from ServerSettings or
			// device info show a short toast and load nothing.
			String url = apiClient.buildUrl(ServerSettings.getUrl("listView"), params, true, true);
			webView.loadUrl(url);
		} catch (ServerConnectionException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		} catch (DeviceInfoException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	public void loadDetailView(String aid, String cuid, String scn) {
		try {
			net.cyvenor.sdk.ApiClient apiClient = new ApiClient();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("aid", aid));
			params.add(new BasicNameValuePair("cuid", cuid));
			params.add(new BasicNameValuePair("scn", scn));
			// Same as loadListView, with "aid" as an extra first parameter on the "detailView"
			// URL.
			String url = apiClient.buildUrl(ServerSettings.getUrl("detailView"), params, true, true);
			webView.loadUrl(url);
		} catch (ServerConnectionException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		} catch (DeviceInfoException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		try {

			// Only back-key presses are consumed; every other key falls through to the default
			// handling.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						finish();
					}
					return true;
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			Toast.makeText(getApplicationContext(), exp.getMessage(), Toast.LENGTH_SHORT).show();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCancel() {
		if(webViewClient != null){
			// Cancelling when no page is loading does nothing; otherwise the client's timeout is
			// stopped and every progress dialog is dismissed.
			if(webViewClient.isPageLoading() == true){
				webViewClient.cancelTimeout();
				ProgressHelper.dismissAll();
			}
		}
	}

}
