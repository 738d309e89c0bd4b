/*
 * Sends a single HTTP POST or GET with Apache HttpClient, creating a new DefaultHttpClient for
 * each call with the given connect and socket timeouts in milliseconds. When the status is 200 it
 * returns the body decoded as UTF-8. A status of 201 is reported as ServerMaintenanceException,
 * and every other status as ServerConnectionException carrying the code. post also keeps a session
 * cookie in a static field: it sends the stored value with each request and replaces it from the
 * first Set-Cookie header of every 200 response. get neither sends nor updates that cookie.
 */
package net.cyvenor.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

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

import net.cyvenor.sdk.CyvenorLog;

/**
 * HTTP 通信を行うためのヘルパー クラスです。
 */
public class HttpHelper {
    /**
     * Shared by all post calls. It stays empty until the first 200 response that carries a
     * Set-Cookie header.
     */
    private static String cookie = "";

    /**
     * POST でサーバーにリクエストを送信します。
     * @param url リクエストを送信する URL
     * @param param POST データ
     * @param headers ヘッダ情報
     * @param connect connect timeout
     * @param socket socket timeout
     * @return サーバーからの応答
     * @throws ServerMaintenanceException サーバーがメンテナンス中の場合
     * @throws UnsupportedEncodingException Encoding 設定が正しくない場合
     * @throws ServerConnectionException サーバーとの接続に失敗した場合
     * @throws ConnectionPoolTimeoutException Connection Pool への接続に時間を使い過ぎた場合
     * @throws ConnectTimeoutException サーバーへ接続時間を使い過ぎた場合
     * @throws InterruptedIOException SocketTimeout エラーが発生した場合
     * @throws IOException テキスト読み取りに失敗した場合
     */
    public static String post(String url, List<NameValuePair> param, Header[] headers, int connect, int socket) throws ServerMaintenanceException, UnsupportedEncodingException, ServerConnectionException, ConnectionPoolTimeoutException, ConnectTimeoutException, InterruptedIOException, IOException {
        HttpClient httpclient =  new DefaultHttpClient();        
        HttpPost httpPost = new HttpPost(url);
        // A null or empty stored cookie is only logged, so the first request goes out without a
        // Cookie header.
        if(cookie==null||cookie.length()==0)
        {
            CyvenorLog.logDebug("HttpRequest.post", "Cookie is no data");
        }else{
            httpPost.addHeader("Cookie", cookie);
        }
        // UrlEncodedFormEntity can throw UnsupportedEncodingException here, before any connection
        // is made.
        httpPost.setEntity(new UrlEncodedFormEntity(param));
        // setHeader replaces any existing User-Agent, but the caller's headers are added
        // afterwards with addHeader. A caller-supplied User-Agent is therefore sent as an extra
        // header instead of replacing this one.
        httpPost.setHeader("User-Agent",new StringBuffer().append("Cyvenor SDK ver").append("2.1.2").toString());
        if (headers != null) {
            for (Header header : headers) {
                httpPost.addHeader(header);
            }
        }
        // The timeouts apply only to this per-call client. connect limits how long opening the
        // connection may take, and socket limits how long to wait for data; in HttpClient a value
        // of 0 means no limit.
        HttpParams params = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, connect);
        HttpConnectionParams.setSoTimeout(params, socket);
        try {
            HttpResponse response = httpclient.execute(httpPost);
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {
                // The body is read fully before the headers are inspected, so a failure while
                // reading leaves the stored cookie unchanged.
                String text = EntityUtils.toString(response.getEntity(), "UTF-8");
                // 最初の Set-Cookie ヘッダから expires / path より前の部分を保持する
                Header hs[] = response.getAllHeaders();
                for( int i = 0; i < hs.length; i++ ){
                    if("Set-Cookie".equalsIgnoreCase(hs[i].getName()))
                    {
                        // The value is cut at the first occurrence of expires and then at path.
                        // For example, sid=abc; path=/; expires=X first becomes sid=abc; path=/;
                        // and then sid=abc; which keeps the trailing separator. A value containing
                        // neither word is kept whole.
                        String cookieValue = hs[i].getValue();
                        if(cookieValue.indexOf("expires")>=0)
                            cookieValue = cookieValue.substring(0, cookieValue.indexOf("expires"));
                        if(cookieValue.indexOf("path")>=0)
                            cookieValue = cookieValue.substring(0, cookieValue.indexOf("path"));
            
                        cookie = cookieValue;
                        // Only the first Set-Cookie header is used; any later ones in the same
                        // response are ignored.
                        break;
                    }
                }
                return text;
            }
            else if(responseCode == HttpStatus.SC_CREATED){
                throw new ServerMaintenanceException("Server is under maintenance");
            }
            else {
                // Any other status, including other 2xx codes, becomes a ServerConnectionException
                // with the numeric code, e.g. Response=503.
                throw new ServerConnectionException("Response=" + new StringBuffer().append(responseCode));
            }
        } catch (ConnectionPoolTimeoutException e) {
            throw e;
        } catch (ConnectTimeoutException e) {
            throw e;
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }        
    }
    
    /**
     * GET でサーバーにリクエストを送信します。
     * @param url リクエストを送信する URL
     * @param headers ヘッダ情報
     * @param connect connect timeout
     * @param socket socket timeout
     * @return サーバーからの応答
     * @throws ServerMaintenanceException サーバーがメンテナンス中の場合
     * @throws UnsupportedEncodingException Encoding 設定が正しくない場合
     * @throws ServerConnectionException サーバーとの接続に失敗した場合
     * @throws ConnectionPoolTimeoutException Connection Pool への接続に時間を使い過ぎた場合
     * @throws ConnectTimeoutException サーバーへ接続時間を使い過ぎた場合
     * @throws InterruptedIOException SocketTimeout エラーが発生した場合
     * @throws IOException テキスト読み取りに失敗した場合
     */
    public static String get(String url, Header[] headers, int connect, int socket) throws ServerMaintenanceException, UnsupportedEncodingException, ServerConnectionException, ConnectionPoolTimeoutException, ConnectTimeoutException, InterruptedIOException, IOException {
        HttpClient httpclient =  new DefaultHttpClient();        
        HttpParams params = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, connect);
        HttpConnectionParams.setSoTimeout(params, socket);
        try {
            // HttpGet is built inside the try, but an invalid URL makes its constructor throw
            // IllegalArgumentException, which none of the catch clauses handles.
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("User-Agent",new StringBuffer().append("Cyvenor SDK ver").append("2.1.2").toString());
            if (headers != null) {
                for (Header header : headers) {
                    httpGet.addHeader(header);
                }
            }
            
            HttpResponse response = httpclient.execute(httpGet);
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }else if(responseCode == HttpStatus.SC_CREATED){
                throw new ServerMaintenanceException("Server is under maintenance");
            }else {
                throw new ServerConnectionException("Response=" + new StringBuffer().append(responseCode));
            }
        } catch (ConnectionPoolTimeoutException e) {
            throw e;
        } catch (ConnectTimeoutException e) {
            throw e;
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }        
    }
}
