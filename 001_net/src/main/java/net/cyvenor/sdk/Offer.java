/*
 * Tracks one advertised app install through a fixed series of server round trips and local checks,
 * and keeps that progress so it survives restarts. A caller drives it through doTap, doNotify,
 * doConfirm and doRetrieve in that order. Each step runs only from the statuses the previous step
 * leaves, and either moves offerStatus forward, sets an error status, or leaves it for a retry.
 * toJson and restoreFromJson carry the progress fields, while checkStatus and isSendOfferStatus
 * turn failed requests into a growing wait before the next attempt. A static list in shared
 * preferences, guarded by a class-wide lock, records finished installs so that a repeat install
 * can be marked a duplicate.
 */
package net.cyvenor.sdk;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.cyvenor.util.DeviceInfoException;
import net.cyvenor.util.ServerConnectionException;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "WorldWriteableFiles", "WorldReadableFiles",
        "WorldWriteableFiles" })
public class Offer implements Comparable<Offer> {

    // logging
    protected final static String LOG_TAG = "_Notify";

    // result of server call.
    public final static String STATUS_CODE_INSTALLED_IN_THIS_MEDIA = "e012-01-006";
    // Both reply codes are compared ignoring case after trimming; in doConfirm they are compared
    // against the first colon-separated field only.
    public final static String STATUS_CODE_ERROR_INSTALLED_BY_ANOTHER_APP = "e012-01-007";

    // Base of the retry backoff in minutes; getRetryWaitMinutes doubles it for each consecutive
    // failure.
    public static final long NOCHANGE_STATUS_WAIT_MINITUS = 2L;
    public static final int NOCHANGE_STATUS_WAIT_COUNT = 3;

    /**
     * オファーステータス
     */
    // before retrieve
    public final static int STATUS_BEFORE_LOGGING = 0;
    // Normal path: 0 becomes 11 after the tap (or 22 when sdkFlag is 1); 11 or 12 becomes 21 or 22
    // after the install report; 21 or 22 becomes 31 after confirmation; 31 or 32 becomes 101 after
    // retrieval. Each do method does no work from any other status.
    public final static int STATUS_BEFORE_INSTALLING = 11;
    /** reportInstall retry */
    public final static int STATUS_BEFORE_INSTALLING_RETRY = 12;
    public final static int STATUS_BEFORE_CONFIRMATION_ON_DEVICE = 21;
    public final static int STATUS_BEFORE_APROVAL_BY_ADVERTISER = 22;
    public final static int STATUS_BEFORE_RETRIEVE = 31;
    /** retrieve retry */
    public final static int STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION = 32;
    public final static int STATUS_ALL_PASSED = 101;

    // error status
    /** installed by another media app */
    public final static int STATUS_ERROR_INSTALLED_BY_ANOTHER_APP = 201;
    /** installed in another or this app */
    public final static int STATUS_ERROR_INSTALLED_DUPLICATED = 202;

    // promotion
    private String appId;
    private String appName;
    private String packageName;
    // Kept as text because doNotify accepts currency signs and words meaning free; a null value is
    // treated as "0" there.
    private String price = "0";
    // Sent as the cuid request parameter; restoreFromJson leaves it unchanged when the key is
    // absent.
    private String endUserId = null;
    private String sourceAppId;
    private String scenario = null;
    // stats
    private long createTime;
    // Moment doNotify first saw the package installed; zero means not seen yet. It is persisted,
    // so the paid-app wait is measured from the first sighting even across restarts.
    private long installConfirmationTime = 0;
    // Filled from the second field of a getReward reply and stored in JSON as rewardDeveloper.
    private int rewardForMedia = 0;
    // Starts from the offer's reward points and is overwritten by the third field of a getReward
    // reply; this is the amount passed to Receiver.retrieve.
    private int rewardForUser = 0;
    private String campaignId;
    // Is -1 until set. doTap treats only 1 as needing advertiser approval, while doNotify treats
    // every value except 0 that way.
    private int sdkFlag = -1;

    // status
    // ステータスの初期値は 初期化中(0)
    private int offerStatus = STATUS_BEFORE_LOGGING;
    // retrieve過程でのレスポンス詳細.
    // サーバリクエストが失敗した場合と、サーバからの応答を正しく解析できなかった場合は、たとえステータスが
    // ERROR以外であったとしても
    // 空白値が入る。
    private String lastResponse = "";

    // Class-wide monitor for the install history in shared preferences, so one Offer's load,
    // modify and save cannot interleave with another's.
    private static Object lock = new Object();

    // Absolute time in epoch milliseconds before which isSendOfferStatus returns false; zero, the
    // default, allows sending at once.
    private long waitTime;
    // Count of consecutive checkStatus calls that found a failed request; the first call that
    // finds none resets it to zero, and the count is persisted.
    private int noChangeStatusCount = 0;
    // Cleared by the generic exception paths of the do methods and of the retrieve runnable, then
    // read and set back to true by checkStatus. It is not persisted, so a restored offer starts as
    // true.
    private boolean lastRequestOk = true;
    // Result handed back from the UI-thread runnable in doRetrieve; it is read only after the
    // waiting thread has been notified.
    private boolean retrieved = false;
    // Result handed back from the UI-thread runnable in finalizeOnError, with the same handoff as
    // retrieved.
    private boolean finalized = false;

    // Builds a fresh offer from listing data. sourceAppId is this app's id, so later steps accept
    // the offer only in the app that created it, and createTime starts the sendNotifyTimeLimit
    // window.
    protected Offer(OfferInfo offerInfo, String endUserId, String scenario) {
        // source application id.
        this.sourceAppId = Factory.getApplicationId();
        this.appId = offerInfo.getAppId();
        this.campaignId = offerInfo.getCampaign();
        this.appName = offerInfo.getAppName();
        this.packageName = offerInfo.getPackageName();
        this.price = offerInfo.getPrice();
        this.sdkFlag = offerInfo.getSdkFlag();
        this.endUserId = endUserId;
        this.rewardForUser = offerInfo.getRewardPoint();
        this.scenario = scenario;
        this.offerStatus = STATUS_BEFORE_LOGGING;
        this.createTime = System.currentTimeMillis();
    }

    // Restores a saved offer. sourceAppId is set first only as a default; restoreFromJson
    // overwrites it with the stored value, or with an empty string when the key is missing.
    protected Offer(JSONObject json) throws JSONException {
        this.sourceAppId = Factory.getApplicationId();
        restoreFromJson(json);
    }

    // Puts the offer back at the start so that doTap posts again; every other field, including
    // lastResponse and waitTime, is kept.
    protected void resetStatus() {
        this.offerStatus = STATUS_BEFORE_LOGGING;
    }

    // ---------------------------------------
    // getter
    // ---------------------------------------
    public String getAppId() {
        return appId;
    }

    protected void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    protected void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getAppName() {
        return appName;
    }

    protected String getSourceAppId() {
        return sourceAppId;
    }

    protected void setSourceAppId(String sourceAppId) {
        this.sourceAppId = sourceAppId;
    }

    public String getPackageName() {
        return packageName;
    }

    protected void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getScenario() {
        return scenario;
    }

    protected void setScenario(String scenario) {
        this.scenario = scenario;
    }

    protected long getCreateTime() {
        return createTime;
    }

    protected long getWaitTime() {
        return waitTime;
    }

    // True once more than sendNotifyTimeLimit milliseconds have passed since createTime. A
    // successful doNotify resets createTime, so the window restarts for the later stages.
    protected boolean isTimeLimitExceeded() {
        if ((System.currentTimeMillis() - getCreateTime()) > ServerSettings
                .getLongSetting("sendNotifyTimeLimit")) {
            return true;
        }
        return false;
    }

    protected int getSdkFlag() {
        return sdkFlag;
    }

    protected void setSdkFlag(int sdkFlag) {
        this.sdkFlag = sdkFlag;
    }

    protected String getPrice() {
        return price;
    }

    protected void setPrice(String price) {
        this.price = price;
    }

    public int getStatus() {
        return this.offerStatus;
    }

    // Returns the last non-OK server reply kept by the do methods, or an empty string after a
    // success, after a null reply, or for a fresh offer.
    public String getErrorCode() {
        return this.lastResponse;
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

    // ---------------------------------------
    // json serialization
    // ---------------------------------------
    protected JSONObject toJson() throws JSONException {
        // Writes every persisted field. The keys campaign, rewardEndUser and rewardDeveloper
        // differ from the field names and must match restoreFromJson. lastRequestOk, retrieved and
        // finalized are not saved.
        final JSONObject json;
        json = new JSONObject();
        // primitive type
        json.put("appId", appId);
        json.put("campaign", campaignId);
        json.put("appName", appName);
        json.put("packageName", packageName);
        json.put("price", price);
        json.put("endUserId", endUserId);
        json.put("scenario", scenario);
        json.put("createTime", createTime);
        json.put("waitTime", waitTime);
        json.put("rewardEndUser", rewardForUser);
        json.put("orderNumber", orderNumber);
        json.put("sdkFlag", sdkFlag);
        json.put("installConfirmationTime", installConfirmationTime);
        json.put("sourceAppId", sourceAppId);
        json.put("offerStatus", offerStatus);
        json.put("noChangeStatusCount", noChangeStatusCount);
        json.put("lastResponse", lastResponse);
        json.put("rewardDeveloper", rewardForMedia);
        return json;
    }

    // appId, packageName, scenario and createTime are required, so a missing one throws
    // JSONException out of the constructor; the other keys fall back to defaults.
    protected void restoreFromJson(final JSONObject json) throws JSONException {
        // primitive type.
        this.appId = json.getString("appId");
        try {
            this.campaignId = json.getString("campaign");
        } catch (final Exception e) {
            this.campaignId = "";
        }

        this.packageName = json.getString("packageName");
        this.scenario = json.getString("scenario");
        this.createTime = json.getLong("createTime");
        try {
            this.noChangeStatusCount = json.getInt("noChangeStatusCount");
        } catch (final Exception e) {
            this.noChangeStatusCount = 0;
        }
        try {
            this.waitTime = json.getLong("waitTime");
        } catch (final Exception e) {
            this.waitTime = 0;
        }

        // nullable
        try {
            this.appName = json.getString("appName");
        } catch (final Exception e) {
            this.appName = "";
        }
        try {
            this.endUserId = json.getString("endUserId");
        } catch (final Exception e) {
        }
        try {
            this.price = json.getString("price");
        } catch (final Exception e) {
            this.price = "0";
        }

        try {
            this.rewardForUser = json.getInt("rewardEndUser");
        } catch (final Exception e) {
            // Fallback key for the user reward; when it is also missing, the JSONException escapes
            // restoreFromJson just as it does for a required field.
            this.rewardForUser = json.getInt("currencyAmount");
        }

        try {
            this.orderNumber = json.getInt("orderNumber");
        } catch (final Exception e) {
            this.orderNumber = 0;
        }

        try {
            this.sdkFlag = json.getInt("sdkFlag");
        } catch (final Exception e) {
            this.sdkFlag = 0;
        }

        try {
            this.installConfirmationTime = json.getLong("installConfirmationTime");
        } catch (final Exception e) {
            this.installConfirmationTime = 0;
        }

        // A missing sourceAppId becomes empty, and isSourceAppMatch accepts an empty id in any
        // app.
        try {
            this.sourceAppId = json.getString("sourceAppId");
        } catch (final Exception e) {
            this.sourceAppId = "";
        }

        // A save without offerStatus restarts the offer at STATUS_BEFORE_LOGGING, so doTap posts
        // again.
        try {
            this.offerStatus = json.getInt("offerStatus");
        } catch (final Exception e) {
            this.offerStatus = STATUS_BEFORE_LOGGING;
        }

        try {
            this.lastResponse = json.getString("lastResponse");
        } catch (final Exception e) {
            this.lastResponse = "";
        }

        try {
            this.rewardForMedia = json.getInt("rewardDeveloper");
        } catch (final Exception e) {
            this.rewardForMedia = 0;
        }
    }

    // ---------------------------------------
    // process methods
    // ---------------------------------------
    protected boolean doTap() throws ConnectTimeoutException, ServerConnectionException,
            DeviceInfoException, Exception {
        // not tapped by this application.
        if (!isSourceAppMatch()) {
            // Returns false before any request when the offer was created in another app;
            // isSourceAppMatch holds the rule.
            return false;
        }
        // already done
        if (this.offerStatus != Offer.STATUS_BEFORE_LOGGING) {
            // Any status past STATUS_BEFORE_LOGGING means the tap was already reported, so a
            // repeated call sends nothing and reports success.
            return true;
        }

        // send reportTap
        final String reportTapUrl = ServerSettings.getUrl("reportTap");

        final ApiClient apiClient = new ApiClient();
        final List<NameValuePair> params = this.buildRequestParams();
        String resultString = null;
        try {
            resultString = apiClient.post(reportTapUrl, params, true, true);
            this.logStatus("doTap", new StringBuffer().append("response=[")
                    .append(resultString).append("]").toString());
            // A null reply leaves the status and lastResponse unchanged, so a later call posts the
            // tap again.
            if (resultString == null) {
                return false;
            }
            // when failure, error string is returned.
            if (!"OK".equalsIgnoreCase(resultString.trim())) {
                // エラーコードとしたPOSTの結果をそのまま
                // lastResponseへ保持しておく
                lastResponse = resultString.trim();
                return false;
            }

            // Only sdkFlag 1 skips the install report and goes straight to advertiser approval; 0,
            // -1 and any other value wait for doNotify.
            if (this.sdkFlag == 1) {
                this.offerStatus = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
            } else {
                this.offerStatus = STATUS_BEFORE_INSTALLING;
            }
            lastResponse = "";
            return true;
        } catch (final org.apache.http.conn.ConnectionPoolTimeoutException e) {
            // Connection timeouts are passed up without clearing lastRequestOk, so checkStatus
            // does not lengthen the wait for them.
            throw e;
        } catch (final org.apache.http.conn.ConnectTimeoutException e) {
            throw e;
        } catch (final Exception e) {
            // Unlike the later steps, doTap rethrows other exceptions after marking the failure,
            // and the status stays unchanged.
            this.lastRequestOk = false;
            // other exception
            this.logStatus("doTap", new StringBuffer().append("Exception=[")
                    .append(e.getMessage()).append("]").toString());
            throw e;
        }
    }

    // Reports the install once the advertised package is on the device. It returns true when the
    // offer moved on or was already past this step, returns false otherwise, and throws only
    // connection timeouts.
    protected boolean doNotify() throws org.apache.http.conn.ConnectTimeoutException {
        // not tapped by this application.
        if (!isSourceAppMatch()) {
            return false;
        }

        // From any status other than 11 or 12, nothing is sent and true is returned.
        if (!(STATUS_BEFORE_INSTALLING == this.offerStatus || STATUS_BEFORE_INSTALLING_RETRY == this.offerStatus)) {
            this.logStatus("doNotify", "Return false with invalid process call. retry later.");
            return true;
        }

        // check installed. check that package name is included at all
        // installed package list.
        if (!Factory.isPackageInstalled(packageName)) {
            this.logStatus("doNotify", "Return false with this package is not installed.");
            return false;
        }

        // if not check price after 15min
        if (this.installConfirmationTime == 0) {
            // Stamped only on the first call that sees the package installed, so later calls
            // measure the paid-app wait from that moment.
            this.installConfirmationTime = System.currentTimeMillis();
        }

        String price = this.price;
        if (price == null) {
            price = "0";
        }
        // Strips the yen sign and the dollar sign. For example, "$0" and "0円" both become "0" and
        // count as free, while "$1.99" becomes "1.99" and does not.
        price = price.trim().replace("円", "").replace("$", "");
        boolean isFree = price == null
                || "".equalsIgnoreCase(price)
                || "free".equalsIgnoreCase(price)
                || "無料".equalsIgnoreCase(price)
                || "0".equalsIgnoreCase(price)
                || "０".equalsIgnoreCase(price) ? true : false;
        // Paid apps are reported only after 15 minutes (900000 ms) from installConfirmationTime; a
        // call at 10 minutes returns false and sends nothing.
        if (!isFree && (System.currentTimeMillis() - installConfirmationTime < 15 * 60 * 1000)) {
            this.logStatus("doNotify", "Not free and wait 15min.");
            return false;
        }

        final ApiClient apiClient = new ApiClient();
        final List<NameValuePair> params = buildRequestParams();

        String resultString = null;
        try {
            final String reportInstallUrl = ServerSettings.getUrl("reportInstall");
            resultString = apiClient.post(reportInstallUrl, params, true, true);
            this.logStatus("doNotify", new StringBuffer().append("response=[")
                    .append(resultString).append("]").toString());
            // A null reply keeps the offer in the retry status and clears any earlier error text.
            if (resultString == null) {
                this.offerStatus = STATUS_BEFORE_INSTALLING_RETRY;
                this.lastResponse = "";
                return false;
            }
            // An OK reply resets createTime, so isTimeLimitExceeded measures the next stages from
            // this moment.
            if ("OK".equalsIgnoreCase(resultString)) {
                // Offer confirmed.
                this.createTime = System.currentTimeMillis();
                // Here sdkFlag 0 goes to on-device confirmation and every other value goes to
                // advertiser approval.
                if (this.sdkFlag == 0) {
                    this.offerStatus = STATUS_BEFORE_CONFIRMATION_ON_DEVICE;
                } else {
                    this.offerStatus = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
                }
                lastResponse = "";
                return true;

            }
            // This code still counts as accepted and returns true. Outside test mode it becomes
            // STATUS_ERROR_INSTALLED_DUPLICATED only when the app id is already in the local
            // install history.
            if (STATUS_CODE_INSTALLED_IN_THIS_MEDIA.equalsIgnoreCase(resultString.trim())) {

                // Offer confirmed
                this.createTime = System.currentTimeMillis();
                if (Const.isTestMode()) {
                    if (this.sdkFlag == 0) {
                        this.offerStatus = STATUS_BEFORE_CONFIRMATION_ON_DEVICE;
                    } else {
                        this.offerStatus = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
                    }
                } else {
                    // if already installed , hold install history.
                    if (isAlreadyInstalled(this.getAppId())) {
                        this.offerStatus = STATUS_ERROR_INSTALLED_DUPLICATED;
                    } else {
                        if (this.sdkFlag == 0) {
                            this.offerStatus = STATUS_BEFORE_CONFIRMATION_ON_DEVICE;
                        } else {
                            this.offerStatus = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
                        }
                    }
                }
                lastResponse = "";
                return true;
            } else if (STATUS_CODE_ERROR_INSTALLED_BY_ANOTHER_APP.equalsIgnoreCase(resultString
                    .trim())) {
                // Outside test mode this code ends the offer with
                // STATUS_ERROR_INSTALLED_BY_ANOTHER_APP. In test mode the status advances as if
                // the install were accepted, yet the method still returns false and keeps the code
                // in lastResponse.
                if (Const.isTestMode()) {
                    if (this.sdkFlag == 0) {
                        this.offerStatus = STATUS_BEFORE_CONFIRMATION_ON_DEVICE;
                    } else {
                        this.offerStatus = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
                    }
                } else {
                    this.offerStatus = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;
                }
                lastResponse = resultString.trim();
                return false;
            } else {
                // エラーコードとしたPOSTの結果をそのまま
                // lastResponseへ保持しておく
                this.offerStatus = STATUS_BEFORE_INSTALLING_RETRY;
                this.lastResponse = resultString.trim();
                return false;
            }
        } catch (final org.apache.http.conn.ConnectionPoolTimeoutException e) {
            throw e;
        } catch (final org.apache.http.conn.ConnectTimeoutException e) {
            throw e;
        } catch (final Exception e) {
            // Any other failure is swallowed: the offer drops to the retry status, lastRequestOk
            // is cleared for checkStatus, and false is returned.
            this.lastRequestOk = false;
            // unknown error
            this.offerStatus = STATUS_BEFORE_INSTALLING_RETRY;
            this.logStatus("doNotify", new StringBuffer().append("Exception=[")
                    .append(e.getMessage()).append("]").toString());
            return false;
        }
    }

    // Asks the server for the reward amounts once the install is reported. It runs only from
    // STATUS_BEFORE_CONFIRMATION_ON_DEVICE or STATUS_BEFORE_APROVAL_BY_ADVERTISER and, on success,
    // leaves the offer at STATUS_BEFORE_RETRIEVE.
    protected boolean doConfirm() throws org.apache.http.conn.ConnectTimeoutException {
        // none tapped on this media, and receiver works.
        if (!Const.isTestMode() && !isSourceAppMatch()) {
            // Unlike doTap and doNotify, a mismatched source app here ends the offer with an error
            // status instead of only returning false; test mode skips this check.
            this.offerStatus = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;
            this.logStatus("doConfirm", "Return false with installed by another media app.");
            return false;
        }

        if (!(STATUS_BEFORE_CONFIRMATION_ON_DEVICE == this.offerStatus || STATUS_BEFORE_APROVAL_BY_ADVERTISER == this.offerStatus)) {
            this.logStatus("doConfirm", "Return false with invalid process call. retry later.");
            return false;
        }

        // do nothing and return true, when Receiver is not found.
        if (Factory.getReceiver() == null) {
            // With no receiver there is nobody to pay, so the reward request is skipped and the
            // offer moves straight to retrieval.
            this.offerStatus = STATUS_BEFORE_RETRIEVE;
            this.logStatus("doConfirm", "Return true. Receiver is not work because null.");
            return true;
        }

        // none installed app.
        if (!Const.isTestMode() && isAlreadyInstalled(this.getAppId())) {
            this.logStatus("doConfirm", "Return false with already installed.");
            // A duplicate returns true even though the offer ends with an error status.
            this.offerStatus = Offer.STATUS_ERROR_INSTALLED_DUPLICATED;
            return true;
        }

        final ApiClient apiClient = new ApiClient();
        final List<NameValuePair> params = buildRequestParams();
        String resultString = null;
        try {
            final String getRewardUrl = ServerSettings.getUrl("getReward");
            this.logStatus("doConfirm", new StringBuffer().append("url=[").append(getRewardUrl)
                    .append("]").toString());
            resultString = apiClient.post(getRewardUrl, params, true, true);
            this.logStatus("doConfirm", new StringBuffer().append("response=[")
                    .append(resultString).append("]").toString());

            if (resultString == null) {
                this.lastResponse = "";
                return false;
            } else {
                // The expected reply is code:rewardDeveloper:rewardEndUser. For example, "OK:10:5"
                // sets rewardForMedia to 10 and rewardForUser to 5. A reply with fewer than three
                // fields returns false and leaves the status and lastResponse unchanged.
                final String[] splittedResult = resultString.trim().split(":");

                // Fields after the third are ignored. In test mode any code with at least three
                // fields is treated as OK. A non-numeric reward field throws
                // NumberFormatException, which the generic catch below handles.
                if (splittedResult.length > 2) {
                    final String resultCode = splittedResult[0];
                    final String rewardDeveloper = splittedResult[1];
                    final String rewardEndUser = splittedResult[2];
                    if (resultCode == null) {
                        this.lastResponse = "";
                    } else if ("OK".equalsIgnoreCase(resultCode) || Const.isTestMode()) {
                        // update rewardDeveloper and rewardEndUser.
                        this.rewardForMedia = Integer.parseInt(rewardDeveloper);
                        this.rewardForUser = Integer.parseInt(rewardEndUser);
                        this.offerStatus = STATUS_BEFORE_RETRIEVE;
                        this.lastResponse = "";
                        return true;
                    } else if (resultCode != null
                            && "FN".equalsIgnoreCase(resultCode)) {
                        // when already application installed. jump to
                        // receiver.retrieve.
                        this.offerStatus = STATUS_BEFORE_RETRIEVE;
                        // FN moves on to retrieval like OK does, but keeps the rewards already
                        // held.
                        this.lastResponse = "";
                        return true;
                    } else if (STATUS_CODE_INSTALLED_IN_THIS_MEDIA.equalsIgnoreCase(resultCode)) {
                        // The two reply codes set final error statuses and keep the whole reply,
                        // not just the code, in lastResponse.
                        this.offerStatus = STATUS_ERROR_INSTALLED_DUPLICATED;
                        lastResponse = resultString.trim();
                    } else if (STATUS_CODE_ERROR_INSTALLED_BY_ANOTHER_APP
                            .equalsIgnoreCase(resultCode)) {
                        this.offerStatus = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;
                        lastResponse = resultString.trim();
                    } else {
                        // エラーコードとしたPOSTの結果をそのまま
                        // lastResponseへ保持しておく
                        lastResponse = resultString.trim();
                    }
                }

            }
            CyvenorLog.logDebug(LOG_TAG,
                    "(ＳＥＱ　): " + String.valueOf(this.lastRequestOk));
            // Every path that did not move the offer forward ends here with false.
            return false;
        } catch (final org.apache.http.conn.ConnectionPoolTimeoutException e) {
            throw e;
        } catch (final org.apache.http.conn.ConnectTimeoutException e) {
            throw e;
        } catch (final Exception e) {
            // Other failures, including a bad reward number, are logged and returned as false; the
            // status stays the same, so this step runs again.
            this.lastRequestOk = false;
            // unknown response format.
            this.logStatus("doConfirm", new StringBuffer().append("Exception=[")
                    .append(e.getMessage()).append("]").toString());
            return false;
        }
    }

    // exclusive long time process occurred by sync call. so execute with
    // Runnable.
    // return true if all passed.
    protected boolean doRetrieve() {

        // Hands the reward to the app's receiver and records the install. It blocks until the
        // receiver has run on the UI thread. Outside test mode, a mismatched source app ends the
        // offer with an error status.
        if (!Const.isTestMode() && !isSourceAppMatch()) {
            this.offerStatus = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;
            this.logStatus("doRetrieve", "Return false with installed by another media app.");
            return false;
        }

        // Only statuses 31 and 32 may proceed; 32 is the status a receiver exception leaves, so
        // retrieval retries with the same reward.
        if (!(STATUS_BEFORE_RETRIEVE == this.offerStatus || STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION == this.offerStatus)) {
            this.logStatus("doRetrieve", "Return false with invalid process call. retry later.");
            return false;
        }

        // do nothing and return true, when receiver is not set.
        if (Factory.getReceiver() == null) {
            // add install history.
            this.offerStatus = STATUS_ALL_PASSED;

            // Test mode never writes the install history, so repeated test runs are not marked as
            // duplicates.
            if (!Const.isTestMode()) {
                Offer.saveInstalledOffer(this.getAppId(), this.getCampaignId());
                this.logStatus("doRetrieve", "Install history added to local.");
            }
            this.logStatus("doRetrieve", "Return true. Receiver is not work because null.");
            return true;
        }

        // no receiver process when already installed on any app or this app.
        if (!Const.isTestMode() && isAlreadyInstalled(this.getAppId())) {
            this.offerStatus = Offer.STATUS_ERROR_INSTALLED_DUPLICATED;
            this.logStatus("doRetrieve", "Return false with already installed.");
            return false;
        }

        // exclusive long time process occurred by sync call. so execute with
        // Runnable.
        try {
            // Reset before each attempt so that a receiver exception, which leaves this field
            // untouched, reads as failure.
            this.retrieved = false;
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on the UI thread; the receiver gets rewardForUser and this Offer,
                        // and its return value says whether the reward was granted.
                        retrieved = Factory.getReceiver()
                                .retrieve(Offer.this.rewardForUser, Offer.this);
                    } catch (final Exception e) {
                        // ユーザーへの報酬付与に失敗
                        Offer.this.lastRequestOk = false;
                        Offer.this.offerStatus = STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION;
                        Offer.this.logStatus("doRetrieve",
                                new StringBuffer().append("Exception=[").append(e.getMessage())
                                        .append("]").toString());
                    }
                    // Locks the runnable itself, the same object the waiting thread holds, so this
                    // notify can happen only after that thread has entered wait and released the
                    // lock.
                    synchronized (this) {
                        notify();
                    }
                }
            };
            // Holding the runnable's lock across runOnUiThread and wait keeps the UI thread from
            // notifying before the wait starts. If called on the UI thread itself, runOnUiThread
            // would run the task at once inside this lock, and the wait would never be woken.
            synchronized (runnable) {
                Factory.activity.runOnUiThread(runnable);
                runnable.wait();
            }

            // If retrieve returns false, the status stays at 31 or 32, so a later call tries
            // again.
            if (this.retrieved) {
                // add install history.
                this.offerStatus = STATUS_ALL_PASSED;
                if (!Const.isTestMode()) {
                    Offer.saveInstalledOffer(this.getAppId(), this.getCampaignId());
                    this.logStatus("doRetrieve", "Add install history.");
                }
                this.logStatus("doRetrieve", "All process passed. callback is success.");
                return true;
            }
            this.logStatus("doRetrieve", "Fail to callback.");
        } catch (final InterruptedException e) {
            // An interrupted wait is treated like a receiver exception, and the step stays
            // retryable.
            this.lastRequestOk = false;
            this.offerStatus = STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION;
            this.logStatus("doRetrieve",
                    new StringBuffer().append("Exception=[").append(e.getMessage()).append("]")
                            .toString());
        }
        return false;
    }

    // Lets the receiver clean up after an offer that ended in error, then reports the outcome to
    // the server through reportError. It returns the receiver's answer, true when there is no
    // receiver, and false for offers from another app or after an interrupted wait.
    protected boolean finalizeOnError() {
        // none tapped on this media, and receiver works.
        if (!isSourceAppMatch()) {
            return false;
        }

        try {
            final Receiver receiver = Factory.getReceiver();
            // Cleared first so that an exception inside the receiver call, which leaves this field
            // as it is, reads as failure.
            this.finalized = false;
            // do nothing and return true, when Receiver is not found.
            if (receiver == null) {
                // not develop if Receiver is not found.
                this.finalized = true;
                this.reportError("finalizeOnError", "End with error, Receiver is not found.");
                return this.finalized;
            }

            // exclusive long time process occurred by sync call. so execute
            // with
            // Runnable.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        finalized = Factory.getReceiver().finalizeOnError(Offer.this);
                    } catch (final Exception e) {
                        // 任意のエラー状態からの復帰時に連携アプリ処理で例外発生
                        Offer.this.reportError("finalizeOnError",
                                "End with error, Receiver.finalizeOnError throw exception. retry later. "
                                        + e.getMessage());
                    }
                    // Same handoff as in doRetrieve: notify on the runnable only after the waiting
                    // thread has released its lock.
                    synchronized (this) {
                        notify();
                    }
                }
            };
            // As in doRetrieve, this blocks the calling thread until the UI thread has run the
            // receiver, so it must not be called from the UI thread.
            synchronized (runnable) {
                Factory.activity.runOnUiThread(runnable);
                runnable.wait();
            }
            // Every outcome, success included, is sent with reportError, so the server sees each
            // attempt.
            if (this.finalized) {
                this.reportError("finalizeOnError",
                        "End with error, Receiver.finalizeOnError is success.");
            } else {
                this.reportError("finalizeOnError",
                        "End with error, Receiver.finalizeOnError is failure. retry later.");
            }

            return this.finalized;
        } catch (final InterruptedException e) {
            // 任意のエラー状態からの復帰時に連携アプリ処理で例外発生
            this.reportError("finalizeOnError",
                    "End with error, Receiver.finalizeOnError throw exception. retry later. "
                            + e.getMessage());
            return false;
        }

    }

    // ---------------------------------------
    // static utility methods
    // ---------------------------------------
    // for order
    private int orderNumber = 0;

    // This position is used only by compareTo; it is persisted under orderNumber and is 0 when
    // absent.
    protected int getOrderNumber() {
        return orderNumber;
    }

    protected void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    @Override
    public int compareTo(Offer another) {
        // Orders ascending by orderNumber: an offer with 3 compared against one with 5 gives -2,
        // so it sorts first.
        return this.getOrderNumber() - another.getOrderNumber();
    }

    // Preference key of the install history, a comma-separated list of
    // appId:campaignId:savedMillis entries, newest first.
    protected static final String INSTALLED_APP_LIST_KEY = "installed_app_list";

    // True when appId, ignoring case, appears in the install history within sendNotifyTimeLimit.
    // Older entries are dropped on load, so an app may be offered again after that limit. Always
    // false in test mode or for an empty id.
    private static boolean isAlreadyInstalled(String appId) {
        if (appId == null || appId.length() == 0 || Const.isTestMode()) {
            return false;
        }
        synchronized (lock) {
            final List<Offer> installedList = Offer.loadInstalledOffers();
            final Iterator<Offer> it = installedList.iterator();
            while (it.hasNext()) {
                if (appId.equalsIgnoreCase(it.next().getAppId())) {
                    return true;
                }
            }
            return false;
        }
    }

    private static List<Offer> loadInstalledOffers() {
        synchronized (lock) {
            final List<Offer> installedOffers = new ArrayList<Offer>();
            final SharedPreferences pref = Const.getPreferences();
            // An absent key reads as an empty string, which splits into one empty entry that is
            // skipped, giving an empty list.
            final String installedAppList = pref.getString(INSTALLED_APP_LIST_KEY, "");
            final String[] splittedAppList = installedAppList.split(",");
            for (final String appInfo : splittedAppList) {
                final String[] splittedAppInfo = appInfo.split(":");
                if (splittedAppInfo.length >= 2) {
                    try {
                        final String appId = splittedAppInfo[0];
                        final String campaignId = splittedAppInfo[1];
                        // A malformed timestamp skips that entry through the catch below.
                        final long createTime = Long.parseLong(splittedAppInfo[2]);
                        // Entries older than sendNotifyTimeLimit are left out of the result, so
                        // the next save drops them from storage.
                        if (System.currentTimeMillis() - createTime <= ServerSettings
                                .getLongSetting("sendNotifyTimeLimit")) {
                            final OfferInfo offerInfo = new OfferInfo();
                            offerInfo.setAppId(appId);
                            offerInfo.setCampaign(campaignId);
                            // A minimal Offer that only carries appId, campaignId and the stored
                            // time; its sourceAppId is this app's id.
                            final Offer offer = new Offer(offerInfo, "", "");
                            // The stored time replaces the construction time, so
                            // saveInstalledOffer writes it back unchanged.
                            offer.createTime = createTime;
                            installedOffers.add(offer);
                        }
                    } catch (final NumberFormatException e) {
                        // do nothing.
                    }
                }
            }
            return installedOffers;
        }
    }

    @SuppressLint("WorldReadableFiles")
    private static void saveInstalledOffer(String appId, String campaignId) {
        synchronized (lock) {
            // The load and the rewrite happen under the same lock, so concurrent saves cannot lose
            // an entry.
            final List<Offer> installedOffers = loadInstalledOffers();
            final StringBuffer installedAppList = new StringBuffer();
            // The new entry goes first with the current time; saving an appId already present adds
            // a second entry rather than replacing the first.
            installedAppList.append(appId).append(":").append(campaignId).append(":")
                    .append(System.currentTimeMillis()).append(",");
            for (final Offer offer : installedOffers) {
                installedAppList.append(offer.getAppId()).append(":")
                        .append(offer.getCampaignId()).append(":").append(offer.createTime)
                        .append(",");
            }
            final SharedPreferences pref = Const.getPreferences();
            final SharedPreferences.Editor editor = pref.edit();
            editor.putString(INSTALLED_APP_LIST_KEY, installedAppList.toString());
            // commit writes synchronously, so the history is stored before doRetrieve reports
            // success.
            editor.commit();
        }
    }

    // ---------------------------------------
    // private methods
    // ---------------------------------------
    private boolean isSourceAppMatch() {
        // An empty or null sourceAppId matches any app. Otherwise the ids must be equal ignoring
        // case, so an offer created with "ab" matches a current id of "AB".
        String sourceAppIdValue = sourceAppId;
        if (sourceAppIdValue == null) {
            sourceAppIdValue = "";
        }
        String thisAppIdValue = Factory.getApplicationId();
        if (thisAppIdValue == null) {
            thisAppIdValue = "";
        }
        if (!"".equalsIgnoreCase(sourceAppIdValue)
                && !sourceAppIdValue.equalsIgnoreCase(thisAppIdValue)) {
            this.logStatus("isTapOnThisApp",
                    new StringBuffer().append("NG Source app=[").append(sourceAppIdValue)
                            .append("] This app=[").append(thisAppIdValue).append("]").toString());
            return false;
        }
        this.logStatus("isTapOnThisApp",
                new StringBuffer().append("OK Source app=[").append(sourceAppIdValue)
                        .append("] This app=[").append(thisAppIdValue).append("]").toString());
        return true;
    }

    // Common form fields for every server call; reportError appends its own fields to the list,
    // which is why a new list is built on each call.
    private List<NameValuePair> buildRequestParams() {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cuid", endUserId));
        params.add(new BasicNameValuePair("scn", scenario));
        params.add(new BasicNameValuePair("aid", appId));
        params.add(new BasicNameValuePair("campaign", campaignId));
        params.add(new BasicNameValuePair("packageName", packageName));
        return params;
    }

    // Every log line carries the offer's identity and current status ahead of the message.
    private void logStatus(String methodName, String message) {
        final StringBuffer path = new StringBuffer().append("Offer.").append(methodName);
        final StringBuffer detailMessage = new StringBuffer().append("app=[").append(this.appId)
                .append(":").append(this.appName).append("],campaign=[").append(this.campaignId)
                .append("],cuid=[").append(this.endUserId).append("],rewardUser=[")
                .append(this.rewardForUser).append("],scenario=[").append(this.scenario)
                .append("] status=[").append(this.offerStatus).append("] package=[")
                .append(this.packageName).append("] ").append(message);
        CyvenorLog.logDebug(LOG_TAG, path.toString(), detailMessage.toString());
    }

    // Logs the status and the last reply, then posts them with the given tag and message to the
    // reportError URL. The reply is not read and every exception is ignored, so a failed report
    // never changes the offer.
    protected void reportError(String methodName, String message) {
        this.logStatus(methodName, new StringBuffer().append("last_status=[")
                .append(offerStatus).append("] last_response=[").append(this.lastResponse)
                .append("] tag=[").append(methodName).append("] message=[").append(message)
                .append("]").toString());

        try {
            final String url = ServerSettings.getUrl("reportError");
            final List<NameValuePair> params = this.buildRequestParams();
            params.add(new BasicNameValuePair("last_status", String.valueOf(offerStatus)));
            params.add(new BasicNameValuePair("last_response", String.valueOf(this.lastResponse)));
            params.add(new BasicNameValuePair("tag", String.valueOf(methodName)));
            params.add(new BasicNameValuePair("message", String.valueOf(message)));
            new ApiClient().post(url, params, true, true);
        } catch (final RuntimeException e) { // do nothing.
        } catch (final Exception e) { // do nothing.
        }
    }

    // Turns the outcome since the previous call into a retry delay: a clean run resets the count,
    // and a failed one increments it and pushes waitTime forward. For example, a first failure
    // sets waitTime to now plus 2 minutes, and a third to now plus 8.
    public void checkStatus() {
    	CyvenorLog.logDebug(LOG_TAG,"Retry count: " + this.appName + ":" + this.noChangeStatusCount );
        if (this.lastRequestOk) {
            this.noChangeStatusCount = 0;
        } else {
            this.noChangeStatusCount++;
            this.waitTime = System.currentTimeMillis()
                    + (getRetryWaitMinutes(this.noChangeStatusCount) * 60 * 1000);
            // counted once: the next check looks only at the requests made after this one
            this.lastRequestOk = true;
        	CyvenorLog.logDebug(LOG_TAG,"Extended time: " + getRetryWaitMinutes(this.noChangeStatusCount) + " minutes" );
        }
    }

    // True once waitTime has passed; the offer's status plays no part.
    public boolean isSendOfferStatus() {
    	CyvenorLog.logDebug(LOG_TAG,"Time   : " + this.appName + ":" + (this.waitTime <= System.currentTimeMillis()));
    	CyvenorLog.logDebug(LOG_TAG,"Time   : " + this.appName + ":" + this.offerStatus + ":" +this.waitTime + " : "  +System.currentTimeMillis());
        if (this.waitTime <= System.currentTimeMillis()) {
            return true;
        }
        return false;
    }
    
	// Doubles the base once for each failure after the first, with the count capped at six: counts
	// 0 and 1 give 2 minutes, 2 gives 4, 5 gives 32, and 6 or more give 64.
	private long getRetryWaitMinutes(int noChengeStatusCount) {
		long result = NOCHANGE_STATUS_WAIT_MINITUS;	
		if ( noChengeStatusCount > 6) {
    		noChengeStatusCount = 6;
    	}  		
    	for (int i = 0; i < noChengeStatusCount -1; i++) { 
    		result = result * 2;
    	}    	
    	return result;
    }

}
