/*
 * Keeps at most one spinner ProgressDialog per activity in a static map, creating it on the first
 * show and reusing it on later calls. dismissAll closes and forgets all of them at once. The
 * dialog cannot be closed by touching outside it or by pressing Back. Back is swallowed and, when
 * requested, forwarded to the activity if it implements CancelListener.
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

/**
 * プログレス ダイアログを制御するためのヘルパー クラスです。
 */
public class ProgressHelper {
    /**
     * Each entry, with its activity, stays in the map until dismissAll clears it; there is no way
     * to remove a single activity's entry.
     */
    private static Map<Activity, ProgressDialog> dialogs = new HashMap<Activity, ProgressDialog>();

    /**
     * プログレス ダイアログを表示します。
     * @param activity プログレス ダイアログの親となるアクティビティ
     * @param message 表示するメッセージ
     */
    public static final void show(final Activity activity, final String message) {
        showProgress(activity, false, message);
    }

    /**
     * プログレス ダイアログを表示します。<br>
     * また、フラグが true に設定されている場合、端末の Back キーが押されるとキャンセルイベントが発生します。
     * @param activity プログレス ダイアログの親となるアクティビティ
     * @param cancellable Back キーで CancelListener に通知するかどうか
     * @param message 表示するメッセージ
     */
    public static final void showProgress(final Activity activity, final boolean cancellable, final String message) {
        synchronized (dialogs) {
            try {
                ProgressDialog dialog = null;
                // A reused dialog keeps the message and cancellable flag it was created with, so
                // the values passed in this call are ignored for it.
                if (dialogs.containsKey(activity)) {
                    dialog = dialogs.get(activity);
                }else {
                    dialog = new ProgressDialog(getContext(activity));
                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    dialog.setMessage(message);
                    dialog.setCancelable(false);
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Only the key-down of Back is handled and consumed, which gives one
                            // onCancel per press. Because setCancelable(false) was set, the key-up
                            // that falls through does not close the dialog either.
                            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                                if (cancellable && activity instanceof CancelListener) {
                                    ((CancelListener) activity).onCancel();
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                    dialogs.put(activity, dialog);
                }
                dialog.show();
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 表示されているすべてのプログレス ダイアログを破棄します。
     */
    public static final void dismissAll() {
        synchronized (dialogs) {
            // Entries are removed through the iterator so they can be dropped during the loop;
            // removing them through the map here would throw ConcurrentModificationException.
            Iterator<Activity> itr = dialogs.keySet().iterator();
            while (itr.hasNext()) {
                Activity activity = itr.next();
                ProgressDialog dialog = dialogs.get(activity);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                itr.remove();
            }
        }
    }

    /**
     * An embedded activity uses its parent as the dialog context, so the dialog is built on the
     * parent activity instead.
     */
    private static Context getContext(final Activity activity) {
        if (activity.getParent() != null) {
            return activity.getParent();
        }
        return activity;
    }
}
