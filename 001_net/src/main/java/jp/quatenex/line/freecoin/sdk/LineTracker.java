/*
 * Records named actions and posts each one to a conversion endpoint, tagged with the install
 * referrer. ReferrerReceiver stores the referrer through setReferrer. startTracker then loads it
 * and requeues unconfirmed actions, and sendEvent persists a new action as RETRY, enqueues it and
 * starts a ConversionTask thread if online. The worker waits on referrerLatch, drains mTasks and
 * saves the server's status for each action in the PREF_KEY file. startTracker must run before any
 * event is sent.
 */
package jp.quatenex.line.freecoin.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class LineTracker {

    /**
     * Lazily created by getInstance. stopTracker clears it, so the next getInstance builds a fresh
     * tracker.
     */
    private static LineTracker sInstance = null;
    /**
     * Longest wait, in milliseconds, for a referrer before the worker goes on anyway: 10 000 by
     * default, changed by setDebugWatingTime.
     */
    private static long WAIT_TIME_REFERRER = 10 * 1000;

    /**
     * Persisted per-action status values. Server codes are saved alongside them, and -1 from
     * getStatus means never recorded.
     */
    public static final int RETRY = 0;
    public static final int DONE = 1;

    public static final String ACTION_INSTALL = "install";

    /**
     * Pending action names in send order, touched both by callers and by the worker thread, hence
     * the concurrent queue.
     */
    private Queue<String> mTasks;
    private Context mContext;
    private String mReferrer;
    /**
     * Volatile so the worker loop sees a cancel set from another thread; once true, sendEvent
     * drops events and the loop stops.
     */
    private volatile boolean isCancelled;
    /**
     * Count of one, released as soon as a referrer is known, either loaded at startup or first
     * stored by setReferrer.
     */
    private CountDownLatch referrerLatch;

    /**
     * Serialises reads and writes of the PREF_KEY status file.
     */
    private ReentrantLock mStatusLock;
    /**
     * The single worker thread; a new one is started only when this is null or has terminated.
     */
    private Thread mThread;

    private static boolean isDebug = false;
    /**
     * Guards mReferrer and the REFERRER_PREF_KEY file between the receiver and the worker.
     */
    private ReentrantLock mRefLock;

    private LineTracker() {
        CLog.d("LineTracker constructor");
        mRefLock = new ReentrantLock();
        mStatusLock = new ReentrantLock();
        referrerLatch = new CountDownLatch(1);
        mTasks = new ConcurrentLinkedQueue<String>();
        isCancelled = false;
    }

    /**
     * Synchronized so the receiver and the app calling at the same time get one shared instance.
     */
    synchronized public static LineTracker getInstance() {
        CLog.d("getInstance : sInstance is null?" + (sInstance == null));
        if (sInstance == null) {
            sInstance = new LineTracker();
        }
        return sInstance;
    }

    public static void startTracker(Context context) {
        CLog.d("startTracker");
        if (context == null) {
            CLog.le("startTracker(Context context): Illegal Argument. context can not be null");
        }
        // Keeps the application context, not the caller's, since the singleton outlives any single
        // screen.
        LineTracker.getInstance().mContext = context.getApplicationContext();
        sInstance.sendUndoneTasks(); 
   }

    /**
     * Resumes after a restart. With a stored referrer it releases the latch, then either cancels
     * on NO_REFERRER or requeues RETRY actions and starts a worker.
     */
    private void sendUndoneTasks(){
        // A null result means no referrer has been stored yet, so nothing is queued here and a
        // later worker waits on the latch.
        mReferrer = getReferrer(); 

        if(mReferrer != null) {
            referrerLatch.countDown(); 

            if(mReferrer.equals(Constants.NO_REFERRER)){ 
                isCancelled = true;
            } else {
                getUndoneTasks(mTasks);

                try {
                    CLog.d("mTask size:" + mTasks.size());
                    // Starts a worker only if online, with work queued, and with no worker still
                    // alive.
                    if (isOnline() && mTasks.size() > 0
                            && (mThread == null || mThread.getState() == Thread.State.TERMINATED)) {
                        mThread = new Thread(new ConversionTask());
                        mThread.start();
                    }
                } catch (RuntimeException e) {
                    // Runtime errors are swallowed, and rethrown only in debug mode.
                    if(isDebug){
                        e.printStackTrace();
                        throw e;
                    }
                }
            }
        }

    }

    public static void showLog(boolean mode) {
        CLog.showLog(mode);
    }

    public static void stopTracker() {
        CLog.d("stopTracker");
        // A running worker sees the flag at its next loop check and stops.
        sInstance.isCancelled = true;
        sInstance = null;
    }

    public void sendInstallEvent() {
        CLog.d("sendInstallEvent");
        sendEvent(ACTION_INSTALL);
    }

    public void sendActionEvent(String action) {
        CLog.d("sendActionEvent:" + action);
        sendEvent(action);
    }

    /**
     * Reloads the value from the preference on every call and overwrites mReferrer with it, so it
     * returns null until a referrer has been saved.
     */
    public String getReferrer() {
        CLog.d("getReferrer is called:" + mReferrer);
        mRefLock.lock();
        try{
            SharedPreferences pref = mContext.getSharedPreferences(Constants.REFERRER_PREF_KEY, Context.MODE_PRIVATE);
            CLog.d("getReferrer:" + mReferrer);
            mReferrer = pref.getString(Constants.REFERRER, null);
        } finally {
            mRefLock.unlock();
        }
        return mReferrer;

    }

    /**
     * The first referrer wins. The method returns at once if one is already in memory, writes the
     * preference only if it is empty, and only that write releases the latch. For example, a
     * prefixed referrer followed by a second broadcast leaves the first value in place.
     */
    public void setReferrer(String referrer, Context context) {
        CLog.d("setReferrer is called:" + referrer);
          
        mRefLock.lock();
        try{
            if(mReferrer != null){
                return;
            }
            mReferrer = referrer;
            SharedPreferences pref = context.getSharedPreferences(Constants.REFERRER_PREF_KEY, Context.MODE_PRIVATE);
            String ref = pref.getString(Constants.REFERRER, null);
            CLog.d("setReferrer: ref=" + ref);
            if (ref == null) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(Constants.REFERRER, referrer);
                editor.commit();
                referrerLatch.countDown(); 
            }
        } finally {
            mRefLock.unlock();
        }
        CLog.d("referrer is saved to Pref:" + referrer);
    }


    /**
     * Synchronized so concurrent callers check and start the worker one at a time.
     */
    private synchronized void sendEvent(String action) {
        if(mContext == null){
            throw new IllegalStateException("You must call LineTracker.startTracker(Context context) before sending event.");
        }

        CLog.d("sendEvent: action="+ action);

        if (isCancelled) {
            CLog.d("sendEvent: isCancelled");
            return;
        }

        // Any stored value (RETRY, DONE or a server code) means the action was already handled, so
        // a given action name is queued only on its first call.
        int status = getStatus(action);
        CLog.d("sendEvent: status="+ status);
        if (status >= 0) {
            return;
        }
        // The status is persisted before the action is queued, so if the process dies the action
        // is recovered by getUndoneTasks on the next startTracker.
        addTaskToQueue(action);

        try{

            // When offline the action stays queued and marked RETRY, and a later online sendEvent
            // or startTracker starts a worker for it.
            if (isOnline()) {
                CLog.d("sendEvent: online");
                if (mThread == null || mThread.getState() == Thread.State.TERMINATED) {
                    mThread = new Thread(new ConversionTask());
                    mThread.start();
                }
            }else{
                CLog.d("sendEvent: offline");
            }
        }catch(RuntimeException e){
            if(isDebug){
                e.printStackTrace();
                throw e;
            }
        }

    }

    private void addTaskToQueue(String action) {
        CLog.d("addTaskToQueue: action=" + action );
        saveStatus(action, RETRY);
        mTasks.add(action);
    }

    /**
     * Adds to the given queue every action whose stored value is the Integer RETRY, skipping
     * duplicates. DONE and other codes are not added. The order follows the preference map's
     * iteration, not the original send order.
     */
    private Queue<String> getUndoneTasks(Queue<String> tasks) {
        SharedPreferences pref = mContext.getSharedPreferences(Constants.PREF_KEY, Context.MODE_PRIVATE);
        Map<String, ?> map = pref.getAll();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            if (entry.getValue() instanceof Integer) {
                String task = entry.getKey();
                switch ((Integer) entry.getValue()) {
                    case RETRY:
                        if (!tasks.contains(task)) {
                            tasks.add(task);
                        }
                        CLog.d(task + " retry ");
                        break;
                    case DONE:
                        CLog.d(task + "is aready sent. no need to request");
                        break;
                }
            }
        }
        return tasks;
    }

    public static void setDebug(boolean mode){
        isDebug = mode;
    }

    /**
     * Changes how long later workers wait on the referrer latch.
     */
    public static void setDebugWatingTime(long millseconds){
        WAIT_TIME_REFERRER = millseconds;
    }

    /**
     * commit writes synchronously, so the status is on disk before the worker removes the task
     * from the queue.
     */
    private void saveStatus(String action, int status) {
        CLog.d("saveStatus(action=" + action + ", status=" + status + ")");
        mStatusLock.lock();
        try {
            SharedPreferences pref = mContext.getSharedPreferences(Constants.PREF_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putInt(action, status);
            edit.commit();
        } finally {
            mStatusLock.unlock();
        }
    }

    /**
     * Returns -1 for an action never saved; sendEvent relies on this to tell new actions from
     * known ones.
     */
    public int getStatus(String action) {
        CLog.d("getStatus(action=" + action + ")");
        int status = 0;
        mStatusLock.lock();
        try {
            SharedPreferences pref = mContext.getSharedPreferences(Constants.PREF_KEY, Context.MODE_PRIVATE);
            status = pref.getInt(action, -1);
        } finally {
            mStatusLock.unlock();
        }
        return status;
    }

    /**
     * Posts form fields digest (the stored referrer), action and sdk_version with a custom
     * User-Agent. On HTTP 200 it returns the parsed body. A non-200 reply or any I/O or encoding
     * error gives null, and runtime errors are rethrown only in debug mode.
     */
    private HashMap<String, String> requestConversion(String action) {

        String jsonStr = null;
        HashMap<String, String> resultMap = null;

        try {
            DefaultHttpClient client = getDefaultHttpClient();
            HttpPost httpPost = new HttpPost(Constants.REQUEST_URL);
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            CLog.d("getReferrer():" + getReferrer());
            pairs.add(new BasicNameValuePair("digest", getReferrer()));
            pairs.add(new BasicNameValuePair(Constants.ACTION, action));
            pairs.add(new BasicNameValuePair("sdk_version", Constants.SDK_VERSION));

            String userAgent = String.format("LineFreeCoinSDK/%s (Linux; U; Android %s; %s; %s Build/%s)",
                    Constants.SDK_VERSION, Build.VERSION.RELEASE,
                    Locale.getDefault().getLanguage(), Build.MODEL, Build.ID);
            httpPost.addHeader("User-Agent", userAgent);
            httpPost.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));

            HttpResponse response = client.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            CLog.d("status code:" + statusCode);
            if (statusCode == HttpStatus.SC_OK) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                response.getEntity().writeTo(outputStream);
                // Decodes the body with the platform default charset.
                jsonStr = outputStream.toString();
                outputStream.close();

                if(jsonStr != null){
                    resultMap = parseConversionResult(jsonStr); 
                }
            }
           CLog.d("json:" + jsonStr);

        } catch (UnsupportedEncodingException e) {
            CLog.d("UnsupportedEncodingException");
            if(isDebug) e.printStackTrace();
        } catch (ClientProtocolException e) {
            CLog.d("ClientProtocolException");
            if(isDebug) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            CLog.d("IOExceptoin:" + e.getClass().getSimpleName());
            if(isDebug) {
                e.printStackTrace();
            }

       }catch(RuntimeException e){
           if(isDebug){
               e.printStackTrace();
               throw e;
           }
       }
        return resultMap;
    }

    /**
     * Expects an object shaped like {"response":{"status":..,"action":..,"result":..}} and returns
     * the one-entry map action→status. On malformed JSON it returns the map it already created,
     * which is empty unless the failure came from the "result" lookup after the put.
     */
    private HashMap<String, String> parseConversionResult(String json) {
        HashMap<String, String> results = null;
        try {
            results = new HashMap<String, String>();
            JSONObject jObject = new JSONObject(json);

            JSONObject response = jObject.getJSONObject("response");
            String status = response.getString("status");
            String action = response.getString(Constants.ACTION);
            results.put(action, status);
            CLog.d("status :" + status + ", action:" + action +", result:" + response.getString("result"));

        } catch (JSONException e) {
            CLog.d("JSONExecption");
            if(isDebug) {
                e.printStackTrace();
            }
        }

        return results;
    }

    /**
     * A new client is built for every request: 10-second connect and read timeouts, http on 80,
     * https on 443, and up to three retries of requests that were not fully sent.
     */
    private DefaultHttpClient getDefaultHttpClient() {
 
            HttpParams params = new BasicHttpParams();

            // TCPセッションのタイムアウト時間
            HttpConnectionParams.setConnectionTimeout(
                    params, 10000);

            // ソケットタイムアウト(ミリ秒)を設定する。これは最大のデータパケット到着間の時間.
            // もしソケット上でこの時間が経過したなら、その接続はタイムアウトされたとみなされる。
            HttpConnectionParams.setSoTimeout(
                    params, 10000);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            schemeRegistry
                    .register(new Scheme("https", SSLSocketFactory
                            .getSocketFactory(), 443));

            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
                    params, schemeRegistry);

            DefaultHttpClient client = new DefaultHttpClient(manager, params);

            // setup retry handler: up to 3 retries, requests already sent are not retried
            client.setHttpRequestRetryHandler(
                    new DefaultHttpRequestRetryHandler(3, false));

            return client;
        }

        /**
         * True only when an active network exists and reports itself connected.
         */
        private boolean isOnline() {
            ConnectivityManager cm = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            } else {
                return false;
            }

        }

    /**
     * Drains the shared queue on its own thread. It waits for the referrer first, then sends the
     * actions one at a time until the queue is empty or cancelled.
     */
    private class ConversionTask implements Runnable {
        @Override
        public void run() {

            CLog.d("ConversionTask referrer:" + mReferrer);
            synchronized(this) {
                try {
                    // Returns either on release or after WAIT_TIME_REFERRER ms. After a timeout
                    // mReferrer may still be null, which the loop treats as no referrer.
                    referrerLatch.await(WAIT_TIME_REFERRER, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    CLog.d("interrupted");
                    if(isDebug) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
            CLog.d("referrerLatch size end");

            try {
                while (isCancelled == false && mTasks.size() > 0) {
                    // Only peeked here; the action is polled after its status is saved, so it
                    // stays at the head until that point.
                    String action = mTasks.peek();
                    int status = 0;

                    // With no usable referrer, sending is cancelled for good. NO_REFERRER is
                    // stored if nothing was saved, and the current action is marked DONE. Any
                    // other queued actions stay RETRY in the preferences.
                    if(mReferrer == null || mReferrer.equals(Constants.NO_REFERRER)){ 

                        isCancelled = true;
                        setReferrer(Constants.NO_REFERRER, mContext);
                        saveStatus(action, DONE);
                        return;
                    }

                    CLog.ld("[sending event...] action code=" + action);

                    CLog.d("ConversionTask is called action=" + action);
                    Map<String, String> result = requestConversion(action);
                    // status stays 0, equal to RETRY, when the request failed or the reply lacks
                    // this action. For example, a timeout gives a null result, so 0 is saved and
                    // the action is requeued on the next startTracker, while a reply with status
                    // "1" saves DONE.
                    if(result != null && result.get(action) != null){
                        status = Integer.parseInt(result.get(action));
                    }

                    CLog.ld("[event sent] action code=" + action + ", status code=" + status + ", digest=" + mReferrer);
                    saveStatus(action, status);
                    // Removes the action whatever the outcome; a failed one survives only as RETRY
                    // in the preferences.
                    mTasks.poll();
                }
            } catch (RuntimeException e) {
                if(isDebug){
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }
}
