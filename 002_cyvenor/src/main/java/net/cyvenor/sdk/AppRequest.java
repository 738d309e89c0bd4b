/*
 * Builds and sends HTTP requests to the server after appending a fixed set of app and device
 * parameters from AppInformation, the Wi-Fi connection and Const. Both post and get run
 * appendUniqueParams on the caller's list (get does so through createGetUrl), so the list passed
 * in grows with each call. Off the main looper the request runs directly through HttpRequest. On
 * the main looper it runs in a private AsyncTask whose result is awaited with a timeout, and any
 * exception the task caught is rethrown to the caller. Some parameters are encrypted through
 * Encode, with a DES retry when the first algorithm is reported missing.
 */
package net.cyvenor.sdk;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.cyvenor.util.Encode;
import net.cyvenor.util.HttpRequest;
import net.cyvenor.util.Identifier;
import net.cyvenor.util.ServerConnectionException;
import net.cyvenor.util.ServerMaintenanceException;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.message.BasicNameValuePair;

/**
 * アプリ情報付きのサーバーリクエストです。
 */
public class AppRequest {
	/**
	 * Supplied by the constructor and read on every request as the source of the client,
	 * application and device parameters.
	 */
	private AppInformation appInformation;

	/**
	 * Background POST used only on the main-looper path; expects exactly two params, the URL
	 * string and the pair list, and returns "" for any other count.
	 */
	private class AsyncHttpClientPost extends AsyncTask<Object, Void, String> {
		private Exception asyncTaskException;

		@Override
		protected String doInBackground(Object... params) {
			String ret = "";

			try {
				if (params.length == 2) {
					ret = HttpRequest.post((String) params[0], (List<NameValuePair>) params[1]);
				}
			} catch (Exception e) {
				// Kept rather than thrown so post can rethrow it on the calling thread once get
				// returns; the result is still "" in that case.
				asyncTaskException = e;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
		}

	}

	/**
	 * GET counterpart of the POST task; expects exactly one param, the finished URL, and returns
	 * "" otherwise.
	 */
	private class AsyncHttpClientGet extends AsyncTask<String, Void, String> {
		private Exception asyncTaskException;

		@Override
		protected String doInBackground(String... params) {
			String ret = "";

			try {
				if (params.length == 1) {
					ret = HttpRequest.get(params[0]);
				}
			} catch (Exception e) {
				asyncTaskException = e;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
		}

	}


	/**
	 * AppRequestを構築します。
	 * @param appInformation AppInformationオブジェクトです。
	 */
	protected AppRequest(AppInformation appInformation) {
		this.appInformation = appInformation;
	}

	/**
	 * Appends the common parameters to pairList in place, logs every pair with the akey value
	 * replaced by "***", then sends the list as the POST body.
	 */
	public String post(String strUrl, List<NameValuePair> pairList) throws ServerMaintenanceException, UnsupportedEncodingException, ServerConnectionException, ConnectionPoolTimeoutException, ConnectTimeoutException, InterruptedIOException, IOException, Exception {
		appendUniqueParams(pairList);

		if (pairList.size() > 0) {
			Iterator<NameValuePair> it = pairList.iterator();
			while (it.hasNext()) {
				NameValuePair elm = it.next();
				Log.d("CyvenorSDK",  elm.getName() + "=" + ("akey".equals(elm.getName()) ? "***" : elm.getValue()));
			}
		}
		
		Log.d("CyvenorSDK", "postUrl=" + strUrl);
		
		// Calling threads other than the main one block directly in HttpRequest.post; the main
		// thread hands the network work to a task and waits for it.
		if (!Looper.getMainLooper().equals(Looper.myLooper())) {
			return HttpRequest.post(strUrl, pairList);
		} else {
			// The result and exception are this task's own, so a task that outlives its wait
			// cannot answer a later call.
			AsyncHttpClientPost aTask = new AsyncHttpClientPost();
			aTask.execute(new Object[]{strUrl, pairList});
			// Waits at most Const.ASYNCTASK_ACCESS_NETWORK_TIMEOUT seconds; if the task has not
			// finished by then, AsyncTask.get throws TimeoutException, which reaches the caller
			// through the throws Exception clause.
			String response = aTask.get(Const.ASYNCTASK_ACCESS_NETWORK_TIMEOUT, TimeUnit.SECONDS);
			
			// Checked after get because doInBackground catches its exception and returns "", so
			// the response alone cannot show a failure.
			if (aTask.asyncTaskException != null) {
				throw aTask.asyncTaskException;
			}
			
			return response;
		}
	}
	
	/**
	 * Builds the query URL, which also appends the common parameters, and sends it by the same
	 * thread rule as post; unlike post, the pairs are not logged here.
	 */
	public String get(String strUrl, List<NameValuePair> pairList) throws ServerMaintenanceException, UnsupportedEncodingException, ServerConnectionException, ConnectionPoolTimeoutException, ConnectTimeoutException, InterruptedIOException, IOException, Exception {
		String getUrl = createGetUrl(strUrl, pairList);
		
		if (!Looper.getMainLooper().equals(Looper.myLooper())) {
			return HttpRequest.get(getUrl);
		} else {
			AsyncHttpClientGet aTask = new AsyncHttpClientGet();
			aTask.execute(new String[]{getUrl});
			String response = aTask.get(Const.ASYNCTASK_ACCESS_NETWORK_TIMEOUT, TimeUnit.SECONDS);
			
			if (aTask.asyncTaskException != null) {
				throw aTask.asyncTaskException;
			}
			
			return response;
		}
	}

	/**
	 * Each name and value is URL-encoded with URLEncoder and followed by "&". For base "u" with
	 * a=1 and b="x y", the result begins "u?a=1&b=x+y&", and the common parameters follow in the
	 * same form, so the URL ends with "&".
	 */
	protected String createGetUrl(String strUrl, List<NameValuePair> pairList) {
		appendUniqueParams(pairList);
		
		StringBuffer buf = new StringBuffer(strUrl);
		if (pairList.size() > 0) {
			buf.append("?");
			Iterator<NameValuePair> it = pairList.iterator();
			while (it.hasNext()) {
				NameValuePair elm = it.next();
				buf.append(URLEncoder.encode(elm.getName())).append("=").append(URLEncoder.encode(elm.getValue())).append("&");
			}
		}
		return buf.toString();
	}

	/**
	 * サーバーへのリクエストパラメータに仕込むAppInformationを追加します。
	 * @param pairList 追加先のNameValuePairです。
	 */
	protected void appendUniqueParams(List<NameValuePair> pairList) {
		Log.d("CyvenorSDK", appInformation.getOsString());
		String mtpu = appInformation.getImei();
		
		// MACアドレスの取得とエンコード
		WifiManager wifiManager;
		// Any failure while reaching the Wi-Fi service, such as a null activeActivity or null
		// connection info, lands in the outer catch, is logged, and leaves "maid" out of the list.
		try {
			wifiManager = (WifiManager)CyvenorFactory.activeActivity.getSystemService("wifi");
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			String macAddress = connectionInfo.getMacAddress();
			mtpu = macAddress;
			try {
				// The MAC string, or "null" through String.valueOf, gets ":end0" appended ("X"
				// becomes "X:end0") before encryption with Const.getEncKey.
				macAddress = Encode.encrypt(Const.getEncKey(), new StringBuilder(String.valueOf(macAddress)).append(":end0").toString());
				pairList.add(new BasicNameValuePair("maid", macAddress));
			} catch (NoSuchAlgorithmException e) {
				MLog.d("AppRequest", "Blowfish Encryption failed to encrypt parameters. (try to use DES) : " + e.getMessage());
				try {
					macAddress = Encode.encryptDES(Const.getEncKeyDES(), new StringBuilder(String.valueOf(macAddress)).append(":end0").toString());
					pairList.add(new BasicNameValuePair("maid", macAddress));
				} catch (Exception e2) {
					MLog.e("AppRequest", "DES Encryption failed to encrypt parameters. : " + e2.getMessage());
				}
			} catch (InvalidKeyException e) {
				MLog.e("AppRequest", "Failed to encrypt parameters. : " + e.getClass().getName() + " " + e.getMessage());
			} catch (IllegalBlockSizeException e) {
				MLog.e("AppRequest", "Failed to encrypt parameters. : " + e.getClass().getName() + " " + e.getMessage());
			} catch (UnsupportedEncodingException e) {
				MLog.e("AppRequest", "Failed to encrypt parameters. : " + e.getClass().getName() + " " + e.getMessage());
			} catch (BadPaddingException e) {
				MLog.e("AppRequest", "Failed to encrypt parameters. : " + e.getClass().getName() + " " + e.getMessage());
			} catch (NoSuchPaddingException e) {
				MLog.e("AppRequest", "Failed to encrypt parameters. : " + e.getClass().getName() + " " + e.getMessage());
			}
		} catch (Exception e) {
			MLog.e("AppRequest", "Wifi state is not available. : " + e.getClass().getName() + " " + e.getMessage());
			mtpu = appInformation.getImei();
		}
		if (mtpu == null || mtpu.length() == 0) {
			mtpu = appInformation.getImei();
		}
		
		// These pairs are added on every call whatever happened above; uid and cid both carry the
		// client id, and lt is the list type as a decimal string.
		pairList.add(new BasicNameValuePair("uid", appInformation.getClientId()));
		pairList.add(new BasicNameValuePair("cid", appInformation.getClientId()));
		pairList.add(new BasicNameValuePair("said", appInformation.getApplicationId()));
		pairList.add(new BasicNameValuePair("akey", appInformation.getApplicationKey()));
		pairList.add(new BasicNameValuePair("pid", appInformation.getPromotionId()));
		pairList.add(new BasicNameValuePair("mkt", appInformation.getMarket()));
		pairList.add(new BasicNameValuePair("lt", String.valueOf(appInformation.getListType())));
		pairList.add(new BasicNameValuePair("lcl", Locale.getDefault().toString()));
		pairList.add(new BasicNameValuePair("srl", appInformation.getImei()));
		pairList.add(new BasicNameValuePair("mid", appInformation.getMarketId()));
		pairList.add(new BasicNameValuePair("imsi", appInformation.getImsi()));
		pairList.add(new BasicNameValuePair("os", appInformation.getOsString()));
		pairList.add(new BasicNameValuePair("net_op", appInformation.getNetworkOperator()));
		pairList.add(new BasicNameValuePair("net_op_name", appInformation.getNetworkOperatorName()));
		pairList.add(new BasicNameValuePair("sim_op", appInformation.getSimOperator()));
		pairList.add(new BasicNameValuePair("sim_op_name", appInformation.getSimOperatorName()));
		pairList.add(new BasicNameValuePair("sdkv", "1.0.21"));
		// Unix time in whole seconds from integer division; for example, 12345 ms gives "12".
		pairList.add(new BasicNameValuePair("t", new StringBuffer().append(System.currentTimeMillis() / 1000).toString()));

		// テスト/ソフトローンチ系のモードでのみ追加するパラメータ
		if (Const.SDK_MODE_TEST == Const.getMode() || Const.SDK_MODE_STAGE_TEST == Const.getMode()
				|| Const.SDK_MODE_DEVELOPMENT_TEST == Const.getMode()) {
			// The sponsor id is sent only when it is non-null and non-empty.
			if (Const.getSponsorUserId()!= null && Const.getSponsorUserId().length() > 0) {
				pairList.add(new BasicNameValuePair("sponserUserId", Const.getSponsorUserId()));
			}

			try {
				// Follows the same ":end0" suffix and Blowfish-then-DES scheme as the MAC, applied
				// to the application id.
				String encryptedAppId = Encode.encrypt(Const.getEncKey(), new StringBuilder(String.valueOf(appInformation.getApplicationId())).append(":end0").toString());
				pairList.add(new BasicNameValuePair("cyvenorTestMode", encryptedAppId));
			} catch (NoSuchAlgorithmException e) {
				MLog.d("AppRequest", "Blowfish Encryption failed to encrypt parameters. (try to use DES) : " + e.getMessage());
				try {
					String encryptedAppId = Encode.encryptDES(Const.getEncKeyDES(), new StringBuilder(String.valueOf(appInformation.getApplicationId())).append(":end0").toString());
					pairList.add(new BasicNameValuePair("cyvenorTestMode", encryptedAppId));
				} catch (Exception e2) {
					MLog.e("AppRequest", "DES Encryption failed to encrypt parameters. : " + e2.getMessage());
				}
			} catch (InvalidKeyException e) {
				MLog.e("AppRequest", "Failed to encrypt parameters. : " + e.getClass().getName() + " " + e.getMessage());
			} catch (IllegalBlockSizeException e) {
				MLog.e("AppRequest", "Failed to encrypt parameters. : " + e.getClass().getName() + " " + e.getMessage());
			} catch (UnsupportedEncodingException e) {
				MLog.e("AppRequest", "Failed to encrypt parameters. : " + e.getClass().getName() + " " + e.getMessage());
			} catch (BadPaddingException e) {
				MLog.e("AppRequest", "Failed to encrypt parameters. : " + e.getClass().getName() + " " + e.getMessage());
			} catch (NoSuchPaddingException e) {
				MLog.e("AppRequest", "Failed to encrypt parameters. : " + e.getClass().getName() + " " + e.getMessage());
			}
		}

		// 暗号化済み識別子。100文字を超える場合は mtpu[n] に分割して送る
		String encMtpu = Identifier.create(CyvenorFactory.activeActivity, Const.getEncKey(), Const.getEncKeyDES());

		if (encMtpu != null) {
			// The value is split into 100-character pieces. For 250 characters: mtpu[0] holds
			// 0–99, mtpu[1] holds 100–199, the loop stops with 50 left, and those become mtpu[2].
			if (encMtpu.length() > 100) {
				int index = 0;
				while (encMtpu.length() > 100) {
					pairList.add(new BasicNameValuePair(new StringBuffer("mtpu[").append(index).append("]").toString(), encMtpu.substring(0, 100)));
					encMtpu = encMtpu.substring(100);
					index++;
				}
				if (encMtpu.length() > 0) {
					pairList.add(new BasicNameValuePair(new StringBuffer("mtpu[").append(index).append("]").toString(), encMtpu));
				}
			} else {
				// A value of 100 characters or fewer is sent whole under the plain name "mtpu".
				pairList.add(new BasicNameValuePair("mtpu", encMtpu));
			}
		}
	}

}
