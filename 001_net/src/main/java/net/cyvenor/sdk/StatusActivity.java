/*
 * Shows the server's status page for the current app in a full-screen WebView. A menu lets the
 * user reload the page, run the install report again through Factory.runInstallReport, or close
 * the screen. ApiClient builds the page URL from the viewStatus setting, and on API 17 and later
 * the page's script can reach a JSController through the CyvenorJs bridge.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import net.cyvenor.util.DeviceInfoException;
import net.cyvenor.util.ServerConnectionException;

import org.apache.http.NameValuePair;

/**
 * ステータス画面を表示するためのActivity.
 */
public class StatusActivity extends Activity {

    /**
     * Created in onCreate and reloaded by the Refresh and Confirm menu items.
     */
    private WebView webView;
    
    /**
     * Menu item ids; the switch in onOptionsItemSelected dispatches on these values.
     */
    private static final int MENU_REFRESH = 1;
    private static final int MENU_CONFIRM = 2;
    private static final int MENU_BACK = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a network the activity returns here and never sets a content view.
        if (!Factory.checkNetwork(this)) {
            return;
        }

        // initialize webview.
        webView = new WebView(this);
        // The bridge is built with Factory.activity rather than with this activity.
        JSController jsController = new JSController(Factory.activity, webView);

        webView.getSettings().setUserAgentString(new StringBuffer().append("Cyvenor SDK ver").append("2.1.2").toString());
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new LoadingWebViewClient(this, webView));
        webView.getSettings().setJavaScriptEnabled(true);
        // Below API 17 the page's script reaches every public method through the bridge.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On older releases no bridge is added, so the page's script sees no CyvenorJs object.
            webView.addJavascriptInterface(jsController, "CyvenorJs");
        }
        webView.setVerticalScrollbarOverlay(true);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        // get Url.
        final ApiClient apiClient = new ApiClient();
        try {
            // An empty parameter list is passed, so the URL carries only what buildUrl adds on its
            // own.
            final String url = apiClient.buildUrl(ServerSettings.getUrl("viewStatus"), new ArrayList<NameValuePair>(), true, true);
            webView.loadUrl(url);

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.addView(webView);
            setContentView(linearLayout);
        } catch (ServerConnectionException e) {
            // On either failure the error text is shown as a short toast and no content view is
            // set.
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (DeviceInfoException e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!Factory.checkNetwork(this)) {
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_REFRESH, 1, "Refresh").setIcon(
                android.R.drawable.ic_input_get);
        menu.add(Menu.NONE, MENU_CONFIRM, 2, "Confirm").setIcon(
                android.R.drawable.ic_input_get);
        menu.add(Menu.NONE, MENU_BACK, 3, "Back").setIcon(
                android.R.drawable.ic_media_previous);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case MENU_REFRESH:
                webView.reload();
                break;
            case MENU_CONFIRM:
                try {
                    // Runs the report from the UI thread. Any exception is shown as a long toast,
                    // and the page is reloaded either way to show the new status.
                    Factory.runInstallReport();
                } catch(Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                webView.reload();
                break;
            case MENU_BACK:
                finish();
                break;
        }
        return true;
    }

}
