/*
 * Provides the SDK entry points that initialize it, open the offer wall, send install actions and
 * launch campaigns, each doing its work on a new thread. Initialization runs under initLock and
 * does the following in order: checks the INTERNET permission and emulator mode, sets the SDK
 * mode, stores the activity, receiver and client ID, loads settings, reads the advertising ID and
 * telephony operators, marks the SDK initialized and starts TapReporter. Several entry points
 * check the initialized flag under initLock and stop or throw when it is false. Device values are
 * cached in static fields and returned as "" when unset. The invalid-package checks fill the
 * shared checkResults map.
 */
package net.cyvenor.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cyvenor.util.AdvertisingIdProvider;
import net.cyvenor.util.ProgressDialogHelper;
import net.cyvenor.util.ServerConnectionException;

public final class Factory {

  /**
   * Set by processInitialize. Const.getPreferences, showToast, loadAndroidId, isPackageInstalled
   * and the invalid checks all use it as their context.
   */
  protected static Activity currentActivity = null;

  /**
   * Serializes initialization with the operations that need an initialized SDK. processInitialize
   * takes this lock again while its caller already holds it, which works because Java monitors are
   * reentrant.
   */
  private static Object initLock = new Object();

  /**
   * Guards only the initialized flag for isInitializationFinished. This lets launchOfferWall query
   * the flag without waiting behind an initialization that holds initLock.
   */
  private static Object stateLock = new Object();

  /**
   * Makes the read, generate and store of the persisted end-user ID one step. A second caller then
   * sees the ID already committed instead of creating another UUID.
   */
  private static Object endUserLock = new Object();

  private static Receiver receiver = null;

  private static String clientId = null;

  private static String adId = null;

  private static boolean limitAdTracking = false;

  /**
   * Filled only by loadAndroidId. It is null until then, and getAndroidId reports it as "".
   */
  private static String androidId = null;

  private static String networkOperator = null;

  private static String networkOperatorName = null;

  private static String simOperator = null;

  private static String simOperatorName = null;

  private static boolean initialized = false;

  private static String packageName = null;

  /**
   * Maps an INVALIDS key to the 1-based indices, as strings, of configured entries found on the
   * device. Each check replaces its own entry.
   */
  private static Map<String, List<String>> checkResults = new HashMap<String, List<String>>();

  /**
   * アプリ計測SDKを初期化する。
   *
   * @param activity 初期化を実行したいActivity
   * @param receiver コールバック用レシーバ
   * @param clientId クライアントサイドのユーザID
   * @param mode 認証モード (0:本番認証/1:テスト認証)
   */
  public static final void initialize(final Activity activity, final Receiver receiver, final String clientId, final int mode) {

    // バックグラウンドスレッドが処理を開始するまでブロックする
    final CountDownLatch latch = new CountDownLatch(1);

    // The caller blocks only until this thread has started and counted down the latch, not until
    // initialization ends. The latch is released before initLock is taken, so initialize returns
    // even while another initialization holds the lock.
    Thread thread = new Thread() {

      @Override
      public void run() {
        latch.countDown();
        synchronized (initLock) {
          processInitialize(activity, receiver, clientId, mode);
        }
      }
    };
    thread.start();

    try {
      // An interrupt is only logged and initialize returns; the background thread keeps running.
      latch.await();

    } catch (InterruptedException e) {
      Logger.logError("CountDownLatch has been interrupted while waiting initialize process to start");
    }

  }

  // 初期化処理
  private static void processInitialize(final Activity activity, final Receiver receiver, final String clientId, final int mode) {
    // Each early return below leaves initialized false. A failed validation also leaves the
    // previously stored activity, receiver and client ID untouched.
    Logger.logDebug("processInitialize is called");
    synchronized (initLock) {
      Logger.logDebug("processInitialize is unlocked");

      if (null == activity) {
        return;
      }

      // Applied before validation, so the silent flag already governs the error log when
      // validation fails.
      applyLogSettings(activity);

      try {
        // 設定が正常かを確認する
        validateSettings(activity, mode);

      } catch (InvalidSettingException e) {
        Logger.logErrorIfNotSilent("InvalidSettingException", Log.getStackTraceString(e));
        return;
      }

      // モードは最初にセットする
      Const.setSdkMode(mode);

      // Stored before checkVersionUpdate runs, because that method reads preferences through
      // Const.getPreferences, which needs this activity.
      Factory.currentActivity = activity;
      Factory.receiver = receiver;
      Factory.clientId = clientId;

      packageName = activity.getPackageName();

      try {
        // A connection failure aborts here. The activity, receiver and client ID stay stored, but
        // initialized stays false and TapReporter is not started.
        SettingsLoader.loadSettings();

      } catch (ServerConnectionException e) {
        Logger.logErrorIfNotSilent("ServerConnectionException", Log.getStackTraceString(e));
        return;
      }
      // バージョンチェック(テストモードでのみ実行)
      if (Const.isTestMode()) {
        // Runs after loadSettings because it takes the check interval and latest version from the
        // settings just loaded.
        checkVersionUpdate();
      }

      // Google広告IDを取得する
      adId = AdvertisingIdProvider.getInstance(activity).getAdvertisingId();
      // AdIdが無い場合
      if ((adId == null) || (adId.length() == 0)) {
        // A missing advertising ID is only logged. Initialization continues, and getAdId then
        // returns "".
        Logger.logErrorIfNotSilent("OfferWallSdk", "Failed to fetch Google Advertising ID.");
      }

      // Google広告トラッキングフラグを取得する
      limitAdTracking = AdvertisingIdProvider.getInstance(activity).isLimitAdTrackingEnabled();

      TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
      networkOperator = tm.getNetworkOperator();
      networkOperatorName = tm.getNetworkOperatorName();
      simOperator = tm.getSimOperator();
      simOperatorName = tm.getSimOperatorName();

      // 初期化状態へ
      synchronized (stateLock) {
        // Set after every device field above is filled, just before TapReporter starts.
        initialized = true;
      }

      TapReporter.start();

      Logger.logDebug("processInitialize finished called");

    } // synchronized (initLock) を終了

  }

  /**
   * Reads the HIDE_LOG boolean from application meta-data, where a missing key reads as false. If
   * there is no meta-data bundle, or the package lookup fails, Logger's current setting is kept.
   */
  private static void applyLogSettings(Activity activity) {
    // META_DATAによりログ表示・非表示をセットする
    try {
      ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
      if ((applicationInfo != null) && (applicationInfo.metaData != null)) {
        Logger.setSilent(applicationInfo.metaData.getBoolean(Const.HIDE_LOG_KEY));
      }
    } catch (PackageManager.NameNotFoundException e) {
      // Do nothing.
    }
  }

  /**
   * The permission is checked first, so an app without INTERNET fails even on an emulator in test
   * mode.
   */
  private static void validateSettings(Activity activity, int mode) throws InvalidSettingException {
    // 権限
    checkInternetPermission(activity);

    // エミュレータではテストモードでの実行を強制する
    if (isEmulator() && (mode != Const.SDK_MODE_TEST)) {
      // Example: on a device whose model is "sdk", mode 0 is rejected and mode 1 passes.
      throw new InvalidSettingException("You can only use SDK in test mode when running in an emulator");
    }
  }

  // OfferWall Intent作成処理
  protected static Intent createOfferWallIntent(Context activity, String endUserId, String scenario) throws UninitializedException {
    // Because this waits on initLock, a request made during initialization blocks until
    // initialization finishes instead of failing.
    synchronized (initLock) {
      // 初期化が完了してない場合は、例外を投げる
      if (!initialized) {
        throw new UninitializedException("Call Factory.initialize(Activity activity, Receiver receiver, String clientId, String appId, String secret, int mode) before !");
      }

      String endUserIdNew = resolveEndUserId(endUserId);

      Intent intent = new Intent(activity, WallActivity.class);
      intent.putExtra(Const.CUID_KEY, endUserIdNew);
      intent.putExtra(Const.SCN_KEY, scenario);

      return intent;
    }

  }

  // EndUserId取得処理
  private static String resolveEndUserId(String endUserId) {
    String endUserIdNew = null;

    synchronized (endUserLock) {
      // A null or empty ID falls back to the one stored in preferences. If none is stored, a
      // random UUID is generated and committed so later calls without an ID reuse it. A non-empty
      // argument is returned unchanged and never stored.
      if ((endUserId == null) || (endUserId.length() == 0)) {
        Logger.logDebug("endUserId is null or empty so we check in Preferences if we have one");
        endUserId = Const.getPreferences().getString(Const.END_USER_ID_KEY, null);

        if ((endUserId == null) || (endUserId.length() == 0)) {
          endUserId = UUID.randomUUID().toString();

          Logger.logDebug("No endUserId in Preferences so we create one " + endUserId);
          // SharedPreferencesに登録
          SharedPreferences.Editor edit = Const.getPreferences().edit();
          edit.putString(Const.END_USER_ID_KEY, endUserId);
          // commit writes synchronously, so the new ID is persisted before endUserLock is
          // released.
          edit.commit();

        } else {
          Logger.logDebug("endUserId found in Preferences " + endUserId);
        }
      }

      endUserIdNew = endUserId;
    }

    return endUserIdNew;
  }

  // Offer Wall 起動処理
  public static void launchOfferWall(final Activity activity, final String endUserId, final String scenario) {
    // 通信できるか否かを確認
    if (!Factory.checkNetworkConnected(activity)) {
      // checkNetworkConnected has already shown the no-network toast.
      return;
    }

    // 初期化が完了していない場合はダイアログを表示する
    if (!Factory.isInitializationFinished() && (Looper.myLooper() == Looper.getMainLooper())) {
      // The dialog is shown only on the main thread. Off the main thread, no dialog appears, but
      // the worker below still waits on initLock.
      ProgressDialogHelper.showProgressDialog(activity, "Now Loading...");
    }

    // Runs on its own thread because createOfferWallIntent may block on initLock until
    // initialization finishes.
    Thread thread = new Thread() {

      @Override
      public void run() {
        try {
          Intent intent = createOfferWallIntent(activity, endUserId, scenario);
          if (intent != null) {
            activity.startActivity(intent);
          }
        } catch (UninitializedException e) {
          Logger.logErrorIfNotSilent("UninitializedException", Log.getStackTraceString(e));
        } finally {
          // Dismissed in finally, so the dialog closes whether the wall opened or the SDK was not
          // initialized.
          ProgressDialogHelper.dismissAll();
        }
      }

    };
    thread.start();
  }

  // アクション送信処理
  public static final void sendAction(final Activity activity, final String clientId) {

    // バックグラウンドスレッドが処理を開始するまでブロックする
    final CountDownLatch latch = new CountDownLatch(1);

    // Uses the same latch pattern as initialize: the caller returns once this thread starts, not
    // when the action has been sent.
    Thread thread = new Thread() {

      @Override
      public void run() {
        latch.countDown();
        synchronized (initLock) {
          // まだ初期化できていない場合は、初期化を実行する
          if (!Factory.isInitialized()) {
            int mode = Const.SDK_MODE_PRODUCTION;
            // Initializes in production mode with the stored receiver field. If this
            // initialization fails, the check below stops the action.
            processInitialize(activity, receiver, clientId, mode);
          }

          if (!Factory.isInitialized()) {
            // 初期化に失敗している場合は、以後の処理を行わない
            return;
          }

          // Uses currentActivity, which a successful initialization set, not the activity passed
          // in.
          ConnectivityManager connectivityManager = (ConnectivityManager) currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
          NetworkInfo info = connectivityManager.getActiveNetworkInfo();
          if (null == info) {
            // ネットワークに接続されていない場合、以後の処理を行わない
            return;
          }

          boolean connected = info.isConnected();
          if (!connected) {
            // ネットワークに接続されていない場合、以後の処理を行わない
            return;
          }

          // The install action is built and tracking is started while initLock is still held.
          TrackingInfo trackingInfo = new TrackingInfo();
          trackingInfo.setAction(TrackingInfo.ACTION_INSTALL);
          trackingInfo.startTracking();

        } // synchronized (initLock) を終了
      }
    };
    thread.start();

    try {
      latch.await();

    } catch (InterruptedException e) {
      Logger.logError("CountDownLatch has been interrupted while waiting initialize process to start");
    }
  }

  public static void runInstallReport() {
    Thread thread = new Thread() {

      @Override
      public void run() {
        synchronized (initLock) {
          // Without initialization the confirmation is only logged and skipped. When initialized,
          // TapReporter.startConfirmAll runs while initLock is held.
          if (!initialized) {
            Logger.logErrorIfNotSilent("UninitializedException", "Call Factory.initialize(Activity activity, Receiver receiver, " + "String clientId, String appId, String secret, int mode) before " + "calling runInstallReport() !");
            return;
          }
          TapReporter.startConfirmAll();
        }
      }
    };
    thread.start();
  }

  public static boolean isInitializationFinished() {
    // Reads under stateLock instead of initLock, so this check does not wait behind an
    // initialization in progress.
    synchronized (stateLock) {
      return initialized;
    }
  }

  private static final void showToast(final String message) {
    if (null != currentActivity) {
      // Posted to the UI thread because callers such as processInitialize run on background
      // threads. If currentActivity is null, no toast is shown.
      currentActivity.runOnUiThread(new Runnable() {

        public void run() {
          Toast toast = Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
        }
      });
    }
  }

  protected static void resetHistoryAll() throws UninitializedException, Exception {
    synchronized (initLock) {
      // Throws instead of resetting when the SDK is not initialized. The reset runs while initLock
      // is held.
      if (!initialized) {
        throw new UninitializedException("Call Factory.initialize(Activity activity, Receiver receiver, String clientId, String appId, String secret, int mode) before resetHistoryStatusAll!");
      }
      TapReporter.resetAll();
    }
  }

  protected static Receiver getReceiver() {
    return receiver;
  }

  // エンドユーザーIDを取得する
  protected static String getEndUserId() {
    // This getter and those below return "" when the value was never set.
    if (null == clientId) {
      return "";
    }
    return clientId;
  }

  // 広告IDを取得する
  protected static String getAdId() {
    if (null == adId) {
      return "";
    }
    return adId;
  }

  // Google広告トラッキングフラグを取得する
  protected static boolean isLimitAdTracking() {
    return limitAdTracking;
  }

  protected static String getAndroidId() {
    if (null == androidId) {
      return "";
    }
    return androidId;
  }

  protected static void loadAndroidId() {
    // Must run after initialization, since it reads currentActivity.
    androidId = Settings.Secure.getString(currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  protected static Map<String, List<String>> getCheckResults() {
    // Returns the live map, not a copy, so callers see results from later checks.
    return checkResults;
  }

  protected static String getNetworkOperator() {
    if (null == networkOperator) {
      return "";
    }
    return networkOperator;
  }

  protected static String getNetworkOperatorName() {
    if (null == networkOperatorName) {
      return "";
    }
    return networkOperatorName;
  }

  protected static String getSimOperator() {
    if (null == simOperator) {
      return "";
    }
    return simOperator;
  }

  protected static String getSimOperatorName() {
    if (null == simOperatorName) {
      return "";
    }
    return simOperatorName;
  }

  protected static String getPackageName() {
    if (null == packageName) {
      return "";
    }
    return packageName;
  }

  protected static boolean checkNetworkConnected(Context context) {
    boolean isNetworkConnected = false;

    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();

    // A missing active network and a network that is present but not connected both count as
    // offline.
    if (info != null) {
      if (info.isConnected()) {
        isNetworkConnected = true;
      }
    }

    // 接続されていない場合はメッセージを表示して終了する
    if (!isNetworkConnected) {
      String message = SettingsLoader.getMessage(Const.NO_NETWORK_ERROR_KEY);
      if ((null == message) || (message.length() == 0)) {
        // Built-in English text, used when the settings message is null or empty.
        message = "Can not be used without network";
      }
      Factory.showToast(message);

      // A WallActivity is closed when offline; other contexts are left open.
      if (context instanceof WallActivity) {
        ((Activity) context).finish();
      }
    }

    return isNetworkConnected;
  }

  protected static boolean isPackageInstalled(String packageName) {
    boolean isPackageInstalled = false;
    // Returns false before initialization without querying the package manager, since
    // currentActivity may still be null.
    if (initialized) {
      PackageManager pm = currentActivity.getPackageManager();
      try {
        pm.getApplicationInfo(packageName, 0);
        // 取得できた場合は、インストール済みと判定
        isPackageInstalled = true;

      } catch (PackageManager.NameNotFoundException e) {
        // 例外の場合は、インストールされていないと判定
        isPackageInstalled = false;
      }
    }
    return isPackageInstalled;
  }

  // Android Manifest関連のチェック処理

  private static final void checkInternetPermission(Context context) throws InvalidSettingException {
    int permission = context.getPackageManager().checkPermission(Manifest.permission.INTERNET, context.getPackageName());
    if (permission == PackageManager.PERMISSION_GRANTED) {
      return;
    }
    throw new InvalidSettingException("android.permission.INTERNET is needed in AndroidManifest.xml");
  }

  private static final boolean isEmulator() {
    return android.os.Build.MODEL.equals("sdk");
  }

  // インストール済みの無効パッケージ（プロセス/実行ファイル/ファイル/パッケージ名）のチェック処理

  protected static void runInvalidChecks() {
    // The four checks run only in production mode. In test mode, checkResults keeps whatever it
    // held before.
    if (!Const.isTestMode()) {
      Factory.checkRunningProcesses(currentActivity, Const.INVALIDS_1_KEY);
      Factory.checkExecutables(currentActivity, Const.INVALIDS_2_KEY);
      Factory.checkFiles(currentActivity, Const.INVALIDS_3_KEY);
      Factory.checkPackages(currentActivity, Const.INVALIDS_4_KEY);
    }
  }

  // プロセスのチェック処理
  private static void checkRunningProcesses(Activity activity, String key) {
    // Each configured pattern is matched with find against running service and app process names,
    // so a pattern may match anywhere in a name. A match on the third pattern adds "3". A null or
    // empty list stores an empty result.
    List<String> processes = SettingsLoader.getProcesses();
    List<String> resultIds = new ArrayList<String>();

    if ((null != processes) && !processes.isEmpty()) {
      ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

      List<RunningServiceInfo> runningTaskList = am.getRunningServices(Integer.MAX_VALUE);
      for (RunningServiceInfo info : runningTaskList) {
        for (int i = 0; i < processes.size(); i++) {
          Pattern pattern = Pattern.compile(processes.get(i));
          Matcher matcher = pattern.matcher(info.process);
          if (matcher.find()) {
            resultIds.add(String.valueOf(i + 1));
          }
        }
      }

      List<RunningAppProcessInfo> runningAppProcessesInfo = am.getRunningAppProcesses();
      for (RunningAppProcessInfo info : runningAppProcessesInfo) {
        for (int i = 0; i < processes.size(); i++) {
          Pattern pattern = Pattern.compile(processes.get(i));
          Matcher matcher = pattern.matcher(info.processName);
          if (matcher.find()) {
            String resultId = String.valueOf(i + 1);
            // Service matches were added first, so this test keeps an index already found there
            // from appearing twice.
            if (!resultIds.contains(resultId)) {
              resultIds.add(resultId);
            }
          }
        }
      }
    }

    checkResults.put(key, resultIds);
  }

  // 実行ファイルのチェック処理
  private static void checkExecutables(Activity activity, String key) {
    List<String> executables = SettingsLoader.getExecutables();
    List<String> resultIds = new ArrayList<String>();

    // Each executable name is looked for in every PATH directory, splitting on ':'. With PATH
    // "/a:/b", name "x" checks "/a/x" and "/b/x". If PATH is unset, the result is empty.
    String pathString = System.getenv("PATH");
    if (null != pathString) {
      for (int i = 0; i < executables.size(); i++) {
        String filename = executables.get(i);
        String[] paths = pathString.split(":");
        for (String path : paths) {
          File f = new File(path + '/' + filename);
          if (f.exists()) {
            resultIds.add(String.valueOf(i + 1));
          }
        }
      }
    }

    checkResults.put(key, resultIds);
  }

  // ファイルのチェック処理
  private static void checkFiles(Activity activity, String key) {
    List<String> files = SettingsLoader.getFiles();
    List<String> resultIds = new ArrayList<String>();

    for (int i = 0; i < files.size(); i++) {
      String filename = files.get(i);
      // Each configured path is used as given and tested for existence.
      File f = new File(filename);
      if (f.exists()) {
        resultIds.add(String.valueOf(i + 1));
      }
    }

    checkResults.put(key, resultIds);
  }

  // パッケージのチェック処理
  private static void checkPackages(Activity activity, String key) {
    List<String> packageNames = SettingsLoader.getPackageNames();
    List<String> resultIds = new ArrayList<String>();

    PackageManager pm = activity.getPackageManager();
    for (int i = 0; i < packageNames.size(); i++) {
      String packageName = packageNames.get(i);
      try {
        // getApplicationInfo succeeds only for installed packages. NameNotFoundException means the
        // package is absent and adds nothing.
        pm.getApplicationInfo(packageName, 0);
        resultIds.add(String.valueOf(i + 1));
      } catch (PackageManager.NameNotFoundException e) {
        // NOP
      }
    }

    checkResults.put(key, resultIds);
  }

  // バージョンアップデートのチェック処理
  private static void checkVersionUpdate() {
    SharedPreferences preferences = Const.getPreferences();

    // 最後にバージョンチェックを行った時刻を取得
    long checkedVersionTime = preferences.getLong(Const.CHECKED_VERSION_TIME_KEY, 0);
    // Interval in milliseconds, compared with the stored time of the last check.
    long checkVersionInterval = SettingsLoader.getLongSetting(Const.CHECK_VERSION_INTERVAL_KEY);

    // 最後のバージョンチェックからインターバルが経過している場合
    long currentTimeMillis = System.currentTimeMillis();
    // Example: with the last check at 1000 and an interval of 500, a check runs only when the
    // current time is past 1500. A first run compares against 0.
    if ((currentTimeMillis - checkVersionInterval) > checkedVersionTime) {
      // 現在の時刻を保存
      SharedPreferences.Editor editor = preferences.edit();
      // The new check time is saved before the version comparison, so the message is shown at most
      // once per interval.
      editor.putLong(Const.CHECKED_VERSION_TIME_KEY, currentTimeMillis);
      editor.commit();

      // The versions are compared as strings. A latest version of "3.1.0" against "3.0.2" compares
      // greater and shows the new-version message.
      if ((null != SettingsLoader.getLatestVersion()) && (SettingsLoader.getLatestVersion().compareTo(Const.SDK_VERSION) > 0)) {
        showToast(SettingsLoader.getMessage(Const.NEW_VERSION_AVAILABLE_KEY));
      }
    }
  }

  // 【内部処理用】初期化か否かを判定する
  protected static final boolean isInitialized() {
    // Takes initLock. sendAction calls this while already holding initLock, which reentrancy
    // allows.
    synchronized (initLock) {
      return initialized;
    }
  }

  // 【内部処理用】キャンペーンを作成し、遷移先URLを開く
  protected static final void launchCampaign(final Activity activity, final String appName, final String campaignId, final String appId, final String packageName, final String jumpUrl, final int sdkFlag,
      final String endUserId, final String scenario, final boolean useReceiver, final String data) {
    // 通信できるか否かを確認
    if (!checkNetworkConnected(activity)) {
      return;
    }

    // The dialog text comes from settings. The runnable posted below dismisses the dialog.
    ProgressDialogHelper.showProgressDialog(activity, SettingsLoader.getMessage(Const.LOADING_MESSAGE_KEY));
    Thread thread = new Thread(new Runnable() {

      public void run() {
        // Synchronizes on the activity, so campaign launches started from the same activity run
        // one at a time.
        synchronized (activity) {
          Logger.logDebug("create campaign appName:" + appName + " appId:" + appId + " campaignId:" + campaignId + " packageName:" + packageName + " jumpUrl:" + jumpUrl + " sdkFlag:" + sdkFlag + " useReceiver:"
              + useReceiver + " data:" + data);
          final OfferInfo offer = new OfferInfo(appName, appId, campaignId, packageName, jumpUrl, sdkFlag, useReceiver, data);
          // The campaign is recorded with TapReporter before the browser is opened.
          TapReporter.addCampaign(offer, endUserId, scenario);
          final boolean alreadyInstalled = Offer.isAlreadyInstalled(packageName);

          // Dismissing the dialog and starting the activity are done on the UI thread.
          activity.runOnUiThread(new Runnable() {

            public void run() {
              try {
                ProgressDialogHelper.dismissAll();
                String url = offer.getJumpUrl();
                if (null != url) {
                  if (alreadyInstalled) {
                    // Example: a URL ending in "?id=7" becomes "?id=7&already_installed=1". The
                    // '&' joins the flag to the existing query string.
                    url += '&' + Const.ALREADY_INSTALLED_KEY + "=1";
                  }
                  Logger.logDebug("User will jump to " + url);
                  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                  i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  activity.startActivity(i);
                }
              } catch (Exception e) {
                // Any failure is logged, not thrown, for example when no app can handle the URL.
                Logger.logErrorIfNotSilent(e.getClass().toString(), e.toString());
              }
            }
          });
        }
      }
    });
    thread.start();
  }
}
