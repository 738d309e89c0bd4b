/*
 * Sends HTTP POST and GET requests with a fixed User-Agent and returns the response body as UTF-8
 * text. Each call builds its own DefaultHttpClient and shuts its connection manager down in
 * finally, so the body is read into a string before returning. post keeps one session cookie in a
 * static field: it sends the stored value as a Cookie header and, after a 200, replaces it with
 * the first Set-Cookie of the reply. Both methods map status 201 to ServerMaintenanceException and
 * every other non-200 status to ServerConnectionException, while transport exceptions pass through
 * unchanged.
 */
package net.cyvenor.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import net.cyvenor.sdk.MLog;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpRequest {

	/**
	 * Shared by all post calls across threads with no locking; when it is empty, no Cookie header
	 * is sent, and get never reads or writes it.
	 */
	private static String	cookieStrings				= "";

	/**
	 * In milliseconds, so 60 seconds to connect; the two-argument post uses this.
	 */
	public static final int	CONNECTION_TIMEOUT	= 1000 * 60;																		// タイムアウト

	public static final int	SOCKET_TIMEOUT			= 1000 * 60;

	/**
	 * 接続してデータ取得
	 *
	 * @param strUrl
	 * @return
	 * @throws ServerMaintenanceException
	 *           　メンテナンス中
	 * @throws UnsupportedEncodingException
	 * @throws ServerConnectionException
	 *           　サーバー例外
	 * @throws ConnectionPoolTimeoutException
	 * @throws ConnectTimeoutException
	 * @throws InterruptedIOException
	 * @throws IOException
	 * @throws Exception
	 *           その他の例外
	 */

	public static String post(String strUrl, List<NameValuePair> argumentArr)
			throws ServerMaintenanceException, UnsupportedEncodingException,
			ServerConnectionException, ConnectionPoolTimeoutException,
			ConnectTimeoutException, InterruptedIOException, IOException,
			Exception {
		return post(strUrl,argumentArr,CONNECTION_TIMEOUT,SOCKET_TIMEOUT);
	}
	public static String post(String strUrl, List<NameValuePair> argumentArr,int connectionTimeout, int socketTimeout)
			throws ServerMaintenanceException, UnsupportedEncodingException,
			ServerConnectionException, ConnectionPoolTimeoutException,
			ConnectTimeoutException, InterruptedIOException, IOException,
			Exception {

		HttpClient httpclient = new DefaultHttpClient();

		HttpPost method = new HttpPost(strUrl);

		if (cookieStrings != null && cookieStrings.length() != 0) {

			method.addHeader("Cookie", cookieStrings);

		} else {

			MLog.d("HttpRequest.post", "Cookie is no data");

		}

		// Form fields are URL-encoded as UTF-8 into the request body.
		method.setEntity(new UrlEncodedFormEntity(argumentArr, "UTF-8"));

		method.setHeader("User-Agent", new StringBuffer("Cyvenor SDK ver").append("1.0.21").toString());

		HttpParams params = httpclient.getParams();

		// The connect and read timeouts are set on this call's own client, so they do not affect
		// other calls.
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);

		HttpConnectionParams.setSoTimeout(params, socketTimeout);

		try {

			HttpResponse response = httpclient.execute(method);

			int responseStatus = response.getStatusLine().getStatusCode();

			if (responseStatus == HttpStatus.SC_OK) {

				String resultStr = EntityUtils
						.toString(response.getEntity(), "UTF-8");

				Header[] headers = response.getAllHeaders();

				for (int num = 0; num < headers.length; num++) {

					if ("Set-Cookie".equalsIgnoreCase(headers[num].getName())) {

						String cookieStr = headers[num].getValue();

						// Cuts the header at the first "expires" and then at the first "path",
						// e.g. "sid=1; path=/; expires=x" becomes "sid=1; path=/; " and then
						// "sid=1; ". Attributes written before these words stay, and the match is
						// case-sensitive.
						if (cookieStr.indexOf("expires") >= 0) {

							cookieStr = cookieStr.substring(0, cookieStr
									.indexOf("expires"));

						}

						if (cookieStr.indexOf("path") >= 0) {

							cookieStr = cookieStr.substring(0, cookieStr
									.indexOf("path"));

						}

						// Only the first Set-Cookie header is kept, and it replaces the earlier
						// value; a 200 without one leaves the stored cookie as it was.
						cookieStrings = cookieStr;

						break;
					}
				}

				return resultStr;

			} else if (responseStatus == HttpStatus.SC_CREATED) {

				// A 201 reply is treated as the server's maintenance signal rather than as
				// success.
				throw new ServerMaintenanceException("Server is under maintenance");

			} else {

				// The message carries the status code, e.g. "Response=404".
				throw new ServerConnectionException(new StringBuilder("Response=").append(new StringBuffer().append(responseStatus).toString()).toString());

			}

		} catch (ConnectionPoolTimeoutException connectPoolTimeoutException) {

			throw connectPoolTimeoutException;

		} catch (ConnectTimeoutException connectTimeoutException) {

			throw connectTimeoutException;

		} catch (InterruptedIOException interruptedIOException) {

			throw interruptedIOException;

		} catch (IOException iOException) {

			throw iOException;

		} catch (Exception e) {

			throw e;

		} finally {

			// Runs on success and on every exception, releasing the connections of this call's
			// client.
			httpclient.getConnectionManager().shutdown();

		}

	}

	public static String get(String strUrl)
			throws ServerMaintenanceException, UnsupportedEncodingException,
			ServerConnectionException, ConnectionPoolTimeoutException,
			ConnectTimeoutException, InterruptedIOException, IOException,
			Exception {

		HttpClient httpclient = new DefaultHttpClient();


		HttpParams params = httpclient.getParams();
		// GET uses fixed 5-second connect and read timeouts instead of the post defaults, and
		// sends no cookie.
		HttpConnectionParams.setConnectionTimeout(params, 1000 * 5);
		HttpConnectionParams.setSoTimeout(params, 1000 * 5);

		try {

			HttpGet get = new HttpGet(strUrl);
			get.setHeader("User-Agent", new StringBuffer("Cyvenor SDK ver").append("1.0.21").toString());
			HttpResponse response = httpclient.execute(get);

			int responseStatus = response.getStatusLine().getStatusCode();

			// Same status mapping as post: 201 means maintenance, and anything other than 200 is a
			// connection error.
			if (responseStatus == HttpStatus.SC_CREATED) {

				throw new ServerMaintenanceException("Server is under maintenance");

			} else if (responseStatus != HttpStatus.SC_OK) {

				throw new ServerConnectionException(new StringBuilder("Response=").append(new StringBuffer().append(responseStatus).toString()).toString());

			} else {

				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}

		} catch (ConnectionPoolTimeoutException connectPoolTimeoutException) {

			throw connectPoolTimeoutException;

		} catch (ConnectTimeoutException connectTimeoutException) {

			throw connectTimeoutException;

		} catch (InterruptedIOException interruptedIOException) {

			throw interruptedIOException;

		} catch (IOException iOException) {

			throw iOException;

		} catch (Exception e) {

			throw e;

		} finally {

			httpclient.getConnectionManager().shutdown();

		}

	}

}
