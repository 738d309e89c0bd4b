/*
 * Holds the SDK's static configuration: the work mode, the environment that picks a settings base
 * URL, preference and JSON key names, and accessors for the secret values. Mode is stored only
 * through setMode, which accepts only the two known values. Environment and code are read by
 * reflection from an optional Config class each time getEnv or getCode is called, and a changed
 * value clears the ServerSettings expiry. getPreferences depends on Factory.activity being set
 * first, and getBaseUrl depends on getEnv.
 */
package net.cyvenor.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

@SuppressLint( {"UseSparseArrays","WorldWriteableFiles","WorldReadableFiles"})
public final class Const {

  public static final String SDK_VERSION = "2.1.2";

  // endpoint settings
  private static final Map<Integer, String> baseUrls = new HashMap<Integer, String>() {
    static final long serialVersionUID = 1;
    {
      put(0, "https://apis-settings.sdk.example/");
      put(1, "https://stage-apis-settings.sdk.example/");
      put(2, "https://dev-apis-settings.sdk.example/");
    }
  };

  // The two work modes setMode accepts; Factory.initialize passes the caller's mode value here.
  public static final int SDK_MODE_PRODUCTION = 0;
  public static final int SDK_MODE_TEST = 1;
  // Written only by setMode, so it always holds 0 or 1.
  private static int mode = SDK_MODE_PRODUCTION;

  // Any value other than the two modes falls back to production. For example, setMode(5) leaves
  // mode at 0, so an unknown value can never turn on test mode.
  protected static void setMode(int value) {

    if (SDK_MODE_PRODUCTION == value) {
      Const.mode = SDK_MODE_PRODUCTION;
    } else if (SDK_MODE_TEST == value) {
      Const.mode = SDK_MODE_TEST;
    } else {
      Const.mode = SDK_MODE_PRODUCTION; // force
    }
  }

  protected static int getMode() {
    return Const.mode;
  }

  protected static boolean isTestMode() {

    // The default branch is not reached because setMode admits only the two modes. Its return of
    // false matches the production fallback.
    switch (mode) {
    case SDK_MODE_PRODUCTION:
      return false;
    case SDK_MODE_TEST:
      return true;
    default:
      assert false : "unreachable";
      return false;
    }
  }

  // These values are the keys into baseUrls.
  protected static final int ENV_MODE_PRODUCTION = 0;
  protected static final int ENV_MODE_STAGE = 1;
  protected static final int ENV_MODE_DEV = 2;

  // Starts as production and keeps its last value once the Config lookup has failed.
  private static int env = ENV_MODE_PRODUCTION;

  // Reads Factory.activity, so a call before Factory.initialize has stored it throws
  // NullPointerException. The preference file is opened in private mode.
  protected static SharedPreferences getPreferences(){
    return Factory.activity.getSharedPreferences(Const.preferencesName, Context.MODE_PRIVATE);
  }

  // Factory.checkInvitation opens this same preference file directly rather than through
  // getPreferences.
  protected static final String preferencesName = "CYVENOR_2_SDK_PREFERENCE";
  protected static final String tapHistoryKey = "cyvenor_tap_history";
  protected static final String tapErrorsKey = "cyvenor_tap_errors";
  protected static final String resultErrorsKey = "cyvenor_result_errors";
  // Stores the millisecond time of the last version check, written by Factory.checkVersion.
  protected static final String checkedVersionTimeKey = "cyvenor_checked_version_time";
  private static final String secret = "SECRET_PLACEHOLDER";
  private static final String secretPrefix = "SECRET_PREFIX_PLACEHOLDER";

  protected static final String getSecret() {
    return secret;
  }

  protected static final String getSecretPrefix() {
    return secretPrefix;
  }

  public static final String JSC_OBJECT_NAME = "CyvenorJs";
  protected static final String testModeKey = "cyvenorTestMode";
  protected static final String aidKey = "aid";
  protected static final String campaignKey = "campaign";
  // Has the same value as userIdParamKey.
  protected static final String userIdKey = "cuid";
  protected static final String scnKey = "scn";
  protected static final String resultKey = "result";
  protected static final String messageKey = "message";
  protected static final String offerKey = "offer";
  protected static final String orderNumberKey = "orderNumber";
  protected static final String sdkFlagKey = "sdkFlag";

  // API
  protected static final String expireKey = "expire";
  protected static final String urlsKey = "urls";
  // Has the same value as settingsParamKey.
  protected static final String settingsKey = "settings";
  protected static final String stringsKey = "strings";
  protected static final String checklistKey = "checklist";
  protected static final String processesKey = "processes";
  protected static final String executablesKey = "executables";
  protected static final String filesKey = "files";
  protected static final String packageNamesKey = "packageNames";
  protected static final String latestVersionKey = "latestVersion";
  protected static final String tokenKey = "token";
  protected static final String tokenSecretKey = "tokenSecret";
  // A date-time pattern string using a 24-hour clock.
  protected static final String dateFormat = "yyyy-MM-dd HH:mm:ss";
  protected static final String userIdentifierKey = "userIdentifier";

  protected static final String modeKey = "mode";
  protected static final String envKey = "env";
  protected static final String saidKey = "said";

  protected static final String lclKey = "lcl";
  protected static final String listViewKey = "listView";
  protected static final String detailViewKey = "detailView";

  protected static final String reportTapKey = "reportTap";
  protected static final String reportInstallKey = "reportInstall";
  protected static final String reportErrorKey = "reportError";
  protected static final String viewStatusKey = "viewStatus";
  protected static final String getRewardKey = "getReward";

  // - settings
  protected static final String settingsParamKey = "settings";
  protected static final String featuredAppKey = "featuredApp";
  protected static final String advertTrackKey = "advertTrack";
  protected static final String advertReportInstallKey = "advertReportInstall";
  protected static final String sendNotifyTimeLimitKey = "sendNotifyTimeLimit";
  protected static final String minimumExecutionMillisecKey = "minimumExecutionMillisec";
  protected static final String bgConfirmingSleepMillisecKey = "bgConfirmingSleepMillisec";
  protected static final String webViewTimeOutKey = "webViewTimeOut";
  protected static final String connectionTimeOutKey = "connectionTimeOut";
  protected static final String socketTimeOutKey = "socketTimeOut";
  protected static final String asynctaskAccessNetworkTimeOutKey = "asynctaskAccessNetworkTimeOut";
  protected static final String trackNoConnectSleepBaseKey = "trackNoConnectSleepBase";
  protected static final String trackNoConnectSleepMultKey = "trackNoConnectSleepMult";
  protected static final String trackExceptionSleepKey = "trackExceptionSleep";
  protected static final String checkVersionIntervalKey = "checkVersionInterval";
  protected static final String maxRetryPreloadKey = "maxRetryPreload";

  // - strings
  protected static final String optionConfirmKey = "optionConfirm";
  protected static final String optionRefreshKey = "optionRefresh";
  protected static final String optionPreviousKey = "optionPrevious";
  protected static final String optionFinishKey = "optionFinish";
  protected static final String timeOutKey = "timeOut";
  protected static final String waitingMessageKey = "waitingMessage";
  protected static final String deviceInfoErrorKey = "deviceInfoError";
  protected static final String noNetworkErrorKey = "noNetworkError";
  protected static final String serverConnectionErrorKey = "serverConnectionError";
  protected static final String loadingMessageKey = "loadingMessage";
  protected static final String webviewErrorTimeOutKey = "webviewErrorTimeOut";
  protected static final String webviewErrorMaintenanceKey = "webviewErrorMaintenance";
  protected static final String newVersionAvailableKey = "newVersionAvailable";

  // - app list parameter
  protected static final String userIdParamKey = "cuid";
  protected static final String scnParamKey = "scn";
  protected static final String offersKey = "offers";
  protected static final String packageNameKey = "package_name";
  protected static final String urlKey = "url";
  protected static final String closeButtonUrlKey = "close_button_url";

  protected static final String okLabel = "OK";

  protected static final String urlApplicationKey = "urlApplication";
  protected static final String urlCloseButtonKey = "urlCloseButton";
  protected static final String packageNameParamKey = "packageName";

  // Once a reflective lookup fails, its flag stays true for the rest of the process. From then on,
  // getEnv or getCode returns the last stored value without trying again.
  private static boolean envLookupFailed = false;
  private static String code = null;
  private static boolean codeLookupFailed = false;

  // Class and method names resolved by reflection. If the class is absent from the build, the
  // lookup is treated as failed.
  private static final String configClassName = "net.cyvenor.sdk.Config";
  private static final String envMethodName = "getEnv";
  private static final String codeMethodName = "getCode";

  // reads the environment from the optional Config class; a change resets the settings expiry
  protected static int getEnv() {
    // The reflective lookup runs on every call until one fails. The int-to-Integer comparison
    // unboxes the result, so a null from getEnv throws NullPointerException. That case, like a
    // missing class or method or a non-Integer result, sets envLookupFailed.
    if (!Const.envLookupFailed) {
      try {
        final Class<?> configClass = Class.forName(Const.configClassName);
        final Method envMethod = configClass.getMethod(Const.envMethodName);
        final Integer result =  (Integer) envMethod.invoke(null);
        if (Const.env != result) {
          Const.env = result;
          ServerSettings.setExpireDate(null);
        }
      } catch (RuntimeException e) {
        Const.envLookupFailed = true;
      } catch (Exception e) {
        Const.envLookupFailed = true;
      }
    }
    return Const.env;
  }

  // reads the code from the optional Config class; a change resets the settings expiry
  protected static String getCode() {
    if (!Const.codeLookupFailed) {
      try {
        final Class<?> configClass = Class.forName(Const.configClassName);
        final Method codeMethod = configClass.getMethod(Const.codeMethodName);
        final String result = (String) codeMethod.invoke(null);
        // Values that differ only in letter case count as equal: with "ABC" stored and "abc"
        // returned, nothing changes and "ABC" is kept. A switch between null and non-null counts
        // as a change.
        if((result == null && Const.code != null) || (result != null && Const.code == null) || (result != null && !result.equalsIgnoreCase(Const.code)) ) {
          ServerSettings.setExpireDate(null);
          Const.code = result;
        }
      } catch (RuntimeException e) {
        Const.codeLookupFailed = true;
      } catch (Exception e) {
        Const.codeLookupFailed = true;
      }
    }
    return Const.code;
  }

  /**
   * @return baseUrl
   */
  protected final static String getBaseUrl() {
    // Resolves through getEnv, so it can trigger the Config lookup and clear the settings expiry.
    // An environment with no baseUrls entry yields null.
    return Const.baseUrls.get(Const.getEnv());
  }

}
