/*
 * Shows reward status in a full-size WebView. The page comes from the webstatus URL that
 * AppRequest builds from CyvenorFactory.activeAppInformation, and a JSController is exposed to the
 * page's scripts as CyvenorJs. The options menu can reload the page, run
 * CyvenorFactory.runInstallReport and then reload, or close the screen. The activity reads
 * CyvenorFactory's active activity and app information, so both must be set before it starts.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * リワードステータスを表示するAcivity
 */
public class StatusActivity extends Activity{

	/** WebViewフィールド */
	private WebView webView;
	/** リフレッシュメニューID */
	private static final int OPTION_REFRESH = Menu.FIRST;
	/** コンフォームメニューID */
	private static final int OPTION_CONFIRM_ALL = Menu.FIRST + 1;
	/** ヒストリーバックメニューID */
	private static final int OPTION_HISTORY_BACK = Menu.FIRST + 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The controller is built on the factory's active activity, not on this activity.
		JSController jsController = new JSController(CyvenorFactory.activeActivity);
		
		webView = new WebView(this);
		webView.getSettings().setUserAgentString("Cyvenor SDK ver" + "1.0.21");
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(jsController, "CyvenorJs");
		webView.setVerticalScrollbarOverlay(true);
		webView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		AppRequest appRequest = new AppRequest(CyvenorFactory.activeAppInformation);
		// createGetUrl gets an empty parameter list, so no extra query parameters are added here.
		String url = appRequest.createGetUrl(Const.getUrl("webstatus"), new ArrayList<NameValuePair>());

		webView.loadUrl(url);
		
		LinearLayout mainLayout = new LinearLayout(this);
		
		mainLayout.addView(webView);
		setContentView(mainLayout);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		menu.add(0, OPTION_REFRESH, 1, "Refresh").setIcon(android.R.drawable.ic_input_get);
		menu.add(0, OPTION_CONFIRM_ALL, 2, "Confirm").setIcon(android.R.drawable.ic_input_get);
		menu.add(0, OPTION_HISTORY_BACK, 3, "Back").setIcon(android.R.drawable.ic_media_previous);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
		case OPTION_REFRESH:
			webView.reload();
			break;
		case OPTION_CONFIRM_ALL:
			try {
				CyvenorFactory.runInstallReport();
			} catch (Exception e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}			
			// The page reloads even when the report throws, after the error message is shown as a
			// toast.
			webView.reload();
			break;
		case OPTION_HISTORY_BACK:
			finish();
			break;
		}
		// Returns true for every item, including items the switch does not handle.
		return true;
	}
}
