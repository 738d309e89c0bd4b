/*
 * Keeps a persisted queue of tap records, at most one per app id, and a background thread that
 * periodically moves each record through notification, confirmation and retrieval calls on
 * TapHistory. One shared instance holds the queue, and nearly every operation reloads it from the
 * "cyvenor_tap_history" preference before working and writes it back afterwards, so storage rather
 * than memory is the source of truth. start records a new tap and, when the active flag is not yet
 * set, launches the loop through postProcess; stop clears the flag so the loop ends after its
 * current sleep. Each confirmAll pass drops finished records and moves those that end in error
 * states into a separate stored list of at most 20.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class TapHistoryNotifier {

	protected static final String TAG_THIS = "_Notify";
	/**
	 * Guarded by synchronizing on the queue object itself; its order follows the order numbers
	 * written by tapHistoryQueue2JSON and restored by sorting on load.
	 */
	private final Queue<TapHistory> tapHistoryQueue = new ConcurrentLinkedQueue<TapHistory>();
	private Activity activity = null;
	private AppInformation appInfo = null;
	/**
	 * Set only when a confirmAll pass gets past its throttle; read both by that throttle and by
	 * checkProcessAndConfirmAll to decide whether a pass is due.
	 */
	private long lastExecTime = 0;

	private static TapHistoryNotifier singletonInstance = null;
	/**
	 * Serves only as the lock for the static entry points; new Handler() binds to the Looper of
	 * the thread that loads this class.
	 */
	private static Handler handler = new Handler();
	private long sleepMiliSec = Const.BG_CONFIRMING_SLEEP_MILISEC;
	private static volatile boolean active = false;
	/**
	 * The loop in postProcess runs only while its own thread is the one stored here, so a newer
	 * postProcess call makes any older loop exit after its sleep.
	 */
	private static volatile Thread loopThread = null;

	private TapHistoryNotifier(Activity activity, AppInformation appInfo) throws JSONException {
		this.activity = activity;
		this.appInfo = appInfo;
		loadSavedTapHistories();
	}

	/**
	 * The activity and appInfo from the first call are kept for good; arguments of later calls are
	 * ignored.
	 */
	private static final TapHistoryNotifier getInstance(Activity activity, AppInformation appInfo) throws JSONException {
		synchronized(TapHistoryNotifier.handler) {
			if (null == TapHistoryNotifier.singletonInstance)
				TapHistoryNotifier.singletonInstance = new TapHistoryNotifier(activity, appInfo);
			return TapHistoryNotifier.singletonInstance;
		}
	}

	/**
	 * Records the tap first; the loop is started only if the tap was accepted and no loop is
	 * active. Exceptions from the tap request reach the caller.
	 */
	protected final static void start(final Activity activity, final AppInformation appInfo, DaoApp app, String endUserId, String scenario, long sleepMiliSec) throws JSONException, ConnectTimeoutException, Exception {
		synchronized(TapHistoryNotifier.handler) {
			TapHistoryNotifier notifier = TapHistoryNotifier.getInstance(activity, appInfo);

			TapHistory tap = new TapHistory(notifier.activity, app, endUserId, scenario);
			notifier.sleepMiliSec = sleepMiliSec;
			boolean result = notifier.doTapAndAddHistory(tap);
			if(result) {
				if(active) {
					return;
				}
				active = true;
				notifier.postProcess("TapHistoryNotifier start!", notifier.sleepMiliSec);
			}
		}
	}

	/**
	 * Starts the loop without recording a tap; the sleep interval is updated even when the loop is
	 * already running.
	 */
	protected final static void start(final Activity activity, final AppInformation appInfo, long sleepMiliSec) throws JSONException {
		synchronized(TapHistoryNotifier.handler) {
			TapHistoryNotifier notifier = TapHistoryNotifier.getInstance(activity, appInfo);
			notifier.sleepMiliSec = sleepMiliSec;
			if(active) {
				return;
			}
			active = true;
			notifier.postProcess("TapHistoryNotifier start!", sleepMiliSec);
		}
	}

	/**
	 * The loop thread is not interrupted, so it stops only when it next checks the flag, after its
	 * current sleep and any pass in progress.
	 */
	protected final static void stop() {
		synchronized(TapHistoryNotifier.handler) {
			active = false;
		}
	}

	/**
	 * Returns false without a request when the same app id is queued in any status other than
	 * STATUS_BEFORE_LOGGING; an entry in that status is removed so the new tap replaces it. If
	 * doTap then fails, the removal is never saved, and the next reload brings the old entry back.
	 */
	private boolean doTapAndAddHistory(TapHistory tap) throws JSONException, ConnectTimeoutException, Exception {
		synchronized(tapHistoryQueue) {
			MLog.d(TAG_THIS, "TapHistoryNotifier.doTapAndAddHistory()", "");
			loadSavedTapHistories();
			Iterator<TapHistory> iterator;
			for (iterator = tapHistoryQueue.iterator(); iterator.hasNext();) {
				TapHistory targetTap = iterator.next();
				if (tap.getAppId().equals(targetTap.getAppId())) {
					MLog.d(TAG_THIS, "TapHistoryNotifier.doTapAndAddHistory()", tap.getAppId() + ":" + tap.getPackageName() + " already in queue");
						if (TapHistory.STATUS_BEFORE_LOGGING == targetTap.getStatus()) { // a status is before logging, so delete and replace the history.
								MLog.d(TAG_THIS, "TapHistoryNotifier.doTapAndAddHistory()", tap.getAppId() + ":" + tap.getPackageName() + " is replaced as status if before logging");
							iterator.remove();
							continue;
						} else return false;
				}
			}
			MLog.d(TAG_THIS, "TapHistoryNotifier.doTapAndAddHistory()", "do notification of tap. " + tap.getAppId() + "=" + tap.getPackageName());
			// Only a successful request enters the queue; on success the new tap goes to the end
			// and the whole queue is written back.
			boolean isSuccess = tap.doTap(appInfo);
			if(isSuccess) {
				// add and replace the latest status history.
				tapHistoryQueue.add(tap);
				MLog.d(TAG_THIS, "TapHistoryNotifier.doTapAndAddHistory()", tapHistoryQueue.toString());
				saveTapHistories();
				return true;
			}
			return false;
		}
	}

	/**
	 * Writes the whole queue as one JSON string to the private preference file; commit writes
	 * synchronously and returns whether it succeeded.
	 */
	private boolean saveTapHistories() throws JSONException {
		synchronized(tapHistoryQueue) {
			String jsonString = tapHistoryQueue2JSON();
			MLog.d(TAG_THIS, "TapHistoryNotifier.saveTapHistories()", jsonString);
			SharedPreferences pref = activity.getSharedPreferences("CYVENOR_SDK_PREFERENCE", android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("cyvenor_tap_history", jsonString);
			return editor.commit();
		}
	}

	/**
	 * Stamps each tap with its current queue position as its order number, so a later load can
	 * sort the queue back into this order. Keys are app ids, so two queued taps with the same id
	 * would leave only the later one.
	 */
	private String tapHistoryQueue2JSON() throws JSONException {
		synchronized(tapHistoryQueue) {
			JSONObject json = new JSONObject();
			int cnt = 0;
			for(Iterator<TapHistory> iterator = tapHistoryQueue.iterator(); iterator.hasNext(); cnt++) {
				TapHistory tap = iterator.next();
				tap.setOrderNumber(cnt);
				json.put(tap.getAppId(), tap.getJSON());
			}
			return json.toString();
		}
	}

	/**
	 * Reads the stored string, not the in-memory queue, and returns an empty string until an
	 * instance exists.
	 */
	protected static String getQueueUsingJSONFormat() throws JSONException  {
		if (null != TapHistoryNotifier.singletonInstance) {
			return TapHistoryNotifier.singletonInstance.getSavedQueueUsingJSON();
		}
		return "";
	}

	private String getSavedQueueUsingJSON() throws JSONException {
		SharedPreferences pref = activity.getSharedPreferences("CYVENOR_SDK_PREFERENCE", android.content.Context.MODE_PRIVATE);
		return pref.getString("cyvenor_tap_history", "");
	}

	private void loadSavedTapHistories() throws JSONException {
		synchronized(tapHistoryQueue) {
			// The queue is refilled from storage, and an empty stored string leaves it empty. Each
			// operation reloads here, so the preference value is what counts.
			tapHistoryQueue.clear();
			String savedJson = getSavedQueueUsingJSON();
			MLog.d(TAG_THIS, "TapHistoryNotifier.loadSavedTapHistories()", savedJson);

			// JSONObject keys come back in no set order, so the taps are sorted with TapHistory's
			// own ordering before being queued. If parsing throws, the queue stays empty because
			// it was cleared above.
			if (savedJson.length() > 0) {
				JSONObject json = new JSONObject(savedJson);
				Iterator<String> historyKeys = json.keys();
				List<TapHistory> historyList = new ArrayList<TapHistory>();
				while(historyKeys.hasNext()) {
					JSONObject tapJson = (JSONObject)json.get(historyKeys.next());
					TapHistory tap = new TapHistory(activity, tapJson);
					historyList.add(tap);
				}
				Collections.sort(historyList);
				tapHistoryQueue.addAll(historyList);
			}
		}
	}

	/**
	 * Returns 0 at once; the pass runs on a new thread and its remaining count is never waited
	 * for.
	 */
	protected static int confirmOfferResultAll(final Activity activity, final AppInformation appInfo) throws Exception {
		TapHistoryNotifier.runInstallReport(activity, appInfo);
		return 0;
	}

	protected static void runInstallReport(final Activity activity, final AppInformation appInfo) throws Exception {
		// Creates the instance first so the new thread finds singletonInstance set.
		TapHistoryNotifier.getInstance(activity, appInfo);
		Thread nThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (null != TapHistoryNotifier.singletonInstance) {
					TapHistoryNotifier.singletonInstance.confirmAll();
				}
			}
		});
		nThread.start();
	}

	protected static void resetTapStatusAll(final Activity activity, final AppInformation appInfo) throws Exception {
		TapHistoryNotifier notifier = TapHistoryNotifier.getInstance(activity, appInfo);
		notifier.resetTapStatus();
	}

	/**
	 * Calls resetStatus on every stored tap and saves in the finally block, which also runs after
	 * the early return, so an empty queue is written back as "{}".
	 */
	protected void resetTapStatus() {
		synchronized (tapHistoryQueue) {
			try {
				loadSavedTapHistories();
				if (tapHistoryQueue == null || tapHistoryQueue.size() == 0) return;
				for (Iterator<TapHistory> iterator = tapHistoryQueue.iterator(); iterator.hasNext();) {
					TapHistory tap = iterator.next();
					tap.resetStatus();
				}
			} catch (Exception e) {
				MLog.e(TAG_THIS, "TapHistoryNotifier.resetAllTapStatus()", e.getClass().getName() + " " + e.getMessage());
			} finally {
				try {
					saveTapHistories();
				} catch (JSONException e) {
					MLog.e(TAG_THIS, "TapHistoryNotifier.resetAllTapStatus()", e.getClass().getName() + " " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * -1 means no pass is running; during a pass it holds the queue size at its start, so another
	 * caller gets that count at once instead of waiting on the queue lock. Guarded by this.
	 */
	private Integer temporaryRemainingCount = -1;

	protected int confirmAll() {
		synchronized(this) {
			if(temporaryRemainingCount >= 0) {
				return temporaryRemainingCount;
			}
		}
		synchronized (tapHistoryQueue) {
			Queue<TapHistory> remainQueue = new ConcurrentLinkedQueue<TapHistory>();
			try {
				loadSavedTapHistories();
				if (tapHistoryQueue == null || tapHistoryQueue.size() == 0) return 0;
				// A pass within MINIMUM_EXECUTION_MILISEC of the last one does no work and just
				// reports the queue size.
				if (System.currentTimeMillis() - lastExecTime < Const.MINIMUM_EXECUTION_MILISEC) return tapHistoryQueue.size();
				synchronized (this) {
					temporaryRemainingCount = (tapHistoryQueue.size());
				}
				// Set before the network check, so a pass that finds no network still counts
				// toward the throttle.
				lastExecTime = System.currentTimeMillis();
				MLog.d(TAG_THIS, "TapHistoryNotifier.confirmAll()", "the history queue is loaded.");

				ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				// With no usable network the queue is left as loaded; the finally block still
				// saves it and clears the busy count.
				if (netInfo == null) {MLog.d(TAG_THIS, "_Noti null"); return tapHistoryQueue.size(); }
				if (!netInfo.isConnected()) {MLog.d(TAG_THIS, "_Noti !netInfo.isConnected()"); return tapHistoryQueue.size(); }

				MLog.d(TAG_THIS, "TapHistoryNotifier.confirmAll()", "the confirming network is passed.");

				// Each tap is polled once, and survivors go to remainQueue rather than back into
				// the queue, so the loop ends after one pass over the loaded entries.
				while(!tapHistoryQueue.isEmpty()) {
					TapHistory tap = tapHistoryQueue.poll();

					// A timed-out tap goes to the error list when finalizeOnError succeeds;
					// otherwise it stays queued for a later pass.
					if(tap.isTimeout()) {
						if(tap.finalizeOnError(appInfo)) {
							addLocalError(tap);
						} else {
							remainQueue.add(tap); // add the not confirmed history.
						}
						continue;
					}
					try {
						if(tap.isSendOfferStatus()) {
							sendOfferStatus(tap);
						}
					} catch (ConnectionPoolTimeoutException e) {
						MLog.e(TAG_THIS, "TapHistoryNotifier.confirmAll()", e.getClass().getName() + " " + e.getMessage());
					} catch (ConnectTimeoutException e) {
						MLog.e(TAG_THIS, "TapHistoryNotifier.confirmAll()", e.getClass().getName() + " " + e.getMessage());
					} catch (Exception e) {
						MLog.e(TAG_THIS, "TapHistoryNotifier.confirmAll()", e.getClass().getName() + " " + e.getMessage());
					} finally {
						// STATUS_ALL_PASSED drops the tap from the queue because it is not
						// re-added; the two error statuses move it to the error list when
						// finalizeOnError succeeds; any other status keeps it for a later pass.
						switch (tap.getStatus()) {
							case TapHistory.STATUS_ALL_PASSED:
								break;
							case TapHistory.STATUS_ERROR_INSTALLED_BY_ANOTHER_APP:
								if(tap.finalizeOnError(appInfo)) {
									addLocalError(tap);
								} else {
									remainQueue.add(tap); // add the not confirmed history.
								}
								break;
							case TapHistory.STATUS_ERROR_INSTALLED_DUPLICATED:
								if(tap.finalizeOnError(appInfo)) {
									addLocalError(tap);
								} else {
									remainQueue.add(tap); // add the not confirmed history.
								}
								break;
							default:
								remainQueue.add(tap); // add the not confirmed history.
						}
					}
				}
				// Survivors return in processing order, and the save in finally renumbers them
				// from that order.
				tapHistoryQueue.addAll(remainQueue);
				return tapHistoryQueue.size();
			} catch (Exception e) {
				MLog.e(TAG_THIS, "TapHistoryNotifier.confirmAll()", e.getClass().getName() + " " + e.getMessage());
				// the entries this pass already went through go back ahead of those it had not reached
				remainQueue.addAll(tapHistoryQueue);
				tapHistoryQueue.clear();
				tapHistoryQueue.addAll(remainQueue);
			} finally {
				try {
					saveTapHistories();
				} catch (JSONException e) {
					MLog.e(TAG_THIS, "TapHistoryNotifier.confirmAll()", e.getClass().getName() + " " + e.getMessage());
					e.printStackTrace();
				}
				// Cleared even after a failure, so later callers run a pass instead of getting a
				// stale count.
				synchronized(this) {
					temporaryRemainingCount = (-1);
				}
			}
			return tapHistoryQueue.size();
		}
	}

	/**
	 * Each status check re-reads the status, so a tap moved on by doNotify can go on to doConfirm
	 * and then doRetrieve in the same call; checkStatus runs whichever steps ran.
	 */
	private void sendOfferStatus(TapHistory tap) throws Exception {
		if (tap != null) {
			if (TapHistory.STATUS_BEFORE_INSTALLING == tap.getStatus() || TapHistory.STATUS_BEFORE_INSTALLING_RETRY == tap.getStatus()) {
				MLog.d(TAG_THIS, "TapHistoryNotifier.sendTapStatus()", "do notification of installing. " + tap.getAppId() + "=" + tap.getPackageName());
				tap.doNotify(appInfo);
			}
			if (TapHistory.STATUS_BEFORE_CONFIRMATION_ON_DEVICE == tap.getStatus() || TapHistory.STATUS_BEFORE_APROVAL_BY_ADVERTISER == tap.getStatus()) {
				MLog.d(TAG_THIS, "TapHistoryNotifier.sendTapStatus()", "do confirm installing result. " + tap.getAppId() + "=" + tap.getPackageName());
				tap.doConfirm(appInfo);
			}
			if (TapHistory.STATUS_BEFORE_RETRIEVE == tap.getStatus()) {
				MLog.d(TAG_THIS, "TapHistoryNotifier.sendTapStatus()", "do retrieve installing result. " + tap.getAppId() + "=" + tap.getPackageName());
				tap.doRetrieve(appInfo);
			}
			tap.checkStatus();
		}
	}

	/**
	 * The returned text is used by the loop only as the next log message. A pass runs only while
	 * active and once sleepMiliSec has passed since the last pass that got past confirmAll's
	 * throttle.
	 */
	public String checkProcessAndConfirmAll() {
		// Not the handler's lock: the pass may wait for the UI thread, which takes that lock in start.
		// Nor the notifier's, which a pass on another thread takes while it holds the queue.
		synchronized (TapHistoryNotifier.class) {
			if(!active) {
				return "stop background process. ";
			} else if(System.currentTimeMillis() - lastExecTime < sleepMiliSec) {
				return "Skip and post delayed!";
			} else {
				MLog.d(TAG_THIS, "TapHistoryNotifier.checkProcessAndConfirmAll()", "do confirm queue.");
				int unconfirmedCount = confirmAll();
				MLog.d(TAG_THIS, "TapHistoryNotifier.checkProcessAndConfirmAll()", new StringBuffer("Queue count is ").append(unconfirmedCount).toString());
				return "Unconfirmed count post delayed!";
			}
		}
	}

	/**
	 * Each call starts a new thread and makes it loopThread, which retires any earlier loop. The
	 * loop sleeps, runs checkProcessAndConfirmAll, and then picks a jittered sleep for the next
	 * turn.
	 */
	private void postProcess(final String log, final long initSleepTime) {
		synchronized (handler) {
			final Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					long sleepTime = initSleepTime;
					String result = log;
					try {
						// Checked only before each sleep, so stopping or replacing the loop takes
						// effect after at most one sleep and one pass.
						while(active && loopThread == Thread.currentThread()) {
							StringBuffer buf = new StringBuffer(result).append(" : sleep time = ").append(String.valueOf(sleepTime)).append("ms");
							MLog.d(TAG_THIS, "TapHistoryNotifier.checkProcessAndConfirmAll()", buf.toString());
							Thread.sleep(sleepTime);
							MLog.d(TAG_THIS, "TapHistoryNotifier.checkProcessAndConfirmAll() : Thread for TapHistoryNotifier.postProcess finished to sleep " + sleepTime + " ms");
							result = TapHistoryNotifier.singletonInstance.checkProcessAndConfirmAll();
							sleepTime = getSleepTime();
						}
						MLog.d(TAG_THIS, "TapHistoryNotifier.checkProcessAndConfirmAll()", "stop background process. ");
					} catch (InterruptedException e) {
						MLog.e(TAG_THIS, "TapHistoryNotifier.checkProcessAndConfirmAll()", e.getClass() + " " + e.getMessage());
					}
				}
			});
			loopThread = thread;
			thread.start();
		}
	}

	/**
	 * nextLong may be negative and % keeps its sign, so the offset lies strictly within plus or
	 * minus sleepMiliSec / 10. With 60000 ms the divisor is 6000, so the next sleep is between
	 * 54001 and 65999 ms.
	 */
	private long getSleepTime() {
		Random rand = new Random();
		return sleepMiliSec + (rand.nextLong() % (sleepMiliSec / 10));
	}

	/**
	 * Returns an empty string until an instance exists.
	 */
	protected static String loadErrorsUsingJSON() {
		if (null != TapHistoryNotifier.singletonInstance) {
			return TapHistoryNotifier.singletonInstance.loadLocalErrorUsingJSON();
		}
		return "";
	}

	/**
	 * Read through Const.getPreferences() rather than the activity preference file that holds the
	 * queue.
	 */
	protected String loadLocalErrorUsingJSON()  {
		SharedPreferences pref = Const.getPreferences();
		return pref.getString("cyvenor_tap_errors", "");
	}

	/**
	 * Returns an empty list when nothing is stored, and otherwise the parsed errors sorted with
	 * TapHistory's ordering. It holds the queue lock so it cannot interleave with addLocalError.
	 */
	protected List<TapHistory> loadLocalErrorList() throws JSONException {
		synchronized(tapHistoryQueue) {
			List<TapHistory> errorList = new ArrayList<TapHistory>();
			String savedJson = loadLocalErrorUsingJSON();
			if (savedJson.length() > 0) {
				JSONObject json = new JSONObject(savedJson);
				Iterator<String> historyKeys = json.keys();
				while(historyKeys.hasNext()) {
					JSONObject tapJson = (JSONObject)json.get(historyKeys.next());
					TapHistory tap = new TapHistory(activity, tapJson);
					errorList.add(tap);
				}
				Collections.sort(errorList);
			}
			return errorList;
		}
	}

	private boolean addLocalError(TapHistory tap) throws JSONException {
		synchronized (tapHistoryQueue) {
			List<TapHistory> errorList = loadLocalErrorList();
			// keep at most 20 stored errors, dropping the oldest first
			while(errorList.size() >= 20) errorList.remove(0);
			errorList.add(tap);

			// Keys are app ids, so a new error for an app already listed overwrites that entry and
			// the stored list shrinks by one.
			JSONObject json = new JSONObject();
			for(Iterator<TapHistory> iterator = errorList.iterator(); iterator.hasNext();) {
				TapHistory targetTap = iterator.next();
				json.put(targetTap.getAppId(), targetTap.getJSON());
			}
			String jsonString = json.toString();
			MLog.d(TAG_THIS, "TapHistoryNotifier.saveLocalError()", jsonString);
			SharedPreferences pref = Const.getPreferences();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("cyvenor_tap_errors", jsonString);
			return editor.commit();
		}
	}
}
