/*
 * Holds the SDK's shared constants and a small set of global state: the authentication mode
 * (production or test), the environment mode that picks a bootstrap settings URL, and a config
 * code. The environment mode and config code are read by reflection from the static getEnv and
 * getCode methods of a Config class that may or may not be present. When either value changes,
 * SettingsLoader's expiry is set to zero. Test mode also switches the history list key.
 * Preferences are opened through the activity that Factory stores during initialization.
 */
package net.cyvenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class Const {

  public static final String SDK_VERSION = "3.0.2";

  /**
   * Bootstrap URL per environment mode. The keys match the ENV_MODE constants 0, 1 and 2, and
   * getBootstrapUrl looks them up with the value from getEnvMode.
   */
  private static final Map<Integer, String> BOOTSTRAP_URLS = new HashMap<Integer, String>() {
    // Declared because the anonymous HashMap subclass is itself Serializable.
    static final long serialVersionUID = 1L;

    {
      put(0, "https://bootstrap.vendor.example/3_0_2.json");
      put(1, "https://bootstrap-stage.vendor.example/3_0_2.json");
      put(2, "https://bootstrap-dev.vendor.example/3_0_2.json");
    }
  };

  /**
   * 本番認証モード
   */
  public static final int SDK_MODE_PRODUCTION = 0;

  /**
   * テスト認証モード
   */
  public static final int SDK_MODE_TEST = 1;

  // 認証モード
  private static int sdkMode = SDK_MODE_PRODUCTION;

  /**
   * Environment modes, used as keys into BOOTSTRAP_URLS. Only getEnvMode changes envMode, which
   * starts at production.
   */
  protected static final int ENV_MODE_PRODUCTION = 0;
  protected static final int ENV_MODE_STAGE = 1;
  protected static final int ENV_MODE_DEV = 2;
  private static int envMode = ENV_MODE_PRODUCTION;

  /**
   * Name of the private preferences file that getPreferences opens.
   */
  protected static final String PREFERENCE_NAME = "CYVENOR_2_SDK_PREFERENCE";
  protected static final String TAP_HISTORY_KEY = "cyvenor_tap_history";
  protected static final String TAP_ERRORS_KEY = "cyvenor_tap_errors";
  protected static final String RESULT_ERRORS_KEY = "cyvenor_result_errors";
  protected static final String CHECKED_VERSION_TIME_KEY = "cyvenor_checked_version_time";
  protected static final String END_USER_ID_KEY = "generated_end_user_id";
  private static final String HISTORY_LIST_KEY = "history_list";
  /**
   * Appended by getHistoryListKey in test mode so that test and production histories are stored
   * under different keys.
   */
  private static final String TEST_SUFFIX = "_test";
  protected static final String VALUE_SEPARATOR = ";";

  // getCryptKey() および getCryptKeyPrefix() メソッドを使用すること
  private static final String CRYPT_KEY = "CRYPT_KEY_PLACEHOLDER";
  private static final String CRYPT_KEY_PREFIX = "CRYPT_KEY_PREFIX_PLACEHOLDER";

  /**
   * ログ非表示設定のmeta-dataキー
   */
  protected static final String HIDE_LOG_KEY = "net.cyvenor.sdk.HIDE_LOG";

  protected static final String TRUE_VALUE = "true";

  /**
   * JavaScriptインターフェースエリアのオブジェクト名
   */
  public static final String JSC_OBJECT_NAME = "CyvenorJs";

  protected static final String TEST_MODE_KEY = "cyvenorTestMode";

  protected static final String AID_KEY = "aid";

  protected static final String CAMPAIGN_KEY = "campaign";

  /**
   * INTENTのエクストラキー：エンドユーザ固有のIDを表す
   */
  protected static final String CUID_KEY = "cuid";

  /**
   * INTENTのエクストラキー：SDKを起動する側で指定したシナリオを表す
   */
  protected static final String SCN_KEY = "scn";

  protected static final String RESULT_KEY = "result";

  protected static final String MESSAGE_KEY = "message";

  protected static final String OFFER_KEY = "offer";

  protected static final String ORDER_NUMBER_KEY = "orderNumber";

  protected static final String SDK_FLAG_KEY = "sdkFlag";

  protected static final String EXPIRE_KEY = "expire";

  protected static final String PRIMARY_UID_KEY = "primary_uid";

  protected static final String URLS_KEY = "urls";

  protected static final String SETTINGS_KEY = "settings";

  protected static final String STRINGS_KEY = "strings";

  protected static final String CHECKLIST_KEY = "checklist";

  protected static final String PROCESSES_KEY = "processes";

  protected static final String EXECUTABLES_KEY = "executables";

  protected static final String FILES_KEY = "files";

  protected static final String PACKAGE_NAMES_KEY = "package_names";

  protected static final String LATEST_VERSION_KEY = "latest_version";

  protected static final String USER_IDENTIFIER_KEY = "userIdentifier";

  protected static final String MODE_KEY = "mode";

  protected static final String ENV_KEY = "env";

  protected static final String SAID_KEY = "said";

  protected static final String LCL_KEY = "lcl";

  protected static final String MEDIA_PACKAGE_NAME_KEY = "media_pck_name";

  protected static final String MID_KEY = "mid";

  protected static final String GOOGLE_AID_KEY = "google_aid";

  protected static final String GOOGLE_AD_TRACKING_KEY = "google_ad_tracking";

  protected static final String LIST_VIEW_KEY = "list_view";

  protected static final String REPORT_INSTALL_KEY = "report_install";

  protected static final String REPORT_ERROR_KEY = "report_error";

  protected static final String VIEW_STATUS_KEY = "view_status";

  // 広告獲得
  protected static final String GET_REWARD_KEY = "get_reward";

  /**
   * Holds the same string as SETTINGS_KEY, so either constant reads the same entry.
   */
  protected static final String SETTINGS_KEY_ALT = "settings";

  // Ads関連
  protected static final String ADVERT_TRACK_KEY = "advert_track";

  protected static final String ADVERT_REPORT_INSTALL_KEY = "advert_report_install";

  protected static final String SEND_NOTIFY_TIME_LIMIT_KEY = "send_notify_time_limit";

  protected static final String MIN_EXECUTION_MILLIS_KEY = "minimum_execution_millisec";

  protected static final String BG_CONFIRMING_SLEEP_KEY = "bg_confirming_sleep_millisec";

  protected static final String WEB_VIEW_TIMEOUT_KEY = "web_view_time_out";

  protected static final String CONNECTION_TIMEOUT_KEY = "connection_time_out";

  protected static final String SOCKET_TIMEOUT_KEY = "socket_time_out";

  protected static final String NO_CONNECT_SLEEP_BASE_KEY = "track_no_connect_sleep_base";

  protected static final String NO_CONNECT_SLEEP_MULT_KEY = "track_no_connect_sleep_mult";

  protected static final String EXCEPTION_SLEEP_KEY = "track_exception_sleep";

  protected static final String CHECK_VERSION_INTERVAL_KEY = "check_version_interval";

  protected static final String MAX_RETRY_PRELOAD_KEY = "max_retry_preload";

  // 文字列関連
  protected static final String OPTION_CONFIRM_KEY = "option_confirm";

  protected static final String OPTION_REFRESH_KEY = "option_refresh";

  protected static final String OPTION_PREVIOUS_KEY = "option_previous";

  protected static final String OPTION_FINISH_KEY = "option_finish";

  protected static final String TIMEOUT_KEY = "time_out";

  protected static final String WAITING_MESSAGE_KEY = "waiting_message";

  protected static final String DEVICE_INFO_ERROR_KEY = "device_info_error";

  protected static final String NO_NETWORK_ERROR_KEY = "no_network_error";

  protected static final String SERVER_CONNECTION_ERROR_KEY = "server_connection_error";

  protected static final String LOADING_MESSAGE_KEY = "loading_message";

  protected static final String WEBVIEW_TIMEOUT_ERROR_KEY = "webview_error_time_out";

  protected static final String WEBVIEW_MAINTENANCE_ERROR_KEY = "webview_error_maintenance";

  protected static final String NEW_VERSION_AVAILABLE_KEY = "new_version_available";

  protected static final String OK_KEY = "OK";

  // 無効パッケージ関連
  protected static final String INVALIDS_1_KEY = "invalids_1";

  /**
   * Together with INVALIDS_1_KEY, these name the entries that Factory.runInvalidChecks stores in
   * checkResults: 1 for running processes, 2 for executables on PATH, 3 for file paths and 4 for
   * installed packages.
   */
  protected static final String INVALIDS_2_KEY = "invalids_2";

  protected static final String INVALIDS_3_KEY = "invalids_3";

  protected static final String INVALIDS_4_KEY = "invalids_4";

  /**
   * Factory.launchCampaign appends this as "already_installed=1" to the jump URL when the offer's
   * package is already installed.
   */
  protected static final String ALREADY_INSTALLED_KEY = "already_installed";

  /**
   * Set after a reflective getEnv lookup fails in any way. From then on, getEnvMode returns the
   * cached envMode without trying again.
   */
  private static boolean envLookupDisabled = false;

  /**
   * Last code read from Config.getCode. It is null until a non-null code is read, and it stays
   * null when the Config class is absent.
   */
  private static String configCode = null;

  /**
   * Set after a reflective getCode lookup fails in any way. From then on, getConfigCode returns
   * the cached configCode without trying again.
   */
  private static boolean codeLookupDisabled = false;

  /**
   * Loaded by name, so the SDK runs whether or not this class exists in the app.
   */
  private static final String CONFIG_CLASS_NAME = "net.cyvenor.sdk.Config";

  private static final String GET_ENV_METHOD_NAME = "getEnv";

  private static final String GET_CODE_METHOD_NAME = "getCode";

  /**
   * 広告計測のモードセット
   *
   * @param mode 認証モード
   */
  protected static void setSdkMode(int mode) {
    // Any value other than the two mode constants, for example 5, falls back to production.
    // sdkMode therefore only ever holds 0 or 1.
    if (SDK_MODE_PRODUCTION == mode) {
      sdkMode = SDK_MODE_PRODUCTION;
    } else if (SDK_MODE_TEST == mode) {
      sdkMode = SDK_MODE_TEST;
    } else {
      sdkMode = SDK_MODE_PRODUCTION;
    }
  }

  /**
   * 広告計測のモードゲット
   *
   * @return 認証モード
   */
  protected static int getSdkMode() {
    return sdkMode;
  }

  /**
   * テストモードか否か
   *
   * @return テストモードか否か
   */
  protected static boolean isTestMode() {
    // setSdkMode allows only 0 or 1, so the default branch is not reached.
    switch (getSdkMode()) {
      case SDK_MODE_PRODUCTION:
        return false;
      case SDK_MODE_TEST:
        return true;
      default:
        // ここに入る場合は計測SDKの実装が誤っている
        assert false : "unreachable";
        return false;
    }
  }

  /**
   * 固有の設定ファイルを取得するSharedPreferenceを取得する
   *
   * @return SharedPreference
   */
  protected static SharedPreferences getPreferences() {
    // Requires Factory.currentActivity, which processInitialize sets only after settings
    // validation passes. Before that, the field is null.
    return Factory.currentActivity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
  }

  /**
   * 暗号化キーを取得する
   *
   * @return 暗号化キー
   */
  protected static final String getCryptKey() {
    return CRYPT_KEY;
  }

  /**
   * 暗号化キーのプレフィックス文字列を取得する
   *
   * @return 暗号化のプレフィックス文字列
   */
  protected static final String getCryptKeyPrefix() {
    return CRYPT_KEY_PREFIX;
  }

  /**
   * Configクラスのenv値を取得する
   *
   * @return 環境モード
   */
  protected static int getEnvMode() {
    // 環境ファイル中のenvを取得する条件を満たす場合のみ取得
    if (!envLookupDisabled) {
      // The lookup runs on every call until a failure occurs. Because each call re-reads
      // Config.getEnv, a changed environment is picked up on the next call.
      try {
        // 環境ファイルが存在するかチェック
        Class<?> configClass = Class.forName(CONFIG_CLASS_NAME);
        // 環境ファイルが存在する場合、現在のenvMode値とenv値とのチェックを行う
        Method getEnv = configClass.getMethod(GET_ENV_METHOD_NAME);
        // If getEnv returns null, unboxing in the comparison below throws NullPointerException.
        // The RuntimeException handler catches it and disables the lookup.
        Integer nowEnvMode = (Integer) getEnv.invoke(null);
        if (envMode != nowEnvMode) {
          // env値が現在のenvMode値と異なる場合、設定の有効期限を0にする
          envMode = nowEnvMode;
          // This runs only when the value changes, so repeated calls that return the same env
          // leave the settings expiry alone.
          SettingsLoader.setExpireTime(0);
        }
      } catch (RuntimeException e) {
        // Any runtime failure disables later lookups for the life of the process; envMode keeps
        // its last value. This includes a ClassCastException when getEnv returns a non-Integer.
        envLookupDisabled = true;
      } catch (ClassNotFoundException e) {
        // 環境ファイルが無い場合は env値の取得を無効にする
        envLookupDisabled = true;
      } catch (NoSuchMethodException e) {
        // getEnvが無い場合は env値の取得を無効にする
        envLookupDisabled = true;
      } catch (IllegalAccessException e) {
        envLookupDisabled = true;
      } catch (InvocationTargetException e) {
        envLookupDisabled = true;
      }
    }
    return envMode;
  }

  /**
   * Configクラスのcode値を取得する
   *
   * @return code値
   */
  protected static String getConfigCode() {
    // 環境ファイル中のcodeを取得する条件を満たす場合のみ取得
    if (!codeLookupDisabled) {
      try {
        // 環境ファイルが存在するかチェック
        Class<?> configClass = Class.forName(CONFIG_CLASS_NAME);
        // code値が既に取得してるconfigCodeと異なる場合は、SettingsLoaderの有効期限を0にする
        Method getCode = configClass.getMethod(GET_CODE_METHOD_NAME);
        String nowConfigCode = (String) getCode.invoke(null);
        // Change test that ignores case. Null to non-null, or back, counts as a change. "abc" to
        // "ABC" does not, so configCode keeps "abc" and the expiry is untouched.
        if (((nowConfigCode == null) && (configCode != null)) || ((nowConfigCode != null) && (configCode == null)) || ((nowConfigCode != null) && (!nowConfigCode.equalsIgnoreCase(configCode)))) {
          SettingsLoader.setExpireTime(0);
          configCode = nowConfigCode;
        }
      } catch (RuntimeException e) {
        // This also catches a ClassCastException when getCode returns a non-String. Later calls
        // then return the last cached code.
        codeLookupDisabled = true;
      } catch (ClassNotFoundException e) {
        // 環境ファイルが無い場合は code値の取得を無効にする
        codeLookupDisabled = true;
      } catch (NoSuchMethodException e) {
        // getCodeが無い場合は code値の取得を無効にする
        codeLookupDisabled = true;
      } catch (IllegalAccessException e) {
        codeLookupDisabled = true;
      } catch (InvocationTargetException e) {
        codeLookupDisabled = true;
      }
    }
    return configCode;
  }

  protected static final String getBootstrapUrl() {
    // Example: env mode 1 returns the stage entry. An env value outside 0 to 2 finds no key, so
    // HashMap.get returns null.
    return BOOTSTRAP_URLS.get(getEnvMode());
  }

  protected static String getHistoryListKey() {
    // Returns "history_list" in production mode and "history_list_test" in test mode.
    String historyKey = HISTORY_LIST_KEY;
    if (Const.isTestMode()) {
      historyKey += TEST_SUFFIX;
    }
    return historyKey;
  }

}
