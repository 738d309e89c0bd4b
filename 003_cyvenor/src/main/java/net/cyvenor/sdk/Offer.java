/*
 * Tracks one reward offer through install reporting, reward confirmation and the host app's reward
 * callback, keeping its progress in the integer status field. doNotify moves status 11 or 12 to 21
 * or 22 once the package is installed. doConfirm moves 21 or 22 to 31 after get_reward succeeds,
 * or at once when no receiver check is needed. doRetrieve moves 31 or 32 to 101 when the Receiver
 * accepts, while 201 and 202 mark rejected installs. checkStatus and isSendOfferStatus use
 * lastCallSucceeded and waitTime to space retries, toJson and fromJson save and restore this
 * state, and a static lock guards the installed-package history kept in shared preferences.
 */
package net.cyvenor.sdk;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Offer implements Comparable<Offer>{

	/**
	 * Key names read from the get_reward JSON reply by OfferResponse, which is an inner class so
	 * it can see these instance fields.
	 */
	private String resultKey = "result";
	private String pointKey = "point";
	private String ucurKey = "ucur";
	private String messageKey = "message";
	private String nextCallKey = "next_call";

	/**
	 * Log tag shared by logEvent, the retry logs and the doConfirm trace.
	 */
	protected static final String notifyTag = "_Notify";

	/**
	 * Status values: 1x waits for the install report, 2x for device confirmation or advertiser
	 * approval, 3x for the Receiver callback, and 101 means done. Each do* method accepts only its
	 * own pair.
	 */
	public static final int STATUS_BEFORE_INSTALLING = 11;
	public static final int STATUS_BEFORE_INSTALLING_RETRY = 12;
	public static final int STATUS_BEFORE_CONFIRMATION_ON_DEVICE = 21;
	public static final int STATUS_BEFORE_APROVAL_BY_ADVERTISER = 22;
	public static final int STATUS_BEFORE_RETRIEVE = 31;
	public static final int STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION = 32;
	public static final int STATUS_ALL_PASSED = 101;

	/**
	 * Terminal rejections: 201 when another media app owns the install, 202 when get_reward says
	 * the install is already recorded for this media.
	 */
	public static final int STATUS_ERROR_INSTALLED_BY_ANOTHER_APP = 201;
	public static final int STATUS_ERROR_INSTALLED_DUPLICATED = 202;

	/**
	 * Server reply codes are compared case-insensitively with the trimmed response or the result
	 * field. The _NOTIFY code is matched in doNotify and the _CONFIRM code in doConfirm.
	 */
	public final static String STATUS_CODE_INSTALLED_IN_THIS_MEDIA = "e012-01-006";

	public final static String STATUS_CODE_ERROR_INSTALLED_BY_ANOTHER_APP_NOTIFY = "e012-01-007";
	public final static String STATUS_CODE_ERROR_INSTALLED_BY_ANOTHER_APP_CONFIRM = "e011-01-005";

	/**
	 * Base minutes for calculateBackoff, doubled once per further consecutive failure.
	 */
	public final static long NOCHANGE_STATUS_WAIT_MINITUS = 2; // 2^N
	public final static int NOCHANGE_STATUS_WAIT_COUNT = 3;

	private String appId;
	private String campaignId;
	private String appName;
	private String sourceAppId;
	private int sdkFlag = -1;
	/**
	 * With useReceiver false and sdkFlag 0, doConfirm skips the get_reward call entirely.
	 */
	private boolean useReceiver;
	private String data;
	private String endUserId = null;
	private String scenario = null;
	private String packageName;
	/**
	 * Epoch ms. It is reset when the install report is accepted, so isTimeLimitExceeded measures
	 * from that moment rather than from offer creation.
	 */
	private long createTime;
	/**
	 * Set once, when doNotify first finds the package installed; 0 means the install has not been
	 * seen yet.
	 */
	private long installConfirmationTime = 0;
	private int rewardForMedia = 0;
	private int rewardForUser = 0;
	/**
	 * True when the local install history already held this package when the offer was built;
	 * buildParams then sends already_installed=1.
	 */
	private boolean alreadyInstalled = false;

	private int status = STATUS_BEFORE_INSTALLING;
	/**
	 * Last server response or message, persisted as lastResponse and sent back by reportError.
	 */
	private String errorCode = "";
	/**
	 * Static, so every Offer shares it; it serialises reads and writes of the installed-package
	 * history.
	 */
	private static Object lock = new Object();
	/**
	 * Epoch ms before which isSendOfferStatus returns false. The default 0 lets the next send go
	 * at once.
	 */
	private long waitTime;
	/**
	 * Consecutive failed cycles counted by checkStatus and used as the backoff exponent.
	 */
	private int noChangeStatusCount = 0;
	/**
	 * Set to true before each new request and cleared when a network call or receiver callback
	 * fails; checkStatus reads it.
	 */
	private boolean lastCallSucceeded = true;
	/**
	 * Written on the UI thread by the receiver callbacks and read by the waiting thread after it
	 * wakes.
	 */
	private boolean retrieveResult = false;
	private boolean finalizeResult = false;

	private int orderNumber = 0;

	/**
	 * Builds a fresh offer from server offer info. The source app is the current end user, status
	 * starts at 11, and alreadyInstalled is taken from the local install history.
	 */
	protected Offer(OfferInfo offerInfo, String endUserId, String scenario) {
		this.sourceAppId = Factory.getEndUserId();
		this.appId = offerInfo.getAppId();
		this.campaignId = offerInfo.getCampaignId();
		this.appName = offerInfo.getAppName();
		this.packageName = offerInfo.getPackageName();
		this.sdkFlag = offerInfo.getSdkFlag();
		this.useReceiver = offerInfo.isUseReceiver();
		this.data = offerInfo.getData();
		this.endUserId = endUserId;
		this.rewardForUser = 0;
		this.scenario = scenario;
		this.status = STATUS_BEFORE_INSTALLING;
		this.createTime = System.currentTimeMillis();
		this.alreadyInstalled = isAlreadyInstalled(offerInfo.getPackageName());
	}

	/**
	 * Restores a saved offer. The value taken from Factory is always replaced by fromJson, which
	 * sets the stored sourceAppId or an empty string.
	 */
	protected Offer(JSONObject json) throws JSONException {
		this.sourceAppId = Factory.getEndUserId();
		fromJson(json);
	}

	/**
	 * Returns the offer to the install-report stage without touching errorCode, the failure count
	 * or waitTime.
	 */
	protected void resetStatus() {
		this.status = STATUS_BEFORE_INSTALLING;
	}

	public String getAppId() {
		return this.appId;
	}

	protected void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCampaignId() {
		return this.campaignId;
	}

	protected void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	public String getAppName() {
		return this.appName;
	}

	protected String getSourceAppId() {
		return this.sourceAppId;
	}

	protected void setSourceAppId(String sourceAppId) {
		this.sourceAppId = sourceAppId;
	}

	public String getPackageName() {
		return this.packageName;
	}

	protected void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getScenario() {
		return this.scenario;
	}

	protected void setScenario(String scenario) {
		this.scenario = scenario;
	}

	protected long getCreateTime() {
		return this.createTime;
	}

	protected long getWaitTime() {
		return this.waitTime;
	}

	/**
	 * True once more than the send_notify_time_limit setting, in ms, has passed since createTime;
	 * with a limit of 60000 and createTime 70 seconds ago it returns true.
	 */
	protected boolean isTimeLimitExceeded() {
		if (System.currentTimeMillis() - getCreateTime() > SettingsLoader.getLongSetting("send_notify_time_limit")) {
			return true;
		}
		return false;
	}

	protected int getSdkFlag() {
		return this.sdkFlag;
	}

	protected void setSdkFlag(int sdkFlag) {
		this.sdkFlag = sdkFlag;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return this.status;
	}

	public String getErrorCode() {
		return this.errorCode;
	}

	public int getRewardForMedia() {
		return this.rewardForMedia;
	}

	protected void setRewardForMedia(int rewardForMedia) {
		this.rewardForMedia = rewardForMedia;
	}

	public int getRewardForUser() {
		return this.rewardForUser;
	}

	protected void setRewardForUser(int rewardForUser) {
		this.rewardForUser = rewardForUser;
	}

	/**
	 * Serialises every persisted field. Several keys differ from the field names (campaign,
	 * rewardEndUser, offerStatus, lastResponse, rewardDeveloper), and fromJson must read the same
	 * keys.
	 */
	protected JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("appId", this.appId);
		json.put("campaign", this.campaignId);
		json.put("appName", this.appName);
		json.put("packageName", this.packageName);
		json.put("endUserId", this.endUserId);
		json.put("scenario", this.scenario);
		json.put("createTime", this.createTime);
		json.put("waitTime", this.waitTime);
		json.put("rewardEndUser", this.rewardForUser);
		json.put("orderNumber", this.orderNumber);
		json.put("sdkFlag", this.sdkFlag);
		json.put("useReceiver", this.useReceiver);
		json.put("data", this.data);
		json.put("installConfirmationTime", this.installConfirmationTime);
		json.put("sourceAppId", this.sourceAppId);
		json.put("offerStatus", this.status);
		json.put("noChangeStatusCount", this.noChangeStatusCount);
		json.put("lastResponse", this.errorCode);
		json.put("rewardDeveloper", this.rewardForMedia);
		json.put("alreadyInstalled", alreadyInstalled);

		return json;
	}

	/**
	 * appId, packageName, scenario and createTime are required and throw JSONException when
	 * absent; every other field falls back to a default. rewardForUser falls back to
	 * currencyAmount and throws if both keys are missing, and endUserId keeps its prior value when
	 * absent.
	 */
	protected void fromJson(JSONObject json) throws JSONException {
		this.appId = json.getString("appId");
		try {
			this.campaignId = json.getString("campaign");
		} catch (Exception e) {
			this.campaignId = "";
		}
		this.packageName = json.getString("packageName");
		this.scenario = json.getString("scenario");
		this.createTime = json.getLong("createTime");

		try {
			this.noChangeStatusCount = json.getInt("noChangeStatusCount");
		} catch (Exception e) {
			this.noChangeStatusCount = 0;
		}

		try {
			this.waitTime = json.getLong("waitTime");
		} catch (Exception e) {
			this.waitTime = 0;
		}

		try {
			this.appName = json.getString("appName");
		} catch (Exception e) {
			this.appName = "";
		}

		try {
			this.endUserId = json.getString("endUserId");
		} catch (Exception e) {
			// NOP
		}

		try {
			this.rewardForUser = json.getInt("rewardEndUser");
		} catch (Exception e) {
			this.rewardForUser = json.getInt("currencyAmount");
		}

		try {
			this.orderNumber = json.getInt("orderNumber");
		} catch (Exception e) {
			this.orderNumber = 0;
		}

		try {
			this.sdkFlag = json.getInt("sdkFlag");
		} catch (Exception e) {
			this.sdkFlag = 0;
		}

		try {
			this.useReceiver = json.getBoolean("useReceiver");
		} catch (Exception e) {
			this.useReceiver = false;
		}

		try {
			this.data = json.getString("data");
		} catch (Exception e) {
			this.data = "";
		}

		try {
			this.installConfirmationTime = json.getLong("installConfirmationTime");
		} catch (Exception e) {
			this.installConfirmationTime = 0;
		}

		try {
			this.sourceAppId = json.getString("sourceAppId");
		} catch (Exception e) {
			this.sourceAppId = "";
		}

		try {
			this.status = json.getInt("offerStatus");
		} catch (Exception e) {
			this.status = STATUS_BEFORE_INSTALLING;
		}

		try {
			this.errorCode = json.getString("lastResponse");
		} catch (Exception e) {
			this.errorCode = "";
		}

		try {
			this.rewardForMedia = json.getInt("rewardDeveloper");
		} catch (Exception e) {
			this.rewardForMedia = 0;
		}

		try {
			this.alreadyInstalled = json.getBoolean("alreadyInstalled");
		} catch (Exception e) {
			this.alreadyInstalled = false;
		}
	}

	protected boolean doNotify() throws ConnectTimeoutException {
		// Clickしたアプリではないので、skipする
		if (isTapOnThisApp() == false) {
			return false;
		}

		// Outside statuses 11 and 12 it returns true without any request or status change.
		if (STATUS_BEFORE_INSTALLING != this.status && STATUS_BEFORE_INSTALLING_RETRY != this.status) {
			logEvent("doNotify", "Return false with invalid process call. retry later.");
			return true;
		}

		// Not installed yet: status is left unchanged so a later pass can check again.
		if (Factory.isPackageInstalled(this.packageName) == false) {
			logEvent("doNotify", "Return false with this package is not installed.");
			return false;
		}

		// Recorded only the first time the install is detected.
		if (installConfirmationTime == 0) {
			this.installConfirmationTime = System.currentTimeMillis();
		}

		// sdkflag が 1 の場合、レポートAPIを呼ばずに広告主の承認を待つ
		if (sdkFlag == 1) {
			Logger.logDebug("Offer", "App is now installed and sdkFlag = 1 so we wait for advertiser approval");
			
			// The package is not added to the install history here; doConfirm saves it after a
			// successful get_reward for this flag.
			this.status = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
			this.errorCode = "";
			return true;
		}
		
		// Added to the install history before the report, so later offers for this package see
		// alreadyInstalled even if the report fails.
		saveInstalledPackage(this.packageName);
		// Reset before the request so checkStatus sees success unless a catch below clears it.
		lastCallSucceeded = true;
		ApiRequest request = new ApiRequest();
		List<NameValuePair> params = buildParams();

		try {
			String response = request.postRequest(SettingsLoader.getUrl("report_install"), params, true, true);
			logEvent("doNotify", new StringBuffer("response=[").append(response).append("]").toString());

			// No reply: drop to 12 so the next pass reports again.
			if (null == response) {
				this.status = STATUS_BEFORE_INSTALLING_RETRY;
				this.errorCode = "";
				return false;
			}

			// Accepted: restart the time-limit clock, then move to 21 for sdkFlag 0 or to 22 for
			// any other flag.
			if ("OK".equalsIgnoreCase(response)) {
				this.createTime = System.currentTimeMillis();

				// sdkflagによる分岐
				if (0 == this.sdkFlag) {
					// sdkFlagが0の場合は、confirmation on device
					this.status = STATUS_BEFORE_CONFIRMATION_ON_DEVICE;
				} else {
					// それ以外の場合は、approval by advertiser
					this.status = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
				}

				this.errorCode = "";
				return true;
			}

			// Install already recorded for this media; handled exactly like OK.
			if (STATUS_CODE_INSTALLED_IN_THIS_MEDIA.equalsIgnoreCase(response.trim())) {
				this.createTime = System.currentTimeMillis();

				if (sdkFlag == 0) {
					this.status = STATUS_BEFORE_CONFIRMATION_ON_DEVICE;
				} else {
					this.status = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
				}

				this.errorCode = "";
				return true;
			}

			// Another app claimed the install. Outside test mode this sets the final 201, while
			// test mode advances as for OK. Either way it returns false and keeps the code in
			// errorCode.
			if (STATUS_CODE_ERROR_INSTALLED_BY_ANOTHER_APP_NOTIFY.equalsIgnoreCase(response.trim())) {
				if (Const.isTestMode()) {
					if (0 == sdkFlag) {
						this.status = STATUS_BEFORE_CONFIRMATION_ON_DEVICE;
					} else {
						this.status = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
					}
				} else {
					this.status = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;
				}

				this.errorCode = response.trim();

				return false;
			}

			// Any other reply is treated as retryable and kept in errorCode.
			this.status = STATUS_BEFORE_INSTALLING_RETRY;
			this.errorCode = response.trim();
			return false;

		} catch (ConnectionPoolTimeoutException e) {
			lastCallSucceeded = false;
			throw e;
		} catch (ConnectTimeoutException e) {
			lastCallSucceeded = false;
			throw e;
		} catch (Exception e) {
			lastCallSucceeded = false;
			this.status = STATUS_BEFORE_INSTALLING_RETRY;
			logEvent("doNotify", new StringBuffer("Exception=[").append(e.getMessage()).append("]").toString());
		}
		return false;
	}

	/**
	 * Asks get_reward whether the install is confirmed. On success it stores both reward amounts
	 * and moves to 31.
	 */
	protected boolean doConfirm() throws ConnectTimeoutException {
		// ﾃｽﾄﾓｰﾄﾞの場合はcheckしない
		if (Const.isTestMode() == false) {

			// Clickしたアプリではないので、skipする
			if (isTapOnThisApp() == false) {
				this.status = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;
				logEvent("doConfirm", "Return false with installed by another media app.");
				return false;
			}

		}

		// Only statuses 21 and 22 are accepted; any other status returns false with nothing
		// changed.
		if (STATUS_BEFORE_CONFIRMATION_ON_DEVICE != this.status && STATUS_BEFORE_APROVAL_BY_ADVERTISER != this.status) {
			logEvent("doConfirm", "Return false with invalid process call. retry later.");
			return false;
		}

		// Receiverを使わない場合は、doConfirmをパスしてよい
		if (this.useReceiver == false && this.sdkFlag == 0) {
			this.status = STATUS_BEFORE_RETRIEVE;
			logEvent("doConfirm", "Return true. Do not use Receiver.");
			return true;
		}

		lastCallSucceeded = true;
		ApiRequest request = new ApiRequest();
		List<NameValuePair> params = buildParams();

		try {
			String url = SettingsLoader.getUrl("get_reward");
			logEvent("doConfirm", new StringBuffer("url=[").append(url).append("]").toString());
			String response = request.postRequest(url, params, true, true);

			logEvent("doConfirm", new StringBuffer("response=[").append(response).append("]").toString());
			// No reply leaves status unchanged, so the next pass asks again.
			if (null == response) {
				this.errorCode = "";
				return false;
			}

			// A reply that is not valid JSON leaves result null, which falls into the first branch
			// below.
			OfferResponse offerResponse = new OfferResponse(response);

			if (offerResponse != null) {

				// Branch order matters. A null result only clears errorCode. OK or ADDED, or any
				// non-null result in test mode, counts as success. Next come the two known error
				// codes, and anything else sets waitTime from next_call.
				if (null == offerResponse.getResult()) {
					this.errorCode = "";
				} else if (OfferResponse.STATUS_OK.equalsIgnoreCase(offerResponse.getResult()) || OfferResponse.STATUS_ADDED.equalsIgnoreCase(offerResponse.getResult())
						|| Const.isTestMode()) {

					// 付与ポイントとエンドユーザー通貨額情報をセット
					this.rewardForMedia = offerResponse.getPoint();
					// point becomes the media reward, and ucur becomes the end-user reward that
					// doRetrieve later passes to Receiver.retrieve.
					this.rewardForUser = offerResponse.getUcur();

					this.status = STATUS_BEFORE_RETRIEVE;
					this.errorCode = offerResponse.getMessage();

					if (sdkFlag == 1) {
						// For sdkFlag 1 this is where the install history is updated, since
						// doNotify skipped it.
						saveInstalledPackage(this.packageName);
					}

					return true;
				} else if (STATUS_CODE_INSTALLED_IN_THIS_MEDIA.equalsIgnoreCase(offerResponse.getResult())) {
					// Already recorded in this media: final status 202.
					this.status = STATUS_ERROR_INSTALLED_DUPLICATED;
					this.errorCode = offerResponse.getMessage();
				} else if (STATUS_CODE_ERROR_INSTALLED_BY_ANOTHER_APP_CONFIRM.equalsIgnoreCase(offerResponse.getResult())) {
					this.status = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;
					this.errorCode = offerResponse.getMessage();
				} else {
					this.errorCode = offerResponse.getMessage();
					// Server-chosen delay added to now. A next_call of 5000 defers the next send
					// by five seconds, and a missing next_call gives 0, allowing an immediate
					// retry.
					this.waitTime = System.currentTimeMillis() + offerResponse.getNextCall();
				}
			}

			Logger.logDebug(notifyTag, "(SEQ ): " + lastCallSucceeded);
			return false;

		} catch (ConnectionPoolTimeoutException e) {
			lastCallSucceeded = false;
			throw e;
		} catch (ConnectTimeoutException e) {
			lastCallSucceeded = false;
			throw e;
		} catch (Exception e) {
			// Other failures are logged and swallowed with status unchanged.
			lastCallSucceeded = false;
			logEvent("doConfirm", new StringBuffer("Exception=[").append(e.getMessage()).append("]").toString());
		}
		return false;
	}

	/**
	 * Hands the reward to the host Receiver on the UI thread and blocks until it answers; a true
	 * answer moves status to 101.
	 */
	protected boolean doRetrieve() {
		// ﾃｽﾄﾓｰﾄﾞの場合はcheckしない
		if (Const.isTestMode() == false) {
			// Clickしたアプリではないので、skipする
			if (isTapOnThisApp() == false) {
				this.status = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;
				logEvent("doRetrieve", "Return false with installed by another media app.");
				return false;
			}
		}

		// 開発者のcallback
		if (STATUS_BEFORE_RETRIEVE != this.status && STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION != this.status) {
			logEvent("doRetrieve", "Return false with invalid process call. retry later.");
			return false;
		}

		try {

			// Without a registered Receiver the offer is treated as finished.
			if (null == Factory.getReceiver()) {
				this.status = STATUS_ALL_PASSED;
				logEvent("doRetrieve", "Return true. Receiver is not work because null.");
				return true;
			}

			// Cleared first so that a callback that throws leaves it false.
			this.retrieveResult = false;
			Runnable target = new Runnable() {
				@Override
				public void run() {
					try {
						Offer.this.retrieveResult = Factory.getReceiver().retrieve(Offer.this.rewardForUser, Offer.this);
					} catch (Exception e) {
						Offer.this.lastCallSucceeded = false;
						Offer.this.status = STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION;
						Offer.this.logEvent("doRetrieve", new StringBuffer("Exception=[").append(e.getMessage()).append("]").toString());
					}
					synchronized (this) {
						notify();
					}
				}
			};
			// The runnable's monitor is taken before posting, so its notify cannot run until wait
			// releases the monitor and the wake-up is never lost. The calling thread must not be
			// the UI thread: there runOnUiThread runs the task at once, notify comes before wait,
			// and wait never returns.
			synchronized (target) {
				Factory.currentActivity.runOnUiThread(target);
				target.wait();
			}

			// A callback that returns false leaves status 31 or 32 for another try; one that threw
			// has already set 32.
			if (this.retrieveResult) {
				this.status = STATUS_ALL_PASSED;
				logEvent("doRetrieve", "All process passed. callback is success.");
				return true;
			}

			logEvent("doRetrieve", "Fail to callback.");

		} catch (InterruptedException e) {
			lastCallSucceeded = false;
			this.status = STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION;
			logEvent("doRetrieve", new StringBuffer("Exception=[").append(e.getMessage()).append("]").toString());
		}
		return false;
	}

	/**
	 * Lets the Receiver clean up after a failed offer, then reports the outcome to report_error.
	 * It returns true when no Receiver exists or the Receiver reports success, and false for
	 * offers tapped in another app.
	 */
	protected boolean doFinalizeOnError() {
		if (isTapOnThisApp() == false) {
			return false;
		}
		try {
			Receiver r = Factory.getReceiver();
			this.finalizeResult = false;
			if (null == r) {
				this.finalizeResult = true;
				reportError("finalizeOnError", "End with error, Receiver is not found.");
			} else {
				Runnable target = new Runnable() {
					@Override
					public void run() {
						try {
							Offer.this.finalizeResult = Factory.getReceiver().finalizeOnError(Offer.this);
						} catch (Exception e) {
							// A throwing callback is reported here, and again below because
							// finalizeResult stays false.
							Offer.this.reportError("finalizeOnError", "End with error, Receiver.finalizeOnError throw exception. retry later. " + e.getMessage());
						}
						synchronized (this) {
							notify();
						}
					}
				};
				// Same monitor hand-off as in doRetrieve, with the same need to run off the UI
				// thread.
				synchronized (target) {
					Factory.currentActivity.runOnUiThread(target);
					target.wait();
				}
				if (this.finalizeResult) {
					reportError("finalizeOnError", "End with error, Receiver.finalizeOnError is success.");
				} else {
					reportError("finalizeOnError", "End with error, Receiver.finalizeOnError is failure. retry later.");
				}
			}
			return this.finalizeResult;
		} catch (InterruptedException e) {
			reportError("finalizeOnError", "End with error, Receiver.finalizeOnError throw exception. retry later. " + e.getMessage());
			return false;
		}
	}

	protected int getOrderNumber() {
		return orderNumber;
	}

	protected void setOrderNumber(int orderNumber) {
		this.orderNumber = orderNumber;
	}

	@Override
	public int compareTo(Offer o) {
		// Sorts offers in ascending orderNumber.
		return getOrderNumber() - o.getOrderNumber();
	}

	/**
	 * A null or empty name is never looked up and gives false.
	 */
	protected static boolean isAlreadyInstalled(String packageName) {
		if (packageName != null && packageName.length() > 0) {
			synchronized (lock) {
				return loadInstalledPackages().contains(packageName);
			}
		}
		return false;
	}

	/**
	 * The history is a single shared-preferences string of package names joined with ';'. An empty
	 * string yields an empty list.
	 */
	private static ArrayList<String> loadInstalledPackages() {
		synchronized (lock) {
			String installList = Const.getPreferences().getString(Const.getHistoryListKey(), "");
			return new ArrayList<String>(Arrays.asList(TextUtils.split(installList, ";")));
		}
	}

	/**
	 * Read, append and write happen under one lock, so concurrent saves do not drop entries. There
	 * is no duplicate check, so a package can be stored more than once, and contains still finds
	 * it.
	 */
	private static void saveInstalledPackage(String packageName) {
		synchronized (lock) {
			ArrayList<String> installPackages = loadInstalledPackages();
			installPackages.add(packageName);

			SharedPreferences.Editor editor = Const.getPreferences().edit();
			editor.putString(Const.getHistoryListKey(), TextUtils.join(";", installPackages.toArray()));
			editor.commit();
		}
	}

	/**
	 * Fails only when the stored source app is non-empty and differs, ignoring case, from the
	 * current end user. An empty source, which fromJson sets when the key is missing, always
	 * passes, and "abc" matches "ABC".
	 */
	private boolean isTapOnThisApp() {
		String sourceApp = (null == this.sourceAppId) ? "" : this.sourceAppId;
		String thisApp = (null == Factory.getEndUserId()) ? "" : Factory.getEndUserId();

		if ("".equalsIgnoreCase(sourceApp) == false && sourceApp.equalsIgnoreCase(thisApp) == false) {
			// 同じアプリではない場合
			logEvent("isTapOnThisApp", new StringBuffer("NG Source app=[").append(sourceApp).append("] This app=[").append(thisApp).append("]").toString());
			return false;
		}

		// 同じアプリの場合
		logEvent("isTapOnThisApp", new StringBuffer("OK Source app=[").append(sourceApp).append("] This app=[").append(thisApp).append("]").toString());
		return true;
	}

	/**
	 * Common request body for report_install, get_reward and report_error; already_installed is
	 * added only when the flag is true.
	 */
	private List<NameValuePair> buildParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cuid", this.endUserId));
		params.add(new BasicNameValuePair("scn", this.scenario));
		params.add(new BasicNameValuePair("aid", this.appId));
		params.add(new BasicNameValuePair("campaign", this.campaignId));
		params.add(new BasicNameValuePair("packageName", this.packageName));
		params.add(new BasicNameValuePair("data", this.data));

		if (alreadyInstalled) {
			params.add(new BasicNameValuePair("already_installed", String.valueOf(1)));
		}

		return params;
	}

	/**
	 * Prefixes every message with the offer's identity, reward and current status.
	 */
	private void logEvent(String event, String message) {
		StringBuffer logId = new StringBuffer("Offer.").append(event);
		StringBuffer logMessage = new StringBuffer("app=[").append(this.appId).append(":").append(this.appName).append("],").append("campaign=[").append(this.campaignId).append("],")
				.append("cuid=[").append(this.endUserId).append("],").append("rewardUser=[").append(this.rewardForUser).append("],").append("scenario=[").append(this.scenario).append("] ")
				.append("status=[").append(this.status).append("] ").append("package=[").append(this.packageName).append("] ").append(message);

		Logger.logDebug(Offer.notifyTag, logId.toString(), logMessage.toString());
	}

	/**
	 * Logs locally, then posts to report_error. Any exception from building or sending the request
	 * is swallowed, so callers never see one.
	 */
	protected void reportError(String tag, String message) {
		logEvent(tag, new StringBuffer("last_status=[").append(this.status).append("] ").append("last_response=[").append(this.errorCode).append("] ").append("tag=[").append(tag)
				.append("] ").append("message=[").append(message).append("]").toString());
		try {
			String url = SettingsLoader.getUrl("report_error");

			List<NameValuePair> params = buildParams();

			params.add(new BasicNameValuePair("last_status", String.valueOf(this.status)));
			params.add(new BasicNameValuePair("last_response", String.valueOf(this.errorCode)));
			params.add(new BasicNameValuePair("tag", String.valueOf(tag)));
			params.add(new BasicNameValuePair("message", String.valueOf(message)));

			(new ApiRequest()).postRequest(url, params, true, true);
		} catch (RuntimeException e) {

		} catch (Exception e) {

		}
	}

	/**
	 * Runs after each cycle. Success resets the failure count, and failure increments it and
	 * pushes waitTime out by calculateBackoff minutes, e.g. a third failure gives 8 minutes, or
	 * 480000 ms.
	 */
	public void checkStatus() {
		Logger.logDebug(notifyTag, "Retry count: " + this.appName + ":" + noChangeStatusCount);

		if (lastCallSucceeded) {
			noChangeStatusCount = 0;
		} else {
			noChangeStatusCount++;
			waitTime = System.currentTimeMillis() + 60 * 1000 * calculateBackoff(noChangeStatusCount);
			Logger.logDebug(notifyTag, "Extended time: " + calculateBackoff(noChangeStatusCount) + " minutes");
		}
	}

	/**
	 * True once waitTime has passed, including the default 0.
	 */
	public boolean isSendOfferStatus() {
		Logger.logDebug(notifyTag, "Time   : " + this.appName + ":" + (waitTime <= System.currentTimeMillis()));
		Logger.logDebug(notifyTag, "Time   : " + this.appName + ":" + this.status + ":" + waitTime + " : " + System.currentTimeMillis());
		if (waitTime <= System.currentTimeMillis()) {
			return true;
		}

		return false;
	}

	/**
	 * Doubles 2 minutes retryCount-1 times, with retryCount capped at 6. Counts 1, 2 and 3 give 2,
	 * 4 and 8, any count of 6 or more gives 64, and 0 also gives 2.
	 */
	private long calculateBackoff(int retryCount) {
		int maxRetry = 6;

		long retryTime = NOCHANGE_STATUS_WAIT_MINITUS;
		if (retryCount > maxRetry) {
			retryCount = maxRetry;
		}

		for (int i = 0; i < retryCount - 1; i++) {
			retryTime = retryTime * 2;
		}

		return retryTime;
	}

	/**
	 * Parses the get_reward reply; keys that are absent or null leave strings null and numbers
	 * zero.
	 */
	class OfferResponse {
		public static final String STATUS_OK = "OK";
		public static final String STATUS_ADDED = "ADDED";

		private String result;
		private String message;
		private int point;
		private int ucur;
		private long nextCall;

		public OfferResponse(String jsonString) {
			try {
				JSONObject json = new JSONObject(jsonString);

				if (json.has(resultKey) && !json.isNull(resultKey)) {
					this.result = json.getString(resultKey);
				}

				if (json.has(messageKey) && !json.isNull(messageKey)) {
					this.message = json.getString(messageKey);
				}

				if (json.has(pointKey) && !json.isNull(pointKey)) {
					this.point = json.getInt(pointKey);
				}

				if (json.has(ucurKey) && !json.isNull(ucurKey)) {
					this.ucur = json.getInt(ucurKey);
				}

				if (json.has(nextCallKey) && !json.isNull(nextCallKey)) {
					this.nextCall = json.getLong(nextCallKey);
				}
			} catch (JSONException e) {
				Logger.logError("Failed to decode doConfirm response : " + Log.getStackTraceString(e));
			}
		}

		public String getResult() {
			return result;
		}

		public void setResult(String result) {
			this.result = result;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public int getPoint() {
			return point;
		}

		public void setPoint(int point) {
			this.point = point;
		}

		public int getUcur() {
			return ucur;
		}

		public void setUcur(int ucur) {
			this.ucur = ucur;
		}

		public long getNextCall() {
			return nextCall;
		}

		public void setNextCall(long nextCall) {
			this.nextCall = nextCall;
		}
	}
}
