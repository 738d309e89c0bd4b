/*
 * Acts as the SDK's public entry point and keeps all session state in static fields guarded by one
 * lock. initialize must run first, in this order: check manifest permissions and emulator use,
 * store the activity and credentials, fetch server settings, run device checks in production mode
 * or a throttled version check in test mode, capture telephony and network identifiers, mark the
 * SDK initialized and start offer reporting. The later entry points throw UninitializedException
 * until then. Identifier getters turn null into an empty string.
 */
package net.cyvenor.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cyvenor.util.DeviceInfoException;
import net.cyvenor.util.ServerConnectionException;
import net.cyvenor.util.ServerMaintenanceException;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the SDK
 */
@SuppressLint( {"WorldWriteableFiles","WorldWriteableFiles","WorldReadableFiles"})
public final class Factory {

  /**
   * The Activity to launch the SDK
   */
  protected static Activity activity = null;

  // Guards initialization and the public entry points. Java monitors are reentrant, so sendAction
  // can call initialize while it already holds this lock.
  private static Object lock = new Object();

  // Set by initialize; sendAction passes null for it.
  private static Receiver receiver = null;
  private static String clientId = null;
  private static String applicationId = null;
  private static String applicationKey = null;
  // These identifiers are captured near the end of initialize and read through getters that map
  // null to an empty string.
  private static String subscriberId = null;
  private static String deviceId = null;
  private static String androidId = null;
  private static String macAddress = null;

  private static String networkOperator = null;
  private static String networkOperatorName = null;
  private static String simOperator = null;
  private static String simOperatorName = null;

  // Becomes true only after every step in initialize before offer reporting has passed; no shown
  // code sets it back to false.
  private static boolean initialized = false;

  /**
   * initialize the SDK, must be called once
   * 
   * @param activity
   *          the Activity to launch the SDK
   * @param receiver
   *          callback method will be called after user achieved the target
   *          applications
   * @param clientId
   *          the client Id
   * @param applicationId
   *          the application Id
   * @param applicationKey
   *          the secret key for the application
   * @param mode
   *          the SDK work mode - {@link Const#SDK_MODE_PRODUCTION} or {@link Const#SDK_MODE_TEST}
   * @throws DeviceInfoException 
   * @throws ServerConnectionException 
   * @throws InvalidSettingException 
   */
  public final static void initialize(final Activity activity, final Receiver receiver,
      final String clientId, final String applicationId, final String applicationKey, int mode) throws InvalidSettingException, ServerConnectionException, DeviceInfoException {

    synchronized (lock) {

      // launch check for invalid settings
      checkPermissions(activity);
      // Permissions are checked before any field is written, so a missing permission leaves
      // earlier state untouched. The mode is stored before the emulator test because isTestMode
      // reads it.
      Const.setMode(mode);
      if(Factory.isEmulator() && !Const.isTestMode()){
        throw(new InvalidSettingException("SDK running in emulator should be in test mode"));
      }

      // The activity must be stored before checkVersion runs, because Const.getPreferences reads
      // Factory.activity. If a later step throws, these fields keep their new values while
      // initialized keeps its previous value.
      Factory.activity = activity;
      Factory.receiver = receiver;
      Factory.clientId = clientId;
      Factory.applicationId = applicationId;
      Factory.applicationKey = applicationKey;

      ServerSettings.fetchSettings();

      // Production mode runs the device checks, which throw on the first match against a server
      // list. Test mode skips them and only runs the interval-limited version check.
      if (!Const.isTestMode()) {

        checkDevice(activity);
      } else {
        checkVersion();
      }

      final TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
      Factory.subscriberId = telephonyManager.getSubscriberId();
      Factory.deviceId = telephonyManager.getDeviceId();
      Factory.androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
      Factory.macAddress = ((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
      Factory.networkOperator = telephonyManager.getNetworkOperator();
      Factory.networkOperatorName = telephonyManager.getNetworkOperatorName();
      Factory.simOperator = telephonyManager.getSimOperator();
      Factory.simOperatorName = telephonyManager.getSimOperatorName();

      // This is set before offer reporting starts. A JSONException from startProcess is therefore
      // rethrown as InvalidSettingException with the SDK already marked initialized.
      Factory.initialized = true;

      // check offer report
      try {
        OfferReporter.startProcess();
      } catch (JSONException e) {
        throw (new InvalidSettingException(e.getMessage()));
      }

    }
  }

  /**
   * get an intent for launching offerwall
   * 
   * @param context
   *          the Context
   * @param endUserId
   *          user id in application
   * @param scenario
   *          scenario
   * @return {@link Intent} to start offerwall view
   * @throws UninitializedException
   * @see {@link #launchOfferWall(Activity, String, String)}
   */
  public static Intent getIntent(final Context context, final String endUserId, final String scenario) throws UninitializedException {

    synchronized (Factory.lock) {
      if (!Factory.initialized) {
        throw (new UninitializedException(
            "Call Factory.initialize(Activity activity, Receiver receiver, String clientId, String appId, String secret, int mode) before !"));
      }

      // create INTENT for starting WallActivity
      final Intent intent = new Intent(context, WallActivity.class);
      // A null user id or scenario is passed through as a null extra.
      intent.putExtra(Const.userIdParamKey, endUserId);
      intent.putExtra(Const.scnParamKey, scenario);

      return intent;
    }
  }

  /**
   * start to show offerwall as activity, must be called after if user want to
   * launch offerwall
   * 
   * @param activity
   *          the Activity to launch offerwall view
   * @param endUserId
   *          user id in application
   * @param scenario
   *          scenario
   * @throws UninitializedException
   * @see {@link #getIntent(Context, String, String)}
   */
  public static void launchOfferWall(final Activity activity, final String endUserId, final String scenario) throws UninitializedException {

    // Relies on getIntent for the initialization check, so an uninitialized SDK throws before any
    // activity starts.
    final Intent intent = Factory.getIntent(activity, endUserId, scenario);
    if (intent != null) {
      activity.startActivity(intent);
    }
  }

  /**
   * initialize the SDK and send action
   * 
   * @param activity
   *          the Activity to launch the SDK
   * @param clientId
   *          the client Id
   * @param applicationId
   *          the application Id
   * @param applicationKey
   *          the secret key for the application
   * @param mode
   *          {@link Const#SDK_MODE_PRODUCTION} or
   *          {@link Const#SDK_MODE_TEST}
   * @throws InvalidSettingException 
   * @throws DeviceInfoException 
   * @throws ServerConnectionException 
   */
  public final static void sendAction(final Activity activity, final String clientId,
      final String applicationId, final String applicationKey, final int mode) throws InvalidSettingException, ServerConnectionException, DeviceInfoException {

    // Always re-runs initialize with a null receiver, then returns quietly when there is no active
    // network or it is not connected.
    synchronized (lock) {

      // launch check for invalid settings
      Factory.initialize(activity, null, clientId, applicationId, applicationKey, mode);

      // offline check
      final ConnectivityManager connMgr = (ConnectivityManager) Factory.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
      if (networkInfo == null) {
        return;
      }

      if (!networkInfo.isConnected()) {
        return;
      }

      // track
      final TrackingTask trackingTask = new TrackingTask();
      trackingTask.setTrackingType(TrackingTask.ACTION_INSTALL);

      // Tracking runs on its own thread. The lock is released when this method returns, without
      // waiting for that thread.
      final Thread thread = new Thread(trackingTask);
      thread.start();
    }
  }

  /**
   * check and send invitation
   * 
   * @throws UninitializedException 
   * @throws ServerConnectionException 
   * @throws DeviceInfoException 
   */
  public final static void checkInvitation() throws UninitializedException, ServerConnectionException,
  DeviceInfoException {

    synchronized (lock) {

      // check
      if (!Factory.initialized) {
        throw (new UninitializedException(
        "Call Factory.initialize(Activity activity, Receiver receiver, String clientId, String appId, String secret, int mode) before !"));
      }

      // offline check
      final ConnectivityManager connMgr = (ConnectivityManager) Factory.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
      if (networkInfo == null) {
        return;
      }

      if (!networkInfo.isConnected()) {
        return;
      }
      
      // check pref
      final SharedPreferences preferences = activity.getSharedPreferences(Const.preferencesName, Context.MODE_PRIVATE); 
      // The flag key is the prefix plus the application id: "CYVENOR123" for id 123, or just the
      // prefix when no id is set. The stored value is compared ignoring case.
      boolean installed = preferences.getString("CYVENOR" + Factory.getApplicationId(), "").equalsIgnoreCase("installed");

      if(installed) return;
      
      // track
      // create registry
      final List<NameValuePair> params = new ArrayList<NameValuePair>();
      params.add(new BasicNameValuePair(Const.aidKey, Factory.getApplicationId()));

      // run task
      final ApiClient apiClient = new ApiClient();
      // The tracking URL carries the app id and is opened in an external viewer through
      // ACTION_VIEW.
      final String newUrl = apiClient.buildUrl(ServerSettings.getUrl(Const.advertTrackKey), params, true, false);
      
      final Uri uri = Uri.parse(newUrl);
      final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      activity.startActivity(intent);
      
      // The installed flag is written only after startActivity returns. An exception there leaves
      // the flag unset, so the invitation is sent again on the next call.
      final SharedPreferences.Editor editor = preferences.edit();
      editor.putString("CYVENOR" + Factory.getApplicationId(), "installed");
      editor.commit();
    }
  }

  /**
   * run install report
   * @throws Exception 
   */
  public static void runInstallReport() throws Exception {
    // Runs under the lock and requires initialize; OfferReporter.confirmAllInBackground does the
    // actual confirmation.
    synchronized (lock) {

      // check
      if (!Factory.initialized) {
        throw (new UninitializedException(
            "Call Factory.initialize(Activity activity, Receiver receiver, String clientId, String appId, String secret, int mode) before runInstallReport!"));
      }

      // confirm all
      OfferReporter.confirmAllInBackground();
    }
  }

  // Returns true when the offer was recorded and false after showing an error toast. Unlike the
  // public entry points, it does not take the lock.
  protected final static boolean sendDownloadTap(final OfferInfo offerInfo, final String endUserId,
      final String scn) throws UninitializedException {

    // check
    if (!Factory.initialized) {
      throw (new UninitializedException(
          "Call Factory.initialize(Activity activity, Receiver receiver, String clientId, String appId, String secret, int mode) before sendDownloadTap!"));
    }

    try {
      OfferReporter.addOffer(offerInfo, endUserId, scn);
    } catch (Exception e) {

      // show message
      e.printStackTrace();

      // The default message is the exception's class string, for example "class
      // java.io.IOException". A connect timeout maps to the no-network text and a JSONException to
      // the server-connection text.
      String errorMessage = e.getClass().toString();
      if (e instanceof ConnectTimeoutException) {
        errorMessage = ServerSettings.getString(Const.noNetworkErrorKey);
      } else if (e instanceof JSONException) {
        errorMessage = ServerSettings.getString(Const.serverConnectionErrorKey);
      }
      
      showToast(errorMessage);
      
      return false;
    }
    return true;
  }

  // Posts the toast to the UI thread so callers on worker threads can use it. Does nothing while
  // no activity is stored.
  private final static void showToast(final String message) {
    if (Factory.activity != null) {
      Factory.activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast toast=Toast.makeText(Factory.activity, message, Toast.LENGTH_SHORT);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
        }
      });
    }
  }

  /**
   * get Offer info
   * 
   * @param aid
   *          client app id
   * @param scn
   *          scenario
   * @return Offer object
   * @throws Exception 
   * @throws ServerMaintenanceException 
   */
  protected static OfferInfo getCampaign(final String aid, final String scn) throws Exception, ServerMaintenanceException {

    // request API
    final ApiClient apiClient = new ApiClient();
    // Sends aid, and the scenario under the campaign key, to the detail-view URL taken from server
    // settings.
    final List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair(Const.aidKey, aid));
    params.add(new BasicNameValuePair(Const.campaignKey, scn));

    final String responseBody = apiClient.get(ServerSettings.getUrl(Const.detailViewKey), params, true, true);

    CyvenorLog.logDebug("Factory.getCampaign() : " + responseBody);

    // parse JSON
    final JSONObject json = new JSONObject(responseBody);

    // A body that is not a JSON object makes the JSONObject constructor throw JSONException to the
    // caller. aid and scn are set on the offer before parseJson reads the rest from the response.
    final OfferInfo offerInfo = new OfferInfo();
    offerInfo.setAppId(aid);
    offerInfo.setCampaign(scn);
    offerInfo.parseJson(json);

    // return
    return offerInfo;
  }

  /**
   * reset Offer History status and delete all Offer Error history
   * 
   * @throws Exception 
   * @throws UninitializedException
   */
  protected static void resetHistoryStatus() throws UninitializedException, Exception {

    // Runs under the lock and requires initialize; OfferReporter.resetOfferStatuses does the work.
    synchronized (lock) {

      // check
      if (!Factory.initialized) {
        throw (new UninitializedException(
            "Call Factory.initialize(Activity activity, Receiver receiver, String clientId, String appId, String secret, int mode) before resetHistoryStatusAll!"));
      }

      OfferReporter.resetOfferStatuses();
    }
  }

  protected static Receiver getReceiver() {
    return Factory.receiver;
  }

  // Each getter in this group returns an empty string instead of null, so callers can build
  // request values without null checks, whether or not initialize has run.
  protected static String getClientId() {
    if (Factory.clientId == null) {
      return "";
    } else {
      return Factory.clientId;
    }
  }

  protected static String getApplicationId() {
    if (Factory.applicationId == null) {
      return "";
    } else {
      return Factory.applicationId;
    }
  }

  protected static String getApplicationKey() {
    if (Factory.applicationKey == null) {
      return "";
    } else {
      return Factory.applicationKey;
    }
  }

  // The identifier values come from initialize and stay empty until it has run.
  protected static String getDeviceId() {
    if (Factory.deviceId == null) {
      return "";
    } else {
      return Factory.deviceId;
    }
  }

  protected static String getSubscriberId() {
    if (Factory.subscriberId == null) {
      return "";
    } else {
      return Factory.subscriberId;
    }
  }

  protected static String getAndroidId() {
    if (Factory.androidId == null) {
      return "";
    } else {
      return Factory.androidId;
    }
  }

  protected static String getMacAddress() {
    if (Factory.macAddress == null) {
      return "";
    } else {
      return Factory.macAddress;
    }
  }
  
  protected static String getNetworkOperator() {
    if (Factory.networkOperator == null) {
      return "";
    } else {
      return Factory.networkOperator;
    }
  }
  
  protected static String getNetworkOperatorName() {
    if (Factory.networkOperatorName == null) {
      return "";
    } else {
      return Factory.networkOperatorName;
    }
  }
  
  protected static String getSimOperator() {
    if (Factory.simOperator == null) {
      return "";
    } else {
      return Factory.simOperator;
    }
  }
  
  protected static String getSimOperatorName() {
    if (Factory.simOperatorName == null) {
      return "";
    } else {
      return Factory.simOperatorName;
    }
  }

  // When there is no connected network, shows the no-network toast and finishes the context if it
  // is the offerwall or status activity. Returns whether a connected network exists.
  protected static boolean checkNetwork(Context context) {

    // offline check
    final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    if (networkInfo == null || !networkInfo.isConnected()) {
      Factory.showToast(ServerSettings.getString(Const.noNetworkErrorKey));
      if (context instanceof WallActivity || context instanceof StatusActivity) {
        ((Activity) context).finish();
      }
      return false;
    } else {
      return true;
    }
  }

  // Returns false before initialize. Otherwise returns true only when the package manager knows
  // the package name.
  protected static boolean isPackageInstalled(String packagename) {
    if (!Factory.initialized)
      return false;
    PackageManager pm = Factory.activity.getPackageManager();
    try {
      pm.getApplicationInfo(packagename, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  // Checks four permissions in a fixed order and throws on the first missing one: INTERNET,
  // READ_PHONE_STATE, ACCESS_NETWORK_STATE, then ACCESS_WIFI_STATE.
  private final static void checkPermissions(Context context) throws InvalidSettingException {

    // check for android.permission.INTERNET
    PackageManager pm = context.getPackageManager();
    int id = pm.checkPermission(Manifest.permission.INTERNET, context.getPackageName());
    if (id == PackageManager.PERMISSION_DENIED) {
      throw (new InvalidSettingException("android.permission.INTERNET is needed in AndroidManifest.xml"));
    }

    // check for android.permission.READ_PHONE_STATE
    id = pm.checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName());
    if (id == PackageManager.PERMISSION_DENIED) {
      throw (new InvalidSettingException("android.permission.READ_PHONE_STATE is needed in AndroidManifest.xml"));
    }

    // check android.permission.ACCESS_NETWORK_STATE
    id = pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName());
    if (id == PackageManager.PERMISSION_DENIED) {
      throw (new InvalidSettingException(
          "android.permission.ACCESS_NETWORK_STATE is needed in AndroidManifest.xml"));
    }

    // check android.permission.ACCESS_WIFI_STATE
    id = pm.checkPermission(Manifest.permission.ACCESS_WIFI_STATE, context.getPackageName());
    if (id == PackageManager.PERMISSION_DENIED) {
      throw (new InvalidSettingException("android.permission.ACCESS_WIFI_STATE is needed in AndroidManifest.xml"));
    }
  }

  private final static boolean isEmulator() {
    // An exact, case-sensitive match of the device model against one name; any other model counts
    // as a real device.
    return Build.MODEL.equals("sdk");
  }

  // The four checks run in order and stop at the first match. Each throws DeviceInfoException
  // carrying the server-supplied deviceInfoError text.
  private static void checkDevice(Activity activity) throws DeviceInfoException {

    // check proccesses
    Factory.checkRunningProcesses(activity);

    // check executables
    Factory.checkExecutables(activity);

    // check files
    Factory.checkFiles(activity);

    // check packages
    Factory.checkPackages(activity);
  }

  private static void checkRunningProcesses(Activity activity) throws DeviceInfoException {

    // check proccesses
    List<String> processesList = ServerSettings.getProcesses();

    // A null or empty list skips this check. Each entry is a regular expression matched with find,
    // so it can hit anywhere in the name: pattern "abc" matches process "x.abc.y". Running
    // services are scanned before app processes, and each pattern is compiled again for every
    // process.
    if (processesList != null && !processesList.isEmpty()) {
      ActivityManager activityManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
      // services
      Iterator<ActivityManager.RunningServiceInfo> serviceItor = activityManager.getRunningServices(Integer.MAX_VALUE).iterator();
      while (serviceItor.hasNext()) {
        ActivityManager.RunningServiceInfo info = serviceItor.next();
        for (Iterator<String> pItor = processesList.iterator(); pItor.hasNext();) {
          Pattern p = Pattern.compile(pItor.next());
          Matcher m = p.matcher(info.process);
          if (m.find()) {
            // found
            throw (new DeviceInfoException(ServerSettings.getString(Const.deviceInfoErrorKey)));
          }
        }
      }
      // apps
      Iterator<ActivityManager.RunningAppProcessInfo> appItor = activityManager.getRunningAppProcesses().iterator();
      while (appItor.hasNext()) {
        ActivityManager.RunningAppProcessInfo info = appItor.next();
        for (Iterator<String> pItor = processesList.iterator(); pItor.hasNext();) {
          Pattern p = Pattern.compile(pItor.next());
          Matcher m = p.matcher(info.processName);
          if (m.find()) {
            // found
            throw (new DeviceInfoException(ServerSettings.getString(Const.deviceInfoErrorKey)));
          }
        }
      }
    }
  }

  private static void checkExecutables(Activity activity) throws DeviceInfoException {

    // check executables
    List<String> executablesList = ServerSettings.getExecutables();
    String pathEnv = System.getenv("PATH");
    // With no PATH variable set, the check is skipped.
    if(pathEnv == null) return;
    for (Iterator<String> eItor = executablesList.iterator(); eItor.hasNext();) {
      // split
      String target = eItor.next();
      // PATH is split on colons and each target is tested in every directory. For example, PATH
      // "/a:/b" with target "t" checks "/a/t" and then "/b/t".
      String pathDir[] = pathEnv.split(":");
      // check
      for (int i = 0; i < pathDir.length; i++) {
        String path = pathDir[i];
        File file = new File(path + "/" + target);
        if (file.exists()) {
          throw (new DeviceInfoException(ServerSettings.getString(Const.deviceInfoErrorKey)));
        }
      }
    }
  }

  private static void checkFiles(Activity activity) throws DeviceInfoException {

    // check files
    List<String> filesList = ServerSettings.getFiles();
    // Each entry is tested as a path exactly as given; the first one that exists throws.
    for (Iterator<String> fItor = filesList.iterator(); fItor.hasNext();) {
      String path = fItor.next();
      // check
      File file = new File(path);
      if (file.exists()) {
        throw (new DeviceInfoException(ServerSettings.getString(Const.deviceInfoErrorKey)));
      }
    }
  }

  private static void checkPackages(Activity activity) throws DeviceInfoException {

    // check packages
    List<String> packagesList = ServerSettings.getPackageNames();
    PackageManager pm = activity.getPackageManager();
    for (Iterator<String> fItor = packagesList.iterator(); fItor.hasNext();) {
      String target = fItor.next();
      // check
      try {
        // getApplicationInfo succeeds only for an installed package, so reaching the throw means a
        // listed package is present. DeviceInfoException is not caught by the
        // NameNotFoundException handler, so it propagates.
        pm.getApplicationInfo(target, 0);
        throw (new DeviceInfoException(ServerSettings.getString(Const.deviceInfoErrorKey)));
      } catch (PackageManager.NameNotFoundException e) {
        // package not installed
      }
    }
  }

  // Called from initialize only in test mode.
  private static void checkVersion() {
    SharedPreferences preferences = Const.getPreferences();
    long checkedTime = preferences.getLong(Const.checkedVersionTimeKey, 0);
    long interval = ServerSettings.getLongSetting(Const.checkVersionIntervalKey);
    long now = System.currentTimeMillis();

    // Checks at most once per interval. With a stored time of 1000 and an interval of 500, a check
    // happens only once now exceeds 1500. A first run reads 0, so it checks whenever now exceeds
    // the interval. The time is saved before the version comparison, so a check that finds no
    // update still waits the full interval.
    if (now - interval > checkedTime) {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putLong(Const.checkedVersionTimeKey, now);
      editor.commit();

      if (isUpdateAvailable()) {
        Factory.showToast(ServerSettings.getString(Const.newVersionAvailableKey));
      }
    }
  }

  private static boolean isUpdateAvailable() {
    if (ServerSettings.getLatestVersion() != null) {
      // Both strings are split on dots. With SDK version 2.1.2, a latest version of "2.2" returns
      // true at the second component. A latest version of "2.1" returns false, because the loop
      // ends with all shared components equal.
      String newVersionStrArray[] = ServerSettings.getLatestVersion().split("\\.");
      String versionStrArray[] = Const.SDK_VERSION.split("\\.");
      // Components are compared left to right as far as both versions have them, and the first one
      // that differs decides: true where the latest version's is larger, else false; a non-numeric
      // component returns false.
      for (int i = 0; i < versionStrArray.length && i < newVersionStrArray.length; i++) {
        try {
          if (Integer.parseInt(newVersionStrArray[i]) > Integer.parseInt(versionStrArray[i])) {
            return true;
          } else if (Integer.parseInt(newVersionStrArray[i]) < Integer.parseInt(versionStrArray[i])) {
            return false;
          }
        } catch (NumberFormatException e) {
          return false;
        }
      }
    }
    return false;
  }

  protected final static boolean isInitialized() {

    boolean flag = false;

    // Reads the flag under the lock so it sees the value written by initialize on another thread.
    synchronized (lock) {
      flag = Factory.initialized;
    }

    return flag;
  }
}
