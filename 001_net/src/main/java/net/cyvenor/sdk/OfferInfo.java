/*
 * Holds one offer as a Serializable bean, filled from a JSON object by parseJson and turned into a
 * personalized link by buildUrl. parseJson reads each key on its own, so a missing or mistyped key
 * only logs and leaves that field unchanged. getPackageName falls back to the "id" query parameter
 * of androidUrl when no package name was set. buildUrl fills placeholders in androidUrl from
 * Factory values, this offer's ids and an encrypted identifier. androidUrl must be non-null before
 * buildUrl is called, since replace is called on it directly.
 */
package net.cyvenor.sdk;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;

import net.cyvenor.util.DesCipher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offer information of Cyvenor api.</br>
 */
public class OfferInfo implements Serializable{

	/**
	 * Serial version id for compatibility.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * application id
	 */
	private String appId;
	/**
	 * Replaces {campaign} in buildUrl when non-null; otherwise that placeholder is left in the URL
	 * as literal text.
	 */
	private String campaign;
	private int appNumber;
	private String appName;
	/**
	 * Image url of this offer.<br>
	 */
	private String imgUrl;
	private String iconUrl;
	private int rewardMaxCount;
	private int rewardCount;
	private int installCount;
	private String price;
	/**
	 * Stays 0 when parseJson finds no integer-compatible "point" key.
	 */
	private int point = 0;
	private String description;
	private String intro;
	private String socialMsg;
	/**
	 * May stay null after parsing; getPackageName then derives a value and stores it back here, so
	 * the derived value is cached.
	 */
	private String packageName;
	private String contentUrl;

	private String limitTime;
	private String catchcopy;
	private String remainSec;
	private String statusText;
	private String appVersion;
	/**
	 * Serves both as the template for buildUrl, holding placeholders such as {client_id} and
	 * {identifier}, and as the source of the fallback package name.
	 */
	private String androidUrl;
	private String iphoneUrl;
	private int displayOrder;
	private String rewardCurrency;
	private String rewardNotify;
	private int rewardPoint;
	private int rewardRate;
	private String rewardSkin;
	private int appType;
	private String outcomeCondition;
	/**
	 * Stays 0 unless parseJson reads "sdk_flag".
	 */
	private int sdkFlag = 0;

	/**
	 * Get application id.
	 * @return application id
	 */
	public String getAppId() {
		return appId;
	}
	/**
	 * Set application id of this offer.
	 * @param appId application id
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}
	/**
	 * Get campaign id.
	 * @return campaign id
	 */
	public String getCampaign() {
		return campaign;
	}
	/**
	 * Set campaign id.
	 * @param campaign campaign id
	 */
	public void setCampaign(String campaign) {
		this.campaign = campaign;
	}
	/**
	 * Get app number of this offer.
	 * @return App number
	 */
	public int getAppNumber() {
		return appNumber;
	}
	/**
	 * Set app number of this offer.
	 * @param appNumber App number
	 */
	public void setAppNumber(int appNumber) {
		this.appNumber = appNumber;
	}
	/**
	 * Get application name of this offer.
	 * @return application name
	 */
	public String getAppName() {
		return appName;
	}
	/**
	 * Set application name of this offer.
	 * @param appName application name.
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}
	/**
	 * Get Image url of this offer.
	 * @return Image url.
	 */
	public String getImgUrl() {
		return imgUrl;
	}
	/**
	 * Set imgUrl of this offer.
	 * @param imgUrl Image url
	 */
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	/**
	 * Get Icon image url of this offer.
	 * @return icon image url
	 */
	public String getIconUrl() {
		return iconUrl;
	}
	/**
	 * Set icon image url of this offer.
	 * @param iconUrl icon image url
	 */
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	/**
	 * Get maximum reward count.
	 * @return maximum reward count
	 */
	public int getRewardMaxCount() {
		return rewardMaxCount;
	}
	/**
	 * Set Max incentivized count.
	 * @param rewardMaxCount Max incentivized count
	 */
	public void setRewardMaxCount(int rewardMaxCount) {
		this.rewardMaxCount = rewardMaxCount;
	}
	/**
	 * Get reward count of this offer.
	 * @return reward count
	 */
	public int getRewardCount() {
		return rewardCount;
	}
	/**
	 * Set reward count.
	 * @param rewardCount reward count
	 */
	public void setRewardCount(int rewardCount) {
		this.rewardCount = rewardCount;
	}
	/**
	 * Get install count of this offer.
	 * @return install count
	 */
	public int getInstallCount() {
		return installCount;
	}
	/**
	 * Set install count of this offer.
	 * @param installCount install count of this offer.
	 */
	public void setInstallCount(int installCount) {
		this.installCount = installCount;
	}
	/**
	 * Get price of this offer.<br>
	 * (e.g.) 100円
	 * @return price of this offer.
	 */
	public String getPrice() {
		return price;
	}
	/**
	 * Set price of this offer.
	 * @param price price of this offer.
	 */
	public void setPrice(String price) {
		this.price = price;
	}
	/**
	 * Get point for this offer.
	 * @return point
	 */
	public int getPoint() {
		return point;
	}
	/**
	 * Set point for this offer.
	 * @param point The point value which can be get by installing applications.
	 */
	public void setPoint(int point) {
		this.point = point;
	}
	/**
	 * Get description of this offer.
	 * @return description of offer.
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * Set description for this offer.
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * Get intro of this offer.
	 * @return intro
	 */
	public String getIntro() {
		return intro;
	}
	/**
	 * Set intro of this offer.
	 * @param intro intro
	 */
	public void setIntro(String intro) {
		this.intro = intro;
	}
	/**
	 * Get social message for this offer.
	 * @return social message
	 */
	public String getSocialMsg() {
		return socialMsg;
	}
	/**
	 * Set social message for this offer.
	 * @param socialMsg social message
	 */
	public void setSocialMsg(String socialMsg) {
		this.socialMsg = socialMsg;
	}
	/**
	 * Get package name of this offer.<br>
	 * If it's not set, it is taken from the "id" parameter of the android url.
	 * @return package name.
	 */
	public String getPackageName() {
		if (packageName == null && getAndroidUrl() != null && getAndroidUrl().indexOf("?") >= 0) {
			packageName = getAndroidUrl();
			packageName = packageName.substring(packageName.indexOf("?") + 1);
			if (packageName.indexOf("&") > 0) {
				String values[] = packageName.split("&");
				if (values != null && values.length > 0) {
					for (int i = 0; i < values.length; i++) {
						String param = values[i];
						if (param.indexOf("=") > 0) {
							// Only the first two parts are used, so "id=a=b" splits into three
							// parts and yields "a".
							String value[] = param.split("=");
							if (value != null && value.length >= 2) {
								if ("id".equalsIgnoreCase(value[0])) {
									packageName = value[1];
									break;
								}
							}
						}
					}
				}
			} else if (packageName.indexOf("=") > 0) {
				String value[] = packageName.split("=");
				if (value != null && value.length >= 2) {
					if ("id".equalsIgnoreCase(value[0])) {
						packageName = value[1];
					}
				}
			}
		}

		// The method never returns null. Because "" is stored back, a later setAndroidUrl no
		// longer triggers derivation; only setPackageName(null) would.
		if (packageName == null) {
			packageName = "";
		}
		return packageName;
	}
	/**
	 * Set package name for this offer.
	 * @param packageName package name.
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	/**
	 * Get content url of this offer.
	 * @return content url.
	 */
	public String getContentUrl() {
		return contentUrl;
	}
	/**
	 * Set content url of this offer.
	 * @param contentUrl content url.
	 */
	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}
	/**
	 * Get limit time of this offer.
	 * @return limit time
	 */
	public String getLimitTime() {
		return limitTime;
	}
	/**
	 * Set limit time of this offer.
	 * @param limitTime limit time
	 */
	public void setLimitTime(String limitTime) {
		this.limitTime = limitTime;
	}
	/**
	 * Get catchcopy of this offer.
	 * @return catchcopy
	 */
	public String getCatchcopy() {
		return catchcopy;
	}
	/**
	 * Set catchcopy of this offer.
	 * @param catchcopy catch copy
	 */
	public void setCatchcopy(String catchcopy) {
		this.catchcopy = catchcopy;
	}
	/**
	 * Get remain sec of this offer.
	 * @return remain sec
	 */
	public String getRemainSec() {
		return remainSec;
	}
	/**
	 * Set remain sec of this offer.
	 * @param remainSec
	 */
	public void setRemainSec(String remainSec) {
		this.remainSec = remainSec;
	}
	/**
	 * Get status text of this offer.
	 * @return status text
	 */
	public String getStatusText() {
		return statusText;
	}
	/**
	 * Set status text of this offer.
	 * @param statusText
	 */
	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}
	/**
	 * Get app version of this offer.
	 * @return app version
	 */
	public String getAppVersion() {
		return appVersion;
	}
	/**
	 * Set app version of this offer.
	 * @param appVersion app version
	 */
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	/**
	 * Get android url of this offer.
	 * @return android url
	 */
	public String getAndroidUrl() {
		return androidUrl;
	}
	/**
	 * Set android url of this offer.<br>
	 * @param androidUrl android url
	 */
	public void setAndroidUrl(String androidUrl) {
		this.androidUrl = androidUrl;
	}
	/**
	 * Get iphone url of this offer.
	 * @return iphone url
	 */
	public String getIphoneUrl() {
		return iphoneUrl;
	}
	/**
	 * Set iphone url of this offer.
	 * @param iphoneUrl iphone url
	 */
	public void setIphoneUrl(String iphoneUrl) {
		this.iphoneUrl = iphoneUrl;
	}
	/**
	 * Get display order of this offer.
	 * @return display order
	 */
	public int getDisplayOrder() {
		return displayOrder;
	}
	/**
	 * Set display order of this offer.
	 * @param displayOrder display order
	 */
	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
	/**
	 * Get reward currency of this offer.
	 * @return reward currency
	 */
	public String getRewardCurrency() {
		return rewardCurrency;
	}
	/**
	 *  Set reward currency of this offer.
	 * @param rewardCurrency reward currency
	 */
	public void setRewardCurrency(String rewardCurrency) {
		this.rewardCurrency = rewardCurrency;
	}
	/**
	 * Get reward notify of this offer.
	 * @return reward notify
	 */
	public String getRewardNotify() {
		return rewardNotify;
	}
	/**
	 * Set reward notify of this offer.
	 * @param rewardNotify reward notice
	 */
	public void setRewardNotify(String rewardNotify) {
		this.rewardNotify = rewardNotify;
	}
	/**
	 * Get reward point for this offer.
	 * @return reward point
	 */
	public int getRewardPoint() {
		return rewardPoint;
	}
	/**
	 * Set reward point for this offer.
	 * @param rewardPoint reward point
	 */
	public void setRewardPoint(int rewardPoint) {
		this.rewardPoint = rewardPoint;
	}
	/**
	 * Get reward rate for this offer.
	 * @return reward rate
	 */
	public int getRewardRate() {
		return rewardRate;
	}
	/**
	 * Set reward rate for this offer.
	 * @param rewardRate reward rate
	 */
	public void setRewardRate(int rewardRate) {
		this.rewardRate = rewardRate;
	}
	/**
	 * Get reward skin of this offer.
	 * @return reward skin
	 */
	public String getRewardSkin() {
		return rewardSkin;
	}
	/**
	 * Set reward skin of this offer.
	 * @param rewardSkin reward skin
	 */
	public void setRewardSkin(String rewardSkin) {
		this.rewardSkin = rewardSkin;
	}
	/**
	 * Get app_type
	 * @return app type
	 */
	public int getAppType(){
		return appType;
	}
	/**
	 * Set app_type
	 * @param appType
	 */
	public void setAppType(int appType){
		this.appType = appType;
	}
	/**
	 * Get outcome_condition of offer
	 * @return outcomeCondition
	 */
	public String getOutcomeCondition() {
		return outcomeCondition;
	}
	/**
	 * Set outcome_condition of offer
	 * @param outcomeCondition
	 */
	public void setOutcomeCondition(String outcomeCondition) {
		this.outcomeCondition = outcomeCondition;
	}
	/**
	 * Get sdkFlag of offer
	 * @return sdkFlag
	 */
	public int getSdkFlag() {
		return sdkFlag;
	}
	
	/**
	 * Set sdkFlag of offer
	 * @param sdkFlag
	 */
	public void setSdkFlag(int sdkFlag) {
		this.sdkFlag = sdkFlag;
	}

	/**
	 * Get the url of offer by using parameters.
	 * @param endUserId end user id
	 * @param scenario scenario
	 * @return the url of offer.
	 */
	protected String buildUrl(String endUserId, String scenario) {

		// Each String.replace swaps every occurrence of its placeholder and leaves the URL
		// unchanged when that placeholder is absent. Factory.getApplicationId() and getClientId()
		// are passed to replace directly, so they must return non-null.
		String offerUrl = getAndroidUrl();
		offerUrl = offerUrl.replace("{source_app_id}", Factory.getApplicationId());
		offerUrl = offerUrl.replace("{client_id}", Factory.getClientId());
		// {end_user_id} takes the first non-empty of endUserId, the device id, the subscriber id,
		// and finally the client id.
		if (endUserId != null && endUserId.length() > 0) {
			offerUrl = offerUrl.replace("{end_user_id}", endUserId);
		} else if (Factory.getDeviceId() != null && Factory.getDeviceId().length() > 0) {
			offerUrl = offerUrl.replace("{end_user_id}", Factory.getDeviceId());
		} else if (Factory.getSubscriberId() != null && Factory.getSubscriberId().length() > 0) {
			offerUrl = offerUrl.replace("{end_user_id}", Factory.getSubscriberId());
		} else {
			offerUrl = offerUrl.replace("{end_user_id}", Factory.getClientId());
		}
		// A null scenario or application key removes its placeholder rather than leaving
		// "{scenario}" or "{source_app_key}" in the URL.
		if (scenario != null) {
			offerUrl = offerUrl.replace("{scenario}", scenario);
		} else {
			offerUrl = offerUrl.replace("{scenario}", "");
		}
		if (Factory.getApplicationKey() != null) {
			offerUrl = offerUrl.replace("{source_app_key}", Factory.getApplicationKey());
		} else {
			offerUrl = offerUrl.replace("{source_app_key}", "");
		}

		// Identifier
		StringBuffer sbIdentifier = new StringBuffer();
		// appId
		if (getAppId() != null) {
			// appId both fills {appId} and starts the identifier string; when appId is null,
			// {appId} stays literal and the identifier starts with an empty field.
			offerUrl = offerUrl.replace("{appId}", getAppId());
			sbIdentifier.append(getAppId());
		}
		// Campaign
		if (getCampaign() != null) {
			offerUrl = offerUrl.replace("{campaign}", getCampaign());
		}
		// The identifier is appId, device id, subscriber id and android id joined by ":" and ended
		// by ":end0". A null field adds nothing, but its separator remains: appId "12", device
		// "A", subscriber null and android id "B" give "12:A::B:end0".
		sbIdentifier.append(":");
		String imei = Factory.getDeviceId();
		if (imei != null) {
			offerUrl = offerUrl.replace("{imei}", imei);
			sbIdentifier.append(imei);
		}
		sbIdentifier.append(":");
		String imsi = Factory.getSubscriberId();
		if (imsi != null) {
			offerUrl = offerUrl.replace("{imsi}", imsi);
			sbIdentifier.append(imsi);
		}
		sbIdentifier.append(":");
		String android_market_id = Factory.getAndroidId();
		if (android_market_id != null) {
			offerUrl = offerUrl.replace("{android_market_id}", android_market_id);
			sbIdentifier.append(android_market_id);
		}
		sbIdentifier.append(":end0");

		String identifier = "";
		try {
			// Blowfish with Const.getSecret() is tried first. Only NoSuchAlgorithmException falls
			// back to DES with Const.getSecretPrefix(). Any other failure, or a failed DES
			// attempt, leaves identifier "", so the URL still gets an empty identifier instead of
			// an exception.
			identifier = DesCipher.encryptBlowfish(Const.getSecret(), sbIdentifier.toString());
		} catch (NoSuchAlgorithmException nsEx) {
			CyvenorLog.logError(new StringBuilder("Blowfish failed to encrypt parameters. (try to use DES) : ").append(nsEx.getMessage()).toString());
			// try DES encryption
			try {
				identifier = DesCipher.encryptDes(Const.getSecretPrefix(), sbIdentifier.toString());
			} catch (Exception ex) {
				CyvenorLog.logError("Campaign" , new StringBuilder("DES Encryption failed to encrypt parameters. : ").append(ex.getMessage()).toString());
				identifier = "";
			}
		} catch (Exception exp) {
			CyvenorLog.logError("Campaign" , new StringBuilder("Exception : ").append(exp.getClass().getName()).append(" ").append(exp.getMessage()).toString());
			identifier = "";
		}
		// "=", "/" and "+" are mapped to "!", "-" and "_" so the value can sit in a query string
		// without escaping; for example "ab+/c=" becomes "ab_-c!".
		identifier = identifier.replace("=", "!");
		identifier = identifier.replace("/", "-");
		identifier = identifier.replace("+", "_");
		offerUrl = offerUrl.replace("{identifier}", identifier);

		if (offerUrl.startsWith("http")) {
			if (offerUrl.indexOf("identifier") < 0) {
				if (offerUrl.indexOf("?") < 0) {
					offerUrl += "?identifier=" + identifier;
				} else {
					offerUrl += "&identifier=" + identifier;
				}
			}
		}
		return offerUrl;
	}

	/**
	 * Parse json and set data.
	 * @param json data.
	 */
	protected void parseJson(JSONObject json) {

		// Every key has its own try, so one missing or wrongly typed key never stops the rest.
		// Fields whose keys are missing keep their previous values, so reparsing into an existing
		// object does not clear them. JSONObject.getInt also accepts numeric strings such as "5".
		try {
			setAppNumber(json.getInt("app_number"));
		} catch (JSONException ex) {
			CyvenorLog.logError("app_number is not set.");
		}
		try {
			// "application.name" is a literal top-level key containing a dot, not a nested lookup;
			// "app_name" is read only when that key is missing.
			setAppName(json.getString("application.name"));
		} catch (JSONException ex) {
			try {
				setAppName(json.getString("app_name"));
			} catch (JSONException ex2) {
				CyvenorLog.logError("app_name is not set.");
			}
		}

		// get price from application.price or price
		String price = "";
		// "application.price" wins unless it is empty or the text "null"; in that case, or when it
		// is missing, "price" is read. If both are missing, price stays "". If "application.price"
		// is "null" and "price" is missing, both reads of "price" throw and "null" is stored.
		try {
			price = json.getString("application.price");
			if (price == null || price.length() == 0 || "null".equalsIgnoreCase(price)) {
				price = json.getString("price");
			}
		} catch (JSONException ex) {
			CyvenorLog.logDebug("price is not set.");
			try {
				price = json.getString("price");
			} catch (JSONException ex2) {
				CyvenorLog.logError("outcome_condition is not set.");
			}
		}
		setPrice(price);

		try {
			setImgUrl(json.getString("img_url"));
		} catch (JSONException ex) {
			CyvenorLog.logError("img_url is not set.");
		}
		try {
			setIconUrl(json.getString("icon_url"));
		} catch (JSONException ex) {
			CyvenorLog.logError("icon_url is not set.");
		}
		try {
			// Only the dotted key is read for description, with no plain fallback, unlike name,
			// price and outcome condition.
			setDescription(json.getString("application.description"));
		} catch (JSONException ex) {
			CyvenorLog.logError("description is not set.");
		}

		// get outcome_condition from application.outcome_condition or outcome_condition
		String outcomeCondition = "";
		// Same two-key rule as price: "application.outcome_condition" unless empty or "null", then
		// "outcome_condition", with "" kept when both are missing.
		try {
			outcomeCondition = json.getString("application.outcome_condition");
			if (outcomeCondition == null || outcomeCondition.length() == 0 || "null".equalsIgnoreCase(outcomeCondition)) {
				outcomeCondition = json.getString("outcome_condition");
			}
		} catch (JSONException ex) {
			CyvenorLog.logError("outcome_condition is not set.");
			try {
				outcomeCondition = json.getString("outcome_condition");
			} catch (JSONException ex2) {
				CyvenorLog.logError("outcome_condition is not set.");
			}
		}
		setOutcomeCondition(outcomeCondition);

		try {
			setIntro(json.getString("intro"));
		} catch (JSONException ex) {
			CyvenorLog.logError("intro is not set.");
		}
		try {
			setSocialMsg(json.getString("social_msg"));
		} catch (JSONException ex) {
			CyvenorLog.logError("social_msg is not set.");
		}
		try {
			setLimitTime(json.getString("limit_time"));
		} catch (JSONException ex) {
			CyvenorLog.logError("limit_time is not set.");
		}
		try {
			setRemainSec(json.getString("remain_sec"));
		} catch (JSONException ex) {
			CyvenorLog.logError("remain_sec is not set.");
		}
		try {
			setCatchcopy(json.getString("catchcopy"));
		} catch (JSONException ex) {
			CyvenorLog.logError("catchcopy is not set.");
		}
		try {
			// A present "package_name" sets the field directly, so getPackageName's fallback to
			// androidUrl applies only when this key is missing.
			setPackageName(json.getString("package_name"));
		} catch (JSONException ex) {
			CyvenorLog.logError("package_name is not set.");
		}
		try {
			setPoint(json.getInt("point"));
		} catch (JSONException ex) {
			CyvenorLog.logError("point is not set.");
		}
		try {
			// buildUrl uses this value as its template, so an offer without "android_url" cannot
			// build a link.
			setAndroidUrl(json.getString("android_url"));
		} catch (JSONException ex) {
			CyvenorLog.logError("android_url is not set.");
		}
		try {
			setAppVersion(json.getString("app_version"));
		} catch (JSONException ex) {
			CyvenorLog.logError("app_version is not set.");
		}
		try {
			// display_order and the reward counts stay at 0 on a fresh object when their keys are
			// missing or non-numeric.
			setDisplayOrder(json.getInt("display_order"));
		} catch (JSONException ex) {
			CyvenorLog.logError("display_order is not set.");
		}
		try {
			setIphoneUrl(json.getString("iphone_url"));
		} catch (JSONException ex) {
			CyvenorLog.logError("iphone_url is not set.");
		}
		try {
			setRewardCurrency(json.getString("reward_currency"));
		} catch (JSONException ex) {
			CyvenorLog.logError("reward_currency is not set.");
		}
		try {
			setRewardNotify(json.getString("reward_notify"));
		} catch (JSONException ex) {
			CyvenorLog.logError("reward_notify is not set.");
		}
		try {
			setRewardPoint(json.getInt("reward_point"));
		} catch (JSONException ex) {
			CyvenorLog.logError("reward_point is not set.");
		}
		try {
			setRewardRate(json.getInt("reward_rate"));
		} catch (JSONException ex) {
			CyvenorLog.logError("reward_rate is not set.");
		}
		try {
			setRewardSkin(json.getString("reward_skin"));
		} catch (JSONException ex) {
			CyvenorLog.logError("reward_skin is not set.");
		}
		try {
			setInstallCount(json.getInt("install_count"));
		} catch (JSONException ex) {
			CyvenorLog.logError("install_count is not set.");
		}
		try {
			setAppType(json.getInt("app_type"));
		} catch (JSONException ex){
			CyvenorLog.logError("reward_rate is not set.");
		}
		try {
			setSdkFlag(json.getInt("sdk_flag"));
		} catch (JSONException ex){
			CyvenorLog.logError("reward_rate is not set.");
		}
		try {
			// Read last, with the same rule: a missing key leaves rewardMaxCount unchanged.
			setRewardMaxCount(json.getInt("reward_max_count"));
		} catch (JSONException ex) {
			CyvenorLog.logError("setMaxcount is not set.");
		}

	}
}
