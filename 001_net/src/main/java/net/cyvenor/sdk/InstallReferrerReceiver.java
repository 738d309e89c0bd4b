/*
 * Receives the install-referrer broadcast and stores its "referrer" extra in private
 * SharedPreferences under a key made of REFERRER_PREFIX plus the app's package name. If Factory is
 * already initialized, it also starts a TrackingTask of type ACTION_REFERRER on a new thread.
 * saveReferrer, consumeReferrer and hasReferrer all hold the static LOCK, so the read-then-clear
 * in consumeReferrer cannot interleave with a save from another thread.
 */
package net.cyvenor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class InstallReferrerReceiver extends BroadcastReceiver {
	
	private static final String REFERRER_PREFIX = "REFERRER";
	/**
	 * Static, so it is shared by every receiver instance and every caller of the helpers below.
	 */
	private static Object LOCK = new Object(); 
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		CyvenorLog.logDebug("InstallReceiver", new StringBuilder("The intent ").append(intent.getAction()).append(" has been broadcasted").toString());

		try {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Touch the extras so that unreadable extras fail here.
				extras.containsKey(null);
			}
		} catch (Exception exp) {
			// Any exception while reading the extras makes the receiver drop the broadcast
			// silently, before the action is even checked.
			return;
		}

		// Check com.android.vending.INSTALL_REFERRER
		if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
			return;
		}
		final String referrerString = intent.getStringExtra("referrer");
		// An absent or empty referrer returns early, so a stored referrer is never overwritten
		// with an empty value by this path.
		if (referrerString == null || referrerString.length() == 0) {
			return;
		}

		CyvenorLog.logDebug("InstallReceiver", new StringBuilder("The referrer is ").append(referrerString).toString());
		
		InstallReferrerReceiver.saveReferrer(context, referrerString);
		
		// When Factory is not initialized, the referrer is only stored and stays in preferences
		// for consumeReferrer or hasReferrer to find.
		if ( Factory.isInitialized() ) {
			TrackingTask task = new TrackingTask();
			task.setTrackingType(TrackingTask.ACTION_REFERRER);
			new Thread(task).start();
		}
		
		return;
	}
	
	protected static void saveReferrer(final Context context, final String referrer) {
		synchronized (LOCK) {
			SharedPreferences preferences = context.getSharedPreferences("CYVENOR_2_SDK_PREFERENCE", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(new StringBuilder(REFERRER_PREFIX).append(context.getPackageName()).toString(),referrer);
			// commit() writes synchronously, so the value is persisted before LOCK is released.
			editor.commit();
		}
	}
	
	protected static String consumeReferrer(final Context context) {
		// Stays "" when nothing is stored, because getString is given "" as its default.
		String referrer = "";
		synchronized (LOCK) {
			SharedPreferences preferences = context.getSharedPreferences("CYVENOR_2_SDK_PREFERENCE", Context.MODE_PRIVATE);
			referrer = preferences.getString(new StringBuilder(REFERRER_PREFIX).append(context.getPackageName()).toString(), "");
			// Clearing by saving "" means a second call returns "". The nested saveReferrer takes
			// LOCK again, which works because Java monitors are reentrant for the owning thread.
			if ( referrer.length() > 0 ) {
				// consume referrer.
				InstallReferrerReceiver.saveReferrer(context, "");
			}
		}
		return referrer;
	}
	
	protected static boolean hasReferrer(final Context context) {
		boolean hasReferrer = false;
		synchronized (LOCK) {
			SharedPreferences preferences = context.getSharedPreferences("CYVENOR_2_SDK_PREFERENCE", Context.MODE_PRIVATE);

			String referrer = preferences.getString(new StringBuilder(REFERRER_PREFIX).append(context.getPackageName()).toString(), "");

			// An empty string counts as no referrer, matching the "" written when consumeReferrer
			// clears the value.
			hasReferrer = ( referrer != null && referrer.length() > 0 );
		}
		return hasReferrer;
	}
}
