/*
 * Holds one tracking event, a type code plus string parameters, and posts it to the server as a
 * Runnable run through a Handler. sendReport picks the request by type: install, session start,
 * session close, or view for any other code. run checks connectivity first and reschedules itself
 * through Handler.postDelayed when offline or after a failure. toLineString and lineToMember turn
 * an event into one text line and back.
 */
package net.cyvenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/** 
 * このクラスはServerへのトラッキング情報送信機能を提供する。 
 * インストール完了の結果送信、クリックなどのイベントを送信する。
 */
public class TrackingInfo implements Runnable {

	/** 送信間隔ミリ秒。 */
	private static final long SLEEP_MILISEC = 60 * 1000;
	/** 未接続時の送信間隔の倍率。 */
	private static final long SLEEP_NOT_CONNECTED = 5L;
	
	/** 送信リクエストタイプ定数。 */
	protected static final int TYPE_VIEW 				= 1;
	/** 送信リクエストタイプ定数。 */
	protected static final int TYPE_INSTALL 			= 41;
	/** 送信リクエストタイプ定数。 */
	protected static final int TYPE_SESSION_SEND 		= 51;
	/** 送信リクエストタイプ定数。 */
	protected static final int TYPE_SESSION_CLOSE		= 91;
	
	/** デバッグモード*/
	public static final int MODE_PRODUCTION			= 0;
	/** デバッグモード*/
	public static final int MODE_TEST			= 1;
	
	/** セッション送信時ステータスコード */
	protected static final String SESSION_STATUS_START    = "0";
	/** セッション送信時ステータスコード */
	protected static final String SESSION_STATUS_END      = "1";
	
	/** 送信リクエストタイプ定数。 */
	private int type;
	/** リクエストパラメータを保持するマップ。key-value形式。 */
	private Map<String, String> paramMap = new HashMap<String, String>();
	/** パッケージに関する情報が含まれているオブジェクト。 */
	private AppInformation appInformation = null;
	/** タイムスレッドの待ち時間。 */
	private int termMiliSec = 30 * 1000;

	/** スレッドハンドラ。 */
	private Handler handler = new Handler();
	
	/**
	 * コンストラクタ 
	 */
	protected TrackingInfo(AppInformation appInformation){
		this.appInformation = appInformation;
	}

	/**
	 * リクエストタイプをインスタンスに設定するメソッド。
	 * 送信リクエストタイプ定数。
	 * @param type 
	 */
	protected void setType(int type) {
		this.type = type;
	}
	
	/**
	 * リクエストパラメータをインスタンスに設定するメソッド。
	 * @param key 
	 * @param value
	 */
	protected void addParam(String key, String value){
		paramMap.put(key, value);
	}
	
	/**
	 * トラッキング情報をサーバに送信するメソッド
	 * @throws Exception Exceptionの場合は、登録が失敗な為、次回コール
	 */
	protected void sendReport() throws Exception{
		// TYPE_VIEW and every unknown type go to sendView. If neither setType nor lineToMember has
		// set the type, it is 0 and a view is sent.
		switch(type){
			case TrackingInfo.TYPE_INSTALL:  Log.d("CyvenorSDK", "Install send tracking");
										 sendInstall(appInformation);  break;
			case TrackingInfo.TYPE_SESSION_SEND: Log.d("CyvenorSDK", "Session send tracking");
										 sendSession(appInformation);  break;
			case TrackingInfo.TYPE_SESSION_CLOSE: Log.d("CyvenorSDK", "Session close tracking");
										 sendClose(appInformation);  break;
			default:  Log.d("CyvenorSDK", "View send tracking");
					  sendView(appInformation);   break;
		}
	}
	
	/**
	 * トラッキング情報をサーバに送信するメソッド
	 * @param appInformation
	 * @throws Exception Exceptionの場合は、登録が失敗な為、次回コール
	 */
	private void sendView(AppInformation appInformation) throws Exception{
		String url = Const.getUrl("view");
		
		String cuid = "";
		String aid = "";
		// A missing or empty cuid or aid is sent as an empty string, so both parameters are always
		// in the post.
		if(paramMap.containsKey("cuid")&&paramMap.get("cuid").length() > 0){
			cuid = paramMap.get("cuid");
		}
		if(paramMap.containsKey("aid")&&paramMap.get("aid").length() > 0){
			aid = paramMap.get("aid");
		}
		
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("cuid",  		  cuid));
		paramList.add(new BasicNameValuePair("aid",  aid));
		AppRequest appRequest = new AppRequest(appInformation);
		appRequest.post(url, paramList);
	}
	
	/**
	 * インストールの結果レポートをサーバに送信するメソッド
	 * @param appInformation
	 * @throws Exception Exceptionの場合は、登録が失敗な為、次回コール
	 */
	private void sendInstall(AppInformation appInformation) throws Exception{
		SharedPreferences preference = appInformation.getActivity().getSharedPreferences("CYVENOR_SDK_PREFERENCE", Context.MODE_PRIVATE);
		// A marker keyed by the application id in CYVENOR_SDK_PREFERENCE makes the install report
		// a one-time event per app.
		String installed = preference.getString(appInformation.getApplicationId(), "");
		
		if("INSTALLED".equalsIgnoreCase(installed)){
			return;
		}
		
		String url = Const.getUrl("install");
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("aid",  appInformation.getApplicationId()));

		AppRequest appRequest = new AppRequest(appInformation);
		appRequest.post(url, paramList);
		// The marker is written only after post returns. If post throws, the marker stays unset
		// and a later run sends the report again.
		preference.edit().putString(appInformation.getApplicationId(), "INSTALLED").commit();
	}
	
	/**
	 * セッションの開始をサーバに送信するメソッド
	 * @param appInformation
	 * @throws Exception Exceptionの場合は、登録が失敗な為、次回コール
	 */
	private void sendSession(AppInformation appInformation) throws Exception{
		String url = Const.getUrl("access");
		// Uses the start code unless a non-empty status parameter was added.
		String status = SESSION_STATUS_START;
		if(paramMap.containsKey("status")&&paramMap.get("status").length() > 0){
			status = paramMap.get("status");
		}
		
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("aid",  appInformation.getApplicationId()));
		paramList.add(new BasicNameValuePair("sts",  		    status));
		AppRequest appRequest = new AppRequest(appInformation);
		appRequest.post(url, paramList);
	}

	/**
	 * セッションの終了をサーバに送信するメソッド
	 * @param appInformation
	 * @throws Exception Exceptionの場合は、登録が失敗な為、次回コール
	 */
	private void sendClose(AppInformation appInformation) throws Exception{
		String url = Const.getUrl("access");
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("aid",  appInformation.getApplicationId()));
		paramList.add(new BasicNameValuePair("sts",  SESSION_STATUS_END));
		AppRequest appRequest = new AppRequest(appInformation);
		appRequest.post(url, paramList);
	}

	/**
	 * インスタンスの情報を1行の文字列にするメソッド。
	 * 1行形式で作成する。先頭部のタブ文字より前を、typeとし、その後ろをKey=Valueの列とする。
	 * @return String 1行の文字。nullでは無い。
	 */
	protected String toLineString(){
		// For example, type 41 with aid=app1 gives "41", a tab, then "aid=app1&". Keys and values
		// are URL-encoded, so an "=" or "&" inside them cannot break the format. HashMap order
		// means the pair order can differ between instances.
		StringBuffer buf = new StringBuffer();
		buf.append(type).append("\t");
		Set<String> keySet = paramMap.keySet();
		for(Iterator<String> it = keySet.iterator(); it.hasNext();){
			String key = it.next();
			String val = paramMap.get(key);
			buf.append(URLEncoder.encode(key)).append("=").append(URLEncoder.encode(val)).append("&");
		}
		
		return buf.toString();
	}
	
	/**
	 * 引数の文字列を読み込んで、インスタンスに設定するメソッド。
	 * 1行形式のものを取り扱う。先頭部のタブ文字より前をtypeとし、その後ろをKey=Valueの列とする。
	 * @param line　1行の文字。
	 * @return boolean 要素が取り扱うことが可能の場合はtrueを返す。
	 */
	protected boolean lineToMember(String line){
		if(null == line || line.length() == 0 ) return false;
		
		// Trimming removes a trailing tab, so the line of an instance with no parameters, such as
		// "41" plus a tab, splits into one element and is rejected.
		String[] elms = line.trim().split("\t");
		if(null == elms || elms.length < 2 ) return false;
		
		// A non-numeric type throws NumberFormatException to the caller.
		this.type = Integer.parseInt(elms[0]);
		String[] params = (elms[1]).split("&");
		for(int num = 0; num < params.length; num++){
			String pair = params[num];
			if(null == pair || pair.length() == 0 ) continue;
			
			String[] pairArray = (pair).split("=");
			// A pair with an empty value, such as "k=", splits into one element and is skipped, so
			// empty values do not survive a round trip.
			if(null == pairArray || pairArray.length <= 1 ) continue;

			String key = URLDecoder.decode(pairArray[0]);
			String val = URLDecoder.decode(pairArray[1]);
			
			// Parsed pairs are merged into the existing map, and keys already present are
			// overwritten.
			paramMap.put(key, val);
		}
		
		return true;
	}
	
	/**
	 * トラッキング情報を送信し、未接続時や失敗時は再送を予約するメソッド
	 */
	@Override
	public void run() {

		// With no active network, or one that is not connected, the runnable is rescheduled after
		// about five minutes and the failure backoff is left unchanged.
		ConnectivityManager cm = (ConnectivityManager)appInformation.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if(null == netInfo){
			handler.postDelayed(this, getSleepTime()*SLEEP_NOT_CONNECTED);
			return;
		}
		
		if(!netInfo.isConnected()){
			handler.postDelayed(this, getSleepTime()*SLEEP_NOT_CONNECTED);
			return;
		}
		
		try{
			Log.d("CyvenorSDK", "Start tracking thread!");
			sendReport();
		}catch(Exception e){
			Log.d("CyvenorSDK", e.getClass().getName() + " " + e.getMessage());

			// The backoff doubles from 30,000 ms: 60,000 after the first failure, up to
			// 122,880,000 after the twelfth. The thirteenth gives 245,760,000, which is not below
			// the two-day limit of 172,800,000, so retrying stops. A success neither reschedules
			// nor resets the delay.
			termMiliSec = termMiliSec * 2;
			int delayMiliSec = termMiliSec;
			
			// 待ち時間が2日未満の場合のみ再送を予約する
			if (1000 * 60 * 60 * 24 * 2 > delayMiliSec) {
				handler.postDelayed(this, delayMiliSec);
			}
		}	
	}	

	/**
	 * Java's % keeps the sign of rand.nextLong(), so the jitter runs from -5,999 to 5,999 and the
	 * result from 54,001 to 65,999 ms. run multiplies it by 5 when offline.
	 */
	private long getSleepTime() {
		Random rand = new Random();
		return SLEEP_MILISEC + (rand.nextLong() % (SLEEP_MILISEC/10));
	}
	
}
