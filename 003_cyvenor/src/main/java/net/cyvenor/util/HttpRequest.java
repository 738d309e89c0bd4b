/*
 * Sends HTTP POST and GET requests through a new DefaultHttpClient on each call, applies the given
 * connection and socket timeouts, and returns the response body as a UTF-8 string. Status 201
 * raises ServerMaintenanceException and any other status except 200 raises
 * ServerConnectionException. postRequest keeps a session cookie in a static field. It sends the
 * stored value as a Cookie header and replaces it from the first Set-Cookie header of each
 * successful response. getRequest neither sends nor updates that cookie.
 */
package net.cyvenor.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import net.cyvenor.sdk.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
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
	 * Session cookie shared by every postRequest call in the process; the empty string means
	 * nothing has been stored yet, and a new value overwrites the old one rather than merging with
	 * it.
	 */
	private static String cookie = "";

	public static String postRequest(String url, List<NameValuePair> values, int connectionTimeout, int socketTimeout) 
		throws ServerMaintenanceException, UnsupportedEncodingException, ServerConnectionException, ConnectionPoolTimeoutException, ConnectTimeoutException, InterruptedIOException, IOException {

    	HttpClient httpClient = new DefaultHttpClient();
    	HttpPost request = new HttpPost(url);
    	
    	// When no cookie is stored, the request goes out without a Cookie header and only a debug
    	// line is logged.
    	if (null != cookie && 0 != cookie.length())
        {
    		request.addHeader("Cookie", cookie);
        }
    	else {
    		Logger.logDebug("HttpRequest.post", "Cookie is no data");
    	}
    	
    	// Form values are URL-encoded as UTF-8 into the request body; UnsupportedEncodingException
    	// from this step reaches the caller.
    	HttpEntity entity = new UrlEncodedFormEntity(values, "UTF-8");
    	request.setEntity(entity);
    	request.setHeader("User-Agent", new StringBuffer("Cyvenor SDK ver").append("3.0.2").toString());
    	HttpParams httpParams = httpClient.getParams();
    	// Both timeouts are in milliseconds. They apply only to this client, because a new client
    	// is created on each call.
    	HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
    	HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);

    	try {
    		HttpResponse response = httpClient.execute(request);
    		StatusLine status = response.getStatusLine();
    		int code = status.getStatusCode();

    		// Any status other than 200 throws before the body is read. 201 is treated as
    		// maintenance, and every other code becomes ServerConnectionException; for example,
    		// 500 gives the message "Response=500".
    		if(code != HttpStatus.SC_OK) {
    			switch(code){
    			case HttpStatus.SC_CREATED:
    				throw new ServerMaintenanceException("Server is under maintenance");
    			default:
    				throw new ServerConnectionException("Response=" + code);
    			}
    		}
    		
    		String result = EntityUtils.toString(response.getEntity(), "UTF-8");

    		// Only the first Set-Cookie header is used, because the loop breaks after storing it.
    		// Its value is cut at the first "expires" and then at the first "path", so "sid=ab;
    		// expires=X; path=/" is stored as "sid=ab; " with the trailing separator kept.
    		Header[] headers = response.getAllHeaders();
    		for (int i = 0; i < headers.length; i++)
            {
                if ("Set-Cookie".equalsIgnoreCase(headers[i].getName()))
                {
                	String tmpCookie = headers[i].getValue();
                    int index = tmpCookie.indexOf("expires");
                    if (0 <= index)
                    {
                    	tmpCookie = tmpCookie.substring(0, tmpCookie.indexOf("expires"));
                    }
                    index = tmpCookie.indexOf("path");
                    if (0 <= index)
                    {
                    	tmpCookie = tmpCookie.substring(0, tmpCookie.indexOf("path"));
                    }
                    cookie = tmpCookie;
                    break;
                }
            }

    		return result;

    	}catch(ConnectionPoolTimeoutException e){
    		throw e;
    	}catch(ConnectTimeoutException e){
    		throw e;
    	}catch(InterruptedIOException e){
    		throw e;
    	}catch(IOException e) {
    		throw e;
    	}
    }
    
    /**
     * Issues a GET with the same timeout and status handling as postRequest, but it sends no
     * stored cookie and reads no Set-Cookie header.
     */
    public static String getRequest(String url, int connectionTimeout, int socketTimeout) 
    	throws ServerMaintenanceException, UnsupportedEncodingException, ServerConnectionException, ConnectionPoolTimeoutException, ConnectTimeoutException, InterruptedIOException, IOException {

    	HttpClient httpClient = new DefaultHttpClient();
    	HttpParams httpParams = httpClient.getParams();
    	HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
    	HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
    	HttpGet request = null;

    	try {
    		request = new HttpGet(url);
    		
        	request.setHeader("User-Agent", new StringBuffer("Cyvenor SDK ver").append("3.0.2").toString());
        	
    		HttpResponse response = httpClient.execute(request);
    		StatusLine status = response.getStatusLine();
    		int code = status.getStatusCode();

    		if(code != HttpStatus.SC_OK) {
    			switch(code){
    			case HttpStatus.SC_CREATED:
    				throw new ServerMaintenanceException("Server is under maintenance");
    			default:
    				throw new ServerConnectionException("Response=" + code);
    			}
    		}

    		return EntityUtils.toString(response.getEntity(), "UTF-8");

    	}catch(ConnectionPoolTimeoutException e){
    		throw e;
    	}catch(ConnectTimeoutException e){
    		throw e;
    	}catch(InterruptedIOException e){
    		throw e;
    	}catch(IOException e) {
    		throw e;
    	}
    }
}
