/*
 * Sends GET and POST requests to the SDK's server, each with an OAuth 1.0 HMAC-SHA1 Authorization
 * header built from the URL, the method and the parameters. When asked, addCommonParams first
 * appends the device, network and application values to the parameter list. buildUrl puts that
 * list in the query string for GET, and for POST it travels as the form body. Off the main thread
 * the request goes straight to HttpHelper. On the main thread it runs in a GetTask or PostTask
 * while the caller blocks for a bounded number of seconds, and the task hands back its body or
 * exception through the shared lastResult and lastException fields.
 */
package net.cyvenor.sdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import net.cyvenor.util.DesCipher;
import net.cyvenor.util.DeviceInfoException;
import net.cyvenor.util.DeviceInfo;
import net.cyvenor.util.HttpHelper;
import net.cyvenor.util.ServerConnectionException;
import net.cyvenor.util.ServerMaintenanceException;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class ApiClient {
	
	/**
	 * Response body of the latest task request, or "" when that request failed. post and get clear
	 * it to null before starting a task and read it once the wait returns.
	 */
	private String lastResult;
	/**
	 * Checked exception caught by the latest task request. It is kept here because doInBackground
	 * can't throw it, and post and get rethrow it with its own type after the wait.
	 */
	private Exception lastException;
	/**
	 * Runs HttpHelper.get on the AsyncTask worker. params must be exactly the URL String and the
	 * Header array; any other count returns "" without sending a request.
	 */
	private class GetTask extends AsyncTask<Object, Void, String> {
		private int connectTimeout;
		private int socketTimeout;
		protected GetTask(int connectTimeout, int socketTimeout) {
			this.connectTimeout = connectTimeout;
			this.socketTimeout = socketTimeout;
		}
		/**
		 * lastResult is written even when the request fails, so after an exception it holds "" and
		 * lastException tells the waiting caller which failure happened.
		 */
		protected String executeRequest(Object... params) {
			String result = "";
			try {
				if(params.length == 2) {
					result = HttpHelper.get((String)params[0], (Header[])params[1], connectTimeout, socketTimeout);
				}
			} catch(IOException e) {
				lastException = e;
			} catch(ServerConnectionException e) {
				lastException = e;
			} catch(ServerMaintenanceException e) {
				lastException = e;
			}
			lastResult = result;
			return result;
		}
		/**
		 * Hook for subclasses. onPostExecute is posted to the main thread, so it runs only after
		 * that thread leaves the blocking wait in post or get.
		 */
		protected void onResult(String result) {}
		@Override
		protected void onPostExecute(String result) {
			onResult(result);
		}
		@Override
		protected String doInBackground(Object... params) {
			return executeRequest(params);
		}
	}
	
	/**
	 * Same scheme as GetTask for HttpHelper.post. params must be exactly three: the URL, the List
	 * of NameValuePair body and the Header array.
	 */
	private class PostTask extends AsyncTask<Object, Void, String> {
		private int connectTimeout;
		private int socketTimeout;
		protected PostTask(int connectTimeout, int socketTimeout) {
			this.connectTimeout = connectTimeout;
			this.socketTimeout = socketTimeout;
		}
		protected String executeRequest(Object... params) {
			String result = "";
			try {
				if(params.length == 3) {
					result = HttpHelper.post((String)params[0], (List)params[1], (Header[])params[2], connectTimeout, 
							   socketTimeout);
				}
			} catch(IOException e) {
				lastException = e;
			} catch(ServerConnectionException e) {
				lastException = e;
			} catch(ServerMaintenanceException e) {
				lastException = e;
			}
			lastResult = result;
			return result;
		}
		protected void onResult(String result) {}
		@Override
		protected void onPostExecute(String result) {
			onResult(result);
		}
		@Override
		protected String doInBackground(Object... params) {
			return executeRequest(params);
		}
	}
	
	/**
	 * Protected, so instances come from subclasses or from code in the same package.
	 */
	protected ApiClient() {};
	
	/**
	 * Reads the timeouts from ServerSettings. connectionTimeOut and socketTimeOut go to
	 * HttpHelper, and asynctaskAccessNetworkTimeOut is the number of seconds a main-thread caller
	 * waits for the task.
	 */
	protected String post(String postUrl,List<NameValuePair> param, boolean isAddCommonParam, boolean isOauth)
			throws ServerMaintenanceException,UnsupportedEncodingException,
				   ServerConnectionException,ConnectionPoolTimeoutException,
				   ConnectTimeoutException,
				   InterruptedIOException,IOException,
				   DeviceInfoException {
		int connectTimeout = ServerSettings.getIntSetting("connectionTimeOut");
		int socketTimeout = ServerSettings.getIntSetting("socketTimeOut");
		int apiAccessNetworkTimeout = ServerSettings.getIntSetting("asynctaskAccessNetworkTimeOut");
		return post(postUrl, param, isAddCommonParam, isOauth, connectTimeout, socketTimeout, apiAccessNetworkTimeout);
	}
		
	protected String post(String postUrl,List<NameValuePair> param, boolean isAddCommonParam, boolean isOauth,
			int connectTimeout, int socketTimeout, int apiAccessNetworkTimeout)
			throws ServerMaintenanceException,UnsupportedEncodingException,
				   ServerConnectionException,ConnectionPoolTimeoutException,
				   ConnectTimeoutException,
				   InterruptedIOException,IOException,
				   DeviceInfoException {
		// Passes true for isOauth whatever the argument, so akey is always in the body. param must
		// be non-null here because addCommonParams adds to it.
		if(isAddCommonParam) addCommonParams(param, true);
		if(param != null && param.size() > 0){
			for (NameValuePair nameValuePair : param) {
				CyvenorLog.logDebug(nameValuePair.getName() + "=" +nameValuePair.getValue());
			}
		}
		// Signed after the common parameters are added, since the signature base covers every body
		// parameter and has to match the body that is sent.
		String oAuthHeader = ApiClient.buildOAuthHeader(postUrl, "POST", param, isOauth);
		Header[] header = {new BasicHeader("Authorization",oAuthHeader) };
		CyvenorLog.logDebug("postUrl="+postUrl);
		// Android refuses network access on the main thread, so only a worker thread calls
		// HttpHelper directly and the main thread hands the request to a task.
		if(!Looper.getMainLooper().equals(Looper.myLooper())) {
			return HttpHelper.post(postUrl, param, header, connectTimeout, socketTimeout);
		} else {
			// Cleared first so that a value left by an earlier request can't be taken for this
			// one's.
			lastResult = null;
			lastException = null;
			try {
				PostTask postTask = new PostTask(connectTimeout, socketTimeout);
				postTask.execute(postUrl, param, header);
				// Blocks the main thread for up to apiAccessNetworkTimeout seconds. A timeout
				// becomes ConnectTimeoutException while the task keeps running; a failed or
				// interrupted wait becomes a ServerConnectionException with no message.
				postTask.get(apiAccessNetworkTimeout, TimeUnit.SECONDS);
			} catch(TimeoutException e) {
				throw new ConnectTimeoutException();
			} catch(ExecutionException e) {
				throw new ServerConnectionException();
			} catch(InterruptedException e) {
				throw new ServerConnectionException();
			}
			// Rethrows what the task caught with its original type, so callers see the same
			// exceptions as on the worker-thread path.
			if(lastException != null) {
				if(lastException instanceof IOException) {
					throw (IOException)lastException;
				} else if(lastException instanceof ServerConnectionException) {
					throw (ServerConnectionException)lastException;
				} else if(lastException instanceof ServerMaintenanceException) {
					throw (ServerMaintenanceException)lastException;
				}
			}
			// After a normal wait this is the body the task stored. It is "" only when the task
			// got the wrong number of params.
			return lastResult;
		}
	}
	/**
	 * Takes the same three timeout settings as the four-argument post.
	 */
	protected String get(String baseUrl,List<NameValuePair> getParam, boolean isAddCommonParam, boolean isOauth)
			throws ServerMaintenanceException, UnsupportedEncodingException,
				   ServerConnectionException, ConnectionPoolTimeoutException,
				   ConnectTimeoutException,
				   InterruptedIOException, IOException,
				   DeviceInfoException{
		int connectTimeout = ServerSettings.getIntSetting("connectionTimeOut");
		int socketTimeout = ServerSettings.getIntSetting("socketTimeOut");
		int apiAccessNetworkTimeout = ServerSettings.getIntSetting("asynctaskAccessNetworkTimeOut");
		return get(baseUrl,getParam, isAddCommonParam, isOauth, connectTimeout, socketTimeout, apiAccessNetworkTimeout);
	}
	protected String get(String baseUrl,List<NameValuePair> getParam, boolean isAddCommonParam, boolean isOauth,
		   int connectTimeout, int socketTimeout, int apiAccessNetworkTimeout)
			throws ServerMaintenanceException, UnsupportedEncodingException,
				   ServerConnectionException, ConnectionPoolTimeoutException,
				   ConnectTimeoutException,
				   InterruptedIOException, IOException,
				   DeviceInfoException{
		// Passes true as buildUrl's isOauth, so the query always gets akey. getParam must be
		// non-null when isAddCommonParam is set.
		String url = buildUrl(baseUrl, getParam, isAddCommonParam, true);
		// Signs with null body parameters, because the parameters are already in url and
		// buildSignatureBase reads them back from its query string.
		String oAuthHeader = ApiClient.buildOAuthHeader(url, "GET", null, isOauth);
		Header[] header = {new BasicHeader("Authorization",oAuthHeader) };
		// Same thread rule as post: a direct call off the main thread, a task plus a bounded wait
		// on it.
		if(!Looper.getMainLooper().equals(Looper.myLooper())) {
			return HttpHelper.get(url, header, connectTimeout, socketTimeout);
		} else {
			lastResult = null;
			lastException = null;
			try {
				GetTask getTask = new GetTask(connectTimeout, socketTimeout);
				getTask.execute(url, header);
				getTask.get(apiAccessNetworkTimeout, TimeUnit.SECONDS);
			} catch(TimeoutException e) {
				throw new ConnectTimeoutException();
			} catch(ExecutionException e) {
				throw new ServerConnectionException();
			} catch(InterruptedException e) {
				throw new ServerConnectionException();
			}
			if(lastException != null) {
				if(lastException instanceof IOException) {
					throw (IOException)lastException;
				} else if(lastException instanceof ServerConnectionException) {
					throw (ServerConnectionException)lastException;
				} else if(lastException instanceof ServerMaintenanceException) {
					throw (ServerMaintenanceException)lastException;
				}
			}
			return lastResult;
		}
	}
	
	/**
	 * Appends the percent-encoded parameters as a query string in list order. For url /p with a=1
	 * and b="x y" the result is /p?a=1&b=x%20y, and a null or empty list leaves url unchanged.
	 */
	protected String buildUrl(String url, List<NameValuePair> parameter,
			 				  boolean isAddCommonParam, boolean isOauth)
			throws DeviceInfoException {

		// Added before encoding, so the common parameters land in the query too; parameter must
		// then be non-null.
		if(isAddCommonParam) addCommonParams(parameter, isOauth);
		
		StringBuffer targetUrl = new StringBuffer();
		targetUrl.append(url);
		if(parameter != null && parameter.size() > 0) {
			targetUrl.append("?");
			boolean isFirst = true;
			for (NameValuePair nameValuePair : parameter) {
				if(!isFirst) {
					targetUrl.append("&");
				}
				targetUrl.append(percentEncode(nameValuePair.getName()))
						 .append("=")
						 .append(percentEncode(nameValuePair.getValue()));
				isFirst = false;
			}
		}

		return targetUrl.toString();
	}
	
	/**
	 * Appends the device, network and application values to parameter in a fixed order, so every
	 * request built with it carries the same set. The Wi-Fi MAC address, with ":end0" appended, is
	 * encrypted with Blowfish and sent as maid. If the Blowfish algorithm is missing it is
	 * encrypted with DES instead. Any other encryption failure, or a failed Wi-Fi lookup, is
	 * logged and leaves maid out. A DeviceInfoException from the userIdentifier lookup reaches the
	 * caller.
	 */
	protected void addCommonParams(List<NameValuePair> parameter,boolean isOauth) 
			throws DeviceInfoException{
		CyvenorLog.logDebug(getUserAgent());
		Factory.getMacAddress();
		String macAddress;

		try {
			WifiManager wifiMan = (WifiManager) (Factory.activity
					.getSystemService(Context.WIFI_SERVICE));
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			macAddress = wifiInf.getMacAddress();
			
			try {
				macAddress = DesCipher.encryptBlowfish(Const.getSecret(), macAddress + ":end0");
				NameValuePair nvp = new BasicNameValuePair("maid",macAddress);
				parameter.add(nvp);
			} catch (NoSuchAlgorithmException nsae) {
				CyvenorLog.logDebug("ApiRequest", "Blowfish Encryption failed to encrypt parameters. (try to use DES) : "  + nsae.getMessage());
				// Only a missing algorithm falls back to DES, keyed with Const.getSecretPrefix();
				// the other encryption failures below skip maid.
				try{
					macAddress = DesCipher.encryptDes(Const.getSecretPrefix(), macAddress + ":end0");
					NameValuePair nvp = new BasicNameValuePair("maid",macAddress);
					parameter.add(nvp);
				} catch(Exception des_e) {
					CyvenorLog.logError("ApiRequest", "DES Encryption failed to encrypt parameters. : " + des_e.getMessage());
				}
				
			} catch (InvalidKeyException ike) {
				CyvenorLog.logError("ApiRequest", "Failed to encrypt parameters. : " + ike.getClass().getName() + " " + ike.getMessage());

			} catch (IllegalBlockSizeException ibse) {
				CyvenorLog.logError("ApiRequest", "Failed to encrypt parameters. : " + ibse.getClass().getName() + " " + ibse.getMessage());

			} catch (UnsupportedEncodingException uee) {
				CyvenorLog.logError("ApiRequest", "Failed to encrypt parameters. : " + uee.getClass().getName() + " " + uee.getMessage());

			} catch (BadPaddingException bpe) {
				CyvenorLog.logError("ApiRequest", "Failed to encrypt parameters. : " + bpe.getClass().getName() + " " + bpe.getMessage());

			} catch (NoSuchPaddingException nspe) {
				CyvenorLog.logError("ApiRequest", "Failed to encrypt parameters. : " + nspe.getClass().getName() + " " + nspe.getMessage());

			}

		} catch (Exception e) {
			// Any failure in the Wi-Fi lookup lands here, including a null WifiManager or
			// WifiInfo, and the parameter list goes on being built without maid.
			CyvenorLog.logError("ApiRequest", "Wifi state is not avairable. : " + e.getClass().getName() + " " + e.getMessage());
			macAddress = Factory.getMacAddress();
		}

		if(macAddress==null||macAddress.length()==0){
			Factory.getMacAddress();
		}
		
		// These values are added unencrypted; akey is added only when isOauth is true.
		NameValuePair nvpEnv =  new BasicNameValuePair("env",String.valueOf(Const.getEnv()));
		parameter.add(nvpEnv);
		NameValuePair nvpUid =  new BasicNameValuePair("uid",Factory.getClientId());
		parameter.add(nvpUid);
		NameValuePair nvpClientId =  new BasicNameValuePair("",Factory.getClientId());
		parameter.add(nvpClientId);
		NameValuePair nvpSaid =  new BasicNameValuePair("said",Factory.getApplicationId());
		parameter.add(nvpSaid);
		if(isOauth){
			NameValuePair nvpAkey =  new BasicNameValuePair("akey",Factory.getApplicationKey());
			parameter.add(nvpAkey);
		}
		NameValuePair nvpLocale =  new BasicNameValuePair("",Locale.getDefault().toString());
		parameter.add(nvpLocale);
		NameValuePair nvpMaid =  new BasicNameValuePair("",Factory.getMacAddress());
		parameter.add(nvpMaid);
		NameValuePair nvpMid =  new BasicNameValuePair("mid",Factory.getAndroidId());
		parameter.add(nvpMid);
		NameValuePair nvpImsi =  new BasicNameValuePair("imsi",Factory.getSubscriberId());
		parameter.add(nvpImsi);

		NameValuePair nvpNetOp =  new BasicNameValuePair("net_op",Factory.getNetworkOperator());
		parameter.add(nvpNetOp);
		NameValuePair nvpNetOpName =  new BasicNameValuePair("net_op_name",Factory.getNetworkOperatorName());
		parameter.add(nvpNetOpName);
		NameValuePair nvpSimOp =  new BasicNameValuePair("sim_op",Factory.getSimOperator());
		parameter.add(nvpSimOp);
		NameValuePair nvpSimOpName =  new BasicNameValuePair("sim_op_name",Factory.getSimOperatorName());
		parameter.add(nvpSimOpName);
		NameValuePair nvpUa =  new BasicNameValuePair("",getUserAgent());
		parameter.add(nvpUa);
		NameValuePair nvpMSdk =  new BasicNameValuePair("","2.1.1");
		parameter.add(nvpMSdk);
		// Seconds since the epoch by integer division: 1700000000123 ms gives "1700000000".
		NameValuePair nvpSDate =  new BasicNameValuePair("",(new StringBuffer()).append(System.currentTimeMillis()/1000).toString());
		parameter.add(nvpSDate);
		
        // テストモードの場合は、テストモード用のパラメータを送る。
        if(Const.SDK_MODE_TEST == Const.getMode()) {
            // Uses the same Blowfish-then-DES scheme as maid, applied to the application id; the
            // parameter is left out if both fail.
            String cyvenorTestMode = null;
            try {
                String clientKey = Factory.getApplicationId();
                cyvenorTestMode = DesCipher.encryptBlowfish(Const.getSecret(),clientKey + ":end0");
                NameValuePair cyvenorTestModeNp =  new BasicNameValuePair("cyvenorTestMode",cyvenorTestMode);
                parameter.add(cyvenorTestModeNp);
            } catch (NoSuchAlgorithmException nsae) {
                CyvenorLog.logDebug("ApiRequest", "Blowfish Encryption failed to encrypt parameters. (try to use DES) : "  + nsae.getMessage());
                try{
                    String encBf = DesCipher.encryptDes(Const.getSecretPrefix(), Factory.getApplicationId() + ":end0");
                    NameValuePair nvp = new BasicNameValuePair("cyvenorTestMode",encBf);
                    parameter.add(nvp);
                } catch(Exception des_e) {
                    CyvenorLog.logError("ApiRequest", "DES Encryption failed to encrypt parameters. : " + des_e.getMessage());
                }
                
            } catch (InvalidKeyException ike) {
                CyvenorLog.logError("ApiRequest", "Failed to encrypt parameters. : " + ike.getClass().getName() + " " + ike.getMessage());

            } catch (IllegalBlockSizeException ibse) {
                CyvenorLog.logError("ApiRequest", "Failed to encrypt parameters. : " + ibse.getClass().getName() + " " + ibse.getMessage());

            } catch (UnsupportedEncodingException uee) {
                CyvenorLog.logError("ApiRequest", "Failed to encrypt parameters. : " + uee.getClass().getName() + " " + uee.getMessage());

            } catch (BadPaddingException bpe) {
                CyvenorLog.logError("ApiRequest", "Failed to encrypt parameters. : " + bpe.getClass().getName() + " " + bpe.getMessage());

            } catch (NoSuchPaddingException nspe) {
                CyvenorLog.logError("ApiRequest", "Failed to encrypt parameters. : " + nspe.getClass().getName() + " " + nspe.getMessage());
            }
        }
        
        // The same value that buildOAuthHeader sends as xoauth_requestor_id.
        String userId = DeviceInfo.getExtendedInfo(Factory.activity, Const.getSecret(), Const.getSecretPrefix());
        // Swaps '=', '/' and '+' for '!', '-' and '_', so "ab+/=" becomes "ab_-!". The result is
        // still percent-encoded when the URL or body is built.
        userId = userId.replace("=", "!");
        userId = userId.replace("/", "-");
        userId = userId.replace("+", "_");
        NameValuePair userIdentifier =  new BasicNameValuePair("userIdentifier",userId);
        parameter.add(userIdentifier);
	}
	/**
	 * Builds "Android" followed by eight Build fields, each ending in ';' and with no separator
	 * after "Android". A null field leaves only its ';', so release 4.4 with a null incremental
	 * starts "Android4.4;;".
	 */
	protected String getUserAgent(){
		StringBuffer str = new StringBuffer("Android");
		if (Build.VERSION.RELEASE == null) {
			str.append(";");
		} else {
			str.append(Build.VERSION.RELEASE).append(";");
		}
		if (Build.VERSION.INCREMENTAL == null) {
			str.append(";");
		} else {
			str.append(Build.VERSION.INCREMENTAL).append(";");
		}
		if (Build.VERSION.SDK == null) {
			str.append(";");
		} else {
			str.append(Build.VERSION.SDK).append(";");
		}
		if (Build.BRAND == null) {
			str.append(";");
		} else {
			str.append(Build.BRAND).append(";");
		}
		if (Build.DEVICE == null) {
			str.append(";");
		} else {
			str.append(Build.DEVICE).append(";");
		}
		if (Build.MODEL == null) {
			str.append(";");
		} else {
			str.append(Build.MODEL).append(";");
		}
		if (Build.PRODUCT == null) {
			str.append(";");
		} else {
			str.append(Build.PRODUCT).append(";");
		}
		if (Build.FINGERPRINT == null) {
			str.append(";");
		} else {
			str.append(Build.FINGERPRINT).append(";");
		}
		return str.toString();
	}
	/**
	 * XORs each char of codes with 42 and joins the chars into the consumer key.
	 */
	private static String decodeConsumerKey() {
		char[] codes = {};
		for (int ii = 0; ii < codes.length; ii++) {
			codes[ii] ^= 42;
		}
		return String.valueOf(codes);
	}

	/**
	 * Applies the same XOR with 42 to give the consumer secret.
	 */
	private static String decodeConsumerSecret() {
		char[] codes = {};
		for (int ii = 0; ii < codes.length; ii++) {
			codes[ii] ^= 42;
		}
		return String.valueOf(codes);
	}

	/**
	 * Builds the OAuth 1.0 header value. The HMAC key is the consumer secret, then '&', then, for
	 * an OAuth request, the token secret from ServerSettings. Without OAuth the key ends at '&'
	 * and no oauth_token is sent. Each call gets a fresh random nonce and the current time in
	 * seconds, so two headers for the same request differ.
	 */
	private static String buildOAuthHeader(String requestUrl,
			String httpMethod, List<NameValuePair> params, boolean isOauth)
			throws DeviceInfoException,ServerConnectionException{
		String consumerKeyValue = decodeConsumerKey();
		String consumerSecretValue = decodeConsumerSecret();
		String secretKey = consumerSecretValue + "&";
		
		if(isOauth) {
			secretKey += ServerSettings.getTokenSecret();
		}
		
		String realmName = "";
		String xoauthRequestorId = DeviceInfo.getExtendedInfo(Factory.activity, Const.getSecret(), Const.getSecretPrefix());

		// A TreeMap keeps the keys sorted, so the header lists them alphabetically.
		TreeMap<String, String> oAuthParams = new TreeMap<String, String>();
		oAuthParams.put("oauth_consumer_key", consumerKeyValue);
		oAuthParams.put("oauth_nonce", UUID.randomUUID().toString());
		oAuthParams.put("oauth_signature_method", "HMAC-SHA1");
		oAuthParams.put("oauth_timestamp",
				String.valueOf(System.currentTimeMillis() / 1000));
		if(isOauth) {
			oAuthParams.put("oauth_token", ServerSettings.getToken());
		}
		oAuthParams.put("oauth_version", "1.0");
		oAuthParams.put("xoauth_requestor_id", xoauthRequestorId);

		// The signature is computed before it is put into the map, so the signature base never
		// includes oauth_signature itself.
		oAuthParams.put("oauth_signature", signHmacSha1(buildSignatureBase(
				requestUrl, httpMethod, params, oAuthParams), secretKey));

		return buildAuthorizationHeader(realmName, oAuthParams);
	}

	/**
	 * Produces OAuth realm="…" followed by ,key="value" for each entry in key order. Values are
	 * percent-encoded and quoted, with no space after the commas.
	 */
	private static String buildAuthorizationHeader(String realmName,
			TreeMap<String, String> oAuthParams) {
		String result = "OAuth realm=\"" + realmName + "\"";
		for (String key : oAuthParams.keySet()) {
			result += "," + key + "=" + "\""
					+ percentEncode(oAuthParams.get(key)) + "\"";
		}
		return result;
	}

	/**
	 * HMAC-SHA1 over the UTF-8 bytes of value, keyed with the UTF-8 bytes of key. It is returned
	 * as base64 without line breaks so it fits in one header. A missing algorithm or a rejected
	 * key becomes an unchecked RuntimeException.
	 */
	private static String signHmacSha1(String value, String key) {
		try {
			Key k = new SecretKeySpec(getUtf8Bytes(key), "HmacSHA1");

			Mac mac = Mac.getInstance(k.getAlgorithm());
			mac.init(k);

			return Base64.encodeToString(mac.doFinal(getUtf8Bytes(value)),
					Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
	}

	private static byte[] getUtf8Bytes(String str) {
		try {
			return str.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the OAuth signature base string: the method, the encoded base URL and the encoded
	 * sorted parameter string, joined by '&'. The parameters are the body pairs, the pairs decoded
	 * from the URL's query and the OAuth pairs, so a GET signed with a null body still covers its
	 * query.
	 */
	private static String buildSignatureBase(String url, String httpMethod,
			List<NameValuePair> postParams, TreeMap<String, String> oAuthParams) {
		URI uri = URI.create(url);
		String baseUrl = buildBaseUrl(uri);

		List<NameValuePair> kvps;

		if (postParams != null) {
			kvps = new ArrayList<NameValuePair>(postParams);
		} else {
			kvps = new ArrayList<NameValuePair>();
		}

		// Decoded here because buildUrl already encoded them and every pair is encoded once more
		// below; decoding first keeps them from being encoded twice.
		String query = uri.getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				// The limit of 2 keeps any '=' that sits inside a value.
				String[] kv = pair.split("=", 2);
				kvps.add(new BasicNameValuePair(percentDecode(kv[0]),
						percentDecode(kv[1])));
			}
		}

		for (String key : oAuthParams.keySet()) {
			kvps.add(new BasicNameValuePair(key, oAuthParams.get(key)));
		}

		// Sorts by name only, using String.compareTo. Collections.sort is stable, so pairs with
		// the same name keep the order they were added in. With b=2 and a=1 the string starts
		// a=1&b=2 and is then encoded as a%3D1%26b%3D2.
		Collections.sort(kvps, new Comparator<NameValuePair>() {
			public int compare(NameValuePair kvp1, NameValuePair kvp2) {
				return kvp1.getName().compareTo(kvp2.getName());
			}
		});

		String param = "";
		boolean isFirst = true;
		for (NameValuePair kvp : kvps) {
			if (!isFirst) {
				param += "&";
			}
			param += percentEncode(kvp.getName()) + "="
					+ percentEncode(kvp.getValue());
			isFirst = false;
		}

		return httpMethod + "&" + percentEncode(baseUrl) + "&"
				+ percentEncode(param);
	}

	/**
	 * Normalizes the URL for signing. It lowercases scheme and host, drops query and fragment, and
	 * keeps the port only when it differs from the scheme's default: https on 443 loses its port,
	 * while http on 8080 keeps ":8080".
	 */
	private static String buildBaseUrl(URI uri) {
		if (uri.getScheme().equals("http") && uri.getPort() != -1
				&& uri.getPort() != 80
				|| uri.getScheme().equals("https") && uri.getPort() != -1
				&& uri.getPort() != 443) {
			return uri.getScheme().toLowerCase(Locale.ENGLISH) + "://"
					+ uri.getHost().toLowerCase(Locale.ENGLISH) + ":"
					+ uri.getPort() + uri.getPath();
		} else {
			return uri.getScheme().toLowerCase(Locale.ENGLISH) + "://"
					+ uri.getHost().toLowerCase(Locale.ENGLISH)
					+ uri.getPath();
		}
	}

	/**
	 * Form-encodes value as UTF-8, then turns the '+' used for spaces into %20, so "a b+c" becomes
	 * "a%20b%2Bc". String.valueOf turns a null value into the text "null".
	 */
	private static String percentEncode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reverses percentEncode; URLDecoder also reads a '+' as a space.
	 */
	private static String percentDecode(String value) {
		try {
			return URLDecoder.decode(String.valueOf(value), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
