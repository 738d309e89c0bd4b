/*
 * A default listener that shows a spinner that cannot be cancelled while the featured dialog
 * loads, and closes it once the dialog appears or cannot be shown. Every ending event ends in
 * onDismissDialog, an empty hook for subclasses. A subclass that overrides these methods must call
 * super to keep the spinner handling.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Listener to capture actions done with featured application dialog
 * 
 */
public abstract class FeaturedAppDialogListener
{
	/**
	 * The spinner belongs to this listener instance and is reused across calls.
	 */
	private ProgressDialog dialog = null;

	private Object lock = new Object();

	/**
	 * Called when starting dialog displaying
	 * 
	 * @param activity
	 */
	public void onStartWaiting(Activity activity)
	{
		synchronized (lock)
		{
			// A new spinner is made only when none is showing, so repeated waits do not stack
			// them.
			if (dialog == null || !dialog.isShowing())
			{
				dialog = new ProgressDialog(activity);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setMessage(ServerSettings.getString("loadingMessage"));
				// Cannot be cancelled, so only the other callbacks remove it.
				dialog.setCancelable(false);
				dialog.show();
			}
		}
	}

	/**
	 * Indicates the dialog has been dismiss from screen.
	 * 
	 * @param activity
	 */
	public void onDismissDialog(Activity activity)
	{

	}

	/**
	 * Called when the dialog is ready to show Your UI thread is available into this method.
	 * 
	 * @param activity
	 */
	public void onShowDialog(Activity activity)
	{
		// Does not call onDismissDialog, because the featured dialog is now on screen.
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}

	/**
	 * Called when there are no featured application.
	 * 
	 * @param activity
	 */
	public void onNoFeaturedApplication(Activity activity)
	{
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}

		onDismissDialog(activity);
	}

	/**
	 * Called when the dialog is closed or back button pressed.
	 * 
	 * @param activity
	 */
	public void onCancelDialog(Activity activity)
	{
		// The spinner is not touched here; onShowDialog already closed it.
		onDismissDialog(activity);
	}

	/**
	 * Called when user choose the featured application.
	 * 
	 * @param activity
	 */
	public void onDownloadApplication(Activity activity)
	{
		onDismissDialog(activity);
	}

	/**
	 * Called when the dialog is not able to show.
	 * 
	 * @param activity
	 */
	public void onShowDialogNotPossible(Activity activity)
	{
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}

		onDismissDialog(activity);
	}
}
