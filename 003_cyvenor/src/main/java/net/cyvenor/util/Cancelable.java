/*
 * Callback that ProgressDialogHelper invokes on an activity when the back key is pressed on its
 * cancelable dialog.
 */
package net.cyvenor.util;

public interface Cancelable {
	public abstract void onCancel();
}
