/*
 * Keeps one spinner progress dialog per activity in a static map, creating it on the first show
 * call and reusing it afterwards. show builds the dialog on the parent activity's context when
 * there is one, and dismiss hides every showing dialog and empties the map. Both methods lock the
 * map itself.
 */
package net.cyvenor.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Waiting {

	/**
	 * Entries are removed only by dismiss, which clears all of them at once.
	 */
	private static Map<Activity, ProgressDialog> activityDialogMap = new HashMap<Activity, ProgressDialog>();

	public static final void show(final Activity activity) {

		show(activity, false);
	}

	public static final void show(final Activity activity, final boolean cancelable) {
		
		synchronized (activityDialogMap) {
			
			try {

		        ProgressDialog pDlg = null;
		        
		        // A reused dialog keeps the key listener from its first creation, so the
		        // cancelable value of that first call still applies.
		        if (activityDialogMap.containsKey(activity)) {
		        	pDlg = activityDialogMap.get(activity);
		        } else {
					pDlg = new ProgressDialog(getDialogContext(activity));
					pDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pDlg.setMessage("Now Loading...");
					// Back presses go only to the key listener below.
					pDlg.setCancelable(false);
					pDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			            @Override
			            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			                if (keyCode == KeyEvent.KEYCODE_BACK) {
			                    if (cancelable) {
			                    	if (activity instanceof WaitingListenerInterface) {
				                    	((WaitingListenerInterface) activity).manageWaitingCancelation();
				                    }
			                    }
			                    // The back key is consumed even when cancelable is true, so the
			                    // dialog stays up until dismiss.
			                    return true;
			                }
			                return false;
			            }
			        });
					activityDialogMap.put(activity, pDlg);
		        }

				pDlg.show();
				
			} catch (Exception e) {
				// Exceptions are printed and swallowed, so callers never see a failure.
				e.printStackTrace();
			}

		}
	}

	public static final void dismiss() {

		synchronized (activityDialogMap) {

			Set<Activity> keys = activityDialogMap.keySet();
			for (Iterator<Activity> it = keys.iterator(); it.hasNext(); ) {
				Activity activity = it.next();
				ProgressDialog dlg = activityDialogMap.get(activity);
				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
				}
				// Removing through the iterator empties the map without a
				// ConcurrentModificationException.
				it.remove();
			}
			
		}
	}

	/**
	 * ダイアログ表示用のContextを取得します
	 */
	private static final Context getDialogContext(Activity activity) {

		if (activity.getParent() != null) {
			return activity.getParent();
		} else {
			return activity;
		}
	}
}
