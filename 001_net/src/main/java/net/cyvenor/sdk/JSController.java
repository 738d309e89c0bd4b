/*
 * Bridges a web page shown in a WebView to the native SDK, so that page script can open the wall
 * or campaign detail, report store downloads, read conversion history and errors, run or reset
 * install reports, and share through other apps. The static start sets up Factory and then
 * registers one controller under the script name CyvenorJs; every later page call lands on that
 * controller's annotated instance methods. The controller's only state is the host Activity and
 * WebView passed in at construction. Calls arrive on the bridge's thread, so view work is posted
 * to the UI thread, and the download report runs on a thread of its own.
 */
package net.cyvenor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.cyvenor.util.DeviceInfoException;
import net.cyvenor.util.ProgressHelper;
import net.cyvenor.util.ServerConnectionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript(Twitter, Google+) 経由での情報やりとり
 */
@SuppressWarnings("deprecation")
@SuppressLint("WorldWriteableFiles")
public class JSController {
    /**
     * Host screen used to build and launch intents and to reach the UI thread; jumpMarket also
     * locks on it, so only one download report runs per Activity at a time.
     */
    private Activity activity;
    /**
     * Cap on the stored error lines read by readErrorLines. Because the check comes before the
     * count goes up, as many as 31 non-blank lines come back.
     */
    private static final int MAX_ERROR_LINES = 30;
    /**
     * Only movePage uses this after construction, to load a new URL into the same page.
     */
    private WebView webView = null;

    public JSController(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    // ------------------------------
    // JavaScriptからのコール用

    /**
     * JavaScriptからの起動コール
     */
    @JavascriptInterface
    public static final void start(Activity activity, WebView webView, String clientId, String applicationId, String applicationKey, int mode)
            throws InvalidSettingException, ServerConnectionException, DeviceInfoException {
        // Factory is initialized before the interface is registered, so any page call that follows
        // finds it ready. If initialize throws, the exception reaches the caller and nothing is
        // registered. Below API 17 the page never gets a CyvenorJs object.
        final JSController jsController = new JSController(activity, webView);

        // Wallの開始に必要な設定を行う
        Factory.initialize(activity, null, clientId, applicationId, applicationKey, mode);

        // webViewにJavaScriptで呼び出せるメソッドを登録する
        webView.getSettings().setJavaScriptEnabled(true);
        // Below API 17 the page's script reaches every public method through the bridge.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.addJavascriptInterface(jsController, "CyvenorJs");
        }
    }
    // ------------------------------
    // Wall表示

    /**
     * Wall表示
     */
    @JavascriptInterface
    public void showOfferWall(String endUserId) {
        // Same as the two-argument form with an empty scenario.
        showOfferWall(endUserId, "");
    }

    /**
     * Wall表示
     */
    @JavascriptInterface
    public void showOfferWall(String endUserId, String scenario) {
        // Any failure, whether building the intent or a missing activity, is only written to the
        // debug log, and the page gets no signal back.
        try {
            Intent intent = Factory.getIntent(activity, endUserId, scenario);
            activity.startActivity(intent);
        } catch (Exception e) {
            CyvenorLog.logDebug(e.toString());
        }
    }

    /**
     * アプリステータス表示
     */
    @JavascriptInterface
    public void showStatus() {
        try {
            Intent intent = new Intent(activity, StatusActivity.class);
            activity.startActivity(intent);
        } catch (Exception e) {
            CyvenorLog.logDebug(e.toString());
        }
    }

    /**
     * Wall表示：のちにキャンペーン詳細を表示
     */
    @JavascriptInterface
    public void showCampaign(String appId, String endUserId) {
        // Same as the three-argument form with an empty scenario.
        showCampaign(appId, endUserId, "");
    }

    /**
     * Wall表示：のちにキャンペーン詳細を表示
     */
    @JavascriptInterface
    public void showCampaign(final String appId, final String endUserId, final String scenario) {
        // Inside the wall the detail view is loaded in place. From any other host, or when
        // activity is null, a new wall is opened and given the app id as the "aid" extra. A null
        // activity ends in the catch below.
        if (activity != null && activity instanceof WallActivity) {
            final WallActivity wall = (WallActivity)activity;
            // The page calls this on the bridge's thread; the WebView needs the UI thread.
            wall.runOnUiThread(new Runnable() {
                public void run() {
                    wall.loadDetailView(appId, endUserId, scenario);
                }
            });
        } else {
            try {
                Intent intent = Factory.getIntent(activity, endUserId, scenario);
                intent.putExtra("aid", appId);
                activity.startActivity(intent);
            } catch (Exception e) {
                CyvenorLog.logDebug(e.toString());
            }
        }
    }

    // ------------------------------
    // おすすめアプリ

    /**
     * おすすめアプリを準備します
     */
    @JavascriptInterface
    public void prepareFeaturedApp(String endUserId, String scenario) {
        try {
            // An UninitializedException is only printed, so the page cannot tell whether
            // preparation happened.
            FeaturedAppDialog.prepare(endUserId, scenario);
        } catch (UninitializedException e) {
            e.printStackTrace();
        }
    }

    /**
     * おすすめアプリを表示します
     * @param withWaitingDialog 待機ダイアログを表示するか
     */
    @JavascriptInterface
    public void showFeaturedApp(boolean withWaitingDialog) {
        // An empty listener is passed when a waiting dialog is requested and null otherwise. What
        // each one changes is up to FeaturedAppDialog.show.
        FeaturedAppDialogListener listener = null;
        if (withWaitingDialog) {
            listener = new FeaturedAppDialogListener() {
            };
        }
        try {
            FeaturedAppDialog.show(activity, listener);
        } catch (UninitializedException e) {
            e.printStackTrace();
        }

    }

    // ------------------------------
    // 直接レポート

    /**
     * 直接レポート(キャンペーンのダウンロード)
     */
    @JavascriptInterface
    public void jumpMarket(final String campaignId, final String appId, final String endUserId) {
        jumpMarket(campaignId, appId, endUserId, "");
    }

    /**
     * 直接レポート(キャンペーンのダウンロード)
     */
    @JavascriptInterface
    public void jumpMarket(final String campaignId, final String appId, final String endUserId, final String scenario) {
        // Check if no network connections
        if (Factory.checkNetwork(activity) == false) {
            return;
        }

        // The spinner goes up before the background work starts, and every exit path below
        // dismisses it.
        ProgressHelper.show(activity, ServerSettings.getString("loadingMessage"));

        new Thread(new Runnable() {
            @Override
            public void run() {

                // This lock makes a second tap wait until the first has finished its campaign
                // lookup and tap report.
                synchronized (JSController.this.activity) {

                    String url = null;
                    boolean hasTapLog = false;
                    OfferInfo offer = null;
                    try {
                        CyvenorLog.logDebug("sendTapTracking");
                        offer = Factory.getCampaign(appId, campaignId);
                        // If the lookup or the tap report throws, hasTapLog stays false, so the
                        // exit below handles both failure and an unrecorded tap.
                        hasTapLog = Factory.sendDownloadTap(offer, endUserId, scenario);
                    } catch (Exception e) {
                        CyvenorLog.logDebug(e.toString());
                    }

                    if (hasTapLog == false) {
                        ProgressHelper.dismissAll();
                        return;
                    }
                    url = offer.buildUrl(endUserId, scenario);
                    ProgressHelper.dismissAll();

                    // Only a non-null URL opens the store. With a null URL the spinner is already
                    // gone and nothing else happens.
                    if (url != null) {

                        CyvenorLog.logDebug(url);

                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // The start is posted from a worker thread through the activity, and
                        // NEW_TASK makes the viewer open as a separate task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // メインスレッドでストアを開く
                        Handler h = new Handler(activity.getMainLooper());
                        h.post(new Runnable() {
                            public void run() {
                                try {
                                    activity.startActivity(intent);
                                    // The download action is tracked only after startActivity
                                    // returns, so a launch that throws is not counted.
                                    trackAction(FeaturedAppDialog.ACTION_DOWNLOAD);
                                } catch (Exception e) {
                                    CyvenorLog.logDebug(e.toString());
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    // ------------------------------
    // 履歴／エラー取得

    /**
     * コンバージョンのキューをjsonを直接取得。JSから変換された履歴履歴情報を取りにいく
     */
    @JavascriptInterface
    public String getQueueUsingJSON() {
        try {
            // Returns the saved history text as it is stored.
            return OfferReporter.getSavedHistory();
        } catch (JSONException e) {
            e.printStackTrace();
            // The message is escaped with quote, so the page always gets valid JSON such as
            // {"error":"bad value"}.
            return "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        }
    }

    /**
     * コンバージョンのエラーをjsonを直接取得。JSから変換されたエラー情報を取りにいく
     */
    @JavascriptInterface
    public String getErrorUsingJSON() {
        return OfferReporter.getErrorHistoryJson();
    }

    /**
     * エラーの表示
     */
    @JavascriptInterface
    public void showErrors() {
        // The text is built on the caller's thread; only the Toast is posted.
        final String errors = getErrorsText();

        // The page calls this on the bridge's thread; the Toast needs the UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(activity, errors, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * エラーの文言を取得
     */
    @JavascriptInterface
    public String getErrorsText() {
        List<String> errors = getErrorTextLineList();

        // Each line ends in a newline, and an empty list gives an empty string.
        StringBuffer error = new StringBuffer();
        for (String line : errors) {
            error.append(line).append("\n");
        }

        return error.toString();
    }

    /**
     * エラーの文言を取得
     */
    @JavascriptInterface
    public List<String> getErrorTextLineList() {
        List<String> savedErrors = readErrorLines();
        List<String> errors = new ArrayList<String>();
        for (String line : savedErrors) {
            StringBuffer error = new StringBuffer();
            // Fields are tab-separated as app id, app name, code and last response. Missing fields
            // keep the defaults below, so a line holding only "a1" is read with code "201".
            // Trailing empty fields are dropped by split.
            String[] eachError = line.split("\t");
            String appId = "";
            String appName = "";
            String code = "201";
            String lastResponse = "";
            if (eachError.length >= 1) {
                appId = eachError[0];
            }
            if (eachError.length >= 2) {
                appName = eachError[1];
            }
            if (eachError.length >= 3) {
                code = eachError[2];
            }
            if (eachError.length >= 4) {
                lastResponse = eachError[3];
            }
            int errorCode = 0;
            try {
                // If the code is not a number, the whole line is skipped and nothing is added.
                errorCode = Integer.parseInt(code);
                error.append(appId).append(":").append(appName).append(":");

                // 201は別のメディアでインストール済み、202はインストール済み
                if (Offer.STATUS_ERROR_INSTALLED_BY_ANOTHER_APP == errorCode) {
                    error.append(" installed by another media!");
                } else if (Offer.STATUS_ERROR_INSTALLED_DUPLICATED == errorCode) {
                    error.append(" already installed!");
                } else {
                    // For example, "a1\tGame\t500\ttimeout" becomes "a1:Game: error 500:timeout".
                    error.append(" error ").append(code).append(":").append(lastResponse);
                }
                errors.add(error.toString());
            } catch (NumberFormatException e) {
                // コード部がエラーコード以外の時。
            }
        }

        return errors;
    }

    // ------------------------------
    // 解析ツール

    /**
     * 実施済み状態の報告処理を実行
     */
    @JavascriptInterface
    public int confirmOfferResultAll() {
        // Locking on this keeps the report run, the history reset and error reading on this
        // controller from overlapping. The page gets 0 on success and -1 on any exception.
        synchronized (this) {
            try {
                Factory.runInstallReport();
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }


    /**
     * 履歴状態を初期化(送信待ち状態に戻す)
     */
    @JavascriptInterface
    public void resetAllHistoryStatus() {
        synchronized (this) {
            try {
                // Failures are only printed; the page gets no result.
                Factory.resetHistoryStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 送信エラーの読み取り
     */
    @SuppressLint("WorldReadableFiles")
    private List<String> readErrorLines() {
        synchronized (this) {
            List<String> ret = new ArrayList<String>();
            // Errors are stored as one newline-separated preference string. A missing key gives an
            // empty string, which splits into one blank entry and is skipped.
            String[] array = Const.getPreferences().getString("cyvenor_result_errors", "").split("\n");
            int count = 0;
            for (String key : array) {
                if (count > MAX_ERROR_LINES) {
                    break;
                }
                // Blank lines are skipped and do not count toward the cap.
                if (key.trim().length() > 0) {
                    count++;
                    ret.add(key);
                }
            }
            return ret;
        }
    }

    // ------------------------------
    // パッケージ情報

    /**
     * 対象アプリのパッケージがダウンロードされているかどうかを調べているメソッドです。
     */
    @JavascriptInterface
    public boolean isInstalled(String packageName, boolean refreshInstalledPackageList) {
        // Only packageName is passed on; the result comes from Factory.isPackageInstalled.
        return Factory.isPackageInstalled(packageName);
    }

    /**
     * Activityを完了する
     */
    @JavascriptInterface
    public final void finish() {
        // Null-guarded, so the call does nothing when there is no host.
        if (activity != null) {
            activity.finish();
        }
    }

    // ------------------------------
    // SNS連携

    /**
     * Twitter投稿画面を開く
     */
    @JavascriptInterface
    public void doTapTwitter(String endUserId, String scenario, String comment, String linkUrl) {
        CyvenorLog.logDebug("Twitter comment=[" + comment + "] and linkUrl=[" + linkUrl + "]");
        if (Factory.checkNetwork(activity) == false) {
            return; // no availability
        }

        // 共通API利用
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        // The comment and link go in as a single text body, separated by a newline.
        intent.putExtra(Intent.EXTRA_TEXT, comment + "\n" + linkUrl);
        intent.setType("text/plain");

        // Lists only the share targets that handle the default category. The Twitter app's
        // component is pinned when it is among them, which skips the chooser.
        List<ResolveInfo> packages = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean hasApp = false;
        for (ResolveInfo info : packages) {
            if (info.activityInfo.packageName.equals("com.twitter.android")) {
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                hasApp = true;
                break;
            }
        }

        if (hasApp == true) {
            activity.startActivity(intent);
        } else {
            // Twitterがインストールされていなければブラウザ内で投稿
            CyvenorLog.logDebug("Twitter app not installed so publish via web");
            // Both values are URL-encoded, so a comment of "hi there" is sent as "hi+there".
            Uri uri = Uri.parse("https://twitter.com/share?text=" + URLEncoder.encode(comment) + "&url=" + URLEncoder.encode(linkUrl));
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(browserIntent);
        }
    }

    /**
     * Google+投稿画面を開く
     */
    @JavascriptInterface
    public void doTapGooglePlus(String endUserId, String scenario, String comment, String linkUrl) {
        CyvenorLog.logDebug("Google+");
        if (Factory.checkNetwork(activity) == false) {
            return; // no availability
        }

        // 共通API利用
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, comment + "\n" + linkUrl);
        intent.setType("text/plain");

        List<ResolveInfo> packages = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean hasApp = false;
        for (ResolveInfo info : packages) {
            // If the Google+ app is among the share targets, its component is pinned, as in
            // doTapTwitter.
            if (info.activityInfo.packageName.equals("com.google.android.apps.plus")) {
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                hasApp = true;
                break;
            }
        }

        if (hasApp == true) {
            activity.startActivity(intent);
        } else {
            // Google+がインストールされていなければブラウザ内で投稿
            CyvenorLog.logDebug("Google+ app not installed so publish via web (can only publish url)");
            // The web fallback sends only the link; the comment is dropped.
            Uri uri = Uri.parse("https://plus.google.com/share?url=" + URLEncoder.encode(linkUrl));
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(browserIntent);
        }
    }

    /**
     * 渡されたURLをブラウザ表示します。
     */
    @JavascriptInterface
    public void showBrowser(String url) {
        // The click is tracked before the launch. There is no try here, so a URL that no activity
        // handles throws back to the page's call.
        trackAction(FeaturedAppDialog.ACTION_CLICK_IMAGE);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    // ------------------------------
    // SNS

    /**
     * 共通API経由でシェア共有する
     */
    @JavascriptInterface
    public void share(String subject, String message) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // Always goes through the system chooser, even when only one app can take the share.
        activity.startActivity(Intent.createChooser(intent, "Share app detail"));
    }

    // ------------------------------
    // Tool Method

    /**
     * JSから画面遷移を支援
     * @param url http/https to the website
     */
    @JavascriptInterface
    public void movePage(final String url) {
        // The page calls this on the bridge's thread; the WebView and the Toasts need the UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ApiClient apiClient = new ApiClient();
                ArrayList params = new ArrayList<>();
                try {
                    // The URL goes through ApiClient.buildUrl with an empty parameter list before
                    // it loads. Any failure, including DeviceInfoException, is shown as a centered
                    // Toast carrying the exception message.
                    webView.loadUrl(apiClient.buildUrl(url, params, true, true));
                } catch (DeviceInfoException e) {
                    Toast toast = Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (Exception e) {
                    Toast toast = Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
    }

    @JavascriptInterface
    public void sendViaKakaoTalk(String subject, String text) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        // A null subject or text is left out instead of being added as an empty extra.
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // The intent is bound to this one package, so if that app is missing, startActivity throws
        // ActivityNotFoundException back to the page.
        intent.setPackage("com.kakao.talk");
        activity.startActivity(intent);
    }

    // ------------------------------
    // 計測

    /**
     * 計測
     */
    private void trackAction(int action) {
        // jumpMarket and showBrowser both report through here to FeaturedAppDialog.handleAction.
        FeaturedAppDialog.handleAction(action);
    }

}
