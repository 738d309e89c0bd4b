/*
 * Shows a titled error alert with an OK button and keeps every dialog it shows in one static list,
 * so all open ones can be dismissed together. run calls Waiting.dismiss() first and then show. The
 * OK handler either removes just its own dialog or, when built with backToHome, dismisses every
 * listed dialog, finishes the activity and moves its task to the back. All list access is
 * synchronized on the list itself.
 */
package net.cyvenor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the error.
 */
public class ErrorDialog implements Runnable {

	private Activity						activity;
	private AlertDialog.Builder	alertDialogBuilder;
	private String								errorMessage					= null;
	private String								errorTitle						= null;
	private boolean							isBackToHome					= false;
	/**
	 * Shared by every instance; it holds dialogs that were shown and not yet closed through OK or
	 * dismissAndRemoveListDialog.
	 */
	private static List<AlertDialog>		listDialog						= new ArrayList<AlertDialog>();

	/**
	 * The constructor.
	 *
	 * @param acvt 	activity the dialog belongs to
	 * @param msg 	message of alert dialog
	 * @param title 	title of alert dialog
	 */
	public ErrorDialog(Activity acvt, String msg, String title) {
		activity = acvt;
		errorMessage = msg;
		errorTitle = title;
	}
	
	public ErrorDialog(Activity acvt, String msg, String title, boolean backToHome) {
		this(acvt, msg, title);
		this.isBackToHome = backToHome;
	}

	/**
	 * Implemented run() method from runnable.
	 */
	public void run() {
		Waiting.dismiss();
		show();
	}

	/**
	 * This method create the error dialog and show it.
	 */
	public void show() {
		try {
			alertDialogBuilder = new AlertDialog.Builder(getDialogContext());
			alertDialogBuilder.setTitle(errorTitle);
			alertDialogBuilder.setMessage(errorMessage);
			alertDialogBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							synchronized (listDialog) {
								if (isBackToHome) {
									dismissAndRemoveListDialog();
									activity.finish();
									activity.moveTaskToBack(true);
								} else {
									listDialog.remove(dialog);
									dialog.cancel();
								}
							}
						}
					});
			
			AlertDialog dlg = alertDialogBuilder.create();
			
			synchronized (listDialog) {
				listDialog.add(dlg);
			}
			
			dlg.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void dismissAndRemoveListDialog() {
		synchronized (listDialog) {
			if (!listDialog.isEmpty()) {
				for (int i = 0; i < listDialog.size(); i++) {
					try {
						// A failing dismiss is printed and the loop goes on, so one bad dialog
						// does not stop the rest; the list is cleared afterwards either way.
						listDialog.get(i).dismiss();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				listDialog.clear();
			}
		}
	}
	
	private Context getDialogContext() {
		// An activity embedded in a parent activity uses the parent as the dialog's context.
		return (activity.getParent() != null ? activity.getParent() : activity);
	}

}
