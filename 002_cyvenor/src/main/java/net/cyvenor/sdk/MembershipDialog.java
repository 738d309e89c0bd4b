/*
 * Shows a membership prompt when run: it closes the Waiting indicator and then builds an
 * AlertDialog with the given title, message and two buttons. The positive button opens the ad wall
 * through CyvenorFactory.getIntent with the stored end user and scenario. The negative button
 * starts TapHistoryNotifier with the shared activeAppInformation and the background confirmation
 * delay from Const. Android requires dialogs to be created on the main thread, so this Runnable
 * should be posted there, and everything it needs is captured at construction. Any failure while
 * building or showing the dialog is printed and swallowed.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import net.cyvenor.util.Waiting;

import org.json.JSONException;

/**
 * メンバーシップのダイアログを表示するRunnableクラス。
 *
 */
public class MembershipDialog implements Runnable {
    
    private Activity activity;
    private String subject = null;
    private String message = null;
    private String goLabel = "View Sponsers";
    private String confirmLabel = "confirmLabel";
    /**
     * The constructors without these arguments leave them empty, so the ad wall is then requested
     * with empty user and scenario strings.
     */
    private String endUserId = "";
    private String scenario = "";
    private AlertDialog.Builder alertDialogBuilder;

    protected MembershipDialog(Activity activity, String subject, String message, String goLabel, String confirmLabel) {

        this.activity = activity;
        this.subject = subject;
        this.message = message;
        this.goLabel = goLabel;
        this.confirmLabel = confirmLabel;
    }
    
    /**
     * Behaves like the five-argument constructor, so endUserId and scenario keep their empty
     * defaults.
     */
    protected MembershipDialog(Activity activity, Receiver receiver, String subject, String message, String goLabel, String confirmLabel) {

        this.activity = activity;
        this.subject = subject;
        this.message = message;
        this.goLabel = goLabel;
        this.confirmLabel = confirmLabel;
    }
    
    /**
     * Constructor
     * @param activity
     * @param receiver
     * @param endUserId
     * @param scenario
     * @param subject
     * @param message
     * @param goLabel
     * @param confirmLabel
     */
    protected MembershipDialog(final Activity activity,final Receiver receiver, final String endUserId, final String scenario, final String subject, final String message, final String goLabel, final String confirmLabel) {
        this.activity = activity;
        this.subject = subject;
        this.message = message;
        this.goLabel = goLabel;
        this.confirmLabel = confirmLabel;
        this.endUserId = endUserId;
        this.scenario = scenario;
    }
    /**
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // The loading indicator is closed first so it is not left showing under the dialog.
        Waiting.dismiss();
        show();
    }
    /**
     * Show dialog
     */
    protected void show() {
        try {
            alertDialogBuilder = new AlertDialog.Builder(getDialogContext());
            alertDialogBuilder.setTitle(subject);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton(goLabel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        try {
                            // A failure opening the ad wall is printed and the dialog simply
                            // closes.
                            final Intent intent = CyvenorFactory.getIntent(activity,endUserId, scenario);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }});
            alertDialogBuilder.setNegativeButton(confirmLabel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        try {
                            // The notifier is started with the shared activeAppInformation, not
                            // with any value held by this dialog.
                            TapHistoryNotifier.start(activity, CyvenorFactory.activeAppInformation, Const.BG_CONFIRMING_SLEEP_MILISEC);
                        } catch (final JSONException e) {
                            Log.d("CyvenorSDK", e.toString());
                        }
                    }});
            alertDialogBuilder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * ダイアログの表示に使うContextを返します。
     * @return 親Activityがあれば親Activity、なければactivity
     */
    private Context getDialogContext() {
        // When the activity is hosted inside a parent activity, the dialog is built on the
        // parent's context instead of the embedded child's.
        Context context = activity;
        if (activity.getParent() != null) {
            context = activity.getParent();
        }
        return context;
    }

}
