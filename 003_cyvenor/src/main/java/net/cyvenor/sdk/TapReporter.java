/*
 * Keeps a queue of tapped offers in shared preferences and works through it in a background loop
 * that reports each offer's progress over the network. addCampaign records an offer and starts the
 * loop if it is not running; start and stop change the shared running flag under lock. The loop
 * sleeps for a randomized interval, then checkProcess calls confirmAll. confirmAll reloads the
 * queue from storage, sends each offer's next step, keeps unfinished offers, drops fully passed
 * ones and moves finalized failures to a capped error list. The queue is reloaded from preferences
 * and written back around each change, so the stored text, not memory, carries state between
 * calls.
 */
package net.cyvenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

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

public class TapReporter
{
    protected static final String TAG = "_Notify";
    
    /**
     * Offers in processing order; every method that reads or changes it holds its monitor, and
     * loadSavedOfferHistories empties and refills it from preferences.
     */
    private final Queue<Offer> histories = new ConcurrentLinkedQueue<Offer>();
    
    /**
     * Time when the last confirm pass passed its timing checks; checkProcess compares it with the
     * loop interval and confirmAll with minimum_execution_millisec. Zero lets the first pass run
     * at once.
     */
    private long         lastConfirmTime    = 0;
    
    private static TapReporter instance  = null;
    /**
     * Guards instance creation, the running flag and each whole loop round in checkProcess.
     */
    private static Object      lock      = new Object();
    /**
     * Set by start or the first addCampaign and cleared by stop; the loop thread reads it again
     * after each sleep.
     */
    private static boolean     running   = false;
    /**
     * The thread of the current loop; each new loop replaces it, and an older loop exits once it
     * no longer matches.
     */
    private static volatile Thread loopThread = null;
    /**
     * Minus one while no confirm pass runs; otherwise the queue size when the pass began, which is
     * returned to callers that arrive during the pass.
     */
    private Integer            pendingCount = -1;
    
    /**
     * A parse failure while loading is only logged, and the queue stays empty because loading
     * clears it first.
     */
    private TapReporter()
    {
        try
        {
            loadSavedOfferHistories();
        }
        catch (JSONException e)
        {
            Logger.logError("Error while loading offer histories " + Log.getStackTraceString(e));
        }
    }
    
    /**
     * Created lazily under lock, so concurrent first callers share one instance.
     */
    private static final TapReporter getInstance()
    {
        synchronized (lock) {
            if (instance == null)
            {
                instance = new TapReporter();
            }
            return instance;
        }
    }

    /**
     * If saving the offer throws, the error is logged and the loop is not started by this call,
     * because running is set only after addHistory succeeds.
     */
    protected static final void addCampaign(OfferInfo offerInfo, String endUserId, String scenario)
    {
        synchronized (lock) {
            TapReporter reporter = TapReporter.getInstance();
            Offer offer = new Offer(offerInfo,endUserId,scenario);
            
            try {
                reporter.addHistory(offer);
                if (running){
                    return;
                }else {
                    running = true;
                    reporter.runPostProcess("Reporter start!");
                }
            } catch (JSONException e) {
                Logger.logError("Reporter", "Failed to add campaign " + Log.getStackTraceString(e));
            }   
        }
    }

    protected static final void start()
    {
        synchronized (lock) {
            TapReporter reporter = TapReporter.getInstance();
            if (running){
                return;
            }else {
                running = true;
                reporter.runPostProcess("Reporter start!");
            }        
        }
    }
    
    /**
     * Only clears the flag; the loop thread notices after its current sleep, and a confirm pass
     * already under way runs to its end.
     */
    protected static final void stop()
    {
        synchronized (lock) {
            running = false;
        }
    }
    
    private void addHistory(Offer appHistory) throws JSONException
    {
        synchronized (histories) {
            Logger.logDebug(TAG, "Reporter.addHistory()", "");
            // Reloads from storage first, so the duplicate check and the save work on the stored
            // queue and not on stale memory.
            loadSavedOfferHistories();
            
            // exist check
            {
                Iterator<Offer> iterator = histories.iterator();
                while (iterator.hasNext())
                {
                    
                    Offer history = iterator.next();
                    if (appHistory.getAppId().equals(history.getAppId())
                        && appHistory.getCampaignId().equals(history.getCampaignId())
                        && appHistory.getPackageName().equals(history.getPackageName()))
                    {
                        Logger.logDebug(TAG, "Reporter.addHistory()", appHistory.getAppId() + ":" + appHistory.getPackageName()
                            + " already in queue");
                        // A matching entry already past both before-installing states keeps its
                        // place and the new offer is dropped. A match still before installing is
                        // removed, so the new offer goes to the end carrying fresh data.
                        if (history.getStatus()!=Offer.STATUS_BEFORE_INSTALLING && history.getStatus()!=Offer.STATUS_BEFORE_INSTALLING_RETRY){
                            return;    
                        }else {
                            Logger.logDebug(TAG, "Reporter.addHistory()", appHistory.getAppId() + ":" + appHistory.getPackageName()
                                + " is replaced as status if before logging");
                            iterator.remove();
                        }
                    }
                }
            }
            
            Logger.logDebug(TAG, "Reporter.addHistory()", "do notification of tap. " +appHistory.getAppId()+"="+appHistory.getPackageName());
            
            histories.add(appHistory);
            
            Logger.logDebug(TAG, "Reporter.addHistory()", histories.toString());
            // Saved at once, so the next reload by any method sees the new offer.
            saveHistories();
        }
    }
    
    private boolean saveHistories() throws JSONException
    {
        synchronized (histories) {
            String json = toJson();
            Logger.logDebug(TAG, "Reporter.saveOfferHistories()", json);
            
            // commit writes synchronously and its result is the return value; a false result is
            // not acted on by the callers shown.
            SharedPreferences.Editor editor = Const.getPreferences().edit();
            editor.putString("cyvenor_tap_history", json);
            return editor.commit();
        }
    }
    
    /**
     * Stamps each offer with its queue position (0, 1, 2, …) before writing, so the saved order
     * numbers match the queue order. Offers that share app id, campaign id and package name share
     * one key, and the later one wins.
     */
    private String toJson() throws JSONException
    {
        synchronized (histories) {
            JSONObject json = new JSONObject();
            
            int index = 0;
            Iterator<Offer> iterator = histories.iterator();
            while (iterator.hasNext())
            {
                Offer history = iterator.next();
                history.setOrderNumber(index);
                json.put(history.getAppId() + ":" + history.getCampaignId() + ":" + history.getPackageName(), history.toJson());
                ++index;
            }
            return json.toString();
        }
    }
    
    /**
     * Gives an empty string until some call has created the instance, even when history text is
     * already stored.
     */
    protected static String getHistoryJson() throws JSONException
    {
        TapReporter reporter = instance;
        if (null != reporter)
        {
            return reporter.readHistoryJson();
        }

        return "";
    }
    
    private String readHistoryJson() throws JSONException
    {
        return Const.getPreferences().getString("cyvenor_tap_history", "");
    }
    
    /**
     * The stored text is the source of truth: the in-memory queue is emptied and rebuilt, so
     * anything not yet saved is lost. An empty string means nothing is stored.
     */
    private void loadSavedOfferHistories() throws JSONException
    {
        synchronized (histories) {
            histories.clear();

            String json = readHistoryJson();
            Logger.logDebug(TAG, "Reporter.loadSavedOfferHistories()", json);
            
            if (json.length() > 0)
            {
                JSONObject jOfferHistory = new JSONObject(json);
                
                Iterator<?> iterator = jOfferHistory.keys();
                List<Offer> list = new ArrayList<Offer>();
                while (iterator.hasNext())
                {
                    // Each value must be a JSON object; the key is not used, since the offer is
                    // rebuilt from the object alone.
                    JSONObject jObject = (JSONObject) jOfferHistory.get((String) iterator.next());
                    list.add(new Offer(jObject));
                }
                
                // JSONObject key order does not follow the saved order, so the list is sorted with
                // Offer's own ordering before it becomes the queue.
                Collections.sort(list);
                histories.addAll(list);
            }
        }
    }

    /**
     * Runs confirmAll on a new thread unless a pass is already marked as running; confirmAll
     * checks again itself, so a second thread that slips through only returns the pending count.
     */
    protected static void startConfirmAll()
    {
        TapReporter reporter = TapReporter.getInstance();
        if ((null != reporter) && (! reporter.isConfirming()))
        {
            new Thread(new Runnable(){
                @Override
                public void run()
                {
                    instance.confirmAll();
                }
            }).start();
        }
    }

    protected static void resetAll()
    {
        TapReporter.getInstance().resetAllOfferStatus();
    }
    
    /**
     * Reloads, resets the status of each offer, and saves in finally, so the queue is written
     * whether or not the reload or the reset failed.
     */
    protected void resetAllOfferStatus() 
    {
        synchronized (histories) {
            try
            {
                loadSavedOfferHistories();
                
                if ((null != histories) && (0 < histories.size()))
                {
                    Iterator<Offer> iterator = histories.iterator();
                    while (iterator.hasNext())
                    {
                        Offer history = iterator.next();
                        history.resetStatus();
                    }
                }
            }
            catch (Exception e)
            {
                Logger.logError(TAG, "Reporter.resetAllOfferStatus()", e.getClass().getName() + " " + e.getMessage());
            }
            finally
            {
                try
                {
                    saveHistories();
                }
                catch (JSONException e)
                {
                    Logger.logError(TAG, "Reporter.resetAllOfferStatus()", e.getClass().getName() + " " + e.getMessage());
                    e.printStackTrace();
                }
            }   
        }
    }

    protected boolean isConfirming()
    {
        synchronized (this) {
            // Any value from zero up counts, so a pass that started on an empty count still reads
            // as confirming until finally sets minus one.
            return (0 <= (pendingCount.intValue())) ? true : false;
        }
    }

    /**
     * Returns the number of offers left queued. Early returns for an empty queue, too short a gap
     * or no network still pass through finally, which saves the queue and sets pendingCount back
     * to minus one.
     */
    protected int confirmAll()
    {
        synchronized (this) {
            if (isConfirming())
            {
                return pendingCount;
            }
        }
        
        synchronized (histories) {
            Queue<Offer> queue = new ConcurrentLinkedQueue<Offer>();
            try
            {
                loadSavedOfferHistories();
                
                if ((null == histories) || (0 == histories.size()))
                {
                    return 0;
                }
                
                // adjust with minimum execution time
                long currentTime = System.currentTimeMillis();
                long timePassed = currentTime - lastConfirmTime;
                long minExec = SettingsLoader.getLongSetting("minimum_execution_millisec");
                // Example: with minimum_execution_millisec at 30000 and the last pass 10000 ms
                // ago, 10000 < 30000, so nothing is sent and the current size is returned.
                if (timePassed < minExec )
                {
                    return histories.size();
                }
        
                synchronized (this) {
                    // Set only after the empty-queue and timing checks, so a pass skipped there
                    // never reports as confirming.
                    pendingCount = histories.size();
                }
                // Stamped before the network checks, so a pass stopped for lack of network still
                // restarts both the interval and the minimum gap.
                lastConfirmTime = System.currentTimeMillis();
                
               Logger.logDebug(TAG, "Reporter.confirmAll()", "the history queue is loaded.");
        
                // Needs Factory.currentActivity to be set; a null activity throws, which the outer
                // catch logs.
                ConnectivityManager cm = (ConnectivityManager) Factory.currentActivity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (null == netInfo)
                {
                   Logger.logDebug(TAG, "_Noti null");
                    return histories.size();
                }
        
                if (! netInfo.isConnected()) 
                {
                   Logger.logDebug(TAG, "_Noti !netInfo.isConnected()");
                    return histories.size();
                }
        
                Logger.logDebug(TAG, "Report.confirmAll()", "the confirming network is passed.");
        
                // Drains the queue one offer at a time into the local queue; the offers kept are
                // appended back afterwards, in the same relative order.
                while (! histories.isEmpty())
                {
                    Offer offer = histories.poll();
                    
                    // Offers past their time limit are not sent again: they go to the error list
                    // if they finalize on error, and otherwise stay queued.
                    if (offer.isTimeLimitExceeded())
                    {
                        if (offer.doFinalizeOnError())
                        {
                            saveLocalError(offer);
                        }
                        else
                        {
                            queue.add(offer);
                        }
                    }
                    else
                    {
                        try
                        {
                            // A send failure is only logged; the finally block still sorts the
                            // offer by whatever status it reached.
                            if (offer.isSendOfferStatus())
                            {
                                sendOfferStatus(offer);
                            }
                        }
                        catch (ConnectionPoolTimeoutException e)
                        {
                            Logger.logError(TAG, "Reporter.confirmAll()", e.getClass().getName() + " " + e.getMessage());
                        }
                        catch (ConnectTimeoutException e)
                        {
                            Logger.logError(TAG, "Reporter.confirmAll()", e.getClass().getName() + " " + e.getMessage());
                        }
                        catch (Exception e)
                        {
                            Logger.logError(TAG, "Reporter.confirmAll()", e.getClass().getName() + " " + e.getMessage());
                        }
                        finally
                        {
                            // Fully passed offers are neither requeued nor saved, so they leave
                            // the queue. The two install errors are finalized or kept like
                            // timed-out offers, and every other status stays queued for the next
                            // pass.
                            switch (offer.getStatus())
                            {
                            case Offer.STATUS_ALL_PASSED:
                                break;
                            case Offer.STATUS_ERROR_INSTALLED_BY_ANOTHER_APP:
                                if (offer.doFinalizeOnError())
                                {
                                    saveLocalError(offer);
                                }
                                else
                                {
                                    queue.add(offer);
                                }
                                break;
                            case Offer.STATUS_ERROR_INSTALLED_DUPLICATED:
                                if (offer.doFinalizeOnError())
                                {
                                    saveLocalError(offer);
                                }
                                else
                                {
                                    queue.add(offer);
                                }
                                break;
                            default:
                                queue.add(offer);
                                break;
                            }
                        }
                    }
                }
        
                histories.addAll(queue);
                
                return histories.size();
            }
            catch (Exception e)
            {
                Logger.logError(TAG, "Reporter.confirmAll()", e.getClass().getName() + " " + e.getMessage());
                // Offers already moved to the new queue are kept when a failure stops the drain.
                histories.addAll(queue);
            }
            finally
            {
                try
                {
                    saveHistories();
                }
                catch (JSONException e)
                {
                    Logger.logError(TAG, "Reporter.confirmAll()", e.getClass().getName() + " " + e.getMessage());
                    e.printStackTrace();
                }
                synchronized (this) {
                    pendingCount = -1;
                }        
            }
            return histories.size();        
        }
    }

    private void sendOfferStatus(Offer history) throws Exception
    {
        if (history != null)
        {
            // Each check reads the status again, so a step that moves the offer into a later state
            // lets the following step run in the same call. checkStatus runs after the steps
            // complete without throwing.
            if (Offer.STATUS_BEFORE_INSTALLING == history.getStatus() || Offer.STATUS_BEFORE_INSTALLING_RETRY == history.getStatus())
            {
               Logger.logDebug(TAG, "Reporter.sendOfferStatus()", "do notification of installing. " +history.getAppId()+"="+history.getPackageName());
                history.doNotify();
            }
            if (Offer.STATUS_BEFORE_CONFIRMATION_ON_DEVICE == history.getStatus() || Offer.STATUS_BEFORE_APROVAL_BY_ADVERTISER == history.getStatus())
            {
               Logger.logDebug(TAG, "Reporter.sendOfferStatus()", "do confirm installing result. " +history.getAppId()+"="+history.getPackageName());
                history.doConfirm();
            }
            if (Offer.STATUS_BEFORE_RETRIEVE == history.getStatus())
            {
               Logger.logDebug(TAG, "Reporter.sendOfferStatus()", "do retrieve installing result. " +history.getAppId()+"="+history.getPackageName());
                history.doRetrieve();
            }
            history.checkStatus();
        }
    }

    
    /**
     * Holds lock for the whole confirm pass, so addCampaign, start and stop wait until it ends.
     * The returned text becomes the log message for the next loop round.
     */
    public String checkProcess(long intervalTime){
        synchronized (lock) {
            if (!running){
                return "stop background process. ";
            }
            else {
                // Example: with intervalTime at 60000 and the last pass 45000 ms ago, the round is
                // skipped. confirmAll still applies its own minimum gap when it does run.
                if ((System.currentTimeMillis() - lastConfirmTime) < intervalTime) {
                    return "Skip and post delayed!";
                } else {
                    Logger.logDebug(TAG, "Reporter.checkProcessAndConfirmAll()", "do confirm queue.");
                    int queuecount = confirmAll();
                    Logger.logDebug(TAG, "Reporter.checkProcessAndConfirmAll()", new StringBuffer("Queue count is ").append(queuecount).toString());
                }
                return "Unconfirmed count post delayed!";
            }
        }
    }
    
    /**
     * Each call starts a new loop thread and makes it the current one. msg is logged before the
     * first sleep, and after that each round logs the text that checkProcess returned.
     */
    private void runPostProcess(final String msg) {
        synchronized (lock) {
            loopThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The first sleep comes from settings; later sleeps drift from it through
                        // nextSleepTime.
                        long sleeptime = SettingsLoader.getLongSetting("bg_confirming_sleep_millisec");
                        String unconfirmCount = msg;
                        // running is read again after each sleep, so stop ends the loop within
                        // about one sleep period; a loop that a later start replaced ends too.
                        while (running && loopThread == Thread.currentThread()) {
                          Logger.logDebug(TAG, "Reporter.checkProcessAndConfirmAll()",new StringBuffer(unconfirmCount).append(" : sleep time = ").append(sleeptime).append("ms").toString());
                            Thread.sleep(sleeptime);
                           Logger.logDebug(TAG, "Reporter.checkProcessAndConfirmAll() : Thread for Reporter.postProcess finished to sleep " + sleeptime + " ms");
                            // The next log text and the decision whether to stop both come from
                            // this call, which holds lock for the whole round.
                            unconfirmCount = instance.checkProcess(sleeptime);
                            sleeptime = nextSleepTime(sleeptime);
                        }
                        Logger.logDebug(TAG, "Reporter.checkProcessAndConfirmAll()", "stop background process. ");
                    } catch (InterruptedException e) {
                        Logger.logError(TAG, "Reporter.checkProcessAndConfirmAll()", e.getClass() + " " + e.getMessage());
                    }
                }
            });
            loopThread.start();
        }
    }
    
    /**
     * Adds a random offset strictly inside plus or minus a tenth of the current sleep. For 60000,
     * nextLong() % 6000 lies between -5999 and 5999, giving 54001 to 65999 ms. An input of zero or
     * less gives 60000 ms.
     */
    private long nextSleepTime(long axsleep) {
        Random rand = new Random();
        if (axsleep > 0) {
            return (axsleep + (rand.nextLong() % (axsleep / 10)));
        } else {
            return 60 * 1000;
        }
    }
    
    //////////////////////
    // error processing //
    //////////////////////
    
    protected static String getErrorHistoryJson()
    {
        // Like getHistoryJson, this gives an empty string until the instance exists.
        TapReporter reporter = instance;
        if (null != reporter)
        {
            return reporter.readErrorJson();
        }

        return "";
    }
    
    protected String readErrorJson()
    {
        return Const.getPreferences().getString("cyvenor_tap_errors", "");
    }
    
    protected List<Offer> loadErrors() throws JSONException
    {
        synchronized (histories) {
            // Returns a new sorted list, empty when nothing is stored; the queue itself is not
            // touched, and the monitor only orders this read against other saves.
            List<Offer> list = new ArrayList<Offer>();
            
            String json = readErrorJson();
            if (json.length() > 0)
            {
                JSONObject jOfferHistory = new JSONObject(json);
                
                Iterator<?> iterator = jOfferHistory.keys();
                while (iterator.hasNext())
                {
                    JSONObject jObject = (JSONObject) jOfferHistory.get((String) iterator.next());
                    list.add(new Offer(jObject));
                }
                
                Collections.sort(list);
            }
            
            return list;
        }
    }

    private boolean saveLocalError(Offer appHistory) throws JSONException
    {
        synchronized (histories) {
            List<Offer> list = loadErrors();
            
            // Removes the first entries in sorted order until 19 remain, so with the new entry the
            // list holds at most 20.
            while (20 <= list.size())
            {
                list.remove(0);
            }
            
            list.add(appHistory);
    
            JSONObject json = new JSONObject();
            Iterator<Offer> iterator = list.iterator();
            while (iterator.hasNext())
            {
                Offer history = iterator.next();
                // Keys are app id, campaign id and package name, so a new error for an offer already
                // in the list takes the place of the older entry in the saved text.
                json.put(history.getAppId() + ":" + history.getCampaignId() + ":" + history.getPackageName(), history.toJson());
            }
            String jsonString = json.toString();
           Logger.logDebug(TAG, "Reporter.saveLocalError()", jsonString);
            
            SharedPreferences.Editor editor = Const.getPreferences().edit();
            editor.putString("cyvenor_tap_errors", jsonString);
            // Also puts a new tab-separated line (campaign id, app id, status, error code) in
            // front of the text under RESULT_ERRORS_KEY, so the newest error comes first.
            editor.putString(Const.RESULT_ERRORS_KEY, appHistory.getCampaignId() + "\t" + appHistory.getAppId() + "\t" + appHistory.getStatus() + "\t" + appHistory.getErrorCode() + "\n" + Const.getPreferences().getString(Const.RESULT_ERRORS_KEY, ""));
            
            // Both keys are written by one commit, so the error list and the result text are
            // updated together.
            return editor.commit();
        }
    }
}
