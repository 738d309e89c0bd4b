/*
 * Keeps a queue of offers in the app's preferences and moves each one through the server reporting
 * steps until it passes, expires or fails for good. Adding an offer sends the tap report first,
 * and only offers whose tap succeeds are queued and saved. A background thread, started once while
 * the running flag is off, wakes at randomised intervals and calls confirmAll, which reloads the
 * saved queue, advances each offer, and saves back the offers that remain. Offers that fail for
 * good go to a separate store capped at twenty. Every change reloads from preferences first and
 * saves afterwards, so the stored JSON stays the master copy.
 */
package net.cyvenor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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

/**
 * All state sits in one lazily created instance guarded by INSTANCE_LOCK; the static entry points
 * reach it through getInstance.
 */
public class OfferReporter {

	protected static final String LOG_TAG = "_Notify";

    //リクエスト日時順に格納されたキュー({appId, Offer})
    private Queue<Offer> offerHistory = new ConcurrentLinkedQueue<Offer>();

    // 直近のマネタイズ処理の時刻
    private long lastConfirmMillis = 0;

	/**
	 * Construction fills the queue from the stored JSON, so a JSONException from bad stored data
	 * stops creation and is passed to the caller of getInstance.
	 */
	private OfferReporter() throws JSONException {
		loadSavedOfferHistories();
	}

	/**
	 * シングルトンクラスpattern
	 */
	//マネタイズ処理
	private static OfferReporter instance = null;
	private static Object INSTANCE_LOCK = new Object();

	//持続信頼性モードで稼働中フラグ
	private static boolean running = false;

	/**
	 * Creation runs under INSTANCE_LOCK, so concurrent first calls build only one instance.
	 */
	private static final OfferReporter getInstance() throws JSONException {
		synchronized (INSTANCE_LOCK) {
			if (instance == null) {
				instance = new OfferReporter(); // 新しくインスタンス作成
			}
			return instance;
		}
	}
	
    /**
     * タップレポーターの再開
     * @throws JSONException 
     */
    protected static final void startProcess() throws JSONException {
		// Checking and setting running under the same lock as addOffer means at most one caller
		// sees it false and starts the polling thread.
		synchronized (INSTANCE_LOCK) {
			OfferReporter reporter = OfferReporter.getInstance();
	    	if (running)
	    		return;
	    	running = true;
	    	reporter.startPostProcess("Reporter start!");
		}
    }
    
	protected static final void stopProcess() {
		synchronized (INSTANCE_LOCK) {
			// The polling thread only checks this flag between sleeps, so it ends after its
			// current sleep and one last check, which then returns early.
			OfferReporter.running = false;
		}
	}

    /**
     * Throws on a bad stored queue or a failed tap report. A rejected offer (duplicate or failed
     * tap) does not start the polling thread.
     */
    protected static final void addOffer(OfferInfo offerInfo, String endUserId, String scenario)
    throws JSONException, ConnectTimeoutException, Exception {
    	
		synchronized (INSTANCE_LOCK) {
			OfferReporter reporter = OfferReporter.getInstance();
			Offer offer = new Offer(offerInfo, endUserId, scenario);
			//リクエスト情報の登録
			if (reporter.addHistory(offer)) {
				//持続信頼性モードの場合
				if(running) {  // 既にマネタイズ処理が動いていたら処理中止
					return;
				}
				running = true;
				reporter.startPostProcess("Reporter start!");
			}
		}
    }

	/**
     * オファー情報を保持する
	 * @param offer
     * @return trueは登録,falseは登録済みまたはタップ報告失敗でスキップ
     * ステータス0のものに関しては置き換える。
     */
    private boolean addHistory(Offer offer) throws JSONException, ConnectTimeoutException, Exception {
    	// The queue is rebuilt from preferences on every add, so entries saved by another instance
    	// or thread are not lost when this list is written back.
    	synchronized (offerHistory) {
    		CyvenorLog.logDebug(LOG_TAG, "Reporter.addHistory()", "");
    		//キュー内容の読み込み
    		this.loadSavedOfferHistories();

            //すでに存在してるアプリはそのまま。
    		Iterator<Offer> iter = offerHistory.iterator();
    		while (iter.hasNext()) {
    			Offer queuedOffer = iter.next();
        		// Offers are matched by appId only. A queued entry still waiting for its tap
        		// report is dropped and replaced by the new offer. Any other state keeps the old
        		// entry and rejects the new one.
        		if( offer.getAppId().equals( queuedOffer.getAppId() )) {
        			CyvenorLog.logDebug(LOG_TAG, "Reporter.addHistory()", offer.getAppId() + ":" + offer.getPackageName() + " already in queue");
                	if( queuedOffer.getStatus() == Offer.STATUS_BEFORE_LOGGING ) {
                		CyvenorLog.logDebug(LOG_TAG, "Reporter.addHistory()", offer.getAppId() + ":" + offer.getPackageName() + " is replaced as status if before logging");
                		iter.remove();
                		continue;
                	}
            		return false;
        		}
    		}

			/*
             * タップ行為の報告。
             */
        	CyvenorLog.logDebug(LOG_TAG, "Reporter.addHistory()", "do notification of tap. " + offer.getAppId() + "=" + offer.getPackageName());
            // Only an offer whose tap report succeeds is ever queued; a failed tap is thrown away,
            // not retried.
            if (!offer.doTap()) {
            	return false; //すぐに破棄
            }
            
    		//offerHistoryに追加
    		offerHistory.add(offer);
    		CyvenorLog.logDebug(LOG_TAG, "Reporter.addHistory()", offerHistory.toString());
            
            // The commit result is ignored here, so true means the offer is queued in memory even
            // if the write failed.
            this.saveOfferHistories(); //キューに登録
        	return true;
		}
    }

	/**
     * キューをserializeして保存する
	 * @throws JSONException 
     */
    private boolean saveOfferHistories() throws JSONException {
    	// Stored under one preferences key as a single JSON object, so each save replaces the
    	// whole stored queue.
    	synchronized (offerHistory) {
    		String seriaryzed = this.serializeOfferHistories();
    		CyvenorLog.logDebug(LOG_TAG, "Reporter.saveOfferHistories()", seriaryzed);
    		SharedPreferences.Editor editor = Const.getPreferences().edit();
    		editor.putString( "cyvenor_tap_history", seriaryzed );
    		return editor.commit();
		}
    }

    /**
     * オファー情報をserializeする
     * @return seriaryzed
     */
    private String serializeOfferHistories() throws JSONException {
    	synchronized (offerHistory) {
    		JSONObject offers2json = new JSONObject();
    		// Numbering follows queue order. For example, a queue A, B, C stores order numbers 0,
    		// 1, 2. Two offers with the same appId would share one JSON key and the later one
    		// would overwrite the earlier.
    		int n = 0;
    		for (Offer offer : offerHistory) {
    			offer.setOrderNumber(n);//古い物程小さいorderNumberとする。
    			offers2json.put(offer.getAppId(), offer.toJson());
    			n++;
    		}
    		return offers2json.toString();
		}
    }

    /**
     * 保存されたキューのJSONを返す
     * @return
     */
    protected static String getSavedHistory() throws JSONException {
    	// Returns "" until something has created the instance; it never creates one itself.
    	if(instance != null) {
    		return instance.readSavedHistory();
    	} else {
    		return "";
    	}
    }
    
    /**
     * @return String seriaryzed
     */
    private String readSavedHistory() throws JSONException {
    	return Const.getPreferences().getString( "cyvenor_tap_history", "" );
    }
    
    /**
     * 保存されたOfferHistoriesをdeserialzeしてキューに読み込む
     */
    private void loadSavedOfferHistories() throws JSONException {
    	// Nothing stored gives an empty queue. Otherwise each JSON member becomes an Offer.
    	synchronized (offerHistory) {
	  		//キューの初期化
    		offerHistory = new ConcurrentLinkedQueue<Offer>();

    		String seriaryzed = this.readSavedHistory();
    		CyvenorLog.logDebug(LOG_TAG, "Reporter.loadSavedOfferHistories()", seriaryzed);
    		JSONObject temp = null;
    		if( seriaryzed.length() > 0 ){

    			JSONObject offers = new JSONObject(seriaryzed);
    			Iterator<?> i = offers.keys();

        		// JSONObject keys come back in no fixed order, so the offers are gathered into a
        		// list and sorted by Offer's natural ordering before they fill the queue.
        		List<Offer> list = new ArrayList<Offer>(); 
    			while (i.hasNext()) {
    				String key = (String) i.next();
    				temp = (JSONObject) offers.get(key);
    				list.add(new Offer(temp));
    			}
    			Collections.sort(list);
    			offerHistory.addAll(list);
    		}
		}
    }

    /**
     * ローディング時に別スレッドで完了を送信する。
     */
    private Integer confirmingCount = -1;
	protected static void confirmAllInBackground() throws Exception {
        // Called first so the instance exists before the checks below. The idle check runs before
        // the thread starts, and confirmAll checks again inside the thread.
        OfferReporter.getInstance();
        if (OfferReporter.instance == null) return;
        if (OfferReporter.instance.isConfirming()) return;

        new Thread(new Runnable() {
			public void run() {
        		OfferReporter.instance.confirmAll();
			}
		}).start();
	}

	/**
	 * キュー内の全オファーのステータスをリセットする。
	 */
	protected static void resetOfferStatuses() throws Exception {
		OfferReporter.getInstance().resetAllOfferStatus();
	}

	/**
	 * Errors while loading or resetting are only logged. The finally block still saves, so any
	 * offers reset before the error are stored.
	 */
	protected void resetAllOfferStatus() {
		synchronized (offerHistory) {
			try {
				//キュー内容の読み込み
				loadSavedOfferHistories();
				if (offerHistory != null && offerHistory.size() != 0) {
					for (Offer offer : offerHistory) {
						offer.resetStatus();
					}
				}
			} catch (Exception e) {
				CyvenorLog.logError(LOG_TAG, "Reporter.resetAllOfferStatus()", e.getClass().getName() + " " + e.getMessage());
			} finally {
				try {
					this.saveOfferHistories();
				} catch (JSONException e) {
					CyvenorLog.logError(LOG_TAG, "Reporter.resetAllOfferStatus()", e.getClass().getName() + " " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
	
	protected boolean isConfirming() {
		synchronized (confirmingCount) {
			return (confirmingCount >= 0);
		}
	}
	
    /**
     * キューに存在するオファー情報のNotify処理を実行する。
     */
    protected int confirmAll() {
		// A pass already under way makes this call return that pass's starting count without
		// touching the queue.
		synchronized (confirmingCount) {
			if (this.isConfirming()) {
				// 処理予約されているので即終了
				return confirmingCount;
			}
		}
    	
    	synchronized (offerHistory) {
    		try {
        		//キュー内容の読み込み
        		loadSavedOfferHistories();
        		// Every return inside this try, including this one and the throttle and network
        		// exits below, still runs the finally block. That block saves the queue and sets
        		// confirmingCount back to -1.
        		if (offerHistory == null || offerHistory.size()==0) return 0;

        		// 連続して処理しない様に
        		if (System.currentTimeMillis() - lastConfirmMillis < ServerSettings.getLongSetting("minimumExecutionMillisec")) {
    				// 前回から指定時間未満は無視
        			return offerHistory.size();
        		}
				synchronized(confirmingCount) {
					confirmingCount = offerHistory.size();
				}
				// The time stamp is set before the network check, so a pass cut short by missing
				// connectivity still counts for the throttle and for the polling thread's delay
				// check.
				lastConfirmMillis = System.currentTimeMillis();
        		
        		CyvenorLog.logDebug(LOG_TAG, "Reporter.confirmAll()", "the history queue is loaded.");
				ConnectivityManager netMgr = (ConnectivityManager)Factory.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = netMgr.getActiveNetworkInfo();
				// ネットワーク接続チェック
				if (netInfo == null) {
		    		CyvenorLog.logDebug(LOG_TAG, "_Noti null");
		    		return offerHistory.size();
				} else if (!netInfo.isConnected()) {
		    		CyvenorLog.logDebug(LOG_TAG, "_Noti !netInfo.isConnected()");
		    		return offerHistory.size();
				}
        		CyvenorLog.logDebug(LOG_TAG, "Report.confirmAll()", "the confirming network is passed.");

        		// Offers that must stay are collected in a new queue. The live queue is drained by
        		// poll, so an offer dropped from both is removed for good.
        		Queue<Offer> _offerHistory = new ConcurrentLinkedQueue<Offer>();
        		while( true ) {
        			if( offerHistory.isEmpty() ) {
						break;
        			}
        			Offer offer = offerHistory.poll();
	        		// An expired offer skips all reporting. finalizeOnError decides whether it
	        		// moves to the error store or is kept for another pass.
	        		if (offer.isTimeLimitExceeded()) {
	        			if(offer.finalizeOnError()) {
		        			saveLocalError(offer);
	        			} else {
	        				_offerHistory.add(offer);
	        			}
	        			continue;
	        		}
	        		// Any failure in one offer is logged and does not stop the loop. The finally
	        		// switch still files that offer by whatever status it reached.
	        		try {
				        /*
				         * Tapとインストールの報告未完了のオファーはタップへ。
				         */
			            if( offer.isSendOfferStatus() ) {
							this.sendOfferStatus(offer);
			            }
	        		} catch (ConnectionPoolTimeoutException cpte) {
	              		CyvenorLog.logError(LOG_TAG, "Reporter.confirmAll()", cpte.getClass().getName() + " " + cpte.getMessage());
		        		
	        		} catch (ConnectTimeoutException cte) {
	              		CyvenorLog.logError(LOG_TAG, "Reporter.confirmAll()", cte.getClass().getName() + " " + cte.getMessage());
		        		
	        		} catch (Exception e) {
	              		CyvenorLog.logError(LOG_TAG, "Reporter.confirmAll()", e.getClass().getName() + " " + e.getMessage());
		        		
	        		} finally {
		        		// Status 101 leaves the queue. 201 and 202 go to the error store once
		        		// finalizeOnError agrees, and otherwise stay. Every other status is
		        		// retried on the next pass.
		        		switch( offer.getStatus() ) {
		        		// Fully passed offers are left out of the new queue, so the next save
		        		// removes them.
		        		case Offer.STATUS_ALL_PASSED:
		        			// キューから外す
		        			break;
		        		case Offer.STATUS_ERROR_INSTALLED_DUPLICATED:
		        		case Offer.STATUS_ERROR_INSTALLED_BY_ANOTHER_APP:
		        			if(offer.finalizeOnError()) {
		        				saveLocalError(offer);
		        			} else {
		        				_offerHistory.add(offer);
		        			}
		        			break;
		        		default:
		        			_offerHistory.add(offer);
		        			break;
		        		}
	        		}
        		}//end of while loop

        		//残ったオファーでキューを置き換える
        		offerHistory = _offerHistory;
        		
	    	} catch (Exception e) {
	    		CyvenorLog.logError(LOG_TAG, "Reporter.confirmAll()", e.getClass().getName() + " " + e.getMessage());
	    	} finally {
	    		try {
	    			this.saveOfferHistories();
	    		} catch (JSONException e) {
		    		CyvenorLog.logError(LOG_TAG, "Reporter.confirmAll()", e.getClass().getName() + " " + e.getMessage());
					e.printStackTrace();
				}
        		synchronized(confirmingCount) {
        			confirmingCount = -1;
        		}
        	}

    		return offerHistory.size();
		}
    }

    /**
     * The steps run in a fixed order and each check reads the status again. If one call moves the
     * offer into the next step's state, the offer goes through several steps in a single pass;
     * otherwise it waits for the next pass.
     */
    private void sendOfferStatus(Offer offer) throws Exception {
        if( offer == null ) return;

        /*
         * タップの報告。
         */
        if ( offer.getStatus() == Offer.STATUS_BEFORE_LOGGING ) {
        	CyvenorLog.logDebug(LOG_TAG, "Reporter.sendOfferStatus()", "do notification of tap. " + offer.getAppId() + "=" + offer.getPackageName());
        	offer.doTap();
        }

        /*
         * インストール行為の報告。
         */
        if( Offer.STATUS_BEFORE_INSTALLING == offer.getStatus() || Offer.STATUS_BEFORE_INSTALLING_RETRY == offer.getStatus() ) {
        	CyvenorLog.logDebug(LOG_TAG, "Reporter.sendOfferStatus()", "do notification of installing. " + offer.getAppId() + "=" + offer.getPackageName());
            offer.doNotify();
        }

        /*
         * インストール行為の信頼性報告。
         */
        if( Offer.STATUS_BEFORE_CONFIRMATION_ON_DEVICE == offer.getStatus() || Offer.STATUS_BEFORE_APROVAL_BY_ADVERTISER == offer.getStatus() ) {
        	CyvenorLog.logDebug(LOG_TAG, "Reporter.sendOfferStatus()", "do confirm installing result. " + offer.getAppId() + "=" + offer.getPackageName());
            offer.doConfirm();
        }

        /*
         * インストール行為の信頼性報告の結果状態の取得。
         */
        if( Offer.STATUS_BEFORE_RETRIEVE == offer.getStatus() ){
        	CyvenorLog.logDebug(LOG_TAG, "Reporter.sendOfferStatus()", "do retrieve installing result. " + offer.getAppId() + "=" + offer.getPackageName());
            offer.doRetrieve();
        }

       	// Runs after every step that applied, and also when none did. Its effect on the status is
       	// what the caller's switch then acts on.
       	offer.checkStatus();
    }

    /**
     * 稼働中で前回の処理からdelayMillis以上経過していればキューを処理する。
     * 
     * @param delayMillis
     * @return
     */
    public String checkProcessAndConfirmAll(long delayMillis) {
    	// Holds INSTANCE_LOCK for the whole pass, so addOffer and the start and stop calls wait
    	// while a pass runs.
    	synchronized (INSTANCE_LOCK) {
	    	if (!running) {
	    		return "stop background process. ";
	    	}
	    	//delay済みなので本当の時間のチェック。
	    	if ((System.currentTimeMillis() - lastConfirmMillis) < delayMillis) {
	    		//前回の送信からdelayMillis未満の時間が経過していたらパス
	    		return "Skip and post delayed!";
	    	}
	    	CyvenorLog.logDebug(LOG_TAG, "Reporter.checkProcessAndConfirmAll()", "do confirm queue.");
    		int queSize = this.confirmAll();
    		CyvenorLog.logDebug(LOG_TAG, "Reporter.checkProcessAndConfirmAll()", new StringBuffer(
    				"Queue count is " ).append( queSize ).toString());
    		// The returned text has no other use than to become the log prefix for the thread's
    		// next sleep.
    		return "Unconfirmed count post delayed!";
		}
    }
    
    /**
     * 非常にシンプルなPersistent Service
     *
     * @param comment
     */
    private void startPostProcess(final String comment){
    	synchronized (INSTANCE_LOCK) {
			Thread th = new Thread(new Runnable() {
				public void run() {
					try {
						// The first delay is the server setting bgConfirmingSleepMillisec. Each
						// later delay comes from nextDelay applied to the one before it.
						long lastTime = ServerSettings.getLongSetting("bgConfirmingSleepMillisec");
					    String _comment = comment;
						while (running){
				    		CyvenorLog.logDebug(LOG_TAG, "Reporter.checkProcessAndConfirmAll()", new StringBuffer(_comment).append(" : sleep time = ").append(lastTime).append("ms").toString());
							Thread.sleep(lastTime);
				    		CyvenorLog.logDebug(LOG_TAG, "Reporter.checkProcessAndConfirmAll() : Thread for Reporter.postProcess finished to sleep " + lastTime + " ms");
				    		// Goes through the static instance, which startProcess or addOffer has
				    		// already created before this thread starts.
				    		_comment = OfferReporter.instance.checkProcessAndConfirmAll(lastTime);
				    		lastTime = OfferReporter.this.nextDelay(lastTime);
						}
						
			    		// 死亡時のメッセージ
					    CyvenorLog.logDebug(LOG_TAG, "Reporter.checkProcessAndConfirmAll()", "stop background process. ");

					} catch (InterruptedException e) {
						// Thread.sleep()等で抜けたらログを
						CyvenorLog.logError(LOG_TAG, "Reporter.checkProcessAndConfirmAll()", e.getClass() + " " + e.getMessage());
					}
				}
			});
			th.start();
		}
    }

	/**
	 * 前回の待ち時間に最大1割の乱数を加減した次の待ち時間
	 */
	private long nextDelay(long lastTime){
		Random rand = new Random();
		if(lastTime > 0){
			// Java's % keeps the sign of the dividend, so the change can go either way. For
			// example, 60000 gives a modulus of 6000 and a next delay between 54001 and 65999 ms.
			// Because each delay builds on the one before, the interval drifts over time.
			return lastTime + rand.nextLong() % ( lastTime / 10 );
		}
		// A non-positive delay is replaced by one minute.
		return 1000 * 60; // 1min
	}
    
	/**
	 * 保存されたエラーのJSONを返す
	 * @return
	 */
	protected static String getErrorHistoryJson() {
		if (instance != null) {
			return instance.readSavedErrors();
		} else {
			return "";
		}
	}
	
	/**
	 * リトライ不能な物のJSONを読み込む
	 * @return
	 */
	protected String readSavedErrors() {
	    // Holds offers removed for good, stored apart from the live queue under their own
	    // preferences key.
	    return Const.getPreferences().getString( "cyvenor_tap_errors", "" );
	}

	/**
	 * 保存されているエラーのOfferを読み込む
	 * @return
	 * @throws JSONException
	 */
	protected List<Offer> loadErrorOffers() throws JSONException {
		// Parsed like the live queue and sorted the same way, but returned as a list and not
		// loaded into the queue.
		synchronized (offerHistory) {
    		List<Offer> list = new ArrayList<Offer>(); 

    		String seriaryzed = this.readSavedErrors();
    		JSONObject temp = null;
    		if( seriaryzed.length() > 0 ){

    			JSONObject offers = new JSONObject(seriaryzed);
    			Iterator<?> i = offers.keys();

    			while (i.hasNext()) {
    				String key = (String) i.next();
    				temp = (JSONObject) offers.get(key);
    				list.add(new Offer(temp));
    			}
    			Collections.sort(list);
    		}
    		return list;
		}
	}
	
	/**
	 * ローカル保存 error の件数は多すぎないように
	 * @param offer
	 * @return
	 * @throws JSONException 
	 */
	private boolean saveLocalError(Offer offer) throws JSONException {
    	synchronized (offerHistory) {
    		List<Offer> list = this.loadErrorOffers();
    		// Oldest entries are dropped first until only 19 remain, so with the new offer the
    		// store holds at most 20. Entries sharing an appId collapse into one JSON key.
    		while (list.size() >= 20) {
    			list.remove(0);
    		}
    		list.add(offer);
    		
    		JSONObject offers2json = new JSONObject();
    		for (Offer f : list) {
    			offers2json.put(f.getAppId(), f.toJson());
    		}
    		
    		String seriaryzed = offers2json.toString();
    		CyvenorLog.logDebug(LOG_TAG, "Reporter.saveLocalError()", seriaryzed);
    		SharedPreferences.Editor editor = Const.getPreferences().edit();
    		editor.putString( "cyvenor_tap_errors", seriaryzed );
    		// Also adds a tab-separated line (appId, name, status, error code) to the front of a
    		// plain-text log under Const.resultErrorsKey. That log has no size limit here.
    		editor.putString(Const.resultErrorsKey, offer.getAppId() + "\t" + offer.getAppName() + "\t" + offer.getStatus() + "\t" + offer.getErrorCode() + "\n" + Const.getPreferences().getString(Const.resultErrorsKey, ""));
    		return editor.commit();
		}
	}

	
    /* ### END ### マネタイズルーチン  */
}
