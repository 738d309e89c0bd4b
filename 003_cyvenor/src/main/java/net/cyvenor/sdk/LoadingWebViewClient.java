/*
 * Runs a WebView's page loads while showing a progress dialog and enforcing a load time-out.
 * onPageStarted sets the synchronized loading flag, interrupts any earlier watchdog thread and
 * starts a new one that sleeps for the web_view_time_out setting. onPageFinished and cancelLoading
 * interrupt that watchdog. If it wakes while loading is still true, it stops the WebView,
 * dismisses the dialogs and shows a toast on the UI thread. Navigation is refused while offline,
 * and on errors the page is replaced with a message text from SettingsLoader.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import net.cyvenor.util.ProgressDialogHelper;

import org.apache.http.HttpStatus;

/**
 * The LoadingWebViewClient to process with following conditions;
 * - Black dialog displayed till webview loading finished
 * - Toast message displayed when webview loading is time out.
 *
 */
final class LoadingWebViewClient extends WebViewClient {

    /**
     * Read and written only while holding this object's lock, because the watchdog thread reads it
     * through isLoading off the UI thread.
     */
    private boolean loading = false;
    /**
     * Becomes true in onPageFinished or on the first resource whose URL differs from currentUrl.
     * Nothing in this class sets it back to false except setLoadFailed.
     */
    private boolean loadFailed = false;
    private Activity activity;
    private WebView webView;
    /**
     * The watchdog for the latest load. onPageStarted interrupts the previous one before replacing
     * this reference.
     */
    private Thread timeoutThread;

    /**
     * Récupération de l'url
     */
    private String currentUrl = "";

    /**
     * Constructor
     * @param activity activity
     * @param webView webView
     */
    protected LoadingWebViewClient(final Activity activity, final WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Override method to load on current webview.
     */
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // Check if no network connections
        if (!Factory.checkNetworkConnected(activity)) {
            // Do not load the url
            return true;
        }

        // Continue webview processing
        return false;
    }

    /**
     * loading is set before the watchdog starts, because the watchdog acts only if isLoading is
     * still true when it wakes.
     */
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        // Begin
        synchronized (this) {
            loading = true;
        }

        // Cancel time out thread previous
        try {
            // Interrupting makes a sleeping watchdog from the previous page throw
            // InterruptedException and end without acting.
            if (timeoutThread != null) {
                timeoutThread.interrupt();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Show dialog loading
        ProgressDialogHelper.showProgressDialog(activity, true, SettingsLoader.getMessage("loading_message"));

        // Create time out thread
        timeoutThread = new Thread() {
            public void run() {
                // Example: with web_view_time_out "30000" the watchdog sleeps 30 s. A missing or
                // non-numeric setting yields 0 from getLongSetting, so it checks at once.
                try {
                    // Wait
                    Thread.sleep(SettingsLoader.getLongSetting("web_view_time_out"));

                    // Timeout
                    if (!isInterrupted() && isLoading() && activity != null) {
                        // Stopping the WebView and showing a toast must happen on the UI thread,
                        // so the time-out actions are posted there.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                webView.stopLoading();
                                // Dismiss progress dialog
                                ProgressDialogHelper.dismissAll();
                                // Show toast message
                                Toast.makeText(activity, SettingsLoader.getMessage("time_out"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                catch (InterruptedException ex) {
                    // Nop
                }
            }
        };
        timeoutThread.start();
    }

    /**
     * loading is cleared before the interrupt below, so even a watchdog that has just woken sees
     * isLoading false and does nothing.
     */
    public void onPageFinished(final WebView view, final String url) {
        // Dismiss progress dialog
        ProgressDialogHelper.dismissAll();

        setLoadFailed(true);

        // End
        synchronized (this) {
            loading = false;
        }

        // Cancel time out thread
        try {
            if (timeoutThread != null) {
                timeoutThread.interrupt();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onLoadResource(final WebView view, final String url) {
        super.onLoadResource(view, url);

        // The isLoadFailed check short-circuits, so once the flag is set, later resources are no
        // longer compared with currentUrl.
        if (!isLoadFailed() && !url.equals(getCurrentUrl())) {
            setLoadFailed(true);
        }
    }

    /**
     * Check loading state.
     * @return booleen
     */
    public boolean isLoading() {
        boolean ret = false;
        synchronized (this) {
            // Copies the flag under the same lock that onPageStarted and onPageFinished use, so
            // the watchdog thread sees their latest write.
            ret = loading;
        }
        return ret;
    }

    /**
     * Cancel loading.
     */
    public void cancelLoading() {
        // Cancel time out thread
        try {
            // Interrupting first ends a sleeping watchdog, so it won't also stop the view and show
            // the time-out toast.
            if (timeoutThread != null) {
                timeoutThread.interrupt();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Stop loading
        if (activity != null) {
            // Posted to the UI thread so cancelLoading can be called from any thread. This method
            // leaves the loading flag unchanged.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    webView.stopLoading();
                }
            });
        }
    }

    /**
     * Override method to show message error.
     */
    public void onReceivedError(
        final WebView view, final int errorCode, final String description,
        final String failingUrl) {

        // While offline, the error adds no message text of its own.
        if (!Factory.checkNetworkConnected(activity)) {
            // No network: nothing to show
            return;
        }

        try {
            String encodedString = null;

            // Codes at or above 500 get the maintenance text, and every other code gets the
            // time-out text. For example, 503 selects webview_error_maintenance and 404 selects
            // webview_error_time_out.
            if (errorCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR) { //500
                // Server fail
                String messageError = SettingsLoader.getMessage("webview_error_maintenance");
                // Round-trips the text through UTF-8 bytes. If that throws
                // UnsupportedEncodingException, the toast branch below runs instead of replacing
                // the page.
                encodedString = new String(messageError.getBytes("UTF8"), "UTF8");
            } else {
                // Webview error time out
                String messageError = SettingsLoader.getMessage("webview_error_time_out");
                encodedString = new String(messageError.getBytes("UTF8"), "UTF8");
            }
            // The message text itself becomes the page content, with a null base URL and null
            // history URL.
            view.loadDataWithBaseURL(null, encodedString, null, "utf-8", null);
        } catch (UnsupportedEncodingException ex) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(activity,
                            SettingsLoader.getMessage("webview_error_time_out"),
                            Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }
        } catch (Exception ex) {
            // Any other failure shows the exception's own message in a centred long toast, posted
            // to the UI thread.
            if (activity != null) {
                final String message = ex.getMessage();
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }
        }
    }

    /**
     * currentUrl starts as the empty string, so until setCurrentUrl is called, every non-empty
     * resource URL differs from it.
     */
    protected String getCurrentUrl() {
        return currentUrl;
    }

    protected void setCurrentUrl(final String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public boolean isLoadFailed() {
        return loadFailed;
    }

    public void setLoadFailed(boolean loadFailed) {
        this.loadFailed = loadFailed;
    }
}
