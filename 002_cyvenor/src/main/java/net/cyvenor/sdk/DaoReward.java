/*
 * Fetches the reward settings from the server once and caches them in a single shared instance.
 * getInstance creates the instance under a lock, calls load, and only then publishes it. If load
 * throws, nothing is cached, so the next call tries again. load posts to the "rewardinfo" URL from
 * Const with an empty parameter list and parses the reply as a JSON object. It copies each key
 * into its field through the matching setter. A key that is missing or has the wrong type is
 * logged and its field keeps its default.
 */
package net.cyvenor.sdk;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * リワード設定データを取得して保持するクラス
 *
 */
public class DaoReward {
    /**
     * Stays null until a load has finished without throwing, so an exception in load leaves it
     * null and the next getInstance call starts a fresh load.
     */
    private static DaoReward singleInstance = null;
    /**
     * When the whole response equals this string, load returns at once. The instance is still
     * cached, with every field left at 0 or null.
     */
    private static final String DEVICEID_NOTEXIST_ERRROR = "e010-010";
    private int appNumber;
    private String appId;
	private String appVersion;
	private int displayOrder;
    private int point;
    private String androidUrl;
    private String iphoneUrl;  
    private String secretKey;
    private String packageName;    
    private String rewardSkin;
    private String rewardCurrency;
    private int rewardRate;
    private int rewardPoint;
    private String rewardNotify;
    private String appsTitle;
    /**
     * Guards the check-then-create in getInstance so two first callers cannot both run load and
     * post twice.
     */
    private static Object lock = new Object();
    
    private DaoReward() { }

    /**
     * appInformation is used only on the first successful call; later calls return the cached
     * object whatever argument they pass. The field is assigned only after load has filled the new
     * object, so the shared field never points at a partly loaded one.
     */
    protected static DaoReward getInstance(AppInformation appInformation) throws Exception {
        synchronized (lock) {
            if(singleInstance == null) {
                DaoReward reward = new DaoReward();
                reward.load(appInformation);
                singleInstance = reward;
            }
        }
        return singleInstance;
    }
    
    /**
     * @return appNumber
     */
    public int getAppNumber() {
        return appNumber;
    }

    /**
     * @param appNumber セットする appNumber
     */
    public void setAppNumber(int appNumber) {
        this.appNumber = appNumber;
    }
    /**
     * @return appId
     */
    public String getAppId() {
        return appId;
    }

    /**
     * @param appId セットする appId
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }
    /**
     * @return appVersion
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * @param appVersion セットする appVersion
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
    /**
     * @return displayOrder
     */
    public int getDisplayOrder() {
        return displayOrder;
    }

    /**
     * @param displayOrder セットする displayOrder
     */
    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }
    /**
     * @return point
     */
    public int getPoint() {
        return point;
    }

    /**
     * @param point セットする point
     */
    public void setPoint(int point) {
        this.point = point;
    }
    /**
     * @return androidUrl
     */
    public String getAndroidUrl() {
        return androidUrl;
    }

    /**
     * @param androidUrl セットする androidUrl
     */
    public void setAndroidUrl(String androidUrl) {
        this.androidUrl = androidUrl;
    }
    /**
     * @return iphoneUrl
     */
    public String getIphoneUrl() {
        return iphoneUrl;
    }

    /**
     * @param iphoneUrl セットする iphoneUrl
     */
    public void setIphoneUrl(String iphoneUrl) {
        this.iphoneUrl = iphoneUrl;
    }
    /**
     * @return secretKey
     */
    public String getSecretKey() {
        return secretKey;
    }

    /**
     * @param secretKey セットする secretKey
     */
    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
    /**
     * @return packageName
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * @param packageName セットする packageName
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    /**
     * @return rewardSkin
     */
    public String getRewardSkin() {
        return rewardSkin;
    }

    /**
     * @param rewardSkin セットする rewardSkin
     */
    public void setRewardSkin(String rewardSkin) {
        this.rewardSkin = rewardSkin;
    }
    /**
     * @return rewardCurrency
     */
    public String getRewardCurrency() {
        return rewardCurrency;
    }

    /**
     * @param rewardCurrency セットする rewardCurrency
     */
    public void setRewardCurrency(String rewardCurrency) {
        this.rewardCurrency = rewardCurrency;
    }
    /**
     * @return rewardRate
     */
    public int getRewardRate() {
        return rewardRate;
    }

    /**
     * @param rewardRate セットする rewardRate
     */
    public void setRewardRate(int rewardRate) {
        this.rewardRate = rewardRate;
    }
    /**
     * @return rewardPoint
     */
    public int getRewardPoint() {
        return rewardPoint;
    }

    /**
     * @param rewardPoint セットする rewardPoint
     */
    public void setRewardPoint(int rewardPoint) {
        this.rewardPoint = rewardPoint;
    }
    /**
     * @return rewardNotify
     */
    public String getRewardNotify() {
        return rewardNotify;
    }

    /**
     * @param rewardNotify セットする rewardNotify
     */
    public void setRewardNotify(String rewardNotify) {
        this.rewardNotify = rewardNotify;
    }
    /**
     * @return appsTitle
     */
    public String getAppsTitle() {
        return appsTitle;
    }

    /**
     * @param appsTitle セットする appsTitle
     */
    public void setAppsTitle(String appsTitle) {
        this.appsTitle = appsTitle;
    }
    /**
     * リワード設定データ取得
     * @param appInformation
     */
    @SuppressWarnings("boxing")
	private void load(AppInformation appInformation) throws Exception {
        // The request is built from the caller's appInformation and sent once per load; nothing is
        // retried here.
        AppRequest appRequest = new AppRequest(appInformation);
        String url = Const.getUrl("rewardinfo");
        MLog.d("Get reward setting = ",url);
        String response = appRequest.post(url, new ArrayList<>());
        MLog.d("Get reward setting response = ",response);
        // This early-exit check runs before the try block, so it is not subject to the rethrow at
        // the end.
        if(response.equals(DEVICEID_NOTEXIST_ERRROR)) {
           return;
        } 
        try {
            // A reply that is not a JSON object, such as plain text or an array, fails here or at
            // the cast. The outer catch then throws a new Exception whose message is the raw
            // response text.
            JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
            String field = "";
            // Each key is read in its own try, so one bad key does not stop the rest. For example,
            // a reply without "point" still sets the other fields, and getPoint() returns 0.
            try {
                field = "android_url";
                this.setAndroidUrl(jsonObj.getString(field));
            }
            catch (JSONException e) {
                Log.d("CyvenorSDK","android_url is not set.");
            }
            // appId is not read from the response; it always comes from the AppInformation passed
            // to getInstance.
            this.setAppId(appInformation.getApplicationId());
            try {
                field = "app_number";
                // getInt also accepts a numeric string such as "5". A non-numeric value throws
                // JSONException and is handled like a missing key.
                this.setAppNumber(jsonObj.getInt(field));
            }
            catch (JSONException e) {
                Log.d("CyvenorSDK","app_number is not set.");
            }
            try {
                field = "apps_title";
                this.setAppsTitle(jsonObj.getString(field));
            }
            catch (JSONException e) {
                Log.d("CyvenorSDK","apps_title is not set.");
            }
            try {
                field = "app_version";
                this.setAppVersion(jsonObj.getString(field));
            }
            catch (JSONException e) {
                Log.d("CyvenorSDK","app_version is not set.");
            }
            try {
                field = "display_order";
                this.setDisplayOrder(jsonObj.getInt(field));
            }
            catch (JSONException e) {
                Log.d("CyvenorSDK","display_order is not set.");
            }
            try {
                field = "iphone_url";
                this.setIphoneUrl(jsonObj.getString(field));
            }
            catch (JSONException e) {
                Log.d("CyvenorSDK","iphone_url is not set.");
            }
            try {
                field = "package_name";
                this.setPackageName(jsonObj.getString(field));
            }
            catch (JSONException e) {
                Log.d("CyvenorSDK","package_name is not set.");
            }
            try {
                field = "point";
                this.setPoint(jsonObj.getInt(field));
            }
            catch (JSONException e) {
                Log.d("CyvenorSDK","point is not set.");
            }
            try {
                field = "reward_currency";
                this.setRewardCurrency(jsonObj.getString(field));
            }
            catch (JSONException e) {
                Log.d("CyvenorSDK","reward_currency is not set.");
            }
            try {
                field = "reward_notify";
                this.setRewardNotify(jsonObj.getString(field));
            }
            catch (JSONException e) {
                Log.d("CyvenorSDK","reward_notify is not set.");
            }
            try {
                field = "reward_point";
                this.setRewardPoint(jsonObj.getInt(field));
            }
            catch (JSONException e) {
                Log.d("CyvenorSDK","reward_point is not set.");
            }
            try {
                field = "reward_rate";
                this.setRewardRate(jsonObj.getInt(field));
            }
            catch (JSONException e) {
                Log.d("CyvenorSDK","reward_rate is not set.");
            }
            try {
                field = "reward_skin";
                this.setRewardSkin(jsonObj.getString(field));
            }
            catch (JSONException e) {
                Log.d("CyvenorSDK","reward_skin is not set.");
            }
        }
        catch (Exception e) {
            // Every exception in the parsing block, including the cast failure, is replaced by one
            // carrying only the response text as its message; the original cause is not attached.
            throw new Exception(response);
        }
        return;
    }
}
