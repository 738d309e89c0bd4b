/*
 * Keeps at most one spinner ProgressDialog per Activity in a static map, and synchronizes on that
 * map. showProgressDialog shows the stored dialog, or first builds and stores a new one.
 * dismissAll closes every showing dialog and empties the map.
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

public class ProgressDialogHelper {

	/**
	 * Entries stay in the map until dismissAll clears the whole map; showing a dialog never
	 * removes an entry.
	 */
	private static Map<Activity, ProgressDialog> dialogs = new HashMap<Activity, ProgressDialog>();

	/**
	 * The dialog shown by this overload swallows the back key without calling onCancel.
	 */
	public final static void showProgressDialog(final Activity activity, final String message) {
		ProgressDialogHelper.showProgressDialog(activity, false, message);
	}
	
	/**
	 * The cancelable flag and the message take effect only when the dialog is first built for this
	 * activity. The key listener captures the flag, so later calls with other values leave an
	 * existing dialog unchanged.
	 */
	public final static void showProgressDialog(final Activity activity, boolean cancelable, final String message) {
		final boolean cancel = cancelable;
		synchronized(dialogs) {
			try {
				ProgressDialog dialog = null;
	
				if(dialogs.containsKey(activity)) {
					dialog = dialogs.get(activity);
	
				} else {
					dialog = new ProgressDialog(ProgressDialogHelper.getDialogContext(activity));
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.setMessage(message);
					// The system never cancels the dialog; the key listener below handles the back
					// key instead.
					dialog.setCancelable(false);
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// A back-key press is always consumed, so the dialog stays open.
							// onCancel runs only if cancelable was true and the activity
							// implements Cancelable.
							if(event.getAction() == KeyEvent.ACTION_DOWN) {
								switch(keyCode) {
								case KeyEvent.KEYCODE_BACK:
									if(cancel && activity instanceof Cancelable) {
										Cancelable cancellable = (Cancelable)activity;
										cancellable.onCancel();
									}
									return true;
								}
							}
							return false;
						}
					});
					dialogs.put(activity, dialog);
				}
	
				dialog.show();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public final static void dismissAll() {
		synchronized(dialogs) {
			Set<Activity> reserved = dialogs.keySet();
			for (Iterator< Activity> iterator = reserved.iterator(); iterator.hasNext();)
			{
				Activity activity = iterator.next();
				ProgressDialog dialog = dialogs.get(activity);

				if(null != dialog) {
					if( dialog.isShowing()) {
						dialog.dismiss();
					}
				}
				// Removing through the key-set iterator deletes the map entry during the loop
				// without a ConcurrentModificationException.
				iterator.remove();
			}
		}
	}

	/**
	 * An activity with a parent uses that parent as the dialog context; otherwise the activity
	 * itself is used.
	 */
	private final static Context getDialogContext(final Activity activity) {
		if(activity.getParent() != null) {
			return activity.getParent();
		} else {
			return activity;
		}
	}
}
