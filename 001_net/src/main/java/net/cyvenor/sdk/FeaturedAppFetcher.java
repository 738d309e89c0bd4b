/*
 * Asks the server for featured offers for one user and scenario and returns the first offer whose
 * package Factory.isPackageInstalled reports as absent. The result is a map with the keys
 * urlApplication, urlCloseButton and packageName. The request is posted through ApiClient to the
 * "featuredApp" URL from ServerSettings, and the reply is parsed as JSON. Every failure, including
 * a non-OK result, an unknown host or malformed JSON, reaches the caller as a
 * ServerConnectionException.
 */
package net.cyvenor.sdk;

import android.content.Context;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cyvenor.util.ServerConnectionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

final class FeaturedAppFetcher {

	static protected Map<String, String> fetchFeaturedApp(Context context, String cuid, String scenario) throws ServerConnectionException {

		try {

			net.cyvenor.sdk.ApiClient apiClient = new ApiClient();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("cuid", cuid));
			params.add(new BasicNameValuePair("scn", scenario));
			String url = ServerSettings.getUrl("featuredApp");
			String res = apiClient.post(url, params, true, true);
			CyvenorLog.logDebug(new StringBuilder("Featured app api response : ").append(res).toString());

			JSONObject json = new JSONObject(res);

			// "result" is compared case-insensitively, so "ok" also passes; a missing "result" key
			// throws a JSONException, which the last catch rewraps with its message.
			if (json.getString("result").equalsIgnoreCase("OK")) {
				// Get close button url.
				String closeButtonUrl = json.getString("close_button_url");

				// Get Offer list.
				JSONArray jsonArray = json.getJSONArray("offers");

				// Return the first offer whose package is not installed yet.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					// Offers are checked in server order, so the first uninstalled one wins even
					// if later ones are also uninstalled.
					if ( Factory.isPackageInstalled(jsonObject.getString("package_name")) == false ) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("urlApplication", jsonObject.getString("url"));
						map.put("urlCloseButton", closeButtonUrl);
						map.put("packageName", jsonObject.getString("package_name"));
						return map;
					}
				}
				// Null rather than an exception means the call succeeded but the list was empty or
				// every offer was already installed; callers must check for it.
				return null;

			} else {
				String reasonMessage = json.getString("message");
				CyvenorLog.logError(new StringBuilder("Can not get featured app list :").append(reasonMessage).toString());
				// This exception is thrown inside the try, so the generic catch below catches it
				// and rewraps it with the same message.
				throw new ServerConnectionException(new StringBuilder("Can not get featured app list :").append(reasonMessage).toString());
			}
		} catch (UnknownHostException uhe) {
			// An unknown host gets a message from ServerSettings instead of the raw exception
			// text.
			throw new ServerConnectionException(ServerSettings.getString("serverConnectionError"));
		} catch (Exception e) {
			throw new ServerConnectionException(e.getMessage());
		}
	}
}
