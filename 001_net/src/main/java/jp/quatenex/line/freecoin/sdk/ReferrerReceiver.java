/*
 * Receives the install referrer broadcast and hands it to the shared LineTracker. A referrer
 * beginning with PREFIX is stored unchanged. Anything else, including a missing extra, is stored
 * as NO_REFERRER, which cancels all sending.
 */
package jp.quatenex.line.freecoin.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra(Constants.REFERRER);
        if(referrer != null && referrer.startsWith(Constants.PREFIX)){
            CLog.d("ReferrerReceiver.onReceive: setReferrer");
            LineTracker.getInstance().setReferrer(referrer, context);
        }else {
            CLog.d("ReferrerReceiver.onReceive: NO_REFERRER");
            LineTracker.getInstance().setReferrer(Constants.NO_REFERRER, context);
        }
    }
}
