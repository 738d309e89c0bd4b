/*
 * Shows the server's list page in a full-screen WebView with JavaScript enabled and a JSController
 * bridge exposed to the page as "CyvenorJs". onCreate checks Factory state and connectivity,
 * builds the WebView and its clients, then calls loadListView. That method builds the list_view
 * URL from cuid and scn in the Intent plus the common parameters added by ApiRequest.buildUrl.
 * LoadingWebViewClient keeps the current URL and loading state, which onCancel uses to stop a load
 * and close ProgressDialogHelper dialogs. The options menu and the Back key handle reloading,
 * history navigation, install reporting and finishing.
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

import net.cyvenor.util.Cancelable;
import net.cyvenor.util.ProgressDialogHelper;
import net.cyvenor.util.ServerConnectionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Silences the lint warning for setJavaScriptEnabled, since the page depends on JavaScript and the
 * CyvenorJs bridge.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WallActivity
    extends Activity implements Cancelable
{
    /**
     * Menu item IDs; onCreateOptionsMenu passes the same numbers as the display order.
     */
    private static final int MENU_CONFIRM = 1;
    private static final int MENU_REFRESH = 2;
    private static final int MENU_PREVIOUS = 3;
    private static final int MENU_FINISH = 4;

    /**
     * These stay null until onCreate gets past its early returns.
     */
    private WebView webView = null;
    private LoadingWebViewClient webViewClient = null;
    private JSController jsController = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With no end-user ID or no current activity in Factory, the screen closes before any view
        // is built.
        if (null == Factory.getEndUserId() || null == Factory.currentActivity)
        {
            finish();
            return;
        }

        if (!Factory.checkNetworkConnected(this))
        {
            // When offline the method returns without finishing or setting content, so webView and
            // webViewClient stay null.
            return;
        }

        // ウェブビューのセットアップ
        webView = new WebView(this);
        jsController = new JSController(this, webView);
        // A fixed view ID, given because the view is created in code rather than from a layout.
        webView.setId(1);

        // 本SDKを表すUser-Agent
        String userAgent = new StringBuffer("Cyvenor SDK ver").append(
            "3.0.2").toString();
        webView.getSettings().setUserAgentString(userAgent);
        // LOAD_NO_CACHE makes every load and reload fetch the list again from the server.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onConsoleMessage(String message, int lineNumber,
                String sourceID)
            {
                Logger.logDebug("JS console : [" + message + "] at line " +
                    lineNumber);
            }
        });

        // The client must exist before loadListView, which stores the URL in it through
        // setCurrentUrl.
        webViewClient = new LoadingWebViewClient(this, webView);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is registered before loadUrl, so JavaScript in the first page can already
        // call jsController through the name CyvenorJs.
        webView.addJavascriptInterface(jsController, "CyvenorJs");
        webView.setVerticalScrollbarOverlay(true);
        // The WebView is the only child of the vertical layout and fills it.
        webView.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.FILL_PARENT, 0.9f));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(webView);

        setContentView(layout);

        Intent i = getIntent();
        String userId = i.getStringExtra("cuid");
        String scenario = i.getStringExtra("scn");

        loadListView(userId, scenario);
    }

    @Override
    protected void onPause()
    {
        // Dialogs are closed on pause, so none stay on screen over another activity.
        ProgressDialogHelper.dismissAll();
        super.onPause();
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // onResume also runs right after onCreate, so the page loaded there is reloaded at once,
        // and again on every later return while online.
        ProgressDialogHelper.dismissAll();
        if (Factory.checkNetworkConnected(this))
        {
            webView.reload();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // A failure in SettingsLoader.getMessage is shown as a centred toast; items added before
        // it stay in the menu, and true keeps the menu shown.
        try
        {
            menu.add(Menu.NONE, MENU_CONFIRM, 1,
                SettingsLoader.getMessage("option_confirm")).setIcon(
                android.R.drawable.ic_menu_set_as);
            menu.add(Menu.NONE, MENU_REFRESH, 2,
                SettingsLoader.getMessage("option_refresh")).setIcon(
                android.R.drawable.stat_notify_sync);
            menu.add(Menu.NONE, MENU_PREVIOUS, 3,
                SettingsLoader.getMessage("option_previous")).setIcon(
                android.R.drawable.ic_media_rew);
            menu.add(Menu.NONE, MENU_FINISH, 4,
                SettingsLoader.getMessage("option_finish")).setIcon(
                    android.R.drawable.ic_media_previous);

        } catch (Exception e)
        {
            e.printStackTrace();
            Toast toast = Toast.makeText(getApplicationContext(), e
                .getMessage(), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_CONFIRM:
                try
                {
                    // Same install report as reportInstall; any exception is shown as a long toast
                    // instead of being thrown.
                    Factory.runInstallReport();
                } catch (Exception e)
                {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG)
                        .show();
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
        }

        return true;
    }

    /**
     * The (View) signature fits an android:onClick handler and does the same as the MENU_CONFIRM
     * item.
     */
    public void reportInstall(View view)
    {
        try
        {
            Factory.runInstallReport();

        } catch (Exception e)
        {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void loadListView(String cuid, String scn)
    {
        try
        {
            ApiRequest apiRequest = new ApiRequest();
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("cuid", cuid));
            parameters.add(new BasicNameValuePair("scn", scn));
            // buildUrl declares no checked exception, so the ServerConnectionException caught
            // below can only come from SettingsLoader.getUrl; passing true adds the common params
            // into this local list.
            String url = apiRequest.buildUrl(SettingsLoader.getUrl("list_view"), parameters,
                true);
            // The client is told the URL before the load starts, so its state matches the request
            // in flight.
            webViewClient.setCurrentUrl(url);
            webView.loadUrl(url);
        } catch (ServerConnectionException e)
        {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(),
                Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        try
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_BACK:
                        // Back walks the WebView history and finishes only on the first page;
                        // returning true stops the Activity's own Back handling.
                        if (webView.canGoBack())
                        {
                            webView.goBack();
                            return true;
                        }
                        finish();
                        return true;

                    default:
                        break;
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(),
                Toast.LENGTH_SHORT).show();
        }

        // Other keys, key-up events and any case that threw above fall through to the default
        // handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCancel()
    {
        // Acts only while a page is loading; it stops the load and closes the progress dialogs
        // together.
        if (null != webViewClient && webViewClient.isLoading())
        {
            webViewClient.cancelLoading();
            ProgressDialogHelper.dismissAll();
        }
    }

}
