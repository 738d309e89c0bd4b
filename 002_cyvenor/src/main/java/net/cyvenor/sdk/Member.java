/*
 * Receiver that counts reward events for a membership term, stored in the "CYVENOR_SDK_TERM_USER"
 * preferences. Each retrieve adds one, whatever the amount. Once the count reaches the minimum,
 * the stored count is reset to 0 and the confirmation time is saved. isConfirmed then stays true
 * for termDays after that time.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Member implements Receiver {

    /** ポイント */
    private int points = 0;
    /** 最低ポイント */
    private int MINIMUN_POINTS = 0;
    /** 有効期限(日) */
	private long termDays = 30L;
    /** 最終確認時間 */
	private long lastConfirmedTime = 0;
	
	SharedPreferences pref;
	
	public Member(final Activity activity, long theTermDays, int minimumPoints) {
		pref = activity.getSharedPreferences("CYVENOR_SDK_TERM_USER", Context.MODE_PRIVATE);
        points = pref.getInt("USER_POINTS", 0);
        MINIMUN_POINTS = minimumPoints;
        termDays = theTermDays;
        // With no saved time, the current time is used, so a new user counts as confirmed for the
        // first full term.
        lastConfirmedTime = pref.getLong("USER_LAST_CONFIRMED", System.currentTimeMillis());
	}
	
	/* (非 Javadoc)
	 * @see net.cyvenor.sdk.Receiver#retrieve(int, net.cyvenor.sdk.TapHistory)
	 */
	@Override
	public boolean retrieve(final int amount, final TapHistory tapHistory) {
		
		points++;
		
		// With a minimum of 0 or 1, the very first call confirms; with 3, the third call does.
		if(points >= MINIMUN_POINTS) {
			lastConfirmedTime = System.currentTimeMillis();
			pref.edit().putInt("USER_POINTS", 0).commit();
			pref.edit().putLong("USER_LAST_CONFIRMED", lastConfirmedTime).commit();
			return true;
		} else {
			pref.edit().putInt("USER_POINTS", points).commit();
			return false;
		}
	}
	
	/**
	 * termDays is converted to milliseconds; for 30 days that is 2,592,000,000 ms. The strict
	 * comparison keeps the exact boundary instant confirmed.
	 */
	public boolean isConfirmed() {
		// termDaysをミリ秒に換算して比較する
		if( System.currentTimeMillis() >  (lastConfirmedTime + (termDays * 60 * 60 * 24 * 1000L) )) {
			return false;
		} else {
			return true;
		}
	}
	
	/* (非 Javadoc)
	 * @see net.cyvenor.sdk.Receiver#finalizeOnError(net.cyvenor.sdk.TapHistory)
	 */
	@Override
	public boolean finalizeOnError(final TapHistory tap) {
		return true;
	}

}
