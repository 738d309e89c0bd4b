/*
 * Central static holder for the SDK: the current run mode, per-environment server URLs, localized
 * default labels, and reflection helpers that resolve the host app's R resource IDs by name.
 * getMode decides the mode, first asking an optional net.cyvenor.sdk.Config class and otherwise
 * using the value from setMode (test by default). getUrl uses that mode to pick one of three URL
 * maps. The label getters and the resource lookups read CyvenorFactory.activeActivity, so that
 * activity must be set before they run. Resource lookups check the alias map filled by
 * setResouce/setResouces first, then fall back to reflection on the cached R class and its nested
 * classes.
 */
package net.cyvenor.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.cyvenor.util.Encode;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class Const {
	
	//SDKのバージョン
	public final static String SDK_VERSION = "1.0.21";
	
	//JavaScriptCallback用オブジェクト名
	public final static String JSC_OBJECT_NAME = "CyvenorJs";
	
	//リスト種類
	public final static int LIST_TYPE_COMMON = 0; //通常
	/**
	 * List type values are not contiguous: the common list is 0 and the daily list is 11.
	 */
	public final static int LIST_TYPE_DAILY = 11; //Cyvenor Daily
	
	/** 実行環境 本番 */
	public final static int SDK_MODE_PRODUCTION = 0; //Production

	/** 実行環境 テスト */
	public final static int SDK_MODE_TEST = 1; //Test

	/** 実行環境 ステージンググループ */
	protected final static int SDK_MODE_STAGE = 10; //Stage

	/** 実行環境 ステージンググループ テスト */
	protected final static int SDK_MODE_STAGE_TEST = 11; //Stage Test
	
	/** 実行環境 開発グループ */
	protected final static int SDK_MODE_DEVELOPMENT = 20; //Development
	
	/** 実行環境 開発グループ テスト */
	protected final static int SDK_MODE_DEVELOPMENT_TEST = 21; //Development Test
	
	/**
	 * Modes 0 and 1 are public; the stage (10, 11) and development (20, 21) modes are protected.
	 * In each group, the value ending in 1 is the test variant, which is what isInTestMode relies
	 * on.
	 */
	protected final static String SDK_MODE_TEST_PARAM_KEY = "cyvenorTestMode";
	protected final static String PREFERENCE_NAME_SDK_MODE = "CYVENOR_SDK_MODE";
	protected final static long SEND_NOTIFY_TIME_LIMIT = 604800000L;
	/**
	 * 3 * 1000 ms, that is 3 seconds.
	 */
	protected final static long MINIMUM_EXECUTION_MILISEC = 3 * 1000L; 
	protected final static long BG_CONFIRMING_SLEEP_MILISEC = 1 * 60 * 1000L; //1分

	
	//ローカライズ
	protected final static String DEFAULT_APPS_NAME = "Cyvenor Reward";
	protected final static String DEFAULT_POINT_LBL_EN = "Earn";
	/**
	 * The Japanese point label is empty, so on a Japanese locale getPointLbl shows no prefix text.
	 */
	protected final static String DEFAULT_POINT_LBL_JP = "";
	protected final static String DEFAULT_POINT_CURRENCY_EN = "Pt";
	protected final static String DEFAULT_POINT_CURRENCY_JP = "ポイント";
	protected final static String DEFAULT_CURRENCY_EN = "$";
	protected final static String DEFAULT_CURRENCY_JP = "￥";
	protected final static String DEFAULT_DL_LBL_EN = "Left";
	protected final static String DEFAULT_DL_LBL_JP = "DL";
	protected final static String DEFAULT_BTN_PREV_EN = "Prev";
	protected final static String DEFAULT_BTN_PREV_JP = "前";
	protected final static String DEFAULT_REMAIN_EN = "now";
	protected final static String DEFAULT_REMAIN_JP = "残";


	//計測用
	protected final static String TAP_HISTORY_SHARED_NAME = "cyvenor_tap_history";
	/**
	 * Preference file names, kept next to the SDK-wide preference file used by getPreferences.
	 */
	protected final static String TAP_HISTORY_ERROR_NAME = "cyvenor_tap_errors";
	
	//暗号化キー
	private final static String ENC_KEY = "YOUR_ENC_KEY";
	/**
	 * Used only through getEncKeyDES, as the key for the DES fallback in getUrlFooter.
	 */
	private final static String ENC_KEY_DES ="YOUR_DES_KEY";
	
	//アプリタイプ
	protected final static int APP_TYPE_ANDROID = 1;
	protected final static int APP_TYPE_IOS = 2;
	/**
	 * Values 1 and 2 identify a single platform; 11 is a separate code rather than a sum of the
	 * two.
	 */
	protected final static int APP_TYPE_BOTH_SP = 11;
	
	// ポイント格納先のスキーマ名
	protected final static String JSC_AMOUNT_POINTS = "cyvenor_jsc_amount_points";
	
	
	//言語
	protected final static String LANGUAGE_JAPANESE = "ja";
	/**
	 * isJapanese looks for this code anywhere in the lowercased default locale string.
	 */
	protected final static String LANGUAGE_ENGLISH = "en";

	//アプリ有料無料
	public final static String PRICE_LABEL_FREE = "m_free";
	/**
	 * These strings are equal to DRAWABLE_RESOURCE_FREE and DRAWABLE_RESOURCE_CHARGE.
	 */
	public final static String PRICE_LABEL_PAYED = "m_paid";

	//AsyncTaskの通信タイムアウト時間
	protected final static int ASYNCTASK_ACCESS_NETWORK_TIMEOUT = 20;
	
	// Urlパラメータ
	private final static String FOOTER_PARAM_AAID = "aaid";
	/**
	 * Query keys for the footer URL: the application id, and the encrypted identity string built
	 * in getUrlFooter.
	 */
	private final static String FOOTER_PARAM_ENCRYPTED = "encid";

	//URLスキーム
	protected final static String URL_NAME_VIEW ="view";
	/**
	 * These names are the lookup keys for all three URL maps. A new name must be added to every
	 * map, or getUrl returns null in the modes whose map lacks it.
	 */
	protected final static String URL_NAME_IMAGE_BASE ="image";
	protected final static String URL_NAME_REWARD_INFO ="rewardinfo";
	protected final static String URL_NAME_TAP ="tap";
	protected final static String URL_NAME_WATCH ="watch";
	protected final static String URL_NAME_WATCH_DAILY ="watchdaily";
	protected final static String URL_NAME_RESULT ="result";
	protected final static String URL_NAME_LIST ="list";
	/**
	 * The DAIRY spelling is part of the constant names only; the values they hold are the daily
	 * endpoints.
	 */
	protected final static String URL_NAME_LIST_DAIRY = "listdaily";
	protected final static String URL_NAME_DETAIL ="detail";
	protected final static String URL_NAME_DETAIL_DAIRY = "detaildaily";
	protected final static String URL_NAME_TRACK ="track";
	protected final static String URL_NAME_FOOTER ="footer";
	protected final static String URL_NAME_ERROR_FINAL ="errorfinal";
	protected final static String URL_NAME_WEB_STATUS = "webstatus";
	protected final static String URL_NAME_ACCESS = "access";
	protected final static String URL_NAME_NEWS = "news";
	protected final static String URL_NAME_INSTALL = "install";
	

	/**
	 * Production URLs. The map is built as an anonymous HashMap subclass with an instance
	 * initializer, which is why it declares serialVersionUID.
	 */
	private final static Map<String, String> URL_MAP = new HashMap<String, String>(){
		static final long serialVersionUID = 1;
		{
			put(URL_NAME_VIEW, "https://view.adsdk.example/");
			put(URL_NAME_IMAGE_BASE, "http://img.adsdk.example/");
			put(URL_NAME_REWARD_INFO, "https://reward.adsdk.example/");
			put(URL_NAME_TAP, "https://tap.adsdk.example/reward.php");
			put(URL_NAME_WATCH,"https://watch.adsdk.example/reward.php");
			put(URL_NAME_WATCH_DAILY,"https://watch.adsdk.example/");
			put(URL_NAME_RESULT,"https://result.adsdk.example/");
			put(URL_NAME_LIST,"https://list.adsdk.example/reward.php");
			put(URL_NAME_LIST_DAIRY,"https://list.adsdk.example/daily.php");
			put(URL_NAME_DETAIL,"https://detail.adsdk.example/reward.php");
			put(URL_NAME_DETAIL_DAIRY,"https://detail.adsdk.example/daily.php");
			put(URL_NAME_TRACK,"https://ads.adsdk.example/track.php");
			put(URL_NAME_FOOTER,"https://ads.adsdk.example/elements/footer.php");
			put(URL_NAME_ERROR_FINAL,"https://log.adsdk.example/error.php");
			put(URL_NAME_WEB_STATUS,"https://ads.adsdk.example/elements/status.php");
			put(URL_NAME_ACCESS,"https://access.adsdk.example/");
			put(URL_NAME_NEWS, "http://news.adsdk.example/");
			put(URL_NAME_INSTALL,"https://install.adsdk.example/reward.php");
		}};
	
	/**
	 * Stage URLs, with the same keys as URL_MAP. getUrl selects this map for modes 10 and 11.
	 */
	private final static Map<String, String> URL_MAP_STAGE = new HashMap<String, String>(){
		static final long serialVersionUID = 1;
		{
			put(URL_NAME_VIEW, "https://stage-view.adsdk.example/");
			put(URL_NAME_IMAGE_BASE, "http://img.stage.adsdk.example/");
			put(URL_NAME_REWARD_INFO, "https://stage-reward.adsdk.example/");
			put(URL_NAME_TAP, "https://stage-tap.adsdk.example/reward.php");
			put(URL_NAME_WATCH,"https://stage-watch.adsdk.example/reward.php");
			put(URL_NAME_WATCH_DAILY,"https://stage-watch.adsdk.example/");
			put(URL_NAME_RESULT,"https://stage-result.adsdk.example/");
			put(URL_NAME_LIST,"https://stage-list.adsdk.example/reward.php");
			put(URL_NAME_LIST_DAIRY,"https://stage-list.adsdk.example/daily.php");
			put(URL_NAME_DETAIL,"https://stage-detail.adsdk.example/reward.php");
			put(URL_NAME_DETAIL_DAIRY,"https://stage-detail.adsdk.example/daily.php");
			put(URL_NAME_TRACK,"https://stage-ads.adsdk.example/track.php");
			put(URL_NAME_FOOTER,"https://stage-ads.adsdk.example/elements/footer.php");
			put(URL_NAME_ERROR_FINAL,"https://stage-log.adsdk.example/error.php");
			put(URL_NAME_WEB_STATUS,"https://stage-ads.adsdk.example/elements/status.php");
			put(URL_NAME_ACCESS,"https://stage-access.adsdk.example/");
			put(URL_NAME_NEWS, "http://stage-news.adsdk.example/");
			put(URL_NAME_INSTALL,"https://stage-install.adsdk.example/reward.php");
		};};
		
		/**
		 * Development URLs, with the same keys. getUrl selects this map for modes 20 and 21.
		 */
		private final static Map<String, String> URL_MAP_DEV = new HashMap<String, String>(){
			static final long serialVersionUID = 1;
			{
				put(URL_NAME_VIEW, "https://dev-view.adsdk.example/");
				put(URL_NAME_IMAGE_BASE, "http://img.dev.adsdk.example/");
				put(URL_NAME_REWARD_INFO, "https://dev-reward.adsdk.example/");
				put(URL_NAME_TAP, "https://dev-tap.adsdk.example/reward.php");
				put(URL_NAME_WATCH,"https://dev-watch.adsdk.example/reward.php");
				put(URL_NAME_WATCH_DAILY,"https://dev-watch.adsdk.example/");
				put(URL_NAME_RESULT,"https://dev-result.adsdk.example/");
				put(URL_NAME_LIST,"https://dev-list.adsdk.example/reward.php");
				put(URL_NAME_LIST_DAIRY,"https://dev-list.adsdk.example/daily.php");
				put(URL_NAME_DETAIL,"https://dev-detail.adsdk.example/reward.php");
				put(URL_NAME_DETAIL_DAIRY,"https://dev-detail.adsdk.example/daily.php");
				put(URL_NAME_TRACK,"https://dev-ads.adsdk.example/track.php");
				put(URL_NAME_FOOTER,"https://dev-ads.adsdk.example/elements/footer.php");
				put(URL_NAME_ERROR_FINAL,"https://dev-log.adsdk.example/error.php");
				put(URL_NAME_WEB_STATUS,"https://dev-ads.adsdk.example/elements/status.php");
				put(URL_NAME_ACCESS,"https://dev-access.adsdk.example/");
				put(URL_NAME_NEWS, "http://dev-news.adsdk.example/");
				put(URL_NAME_INSTALL,"https://dev-install.adsdk.example/reward.php");
			};};
	
	
	/**
	 * プリファレンスを取得
	 * @return
	 */
	protected static SharedPreferences getPreferences(){
		// Throws if CyvenorFactory.activeActivity has not been set yet, because the preferences
		// are opened through that activity.
		return CyvenorFactory.activeActivity.getSharedPreferences("CYVENOR_SDK_PREFERENCE", Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns the URL for a name in the current mode, or null if the name is unknown.
	 */
	protected static String getUrl(String urlName){
		Map<String, String> urlMap = URL_MAP;
		// getMode may run its reflection up to four times here. Any mode outside the four dev and
		// stage values, including 0, 1 and unrecognized numbers, falls through to the production
		// map. For example, mode 21 picks URL_MAP_DEV and mode 1 picks URL_MAP.
		if(SDK_MODE_DEVELOPMENT == Const.getMode() || SDK_MODE_DEVELOPMENT_TEST == Const.getMode()){
			urlMap = URL_MAP_DEV;
		}else if(SDK_MODE_STAGE == Const.getMode() || SDK_MODE_STAGE_TEST == Const.getMode()){
			urlMap = URL_MAP_STAGE;	
		}
		if(urlMap.containsKey(urlName)){
			return urlMap.get(urlName);
		}else{
			return null;
		}
	}
	
	/**
	 * Starts in test mode. getMode can overwrite this from the Config class, and setMode sets it
	 * directly.
	 */
	private static int sdk_mode = Const.SDK_MODE_TEST;
	
	protected static void setMode(int mode){
		// Only known mode values are kept; any other input, such as 5, becomes
		// SDK_MODE_PRODUCTION. A Config class found by getMode still overrides whatever is set
		// here.
		if(SDK_MODE_DEVELOPMENT == mode) sdk_mode = Const.SDK_MODE_DEVELOPMENT;
		else 	if(Const.SDK_MODE_TEST == mode) sdk_mode = Const.SDK_MODE_TEST;
		else	if(Const.SDK_MODE_DEVELOPMENT_TEST == mode) sdk_mode = Const.SDK_MODE_DEVELOPMENT_TEST;
		else	if(Const.SDK_MODE_STAGE_TEST == mode) sdk_mode = Const.SDK_MODE_STAGE_TEST;
		else if(SDK_MODE_STAGE == mode) sdk_mode = Const.SDK_MODE_STAGE;
		else sdk_mode = Const.SDK_MODE_PRODUCTION;
	}
	
	/**
	 * Becomes true only when the Config lookup throws. After that, getMode stops trying reflection
	 * and returns sdk_mode.
	 */
	private static boolean loadedMode = false;

	public static int getMode(){
	       
		// If the Config class exists and returns normally, loadedMode stays false. The reflection
		// then repeats on every call, and the Config value wins over setMode.
		if(!loadedMode) {
			// 設定クラスが存在すればそこから実行環境を読み込む
		        try {
		            Class<?> cls = Class.forName(CONFIG_CLASS_NAME);
		            Method m = cls.getMethod(CONFIG_METHOD_ENV);
		            // invoke(null) calls the method statically. If it returns null, unboxing
		            // throws; that is caught like any other failure and stops further lookups.
		            Integer value = (Integer) m.invoke(null);
		            // The raw integer is stored without the normalization setMode applies, so
		            // sdk_mode can hold a value that matches no constant.
		            sdk_mode = value;
		        } catch (RuntimeException e) {
		            loadedMode = true;
		          } catch (Exception e) {
		            loadedMode = true;
		          }
		}	
		return sdk_mode;
	}
	
	/**
	 * Maps the test variants (1, 11, 21) to true and their base modes (0, 10, 20) to false.
	 */
	public static boolean isInTestMode() {
		boolean ret = false;
		switch(Const.getMode()){
		case Const.SDK_MODE_PRODUCTION:
		case Const.SDK_MODE_STAGE:
		case Const.SDK_MODE_DEVELOPMENT:
			ret = false;
			break;
		case Const.SDK_MODE_TEST:
		case Const.SDK_MODE_STAGE_TEST:
		case Const.SDK_MODE_DEVELOPMENT_TEST:
			ret = true;
			break;
		// An unlisted mode, which is possible when the value comes from Config, returns false. The
		// assert only fires when assertions are enabled.
		default:
			assert false : "unreachable";
			break;
		}
        return ret;
    }
	    
	/**
	 * Fully qualified name of the optional class probed by getMode. Its static no-arg getMode must
	 * return an Integer.
	 */
	private static final String CONFIG_CLASS_NAME = "net.cyvenor.sdk.Config";
	private static final String CONFIG_METHOD_ENV = "getMode";

	/**
	 * Key passed to Encode.encrypt in getUrlFooter.
	 */
	protected final static String getEncKey(){
		return ENC_KEY;
	}
	
	protected final static String getEncKeyDES(){
		return ENC_KEY_DES;
	}
	
	/**
	 * This getter and the five below share one pattern: the English default, swapped for the
	 * Japanese constant when isJapanese is true. They never read app resources.
	 */
	protected static String getBtnPrevLbl() {
		String lbl = DEFAULT_BTN_PREV_EN;
		if (isJapanese()) {
			lbl = DEFAULT_BTN_PREV_JP;
		}
		return lbl;
	}
	
	protected static String getCurrency() {
		String currency = DEFAULT_CURRENCY_EN;
		if (isJapanese()) {
			currency = DEFAULT_CURRENCY_JP;
		}
		return currency;
	}
	
	protected static String getDownloadLbl() {
		String lbl = DEFAULT_DL_LBL_EN;
		if (isJapanese()) {
			lbl = DEFAULT_DL_LBL_JP;
		}
		return lbl;
	}
	
	protected static String getPointCurrency(){
		String lbl = DEFAULT_POINT_CURRENCY_EN;
		if (isJapanese()) {
			lbl = DEFAULT_POINT_CURRENCY_JP;
		}
		
		return lbl;
	}
	
	protected static String getPointLbl() {
		String lbl = DEFAULT_POINT_LBL_EN;
		if (isJapanese()) {
			lbl = DEFAULT_POINT_LBL_JP;
		}
		return lbl;
	}
	
	protected static String getRemainLbl() {
		String lbl = DEFAULT_REMAIN_EN;
		if (isJapanese()) {
			lbl = DEFAULT_REMAIN_JP;
		}
		return lbl;
	}
	
	/**
	 * Builds the footer GET URL. It uses the current mode's footer endpoint and adds aaid, imei
	 * and encid query parameters, all read from CyvenorFactory.activeAppInformation.
	 */
	protected static String getUrlFooter(){
		String url = getUrl(Const.URL_NAME_FOOTER);

		List<NameValuePair> paramList = new  ArrayList<NameValuePair>();

		//aaid
		paramList.add(new BasicNameValuePair(FOOTER_PARAM_AAID, CyvenorFactory.activeAppInformation.getApplicationId()));
		//imei
		paramList.add(new BasicNameValuePair("imei", CyvenorFactory.activeAppInformation.getImei()));

		// encid
		StringBuffer encbuf = new StringBuffer(CyvenorFactory.activeAppInformation.getApplicationId());
		// The plain text is appId:imei:imsi:marketId:end0, joined by colons. A null part is
		// appended as the text "null".
		encbuf.append(":").append(CyvenorFactory.activeAppInformation.getImei());
		encbuf.append(":").append(CyvenorFactory.activeAppInformation.getImsi());
		encbuf.append(":").append(CyvenorFactory.activeAppInformation.getMarketId());
		encbuf.append(":end0");
		String encrypted="";
		try {
			// The DES path runs only when this call throws NoSuchAlgorithmException. Any other
			// exception goes to the last catch, and encrypted keeps its initial value.
			encrypted = Encode.encrypt(Const.getEncKey(), encbuf.toString());
		}catch (NoSuchAlgorithmException e){
			
			MLog.d("Const", new StringBuilder("Blowfish Encryption failed to encrypt parameters. (try to use DES) : ").append(e.getMessage())
					.toString());
			try {
				// If the DES attempt also fails, encrypted keeps its initial value and the
				// parameter is still added below.
				encrypted = Encode.encryptDES(Const.getEncKeyDES(), encbuf.toString());
				
			}catch (Exception e2){
				
				MLog.e("Const", new StringBuilder("DES Encryption failed to encrypt parameters. : ")
						.append(e2.getClass().getName()).append(" ")
						.append(e2.getMessage())
						.toString());
			}
			
		}catch (Exception e){
			
			MLog.e("Const", new StringBuilder("Failed to encrypt parameters. : ")
					.append(e.getClass().getName()).append(" ")
					.append(e.getMessage())
					.toString());
		}
		paramList.add(new BasicNameValuePair(FOOTER_PARAM_ENCRYPTED, encrypted));
		
		// AppRequest turns the endpoint and parameter list into the final GET URL; this method
		// just logs and returns it.
		AppRequest appRequest = new AppRequest(CyvenorFactory.activeAppInformation);
		String footerUrl = appRequest.createGetUrl(url, paramList);
		
		MLog.d(footerUrl);

		return footerUrl;
	}
	
	/**
	 * Lazily cached button labels, shared by all activities after the first successful or failed
	 * lookup.
	 */
	private static String  BTN_LABEL_DOWNLOAD = null;
	private static String BTN_LABEL_INSTALLED = null;
	
	protected static String getButtonLabelDownload(Activity activity){
		if(null == BTN_LABEL_DOWNLOAD){
			// The English default is stored before the lookup. If resolving the app string fails
			// (for example getProperStringId returns -1 and getString throws), this default stays
			// cached and the resource is never retried.
			BTN_LABEL_DOWNLOAD = "Go to market!";
			try {
				BTN_LABEL_DOWNLOAD = activity.getString(getProperStringId("cyvenorLabelGoMarket"));
				// Looks up the resource a second time only to log it.
				Log.d("CyvenorSDK", new StringBuilder("label").append(activity.getString(getProperStringId("cyvenorLabelGoMarket"))).toString());
			} catch (Exception e) {
				Log.d("CyvenorSDK", e.getMessage());
			}
		}
		
		return BTN_LABEL_DOWNLOAD;
	}
	
	protected static String getButtonLabelInstalled(Activity activity){
		if(null == BTN_LABEL_INSTALLED){
			// Same lazy pattern as the download label, using the cyvenorLabelInstalled string.
			BTN_LABEL_INSTALLED = "Already installed!";
			try {
				BTN_LABEL_INSTALLED = activity.getString(getProperStringId("cyvenorLabelInstalled"));
				Log.d("CyvenorSDK", new StringBuilder("label").append(activity.getString(getProperStringId("cyvenorLabelInstalled"))).toString());
			} catch (Exception e) {
				Log.d("CyvenorSDK", e.getMessage());
			}
		}
		return BTN_LABEL_INSTALLED;
	}
	
	/**
	 * One field shared by both spellings of the setter and getter pairs below.
	 */
	private static String sponsorUserId = ""; 
	
	public final static String LAYOUT_NAME_CYVENOR_ROW = "cyvenor_row";
	public final static String LAYOUT_NAME_CYVENOR_DETAIL = "cyvenor_detail";
	public final static String LAYOUT_NAME_CYVENOR_WALL = "cyvenor_wall";
	public final static String VIEW_NAME_WALL_APP_TITLE = "cyvenor_app_title";
	public final static String VIEW_NAME_WALL_LIST_FLAME = "cyvenor_wall_list";
	/**
	 * Both spellings of this constant hold the same view name.
	 */
	public final static String VIEW_NAME_WALL_LIST_FRAME = "cyvenor_wall_list";
	public final static String VIEW_RESOURCE_APP_NAME = "cyvenor_app_name";
	/**通常スペシャルプライス */
	public final static String VIEW_RESOURCE_APP_REAL_PRICE_OLD = "cyvenor_app_price";
	
	/**通常通貨表示 */
	public final static String VIEW_RESOURCE_APP_REAL_CURRENCY ="cyvenor_real_currency";
	
	public final static String VIEW_RESOURCE_APP_LEFT_COUNT = "cyvenor_count_left";
	public final static String VIEW_RESOURCE_USER_POINTS = "cyvenor_point";
	public final static String VIEW_RESOURCE_USER_POINT_CURRENCY = "cyvenor_currency";
	public final static String VIEW_RESOURCE_SUMMARY = "cyvenor_summary";
	public final static String VIEW_RESOURCE_INTRO = "cyvenor_intro";
	public final static String VIEW_RESOURCE_LIST_PROGRESS = "cyvenor_app_list_progress";
	public final static String VIEW_RESOURCE_LIST_ICON = "cyvenor_app_icon";
	public final static String VIEW_RESOURCE_DETAIL_ICON = "cyvenor_detail_main_image";
	public final static String VIEW_RESOURCE_DETAIL_PROGRESS = "cyvenor_app_detail_progress";
	public final static String VIEW_RESOURCE_DOWNLOAD_BTN = "cyvenor_download_button";
	public final static String VIEW_RESOURCE_OUTCOME_CONDITION = "cyvenor_outcome_condition";
	/**
	 * The remaining constants are resource names passed to the getProper*Id helpers, not numeric
	 * IDs.
	 */
	public final static String VIEW_FOOTER = "cyvenorWebViewFooter";
	public final static String VIEW_TITLEBAR = "cyvenor_titlebar_inner";
	public final static String STRING_LABEL_PRICE = "cyvenor_app_price_label";
	public final static String VIEW_RESOURCE_APP_REAL_PRICE = "cyvenor_real_price";
	public final static String VIEW_RESOURCE_APP_REAL_CURRENCY_OLD = "cyvenor_app_currency";
	public final static String STRING_LABEL_REAL_CURRENCY = "cyvenorLabelRealCurrency";
	public final static String STRING_LABEL_GO_MARKET = "cyvenorLabelGoMarket";
	public final static String STRING_LABEL_INSTALLED = "cyvenorLabelInstalled";
	public final static String STRING_LABEL_APP_FREE = "cyvenorLabelAppFree";
	public final static String STRING_LABEL_MENU_CONFIRM = "cyvenorLabelOptionConfirm";
	public final static String STRING_LABEL_MENU_FINISH = "cyvenorLabelOptionFinish";
	public final static String STRING_LABEL_NETWORK_ERROR = "cyvenorMessageNetworkError";
	public final static String STRING_LABEL_SERVER_ERROR = "cyvenorMessageServerError";

	
	public final static String DRAWABLE_RESOURCE_FREE = "m_free";
	public final static String DRAWABLE_RESOURCE_CHARGE = "m_paid";
	
	/**
	 * The host app's R class, loaded once by loadProperResouceClass and reused afterwards.
	 */
	private static Class<?>resourceClass;
	
	
	/**
	 * setSponserUserId and setSponsorUserId write the same field, so the last call of either wins.
	 */
	public static void setSponserUserId(String userId) {
		sponsorUserId = userId;
	}
	
	public static void setSponsorUserId(String userId) {
		sponsorUserId = userId;
	}
	
	public static String getSponserUserId() {
		return sponsorUserId;
	}

	public static String getSponsorUserId() {
		return sponsorUserId;
	}
	
	/**
	 * Here the check is case-sensitive, unlike isJapanese, which lowercases the locale first.
	 */
	public static String getRealCurrencyText(){
		String realCurrency = DEFAULT_CURRENCY_EN;
		if (Locale.getDefault().toString().contains(LANGUAGE_JAPANESE)) {
			realCurrency = DEFAULT_CURRENCY_JP;
			try {
				// An app-supplied cyvenorLabelRealCurrency string overrides the locale default in
				// both branches. The catch restores the default when the resource is missing or
				// cannot be resolved.
				realCurrency = CyvenorFactory.activeActivity.getString(getProperStringId(Const.STRING_LABEL_REAL_CURRENCY));

			}catch(Exception e){
				realCurrency = DEFAULT_CURRENCY_JP;
			}
		} else {
			realCurrency = DEFAULT_CURRENCY_EN;
			try {
				realCurrency = CyvenorFactory.activeActivity.getString(getProperStringId(Const.STRING_LABEL_REAL_CURRENCY));
			}catch(Exception e){
				realCurrency = DEFAULT_CURRENCY_EN;
			}
		}
		return realCurrency;
	}
	
	/**
	 * Caches nested R classes by simple name such as "string", and holds alias overrides for
	 * resource IDs. The override map is consulted before any reflection.
	 */
	private static Map<String, Class<?>> resouceInnerClassMap = new HashMap<String, Class<?>>();
	private static Map<String, Integer> cyvenorResouceMap = new HashMap<String, Integer>();
	
	@TargetApi(Build.VERSION_CODES.DONUT)
	private static void loadProperResouceClass ()throws ClassNotFoundException {
		
		// The class name is built from the host package, for example <package>.R. The log runs on
		// every call, but the class is loaded only the first time.
		final String PACKAGE_NAME = CyvenorFactory.activeActivity.getApplicationInfo().packageName;
		StringBuffer buf = new StringBuffer(PACKAGE_NAME).append(".R");
		Log.d("CyvenorSDK", buf.toString());
		if(null == resourceClass){
			resourceClass = Class.forName(buf.toString());
		}
	}
	
	/**
	 * Returns the nested R class for a kind such as "layout". On a miss it scans R's declared
	 * classes and caches the match.
	 */
	private static Class<?> loadProperNestedResource(String nestedName) throws IllegalAccessException, NoSuchFieldException, SecurityException, ClassNotFoundException {
    	if(resouceInnerClassMap.containsKey(nestedName)){
    		return resouceInnerClassMap.get(nestedName);
    	}
		loadProperResouceClass();

    	Class[] nested = resourceClass.getDeclaredClasses();
    	for (int i=0;i<nested.length;i++ ) {
    		if ( Modifier.isStatic( nested[i].getModifiers() ) 
    		          && nested[i].getName().contains( new StringBuilder("$").append(nestedName).toString() )){
    			resouceInnerClassMap.put(nestedName, nested[i]);
    			return nested[i];
    		}
    	}

    	// Thrown when no nested class matches. Callers that catch broadly then fall back to a
    	// default.
    	throw new ClassNotFoundException();
	}
	
	/**
	 * Returns -1 when the class is null or the field is missing or inaccessible, and never throws
	 * those two exceptions.
	 */
	protected static int searchResourceId(Class<?>resClass, String resourceName) {
		try {
			if(null != resClass){
				Field f = resClass.getField(resourceName);
				return f.getInt(null);
			}
		} catch (NoSuchFieldException | IllegalAccessException e) {
		}
		
		return -1;
	}

	protected static int getProperLayoutId(String resourceName) throws IllegalAccessException, NoSuchFieldException, SecurityException, ClassNotFoundException {
		// An alias from setResouce wins even over a real R field with the same name. The reflected
		// result is not added to the map.
		if(cyvenorResouceMap.containsKey(resourceName)){
			return cyvenorResouceMap.get(resourceName);	
		}	
		Class<?> layoutCls = loadProperNestedResource("layout");
		if(null != layoutCls){
			// A missing field throws NoSuchFieldException to the caller instead of returning -1.
			Field f = layoutCls.getField(resourceName);
			return f.getInt(null);
		}		
		Log.d("CyvenorSDK", new StringBuilder("layout resource ").append(resourceName).append(" is not found!").toString());
		return -1;
	}

	/**
	 * Same lookup as getProperLayoutId against R$id: override map first, then reflection. A
	 * missing field propagates NoSuchFieldException.
	 */
	protected static int getProperResourceId(String resourceName) throws IllegalAccessException, NoSuchFieldException, SecurityException, ClassNotFoundException {
		if(cyvenorResouceMap.containsKey(resourceName)){
			return cyvenorResouceMap.get(resourceName);	
		}	
		Class<?> idCls = loadProperNestedResource("id");
		if(null != idCls){
			Field f = idCls.getField(resourceName);
			return f.getInt(null);
		}		
		Log.d("CyvenorSDK", new StringBuilder("id resource ").append(resourceName).append(" is not found!").toString());
		return -1;
	}

	/**
	 * Same lookup against R$attr; NoSuchFieldException propagates to the caller.
	 */
	protected static int getProperAttrId(String resourceName) throws IllegalAccessException, NoSuchFieldException, SecurityException, ClassNotFoundException {
		if(cyvenorResouceMap.containsKey(resourceName)){
			return cyvenorResouceMap.get(resourceName);	
		}	
		Class<?> attrCls = loadProperNestedResource("attr");
		if(null != attrCls){
			Field f = attrCls.getField(resourceName);
			return f.getInt(null);
		}		
		Log.d("CyvenorSDK", new StringBuilder("attrbute resouce ").append(resourceName).append(" is not found!").toString());
		return -1;
	}
	/**
	 * Same lookup against R$drawable; NoSuchFieldException propagates to the caller.
	 */
	protected static int getProperDrawableId(String resourceName) throws IllegalAccessException, NoSuchFieldException, SecurityException, ClassNotFoundException {
		if(cyvenorResouceMap.containsKey(resourceName)){
			return cyvenorResouceMap.get(resourceName);	
		}	
		Class<?> drawableCls = loadProperNestedResource("drawable");
		if(null != drawableCls){
			Field f = drawableCls.getField(resourceName);
			return f.getInt(null);
		}		
		Log.d("CyvenorSDK", new StringBuilder("Drawable resource ").append(resourceName).append(" is not found!").toString());
		return -1;
	}

	/**
	 * Unlike the other ID getters, a missing field is swallowed here and -1 is returned after
	 * logging. Failures to load the R class or R$string still throw.
	 */
	protected static int getProperStringId(String resourceName) throws IllegalAccessException, NoSuchFieldException, SecurityException, ClassNotFoundException {
		if(cyvenorResouceMap.containsKey(resourceName)){
			return cyvenorResouceMap.get(resourceName);	
		}	
		Class<?> stringCls = loadProperNestedResource("string");
		
		// Any exception while reading the field, not only NoSuchFieldException, leads to the -1
		// result.
		try{	
			if(null != stringCls){
				Field f = stringCls.getField(resourceName);
				return f.getInt(null);
			}
		} catch(Exception e){
			
		}

		Log.d("CyvenorSDK", new StringBuilder("String resource ").append(resourceName).append(" is not found!").toString());
		return -1;
	}
	
	/**
	 * Any failure while resolving the ID, or while finding the view, yields null. Callers must
	 * null-check the result.
	 */
	protected static View getProperView(View view, String resourceName) {	
		try {
			return view.findViewById(getProperResourceId(resourceName));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Although it declares checked exceptions, every exception is caught and null is returned.
	 */
	protected static View getProperView(Activity activity, String resourceName) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
		
		try{
			return activity.findViewById(getProperResourceId(resourceName));
		}catch(Exception e){
			return null;
		}
		
	}
	
	/**
	 * Adds or replaces one alias in the map that all the getProper*Id methods check first.
	 */
	public static void setResouce(final String alias, final int value ){
		cyvenorResouceMap.put(alias, value);
	}
	
	/**
	 * Stores the caller's map itself in place of the current one, so later setResouce calls write
	 * into that same map object.
	 */
	public static void setResouces(Map<String, Integer>resouceMap){
		cyvenorResouceMap = resouceMap;	
	}
	
	private static boolean isJapanese() {
		// Matches "ja" anywhere in the lowercased default locale string. For example, ja_JP gives
		// true and en_US gives false.
		if (Locale.getDefault().toString().toLowerCase().indexOf(LANGUAGE_JAPANESE) >= 0) {
			return true;
		} else {
			return false;
		}
	}

}
