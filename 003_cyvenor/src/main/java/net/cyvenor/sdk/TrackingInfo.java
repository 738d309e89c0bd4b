/*
 * Sends a one-time install report for the current end user on a background thread, retrying until
 * it succeeds. Callers set an action code and call startTracking. The thread checks connectivity
 * through Factory.currentActivity, calls dispatch when connected, and sleeps between attempts for
 * durations taken from SettingsLoader. Only ACTION_INSTALL does any work, and a shared-preferences
 * entry keyed by the end-user id marks a report as already sent.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Handle the app install conversion tracking reports.
 *
 */
public class TrackingInfo {
    protected final static int ACTION_INSTALL = 41;

    /**
     * Defaults to 0, which dispatch treats as nothing to do, so the loop ends after its first
     * connected pass.
     */
    private int action;

    protected TrackingInfo() {
        //Nothing
    }

    protected void setAction(int action) {
        this.action = action;
    }

    protected void dispatch() throws Exception {
        switch (this.action) {
        case ACTION_INSTALL:
            Logger.logDebug("Install send tracking");
            sendInstallReport();
            break;

        default:
            //Nothing to do
            break;
        }
    }

    private void sendInstallReport() throws Exception {
        SharedPreferences pref = Const.getPreferences();

        // A stored value of "INSTALLED" under the end-user id, compared ignoring case, means the
        // report was already sent. A missing entry reads as "".
        if ("INSTALLED".equalsIgnoreCase(pref.getString(Factory.getEndUserId(), ""))) {
            // Already reported. Return nop
            return;
        }

        // A failed settings load throws here, and the tracking loop catches it and retries.
        String url = SettingsLoader.getUrl("advert_report_install");

        // Send the install report
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        postData.add(new BasicNameValuePair("aid", Factory.getEndUserId()));

        ApiRequest api = new ApiRequest();
        // The flag is written only after the post returns without throwing, so a failed post is
        // sent again on the next attempt.
        api.postRequest(url, postData, true, true);

        //Set flag for installation report
        pref.edit().putString(Factory.getEndUserId(), "INSTALLED").commit();
    }

    protected void startTracking() {
        Thread t = new Thread() {
            public void run() {
                // The loop exits only after dispatch returns normally. Every exception leads to a
                // sleep and another try.
                boolean dispatched = false;

                Logger.logDebug("Start tracking thread!");

                while (!dispatched) {
                    //Check whether a network connection is available
                    Activity activity = Factory.currentActivity;
                    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = cm.getActiveNetworkInfo();

                    if (info != null && info.isConnected()) {
                        try {
                            Logger.logDebug("Send tracking info");
                            dispatch();
                            dispatched = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Logger.logError("Exception while sending tracking info "
                                + ex.getClass() + " " + ex.getMessage());
                            // After a failure the wait is track_exception_sleep ms, or 0 if that
                            // setting is missing.
                            sleepFor(SettingsLoader.getLongSetting("track_exception_sleep"));
                        }
                    } else {
                        Logger.logDebug("No network to send tracking info");
                        // The offline wait is the jittered base times track_no_connect_sleep_mult.
                        // For example, base 10000 and multiplier 3 gives 27003 to 32997 ms.
                        sleepFor(computeBackoff() * SettingsLoader
                            .getLongSetting("track_no_connect_sleep_mult"));
                    }
                }
            }
        };
        t.start();
    }

    private void sleepFor(long msec) {
        try {
            Logger.logDebug("TrackingInfo will sleep " + msec + " ms");
            Thread.sleep(msec);
        } catch (InterruptedException ex) {
            Logger.logError("TrackingInfo.sleep()",
                ex.getClass() + " " + ex.getMessage());
        }
    }

    /**
     * Compute backoff in milliseconds from 0.9 * base to 1.1 * base.
     */
    private long computeBackoff() {
        Random random = new Random();
        long base = SettingsLoader.getLongSetting("track_no_connect_sleep_base");
        // Example: base 10000 gives base/10 = 1000. nextLong() % 1000 lies in -999..999 because
        // the remainder keeps the sign of nextLong, so the result is 9001..10999.
        return base + random.nextLong() % (base / 10);
    }
}
