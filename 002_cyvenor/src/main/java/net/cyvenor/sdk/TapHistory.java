package net.cyvenor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is internal use only.<br>
 * Handle of tap history of app.<br>
 * In Cyvenor SDK, tap has five step.<br>
 * First, user's tap status is set in 'doTap'.<br>
 * Second, app download and install success or not is set in 'doNotify'.<br>
 * Third, user's status change to installed is set in 'doConfirm'.<br>
 * Fourth, Reward end user using callback to your application by 'doRetrieve' .<br>
 * Finally, 'finalizeOnError' is called when some error occured in the life cycle.<br><br>
 * When a call fails, e.g. at network error, method return false
 * and the step can be called again later.
 */
public class TapHistory implements Comparable<TapHistory> {

    /** keyword for search log filter. */
    protected final static String TAG_THIS = "_Notify";

    /** Tap status before first step. */
    public final static int STATUS_BEFORE_LOGGING = 0;
    /** Tap status before second step. */
    public final static int STATUS_BEFORE_INSTALLING = 11;
    /** Tap status before second step of retry. */
    public final static int STATUS_BEFORE_INSTALLING_RETRY = 12;
    /** Tap status before third step, when not need install confirmation in device. */
    public final static int STATUS_BEFORE_CONFIRMATION_ON_DEVICE = 21;
    /** Tap status before third step, when need install comfirmation at advertiser. */
    public final static int STATUS_BEFORE_APROVAL_BY_ADVERTISER = 22;
    /** Tap status before fourth step, when after system check. */
    public final static int STATUS_BEFORE_RETRIEVE = 31;
    /** Tap status before fourth step, when callback to your application fail. */
    public final static int STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION = 32;
    /** Tap status when user rewarded success. */
    public final static int STATUS_ALL_PASSED = 101;

    /** Tap status when installed by another media. */
    public final static int STATUS_ERROR_INSTALLED_BY_ANOTHER_APP = 201;
    /** Tap status when already installed. */
    public final static int STATUS_ERROR_INSTALLED_DUPLICATED = 202;

    /** Server side status code define when hestory already exist on installed app list. */
    public static final String STATUS_CODE_INSTALLED_IN_THIS_MEDIA = "e012-01-006";
    /** Server side status code define when installed by another media app. */
    public static final String STATUS_CODE_ERROR_INSTALLED_BY_ANOTHER_APP = "e012-01-007";

    /** Time to send status. */
    public static final long NOCHANGE_STATUS_WAIT_MINITUS = 2;
    /** Count to send status. */
    public static final int NOCHANGE_STATUS_WAIT_COUNT = 3;

    /** ID of app that user tapped. */
    private String appId;
    /** ID of campaign. */
    private String campaignId;
    /** user tapped application name. */
    private String appName;
    /** Source application ID that user tapped. */
    private String sourceAppId;
    /** sdk flag(0:regular sdk, 1:online sdk). */
    private int sdkFlag = -1;
    /** user tapped application's package name. */
    private String packageName;
    /** price of app. */
    private String price = "0";

    /** End-user ID. */
    private String endUserId = null;
    /** The scenario of this click. */
    private String scenario = null;
    /** Time of history created. */
    private long createTime;
    /** install confirmation time. */
    private long installConfirmationTime = 0;
    /** Reward for media. */
    private int rewardDeveloper = 0;
    /** Reward for end user. */
    private int rewardEndUser = 0;

    /** tap status. */
    private int tapStatus = STATUS_BEFORE_LOGGING;
    /** last server response. */
    private String lastResponse = "";
    /** Thread for synchronization. */
    private static Thread tThread = new Thread();

    /** Time to wait until before sending status again. */
    private long waitTime;
    /** no change of status count. */
    private int noChangeStatusCount = 0;
    /** is normall change status. */
    private boolean changeStatus = true;
    /** return value of Receiver when retrieve. */
    private boolean retrieveResult = false;
    /** return value of Receiver when finalize on error. */
    private boolean finalizeOnErrorResult = false;


    /**
     * Constructor of new tap history instance. first step.
     * @param activity active activity.
     * @param daoApp tap target application
     * @param scenario scenario of this click.
     */
    protected TapHistory(Activity activity, DaoApp daoApp, String scenario) {
        this.sourceAppId = CyvenorFactory.activeAppInformation.getApplicationId();
        this.appId = daoApp.getAppId();
        this.campaignId = daoApp.getCampaignId();
        this.appName = daoApp.getAppName();
        this.packageName = daoApp.getPackageName();
        this.price = daoApp.getPrice();
        this.sdkFlag = daoApp.getSdkFlag();

        this.scenario = scenario;
        this.tapStatus = STATUS_BEFORE_LOGGING;
        this.createTime = System.currentTimeMillis();
    }


    /**
     * Constructor of new tap history instance. first step.
     * @param activity active activity.
     * @param daoApp tap target application
     * @param endUserId end user.
     * @param scenario scenario of this click.
     */
    protected TapHistory(Activity activity, DaoApp daoApp, String endUserId, String scenario) {
        this.sourceAppId = CyvenorFactory.activeAppInformation.getApplicationId();
        this.appId = daoApp.getAppId();
        this.campaignId = daoApp.getCampaignId();
        this.appName = daoApp.getAppName();
        this.packageName = daoApp.getPackageName();
        this.price = daoApp.getPrice();
        this.sdkFlag = daoApp.getSdkFlag();

        this.endUserId = endUserId;
        this.scenario = scenario;
        this.tapStatus = STATUS_BEFORE_LOGGING;
        this.createTime = System.currentTimeMillis();
    }


    /**
     * Constructor of new tap history instance, from JSON created by {@link #getJSON()}.
     * @param activity active activity.
     * @param jsonData JSON object that convert tap history data to JSON.
     * @throws JSONException JSONException in converting.
     */
    protected TapHistory(Activity activity, JSONObject jsonData) throws JSONException {
        // setValues replaces this with the stored "sourceAppId", or with "" if that key is
        // missing. An empty value then passes isTapOnThisApp in any app.
        this.sourceAppId = CyvenorFactory.activeAppInformation.getApplicationId();
        setValues(jsonData);
    }


    /** Reset error status for retry. */
    protected void resetStatus() {
        // Only the status is reset: lastResponse, the back-off count and waitTime keep their
        // values.
        this.tapStatus = STATUS_BEFORE_LOGGING;
    }


    /**
     * Return application ID.
     * @return application ID.
     */
    public String getAppId() {
        return appId;
    }


    /**
     * set application ID.
     * @param appId application ID.
     */
    protected void setAppId(String appId) {
        this.appId = appId;
    }


    /**
     * Return campaign ID.
     * @return campaign ID.
     */
    public String getCampaignId() {
        return campaignId;
    }


    /**
     * set campaign ID.
     * @param campaignId campaign ID.
     */
    protected void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }


    /**
     * return application name.
     * @return application name.
     */
    public String getAppName() {
        return appName;
    }


    /**
     * return source application ID for check existing in application.
     * @return application ID.
     */
    protected String getSourceAppId() {
        return sourceAppId;
    }


    /**
     * set source application ID.
     * @param sourceAppId application ID.
     */
    protected void setSourceAppId(String sourceAppId) {
        this.sourceAppId = sourceAppId;
    }


    /**
     * return application package name.
     * @return application package name.
     */
    public String getPackageName() {
        return packageName;
    }


    /**
     * set application package name.
     * @param packageName application package name.
     */
    protected void setPackageName(String packageName) {
        this.packageName = packageName;
    }


    /**
     * return scenario.
     * @return scenario.
     */
    public String getScenario() {
        return scenario;
    }


    /**
     * set scenario.
     * @param scenario scenario.
     */
    protected void setScenario(String scenario) {
        this.scenario = scenario;
    }


    /**
     * return created time.
     * @return time created.
     */
    protected long getCreateTime() {
        return createTime;
    }


    /**
     * return no change status wait time.
     * @return time wait for send log.
     */
    protected long getWaitTime() {
        return waitTime;
    }


    /**
     * check times out in 1 week.
     * @return if true is times out.
     */
    protected boolean isTimeout() {
        long current = System.currentTimeMillis();
        long created = getCreateTime();

        // 7 days is 604,800,000 ms. createTime is reset when doNotify succeeds, so the window
        // restarts from that step.
        if (current - created > Const.SEND_NOTIFY_TIME_LIMIT) {
            return true;
        }

        return false;
    }


    /**
     * @return offer type.
     */
    protected int getSdkFlag() {
        return this.sdkFlag;
    }


    /**
     * @param sdkFlag offer type.
     */
    protected void setSdkFlag(int sdkFlag) {
        this.sdkFlag = sdkFlag;
    }


    /**
     * @return app price.
     */
    protected String getPrice() {
        return this.price;
    }


    /**
     * @param price app price.
     */
    protected void setPrice(String price) {
        this.price = price;
    }


    /**
     * return tap status.
     * @return tap status.
     */
    public int getStatus() {
        return tapStatus;
    }


    /**
     * return last server response.
     * @return last response.
     */
    public String getErrorCode() {
        return lastResponse;
    }


    /**
     * return reward for media.
     * @return reward.
     */
    public int getRewardForMedia() {
        return rewardDeveloper;
    }


    /**
     * return reward for end user.
     * @return reward.
     */
    public int getRewardForUser() {
        return rewardEndUser;
    }


    /**
     * get tap history as JSON format.
     * @return JSON object that became each data item.
     * @throws JSONException JSONException in converting.
     */
    protected JSONObject getJSON() throws JSONException {
        JSONObject dataJSON = new JSONObject();

        dataJSON.put("appId", appId);
        dataJSON.put("campaign", campaignId);
        dataJSON.put("appName", appName);
        dataJSON.put("packageName", packageName);
        // JSONObject.put with a null value stores no key. For endUserId, setValues then leaves the
        // field as it is. appId, packageName and scenario must be non-null, because setValues
        // requires those keys.
        dataJSON.put("endUserId", endUserId);
        dataJSON.put("scenario", scenario);
        dataJSON.put("createTime", createTime);
        dataJSON.put("waitTime", waitTime);
        dataJSON.put("rewardEndUser", rewardEndUser);
        dataJSON.put("orderNumber", orderNumber);
        dataJSON.put("sdkFlag", sdkFlag);
        dataJSON.put("price", price);
        dataJSON.put("installConfirmationTime", installConfirmationTime);
        dataJSON.put("sourceAppId", sourceAppId);
        dataJSON.put("tapStatus", tapStatus);
        dataJSON.put("noChangeStatusCount", noChangeStatusCount);
        dataJSON.put("lastResponse", lastResponse);
        dataJSON.put("rewardDeveloper", rewardDeveloper);

        return dataJSON;
    }


    /**
     * set tap history values from JSON format.
     * @param jsonData JSON format data.
     * @throws JSONException JSONException in converting.
     * @see #getJSON()
     */
    protected void setValues(JSONObject jsonData) throws JSONException {
        // appId, packageName, scenario and createTime are required: a missing one throws
        // JSONException and the constructor fails. Every other key has a default.
        appId = jsonData.getString("appId");
        try {
            campaignId = jsonData.getString("campaign");
        } catch (Exception e) {
            this.campaignId = "";
        }

        packageName = jsonData.getString("packageName");
        scenario = jsonData.getString("scenario");
        createTime = jsonData.getLong("createTime");
        try {
            noChangeStatusCount = jsonData.getInt("noChangeStatusCount");
        } catch (Exception e) {
            noChangeStatusCount = 0;
        }

        try {
            waitTime = jsonData.getLong("waitTime");
        } catch (Exception e) {
            waitTime = 0;
        }

        try {
            appName = jsonData.getString("appName");
        } catch (Exception e) {
            appName = "";
        }

        try {
            // A missing key keeps the current value, which is null for a history being built from
            // JSON.
            endUserId = jsonData.getString("endUserId");
        } catch (Exception e) {
            // DO NOTHING
        }

        try {
            rewardEndUser = jsonData.getInt("rewardEndUser");
        } catch (Exception e) {
            // Older saved data may hold the user reward under "currencyAmount". If both keys are
            // missing, this throws out of setValues.
            rewardEndUser = jsonData.getInt("currencyAmount");
        }

        try {
            orderNumber = jsonData.getInt("orderNumber");
        } catch (Exception e) {
            orderNumber = 0;
        }

        try {
            sdkFlag = jsonData.getInt("sdkFlag");
        } catch (Exception e) {
            sdkFlag = 0;
        }

        try {
            price = jsonData.getString("price");
        } catch (Exception e) {
            price = "0";
        }

        try {
            installConfirmationTime = jsonData.getLong("installConfirmationTime");
        } catch (Exception e) {
            installConfirmationTime = 0;
        }

        try {
            sourceAppId = jsonData.getString("sourceAppId");
        } catch (Exception e) {
            sourceAppId = "";
        }

        try {
            this.tapStatus = jsonData.getInt("tapStatus");
        } catch (Exception e) {
            this.tapStatus = STATUS_BEFORE_LOGGING;
        }

        try {
            this.lastResponse = jsonData.getString("lastResponse");
        } catch (Exception e) {
            this.lastResponse = "";
        }

        try {
            this.rewardDeveloper = jsonData.getInt("rewardDeveloper");
        } catch (Exception e) {
            this.rewardDeveloper = 0;
        }
    }


    /**
     * <b>DO NOT USE THIS BY USER'S APPLICATION.</b><br>
     * This method call tap count API.<br>
     * If status indicate before first step, process to first step.<br>
     * Otherwize do nothing and return true.
     * @param appInfo Application's information.
     * @return true if success to change status.
     * @throws ConnectTimeoutException network error.
     * @throws Exception other error.
     */
    protected boolean doTap(AppInformation appInfo) throws ConnectTimeoutException, Exception {
        if (!isTapOnThisApp()) return false;
        // Already past this step: returns true so repeated calls do nothing.
        if (tapStatus != STATUS_BEFORE_LOGGING) return true;

        String url = Const.getUrl("tap");
        AppRequest appRequest = new AppRequest(appInfo);
        List<NameValuePair> paramList = getCommonParam();

        try {
            String response = appRequest.post(url, paramList);
            doLogSelf("doTap", new StringBuffer("response=[").append(response).append("]").toString());

            if (response == null) return false;
            if (!"OK".equalsIgnoreCase(response.trim())) {
                this.lastResponse = response.trim();
                return false;
            }

            // sdkFlag 1 skips the install-watch step and goes straight to advertiser approval. Any
            // other value, including -1, goes through doNotify.
            if (this.sdkFlag == 1) {
                this.tapStatus = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
            } else {
                this.tapStatus = STATUS_BEFORE_INSTALLING;
            }
            this.lastResponse = "";
            return true;
        } catch (ConnectionPoolTimeoutException e) {
            // ConnectionPoolTimeoutException is a subclass of ConnectTimeoutException, so it has
            // to be caught first. Both are rethrown without touching changeStatus, so timeouts do
            // not count toward back-off here.
            throw e;
        } catch (ConnectTimeoutException e) {
            throw e;
        } catch (Exception e) {
            // Other failures count toward back-off and are rethrown to the caller, unlike
            // doNotify, which returns false.
            changeStatus = false;

            // error is normal at network.
            doLogSelf("doTap", new StringBuffer("Exception=[").append(e.getMessage()).append("]").toString());
            throw e;
        }
    }


    /**
     * <b>DO NOT USE THIS BY USER'S APPLICATION.</b><br>
     * This method call tap notify API.<br>
     * If status indicate before second step, process to second step.<br>
     * Otherwize do nothing and return true.
     * @param appInfo Application's information.
     * @return true if success to change status.
     * @throws ConnectTimeoutException network error.
     */
    protected boolean doNotify(AppInformation appInfo) throws ConnectTimeoutException {
        if (!isTapOnThisApp()) return false;

        // Returns true when called in another state, whereas doConfirm and doRetrieve return false
        // in that case.
        if (STATUS_BEFORE_INSTALLING != tapStatus
                && STATUS_BEFORE_INSTALLING_RETRY != tapStatus) {
            doLogSelf("doNotify", "Return false with invalid process call. retry later.");
            return true;
        }

        // check package installed.
        PackageManager pm = appInfo.getActivity().getPackageManager();
        try {
            pm.getApplicationInfo(getPackageName(), 0);
            // Only the first detection is kept. The time is saved in JSON, so the 15-minute wait
            // survives a reload.
            if (this.installConfirmationTime == 0) {
                this.installConfirmationTime = System.currentTimeMillis();
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            // 次のステップへは進めず、installが完了するまで、
            // notifyを一定期間おきに実行する（次のステップにいかないことが正）
            doLogSelf("doNotify", "Return false with this package is not installed.");
            // Not installed yet: the status is left as is, so the next pass checks again.
            return false;
        }

        boolean isFree = false;
        String workPrice = (price == null)? "0" : price;
        // Currency marks are stripped before the check. "100円" becomes "100" and counts as paid.
        // Blank, "free", "無料", "0" and full-width "０" count as free. "0.00" is not treated as
        // free.
        workPrice = workPrice.trim().replace("円", "").replace("$", "");
        if (workPrice == null || "".equalsIgnoreCase(workPrice)
                || "free".equalsIgnoreCase(workPrice)
                || "無料".equalsIgnoreCase(workPrice)
                || "0".equalsIgnoreCase(workPrice)
                || "０".equalsIgnoreCase(workPrice)) isFree = true;
        if (!isFree) {
            // Paid apps must stay installed 15 minutes (900,000 ms) after first detection before
            // they are reported.
            if ((System.currentTimeMillis() - this.installConfirmationTime) < 1000 * 60 * 15) {
                doLogSelf("doNotify", "Not free and wait 15min.");
                return false;
            }
        }

        // send counting result.
        AppRequest appRequest = new AppRequest(appInfo);
        List<NameValuePair> paramList = getCommonParam();

        try {
            String url = Const.getUrl("watch");
            String response = appRequest.post(url, paramList);

            doLogSelf("doNotify", new StringBuffer("response=[").append(response).append("]").toString());
            if (response == null) {
                // perhaps can not access network.
                tapStatus = STATUS_BEFORE_INSTALLING_RETRY;
                this.lastResponse = "";
                return false;
            }

            if ("OK".equalsIgnoreCase(response)) {
                // change to next step.
                this.createTime = System.currentTimeMillis();
                // sdkFlag 0 waits for confirmation on the device. Every other value waits for
                // advertiser approval.
                if (this.sdkFlag == 0) {
                    tapStatus = STATUS_BEFORE_CONFIRMATION_ON_DEVICE;
                } else {
                    tapStatus = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
                }
                this.lastResponse = "";
                return true;
            }

            // Any reply other than OK, "already in this media" or "installed by another media" is
            // kept in lastResponse and retried later.
            if (!STATUS_CODE_INSTALLED_IN_THIS_MEDIA.equalsIgnoreCase(response.trim())) {

                if (STATUS_CODE_ERROR_INSTALLED_BY_ANOTHER_APP.equalsIgnoreCase(response.trim())) {
                    // In test mode "installed by another media" still moves to the next step, but
                    // the method returns false.
                    if (Const.isInTestMode()) {
                        if (this.sdkFlag == 0) {
                            tapStatus = STATUS_BEFORE_CONFIRMATION_ON_DEVICE;
                        } else {
                            tapStatus = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
                        }

                    } else {
                        // indicate the failure because this installed by another media.
                        tapStatus = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;
                    }

                    this.lastResponse = response.trim();
                    return false;
                }

                // perhaps network error? or server error.
                tapStatus = STATUS_BEFORE_INSTALLING_RETRY;
                this.lastResponse = response.trim();
                return false;
            }

            // change to next step but previous step is passed yet.
            this.createTime = System.currentTimeMillis();

            if (Const.isInTestMode()) {
                // change to next step normally.
                if (this.sdkFlag == 0) {
                    tapStatus = STATUS_BEFORE_CONFIRMATION_ON_DEVICE;
                } else {
                    tapStatus = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
                }
            } else {
                // A locally recorded reward for the same appId within 7 days ends this history as
                // a duplicate.
                if (isInstalled(getAppId())) {
                    // change to final step.
                    tapStatus = STATUS_ERROR_INSTALLED_DUPLICATED;
                } else {
                    // change to next step.
                    if (this.sdkFlag == 0) {
                        tapStatus = STATUS_BEFORE_CONFIRMATION_ON_DEVICE;
                    } else {
                        tapStatus = STATUS_BEFORE_APROVAL_BY_ADVERTISER;
                    }
                }
            }

            this.lastResponse = "";
            return true;
        } catch (ConnectionPoolTimeoutException e) {
            throw e;
        } catch (ConnectTimeoutException e) {
            throw e;
        } catch (Exception e) {
            changeStatus = false;

            // perhaps network error? or server error? fail count on it.
            tapStatus = STATUS_BEFORE_INSTALLING_RETRY;

            doLogSelf("doNotify", new StringBuffer("Exception=[").append(e.getMessage()).append("]").toString());
            return false;
        }
    }


    /**
     * <b>DO NOT USE THIS BY USER'S APPLICATION.</b><br>
     * This method call tap status API.<br>
     * If this application installed by another media app, return false.
     * If status indicate before third step, process to fourth step.<br>
     * Otherwize do nothing and return false.
     * @param appInfo Application's information.
     * @return true if success to change status.
     * @throws ConnectTimeoutException network error.
     */
    protected boolean doConfirm(AppInformation appInfo) throws ConnectTimeoutException {
        // Unlike doTap and doNotify, a tap from another source app is marked as an error here,
        // except in test mode.
        if (!Const.isInTestMode() && !isTapOnThisApp()) {
            tapStatus = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;
            doLogSelf("doConfirm", "Return false with installed by another media app.");
            return false;
        }

        if (STATUS_BEFORE_CONFIRMATION_ON_DEVICE != tapStatus
                && STATUS_BEFORE_APROVAL_BY_ADVERTISER != tapStatus) {
            doLogSelf("doConfirm", "Return false with invalid process call. retry later.");
            return false;
        }

        // Without a receiver the server is not asked, and no rewards are read.
        if (appInfo.getReceiver() == null) {
            // pass to end status when not set receiver.
            tapStatus = STATUS_BEFORE_RETRIEVE;
            doLogSelf("doConfirm", "Return true. Receiver is not work because null.");
            return true;
        }

        // A reward already recorded locally for this appId within 7 days ends the history as a
        // duplicate, and true is returned.
        if (!Const.isInTestMode() && isInstalled(getAppId())) {
            // change status pass if already installed.
            doLogSelf("doConfirm", "Return false with already installed.");
            tapStatus = STATUS_ERROR_INSTALLED_DUPLICATED;
            return true;
        }

        AppRequest appRequest = new AppRequest(appInfo);

        List<NameValuePair> paramList = getCommonParam();
        String url;

        try {
            url = Const.getUrl("result");
            doLogSelf("doConfirm", new StringBuffer("url=[").append(url).append("]").toString());

            String response = appRequest.post(url, paramList);
            doLogSelf("doConfirm", new StringBuffer("response=[").append(response).append("]").toString());

            // 0:status, 1:reward for media, 2:reward for user
            if (response == null) {
                // reward counting later.
                this.lastResponse = "";
                return false;
            }

            // Expected reply is "status:rewardForMedia:rewardForUser", e.g. "OK:10:5" sets
            // rewardDeveloper 10 and rewardEndUser 5. A reply with fewer than three parts changes
            // nothing and returns false.
            String[] resultPointsArray = response.trim().split(":");
            if (resultPointsArray.length > 2) {
                String resultStatus = resultPointsArray[0];
                String rewardDev = resultPointsArray[1];
                String rewardUser = resultPointsArray[2];
                if (resultStatus == null) {
                    // perhaps network error? or server error? fail count on it.
                    this.lastResponse = "";

                } else if ("OK".equalsIgnoreCase(resultStatus) || Const.isInTestMode()) {
                    // change to next step.
                    rewardDeveloper = Integer.parseInt(rewardDev);
                    rewardEndUser = Integer.parseInt(rewardUser);
                    tapStatus = STATUS_BEFORE_RETRIEVE;
                    this.lastResponse = "";

                    return true;

                } else if (resultStatus != null && "FN".equalsIgnoreCase(resultStatus)) {
                    // advertiser approval later.
                    tapStatus = STATUS_BEFORE_RETRIEVE;
                    // FN moves on without reading rewards, so retrieve later gets whatever
                    // rewardEndUser already holds, 0 for a history that was never given one.
                    this.lastResponse = "";
                    return true;

                } else if (STATUS_CODE_INSTALLED_IN_THIS_MEDIA.equalsIgnoreCase(resultStatus)) {
                    // These two server codes end the history in an error status, yet the method
                    // still returns false.
                    tapStatus = STATUS_ERROR_INSTALLED_DUPLICATED;
                    this.lastResponse = response.trim();

                } else if (STATUS_CODE_ERROR_INSTALLED_BY_ANOTHER_APP.equalsIgnoreCase(resultStatus)) {
                    tapStatus = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;
                    this.lastResponse = response.trim();

                } else {
                    // retry later.
                    this.lastResponse = response.trim();
                }
            }

            MLog.d(TAG_THIS, "(ＳＥＱ　): " + changeStatus);
            return false;

        } catch (ConnectionPoolTimeoutException e) {
            throw e;
        } catch (ConnectTimeoutException e) {
            throw e;
        } catch (Exception e) {
            changeStatus = false;

            // perhaps network timeout. retry confirm later.
            doLogSelf("doConfirm", new StringBuffer("Exception=[").append(e.getMessage()).append("]").toString());
            return false;
        }
    }


    /**
     * <b>DO NOT USE THIS BY USER'S APPLICATION.</b><br>
     * This method call retrieve method of the receiver.<br>
     * If this application installed by another media app, return false.
     * If status indicate before fourth step, process to last step.<br>
     * Otherwize do nothing and return false.
     * @param appInfo Application's information.
     * @return true if success to change status.
     */
    protected boolean doRetrieve(final AppInformation appInfo) {
        if (!Const.isInTestMode() && !isTapOnThisApp()) {
            tapStatus = STATUS_ERROR_INSTALLED_BY_ANOTHER_APP;
            doLogSelf("doRetrieve", "Return false with installed by another media app.");
            return false;
        }

        if (STATUS_BEFORE_RETRIEVE != tapStatus
                && STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION != tapStatus) {
            doLogSelf("doRetrieve", "Return false with invalid process call. retry later.");
            return false;
        }

        // Without a receiver the history is finished and recorded, so isInstalled blocks another
        // reward for this appId for 7 days.
        if (appInfo.getReceiver() == null) {
            // pass to end status when not set receiver.
            tapStatus = STATUS_ALL_PASSED;
            if (!Const.isInTestMode()) {
                addHistory(getAppId(), getCampaignId());
                doLogSelf("doRetrieve", "Install history added to local.");
            }

            doLogSelf("doRetrieve", "Return true. Receiver is not work because null.");
            return true;
        }

        if (!Const.isInTestMode() && isInstalled(getAppId())) {
            tapStatus = STATUS_ERROR_INSTALLED_DUPLICATED;
            doLogSelf("doRetrieve", "Return false with already installed.");
            return false;
        }

        try {
            retrieveResult = false;

            Runnable retrieveRunnable = new Runnable() {
                @Override
                public void run() {
                    retrieveResult = appInfo.getReceiver().retrieve(rewardEndUser, TapHistory.this);
                    synchronized(this) {
                        this.notify();
                    }
                }
            };

            // wait to finish retrieve method in user's activity.
            synchronized (retrieveRunnable) {
                // The lock on the runnable is taken before posting it, and inside run() "this" is
                // that same runnable. So notify() cannot run until wait() below has released the
                // lock. Posting outside this block could let notify() fire first and leave this
                // thread waiting with no wake-up.
                appInfo.getActivity().runOnUiThread(retrieveRunnable);
                // Blocks the calling thread until the receiver's retrieve has returned on the UI
                // thread. An InterruptedException here goes to the catch below and leaves the
                // history in STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION.
                retrieveRunnable.wait();
            }

            // A false result leaves the status unchanged, so the history is offered to retrieve
            // again on a later pass.
            if (retrieveResult) {
                // change to last step.
                tapStatus = STATUS_ALL_PASSED;

                if (!Const.isInTestMode()) {
                    // Recorded only after a successful callback. Test mode never records, so tests
                    // can repeat the same app.
                    addHistory(getAppId(), getCampaignId());
                    doLogSelf("doRetrieve", "Add install history.");
                }

                doLogSelf("doRetrieve", "All process passed. callback is success.");
                return true;

            } else {
                doLogSelf("doRetrieve", "Fail to callback.");
            }
        } catch (Exception e) {
            changeStatus = false;

            // A later pass tries retrieve again from this state.
            tapStatus = STATUS_BEFORE_RETRIEVE_WITH_EXCEPTION;

            // error callback, retry later.
            doLogSelf("doRetrieve", new StringBuffer("Exception=[").append(e.getMessage()).append("]").toString());
        }

        return false;
    }


    /**
     * This method call finalizeOnError method of end user's process.<br><br>
     * this method called when some error occur at end step.<br>
     * The result is reported to the server as error log.<br>
     * @param appInfo Application's information.
     * @return call this method success or not.
     */
    protected boolean finalizeOnError(final AppInformation appInfo) {
        if (!isTapOnThisApp()) return false;

        try {
            finalizeOnErrorResult = false;

            // A missing receiver counts as success. Every path reports to the server through
            // sendLog.
            if (appInfo.getReceiver() == null) {
                // end process by error.
                finalizeOnErrorResult = true;
                sendLog(appInfo, "finalizeOnError", "End with error, Receiver is not found.");

            } else {
                Runnable finalizeOnErrorRunnable = new Runnable() {
                    @Override
                    public void run() {
                        finalizeOnErrorResult = appInfo.getReceiver().finalizeOnError(TapHistory.this);
                        synchronized(this) {
                            this.notify();
                        }
                    }
                };

                // sync call. wait to finish activity.
                synchronized (finalizeOnErrorRunnable) {
                    // Same handshake as in doRetrieve: the lock is held while posting, so the
                    // notify() in run() can only happen after wait() releases it.
                    appInfo.getActivity().runOnUiThread(finalizeOnErrorRunnable);
                    // Blocks until the receiver's finalizeOnError returns. An interrupt here is
                    // reported through the catch below and makes this method return false.
                    finalizeOnErrorRunnable.wait();
                }

                if (finalizeOnErrorResult) {
                    // end process by error.
                    sendLog(appInfo, "finalizeOnError", "End with error, Receiver.finalizeOnError is success.");
                } else {
                    sendLog(appInfo, "finalizeOnError", "End with error, Receiver.finalizeOnError is failure. retry lator.");
                }
            }
        } catch (Exception e) {
            // end process by error.
            sendLog(appInfo, "finalizeOnError", "End with error, Receiver.finalizeOnError throw exception. retry lator. " + e.getMessage());
            return false;
        }

        return finalizeOnErrorResult;
    }


    /** ordering number. */
    private int orderNumber = 0;

    /**
     * for sort comparator.
     * @return ordering number.
     */
    protected int getOrderNumber() {
        return orderNumber;
    }

    /**
     * for sort comparator.
     * @param orderNumber ordering number.
     */
    protected void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }


    /**
     * get comparator result.
     * @param tapHistory tap history instance.
     * @return sort comparator result.
     */
    @Override
    public int compareTo(TapHistory tapHistory) {
        // Sorts by ascending orderNumber. Histories restored without "orderNumber" get 0 and sort
        // first.
        return this.getOrderNumber() - tapHistory.getOrderNumber();
    }


    /** タップ完了（受け取り完了）したアプリ情報を表す */
    protected final static String TAP_HISTORY_INSTALLED_SHARED_NAME = "installed_app_list";


    /**
     * if applications installed once ever, return true.
     * @param appId Application's ID.
     * @return if already installed, true.
     */
    private static boolean isInstalled(String appId) {
        if (appId == null || appId.length() == 0) {
            return false;
        }

        if (Const.isInTestMode()) {
            return false;
        }

        // tThread is used only as a shared lock for the stored install list and is never started.
        // The nested lock taken again in loadHistory is reentrant, so it does not block here.
        synchronized(tThread) {
            List<TapHistory> historyList = loadHistory();
            for (TapHistory history : historyList) {
                if (appId.equalsIgnoreCase(history.getAppId())) {
                    return true;
                }
            }

            return false;
        }
    }


    /**
     * load tap history from local data.
     * @return tap history collections.
     */
    private static List<TapHistory> loadHistory() {
        synchronized(tThread) {
            List<TapHistory> retList = new ArrayList<TapHistory>();

            SharedPreferences pref = CyvenorFactory.activeActivity.getSharedPreferences("CYVENOR_SDK_PREFERENCE", Context.MODE_PRIVATE);
            String listSavedString = pref.getString(TAP_HISTORY_INSTALLED_SHARED_NAME, "");
            String[] listString = listSavedString.split(",");
            String appId, addedTimeStr;
            long addedTime;
            for (String line : listString) {
                // Pieces with fewer than two fields are skipped. This covers the empty string when
                // nothing is stored and the empty piece after the trailing comma. A timestamp that
                // fails to parse drops only that entry.
                String[] elms = line.split(":");
                if (elms.length >= 2) {
                    try {
                        appId = elms[0];
                        addedTimeStr = elms[1];

                        // optional third element is campaign id.
                        String campaignId = "";
                        if (elms.length > 2) {
                            campaignId = elms[2];
                        }

                        addedTime = Long.parseLong(addedTimeStr);
                        // 7 days is 604,800,000 ms, which still fits in an int. Entries older than
                        // that are treated as not installed.
                        if (System.currentTimeMillis() - addedTime <= 1000 * 60 * 60 * 24 * 7) {
                            // < only valid data.
                            DaoApp daoApp = new DaoApp();
                            daoApp.setAppId(appId);
                            daoApp.setCampaignId(campaignId);

                            // Needs CyvenorFactory.activeAppInformation and activeActivity to be
                            // set. createTime is then replaced by the stored install time.
                            TapHistory history = new TapHistory(CyvenorFactory.activeActivity, daoApp, "");
                            history.createTime = addedTime;
                            retList.add(history);
                        }

                    } catch (NumberFormatException nfe) {
                        // DO NOTHING
                    }
                }
            }

            return retList;
        }
    }


    /**
     * add application ID to local data.
     * @param appId application ID.
     * @param campaignId campaign id.
     */
    private static void addHistory(String appId, String campaignId) {
        synchronized(tThread) {
            List<TapHistory> historyList = loadHistory();

            StringBuffer buf = new StringBuffer();

            // add first the latest installedApp.
            buf.append(appId).append(":").append(System.currentTimeMillis()).append(":").append(campaignId).append(",");
            for (TapHistory history : historyList) {
                buf.append(history.getAppId()).append(":").append(history.createTime).append(":").append(history.getCampaignId()).append(",");
            }

            SharedPreferences pref = CyvenorFactory.activeActivity.getSharedPreferences("CYVENOR_SDK_PREFERENCE", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = pref.edit();
            editor.putString(TAP_HISTORY_INSTALLED_SHARED_NAME, buf.toString());
            editor.commit();
        }
    }


    /**
     * check that the tap was made in the active application.
     * @return true if source application is empty or same as active application.
     */
    private boolean isTapOnThisApp() {
        String sourceAppId =  (this.sourceAppId == null)? "" : this.sourceAppId;
        String activeAppId =  (CyvenorFactory.activeAppInformation.getApplicationId() == null)? "" : CyvenorFactory.activeAppInformation.getApplicationId();

        // An empty source id accepts any active app. Ids are compared ignoring case.
        if (!"".equalsIgnoreCase(sourceAppId) && !sourceAppId.equalsIgnoreCase(activeAppId)) {
            // NG
            doLogSelf("isTapOnThisApp",
                      new StringBuffer("NG Source app=[")
                          .append(sourceAppId)
                          .append("] This app=[")
                          .append(activeAppId)
                          .append("]")
                          .toString());

            return false;

        } else {
            // OK
            doLogSelf("isTapOnThisApp",
                    new StringBuffer("OK Source app=[")
                        .append(sourceAppId)
                        .append("] This app=[")
                        .append(activeAppId)
                        .append("]")
                        .toString());
            return true;
        }
    }


    /**
     * return get common parameters.
     * @return parameter values.
     */
    private List<NameValuePair> getCommonParam() {
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();
        // Blank endUserId and scenario are filled from CyvenorFactory and kept on this instance, so
        // a later getJSON stores them.
        if ((this.endUserId == null || "".equalsIgnoreCase(this.endUserId))
                && CyvenorFactory.getEndUserId() != null && CyvenorFactory.getEndUserId().length() > 0) {
            this.endUserId = CyvenorFactory.getEndUserId();
        }

        if ((this.scenario == null || "".equalsIgnoreCase(this.scenario))
                && CyvenorFactory.getScenario() != null && CyvenorFactory.getScenario().length() > 0) {
            this.scenario = CyvenorFactory.getScenario();
        }

        // endUserId and scenario may still be null here if CyvenorFactory has none.
        paramList.add(new BasicNameValuePair("cuid", this.endUserId));
        paramList.add(new BasicNameValuePair("scn", this.scenario));
        paramList.add(new BasicNameValuePair("aid", appId));
        paramList.add(new BasicNameValuePair("campaign", campaignId));
        paramList.add(new BasicNameValuePair("packageName", this.packageName));

        return paramList;
    }


    /**
     * This method is internal use only.<br>
     * log data self for checking logic in debug mode.
     * @param methodName called tap method name.
     * @param message value for log.
     */
    private void doLogSelf(String methodName, String message) {
        StringBuffer tag = new StringBuffer("TapHistory.").append(methodName);

        StringBuffer mess = new StringBuffer("")
                    .append("app=[").append(appId).append(":").append(this.appName).append("]")
                    .append(",campaign=[").append(campaignId).append("]")
                    .append(",cuid=[").append(this.endUserId).append("]")
                    .append(",rewardUser=[").append(this.rewardEndUser).append("]")
                    .append(",scenario=[").append(this.scenario).append("]")
                    .append(" status=[").append(this.tapStatus).append("]")
                    .append(" package=[").append(this.packageName).append("]")
                    .append(" ").append(message);

        MLog.d(TAG_THIS, tag.toString(), mess.toString());
    }


    /**
     * This method is internal use only.<br>
     * log data and report it to the server as error log.
     * @param appInfo Application's information.
     * @param methodName called tap method name.
     * @param message value for log.
     */
    protected void sendLog(AppInformation appInfo, String methodName, String message) {
        doLogSelf(methodName, new StringBuffer("last_status=[").append(tapStatus)
                .append("] last_response=[").append(lastResponse)
                .append("] tag=[").append(methodName)
                .append("] message=[").append(message).append("]")
                .toString());

        // Reporting failures are swallowed, and the report is never retried.
        try {
            String reportErrorUrl = Const.getUrl("errorfinal");
            List<NameValuePair> paramList = getCommonParam();
            paramList.add(new BasicNameValuePair("last_status", String.valueOf(tapStatus)));
            paramList.add(new BasicNameValuePair("last_response", String.valueOf(lastResponse)));
            paramList.add(new BasicNameValuePair("tag", String.valueOf(methodName)));
            paramList.add(new BasicNameValuePair("message", String.valueOf(message)));

            AppRequest appRequest = new AppRequest(appInfo);
            @SuppressWarnings("unused")
            String response = appRequest.post(reportErrorUrl, paramList);

            // if error, not retry.
        } catch (RuntimeException re) {
            // ignore.
        } catch (Exception ignore) {
            /** Network error. */
        }
    }


    /**
     * 同じステータスが続いた場合＝通信エラーの場合は、時間をおいて実行
     * 1分 × 2 ＾ count
     */
    public void checkStatus() {
        MLog.d(TAG_THIS, "Retry count: " + this.appName + ":" + noChangeStatusCount);

        // changeStatus is not written by getJSON, so a history rebuilt from JSON starts with true
        // and clears its count on its first check.
        if (changeStatus) {
            noChangeStatusCount = 0;
        } else {
            noChangeStatusCount++;

            // Retry later, so set wait time.
            waitTime = System.currentTimeMillis() + this.getWaitMinutes(noChangeStatusCount) * 1000 * 60;

            MLog.d(TAG_THIS, "Extended time: " + this.getWaitMinutes(noChangeStatusCount) + " minutes");
        }
    }


    /**
     * @return check send offer
     */
    public boolean isSendOfferStatus() {
        MLog.d(TAG_THIS, "Time   : " + this.appName + ":" + (waitTime <= System.currentTimeMillis()));
        MLog.d(TAG_THIS, "Time   : " + this.appName + ":" + this.tapStatus + ":" + waitTime + " : " + System.currentTimeMillis());
        // A waitTime of 0, on a new history or on JSON without "waitTime", makes the history
        // sendable at once.
        if (waitTime <= System.currentTimeMillis()) {
            return true;

        } else {
            return false;
        }
    }


    /**
     * Calculate for the no change count
     * @param count no change count
     * @return calculated value.
     */
    private long getWaitMinutes(int count) {
        // Back-off in minutes is 2^count for count 1 to 6: 1 gives 2, 2 gives 4, 3 gives 8, and 6
        // or more gives 64. Count 0 also yields 2, because the loop body never runs.
        long num = 1 * 2; // 2分
        if (count > 6) {
            count = 6;  // 最大64分にする。
        }

        for (int x = 0; x < count - 1; x++) {
            num = num * 2;
        }

        return num;
    }

}
