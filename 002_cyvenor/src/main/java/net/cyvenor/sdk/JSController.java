/*
 * Bridges a WebView page to the SDK: start registers a controller with CyvenorFactory as the
 * reward receiver, then exposes it to page JavaScript as "CyvenorJs". Page scripts open the ad
 * wall, status, app detail or store page, and read the tap queue and stored errors as strings. The
 * point balance lives in the "CYVENOR_SDK_PREFERENCE" preferences under
 * "cyvenor_jsc_amount_points". retrieve adds to it, usePoints subtracts from it and getPoints
 * reads it; the last two first run the install report through confirmOfferResultAll.
 * finalizeOnError stores failed taps as tab-separated lines, newest first, and they are read back
 * capped at 30.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * <p>
 * 広告主が液晶画面のWebページにリンクを張った場合、ここで定義されているメソッドをこのWebページ内に定義された
 * Javascriptから呼び出す事で、広告主にポイント還元が可能となります。
 * <p>
 * インターナルオブジェクト名は「CyvenorJs」とします。
 * 
 * インターナルオブジェクト名
 * 操作対象のWebviewの「addJavascriptInterface」において、第二引数のインターナルオブジェクト名に対応します。
 *
 */

public class JSController implements net.cyvenor.sdk.Receiver {

	/**
	 * Set only by the one-argument constructor; every activity launch and every preference read or
	 * write in this class goes through it.
	 */
	private Activity launchActivity  = null;
	/**
	 * Preference key holding all stored error records as one newline-separated string.
	 */
	private static final String PREF_ITEM_NAME_ERROR_CODE_ARRAY = "cyvenor_result_errors";
	/**
	 * loadErrors returns at most this many non-blank lines. addError writes the new line plus that
	 * list, so at most 31 lines are stored, and the next load keeps the newest 30.
	 */
	private static final int SAVING_ERROR_MAX = 30;
	/**
	 * Intentを呼び出したActivityを引数に指定してください。
	 */
	public JSController(){}
	public JSController(final Activity activity) {
		launchActivity = activity;
	}
	/**
	 * Webviewの初期化を行います。
	 * 起動直後の任意のタイミングで呼び出します。
	 * 
	 * @param activity Activity
	 * @param webView WebView
	 * @param endUserId エンドユーザID
	 * @param scenario シナリオ
	 * @throws InvalidSettingException 広告表示の設定が不正の時に発生します。
	 * @throws PackageManager.NameNotFoundException
	 */
	public static final void start(final Activity activity, final WebView webView,final String endUserId, final String scenario) throws PackageManager.NameNotFoundException, InvalidSettingException {
		JSController jsController = new JSController(activity);
		// Registers the controller as the receiver before the JavaScript interface exists. If
		// startReward throws, the method exits before JavaScript is enabled or the interface is
		// added.
		CyvenorFactory.startReward(activity,jsController, endUserId, scenario);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(jsController, "CyvenorJs");
	}

	@JavascriptInterface
	public void showAdvWall(final String endUserId) {
		// The overloads without a scenario argument take the scenario currently held by
		// CyvenorFactory.
		showAdvWall(endUserId, CyvenorFactory.getScenario());
	}
	/** 
	 * 広告一覧画面の表示を行います。
	 */
	@JavascriptInterface
	public void showAdvWall(final String endUserId, final String scenario) {

		try {
			// Any failure building the intent or starting the activity is only logged, so the
			// calling script gets no signal either way.
			final Intent intent = CyvenorFactory.getIntent(launchActivity, endUserId, scenario);
			launchActivity.startActivity(intent);

		} catch (Exception e) {
			Log.d("CyvenorSDK", e.toString());
		}
	}

	@JavascriptInterface
	public void showStatus() {

		try {
			final Intent intent = new Intent(launchActivity, StatusActivity.class);
			launchActivity.startActivity(intent);

		} catch (Exception e) {
			Log.d("CyvenorSDK", e.toString());
		}
	}
	@JavascriptInterface
	public void showAdvDetail( final String appId, final String endUserId){
		showAdvDetail(appId, endUserId, CyvenorFactory.getScenario());
	}
	/**
	 * アプリの詳細画面の表示を行います。
	 * 
	 * @param appId アプリID
	 * @param endUserId エンドユーザID
	 * @param scenario シナリオ
	 */
	@JavascriptInterface
	public void showAdvDetail(final String appId, final String endUserId, final String scenario) {

		// These setters change the shared activeAppInformation, so every later SDK call sees this
		// user and scenario too.
		CyvenorFactory.activeAppInformation.setEndUserId(endUserId);
		CyvenorFactory.activeAppInformation.setScenario(scenario);
		try {
			final Intent intent = new Intent(launchActivity, AppDetailActivity.class);
			final DaoApp daoApp = new DaoApp();
			daoApp.setAppId(appId);
			intent.putExtra("httpDataList", daoApp);
			try {
				// The list type is optional; when the factory reports it uninitialized, the detail
				// screen is started without that extra.
				intent.putExtra("listType", CyvenorFactory.getListType());
			} catch (UninitializedException e) {
				//何もしない
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			launchActivity.startActivity(intent);

		} catch (Exception e) {
			Log.d("CyvenorSDK", e.toString());
		}
	}

	@JavascriptInterface
	public void jumpMarket(final String appId, final String endUserId){
		jumpMarket(appId, endUserId, CyvenorFactory.getScenario());
	}
	/**
	 * ストアsの詳細画面表示を行います。
	 * @param appId
	 */
	@JavascriptInterface
	public void jumpMarket(final String appId, final String endUserId, final String scenario){

		CyvenorFactory.activeAppInformation.setEndUserId(endUserId);
		CyvenorFactory.activeAppInformation.setScenario(scenario);
		DaoApp daoApp = null;
		try {
			Log.d("CyvenorSDK", "sendTapTracking");
			// Lookup and tap report share one try. If the lookup succeeds but the report throws,
			// daoApp is set and the store still opens; if the lookup throws, daoApp stays null and
			// the method returns.
			daoApp = CyvenorFactory.getDaoApp( appId );
			CyvenorFactory.sendDownloadTap(daoApp,endUserId,scenario);

		} catch (Exception e) {
			Log.d("CyvenorSDK", e.toString());
		}

		if(daoApp == null) {
			return;
		}

		String strUri = daoApp.getJumpUrl();

		if(strUri != null) {
			Log.d("CyvenorSDK", strUri);
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
			// NEW_TASK lets the view intent open the external store or browser as its own task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				launchActivity.startActivity(intent);

			} catch(Exception e) {
				Log.d("CyvenorSDK", e.toString());
			}
		}
	}
	/**
	 * 現在保持しているタップ情報のキューのJSON表現をString形式で返します。
	 * @return
	 */
    @JavascriptInterface
    public String getQueueUsingJSON() {
        try {
			return TapHistoryNotifier.getQueueUsingJSONFormat();
		} catch (JSONException e) {
			e.printStackTrace();
			// On a JSON failure the page still receives a JSON-shaped string, with the message
			// under "error".
			return "{\"error\":\"" + e.getMessage() + "\"}";
		}
    }

    /**
     * 現在キャッシュされているエラーのリストを返します。
     * @return エラーのJSON表現のStringです。
     */
    @JavascriptInterface
    public String getErrorUsingJSON() {
        return TapHistoryNotifier.loadErrorsUsingJSON();
    }
    /**
     * 現在保持しているポイントを返します。
     * @see JSController#retrieve( int, TapHistory)<br>
     * @return amount ポイント
     */
    @JavascriptInterface
    public int getPoints() {
        synchronized (this) {
            // The install report runs before the balance is read, and the retry branch runs only
            // when the first call returns a positive count.
            int unconfirmedCount = confirmOfferResultAll();
            if (unconfirmedCount > 0) {
                unconfirmedCount = confirmOfferResultAll();
            }
            SharedPreferences pref = launchActivity.getSharedPreferences("CYVENOR_SDK_PREFERENCE", Context.MODE_PRIVATE);
            // Returns 0 when no balance has ever been stored.
            return pref.getInt("cyvenor_jsc_amount_points", 0);
        }
    }
	/**
	 * ポイント（ワンタップ通貨）を使うときに呼び出す。
	 * @see JSController#getPoints()
	 * @param newPoints ポイント
	 */
	@JavascriptInterface
	public int usePoints(final int newPoints) {
		synchronized (this) {
			int unconfirmedCount = confirmOfferResultAll();
			if (unconfirmedCount > 0) {
				unconfirmedCount = confirmOfferResultAll();
			}
			SharedPreferences pref = launchActivity.getSharedPreferences("CYVENOR_SDK_PREFERENCE", Context.MODE_PRIVATE);
			int amountPoints = pref.getInt("cyvenor_jsc_amount_points", 0);
			// No lower bound is checked: a balance of 5 minus 8 stores and returns -3.
			amountPoints = amountPoints - newPoints;
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("cyvenor_jsc_amount_points", amountPoints);
			// commit writes synchronously, so the returned value is already stored when the script
			// receives it.
			editor.commit();
			return amountPoints;
		}
	}
	/**
	 * 保持しているエラーの一覧をトーストとして表示する。
	 */
	@JavascriptInterface
	public void showErrors() {
		String errorsString = getErrorsText();
		Toast toast = Toast.makeText(launchActivity, errorsString, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	/**
	 * getErrorTextLineList()のエラー情報を一つの文字列で返す。
	 * @return
	 */
	@JavascriptInterface
	public String getErrorsText() {
		// Each message is followed by a newline; with no stored errors the result is the empty
		// string.
		final List<String> errorMessageList = getErrorTextLineList();
		final StringBuffer buf = new StringBuffer();
		for(final String errorLine : errorMessageList) {
			buf.append(errorLine).append("\n");
		}
		return buf.toString();
	}
	/**
	 * 保持しているエラーの一覧を返す。
	 * 返されるのは最新のエラーの一覧で文字列のリストである。
	 */
	public List<String> getErrorTextLineList() {
		final List<String> savedErrors = loadErrors();
		final List<String> messageList = new ArrayList<String>();
		for(final String errorLine : savedErrors) {
			final StringBuffer buf = new StringBuffer();
			// Each record holds up to four tab-separated fields. A missing status defaults to
			// "201", and a record with a non-numeric status is dropped by the catch below. For
			// example, "a1\tGame\t500\tE9" becomes "a1:Game: error 500:E9".
			final String[] elms = errorLine.split("\t");
			//appId
			final String appId = elms.length >= 1 ? elms[0] : "";
			//name
			final String appName = elms.length >= 2 ? elms[1] : ""; 
			//status
			final String status = elms.length >= 3 ? elms[2] :  "201"; 
			//code
			final String lastCode = elms.length >= 4 ? elms[3] : ""; 

			try {
				final int intStatus = Integer.parseInt(status);
				buf.append(appId).append(":").append(appName).append(":");
				if(TapHistory.STATUS_ERROR_INSTALLED_BY_ANOTHER_APP == intStatus) {
					buf.append(" installed by another media!");
				} else if(TapHistory.STATUS_ERROR_INSTALLED_DUPLICATED == intStatus) {
					buf.append(" already installed!");
				} else {
					buf.append(" error ").append(status).append(":").append(lastCode);
				}
				messageList.add(buf.toString());
			} catch(NumberFormatException e) {
				//無視
			}
		}
		return messageList;
	}
	/* (非 Javadoc)
	 * @see net.cyvenor.sdk.Receiver#retrieve(int, net.cyvenor.sdk.TapHistory)
	 */
	@Override
	public boolean retrieve(final int currencyAmount, final TapHistory tapHistory) {
		// Synchronizing on this keeps this read-add-write from interleaving with usePoints on the
		// same controller.
		synchronized (this) {
			final SharedPreferences pref = launchActivity.getSharedPreferences("CYVENOR_SDK_PREFERENCE", Context.MODE_PRIVATE);
			int amountPoints = pref.getInt("cyvenor_jsc_amount_points", 0);
			amountPoints = amountPoints + currencyAmount;
			final SharedPreferences.Editor editor = pref.edit();
			editor.putInt("cyvenor_jsc_amount_points", amountPoints);
			editor.commit();
		}
		return true;
	}
	/* (非 Javadoc)
	 * @see net.cyvenor.sdk.Receiver#finalizeOnError(net.cyvenor.sdk.TapHistory)
	 */
	@Override
	public boolean finalizeOnError(TapHistory tapHistory) {
		// The failed tap is stored for later display, and the method always reports it as handled.
		addError(tapHistory);
		return true;
	}
	
	@JavascriptInterface
	public int confirmOfferResultAll(){
        // Returns 0 when runInstallReport completes and -1 when it throws; the stack trace is
        // printed and nothing propagates to JavaScript.
        synchronized (this) {
        	try {
        		CyvenorFactory.runInstallReport();
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
	}
	
	/**
	 * 内部的なテスト用のメソッド
	 */
	public void resetAllHistoryStatus() {
		synchronized(this) {
			try {
				CyvenorFactory.resetAllHistoryStatus();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void addError(final TapHistory tapHistory) {
		
		// Builds one record as appId, appName, status and error code, separated by tabs. Nulls
		// become "" and text is trimmed, so a stray tab or newline at either end cannot shift the
		// fields.
		final StringBuffer buf = new StringBuffer();
		final String appName = tapHistory.getAppName() == null ? "" : tapHistory.getAppName().trim();
		final String appId = tapHistory.getAppId() == null ? "" : tapHistory.getAppId().trim();
		final String status = String.valueOf(tapHistory.getStatus());
		final String lastCode = tapHistory.getErrorCode() == null ? "" : tapHistory.getErrorCode().trim();
		
		buf.append(appId).append("\t");
		buf.append(appName).append("\t");
		buf.append(status).append("\t");
		buf.append(lastCode).append("\n");

		// The new record goes first and the previous ones are appended, so the stored list stays
		// ordered newest first.
		final List<String> savedErrors = loadErrors();
		
		for(final String line : savedErrors) {
			buf.append(line).append("\n");
		}
		final SharedPreferences pref = launchActivity.getSharedPreferences("CYVENOR_SDK_PREFERENCE", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_ITEM_NAME_ERROR_CODE_ARRAY, buf.toString());
		editor.commit();
		
	}
	
	private List<String> loadErrors() {
        synchronized(this) {
            
            List<String> retList = new ArrayList<String>();

            SharedPreferences pref = launchActivity.getSharedPreferences("CYVENOR_SDK_PREFERENCE",Context.MODE_PRIVATE);
            String errorsLine = pref.getString(PREF_ITEM_NAME_ERROR_CODE_ARRAY,"");
            
            // An empty stored value splits into one blank element, which the trim check skips, so
            // the result is an empty list.
            String[] errorStrArray = errorsLine.split("\n");
            
            int errorCount = 0;
            
            for(String line : errorStrArray) {
                // Only non-blank lines count toward the cap, so blank lines never push real
                // records out.
                if(errorCount >= SAVING_ERROR_MAX) {
                    break;
                }
                if(line.trim().length() > 0) {
                    errorCount++;
                    retList.add(line);
                }
            }
            
            return retList;
        }
    }

    @JavascriptInterface
    public void showAdvWall() {
        // The no-argument overloads take both the end user and the scenario from CyvenorFactory.
        showAdvWall(CyvenorFactory.getEndUserId(), CyvenorFactory.getScenario());
    }

    @JavascriptInterface
    public void showAdvDetail(final String appId) {
            // Unlike the three-argument overload, this one leaves activeAppInformation unchanged
            // and logs the uninitialized list type instead of ignoring it.
            try {
                final Intent intent = new Intent(launchActivity, AppDetailActivity.class);
                final DaoApp daoApp = new DaoApp();
                daoApp.setAppId(appId);
                intent.putExtra("httpDataList", daoApp);
                try {
                    intent.putExtra("listType", CyvenorFactory.getListType());
                } catch (UninitializedException e) {
                    Log.d("CyvenorSDK", e.toString());
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchActivity.startActivity(intent);

            } catch (Exception e) {
                Log.d("CyvenorSDK", e.toString());
            }
    }

    @JavascriptInterface
    public void jumpMarket(final String appId) {
            // Uses the end user and scenario currently held by CyvenorFactory.
            jumpMarket(appId, CyvenorFactory.getEndUserId(), CyvenorFactory.getScenario());
    }
}
