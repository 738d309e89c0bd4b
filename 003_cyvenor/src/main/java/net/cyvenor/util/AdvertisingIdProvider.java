/*
 * Builds a new provider on every getInstance call and caches nothing. Each getter runs its own
 * getInfo query, so reading both the id and the flag asks Play services twice, and the two values
 * may come from separate reads.
 */
package net.cyvenor.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising id and its limit-ad-tracking flag through Play services' client.
 * Where the client fails (no Play services on the device) the id is null and the flag false.
 */
public class AdvertisingIdProvider {

	private final Context context;

	private AdvertisingIdProvider(Context context) {
		this.context = context;
	}

	public static AdvertisingIdProvider getInstance(Context context) {
		return new AdvertisingIdProvider(context);
	}

	public String getAdvertisingId() {
		AdvertisingIdClient.Info info = getInfo();
		return (null == info) ? null : info.getId();
	}

	public boolean isLimitAdTrackingEnabled() {
		AdvertisingIdClient.Info info = getInfo();
		return (null != info) && info.isLimitAdTrackingEnabled();
	}

	// Blocking call: the caller runs on a worker thread.
	private AdvertisingIdClient.Info getInfo() {
		try {
			return AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (Exception e) {
			// Every exception from the client is caught here, so no failure of the lookup reaches
			// a caller of either getter.
			return null;
		}
	}
}
