/*
 * Holds one advertised app's offer record as a serializable bean and binds it to Android views.
 * setRowViewData fills a list row and setViewData fills a detail screen. Both look views up by
 * resource name through Const.getProperView, skip any view the layout lacks, and read shared state
 * from CyvenorFactory (reward info, active app information, active activity). getPackageName
 * derives the package from androidUrl when none was set, and setViewData uses it to decide whether
 * the download button reads installed. getJumpUrl fills the androidUrl template from
 * CyvenorFactory and appends an encrypted identifier, so CyvenorFactory must be set up before
 * these methods run.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

import net.cyvenor.util.Encode;
import net.cyvenor.util.GetImageBackgroundTask;

public class DaoApp implements Serializable {
	private static final long serialVersionUID = 1L;
	private String appId;
	/**
	 * Starts as an empty string rather than null, so getJumpUrl always substitutes {campaign}
	 * unless a caller explicitly sets null.
	 */
	private String campaignId = "";
	private int appNo;
	private String appName;
	private String img;
	private String icon;
	private int maxcount;
	private int mincount;
	private int dlcount;
	private String price;
	private int point;
	private String summary;
	private String intro;
	private String socialMsg;
	private String packageName;
	private String dlurl;
	private String limitTime;
	private String catchCopy;
	private String remainSec;
	private String appsTitle;
	private String appVersion;
	private String androidUrl;
	private String iphoneUrl;
	private int displayOrder;
	private String rewardCurrency;
	private String rewardNotify;
	private int rewardPoint;
	private int rewardRate;
	private String rewardSkin;
	/**
	 * Exposed through getAppType and setAppType despite the underscore name.
	 */
	private int app_type;
	private String outcomeCondition;
	/**
	 * Defaults to 0; nothing in this class reads it besides its getter.
	 */
	private int sdkFlag = 0;
	
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getCampaignId() {
		return campaignId;
	}
	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}
	public int getAppNo() {
		return appNo;
	}
	public void setAppNo(int appNo) {
		this.appNo = appNo;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String name) {
		appName = name;
	}
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public int getMaxcount() {
		return maxcount;
	}
	public void setMaxcount(int maxcount) {
		this.maxcount = maxcount;
	}
	public int getMincount() {
		return mincount;
	}
	public void setMincount(int mincount) {
		this.mincount = mincount;
	}
	public int getDlcount() {
		return dlcount;
	}
	public void setDlcount(int dlcount) {
		this.dlcount = dlcount;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public int getPoint() {
		return point;
	}
	public void setPoint(int point) {
		this.point = point;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getIntro() {
		return intro;
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
	public String getSocialMsg() {
		return socialMsg;
	}
	public void setSocialMsg(String socialMsg) {
		this.socialMsg = socialMsg;
	}
	public String getPackageName() {
		if(packageName == null && this.getAndroidUrl() != null && this.getAndroidUrl().indexOf("?")>=0) {
			String query = this.getAndroidUrl();
			query = query.substring(query.indexOf("?")+1);
			if(query.indexOf("&")>0) {
				String[] elms = query.split("&");
				if(elms!=null && elms.length>0) {
					for(int i=0; i<elms.length; i++) {
						String elm = elms[i];
						if(elm.indexOf("=")>0) {
							String[] keyVal = elm.split("=");
							if(keyVal!=null && keyVal.length>=2) {
								if("id".equalsIgnoreCase(keyVal[0])) {
									packageName = keyVal[1];
									break;
								}
							}
						}
					}
				}
			}else if(query.indexOf("=")>0) {
				String[] keyVal = query.split("=");
				if(keyVal!=null && keyVal.length>=2) {
					if("id".equalsIgnoreCase(keyVal[0])) {
						packageName = keyVal[1];
					}
				}
			}
		}
		// Guarantees a non-null result, which setViewData relies on when comparing against
		// installed package names.
		if(packageName == null ) {
			packageName = "";
		}
		return packageName;
	}
	public void setPackageName(String packagename) {
		this.packageName = packagename;
	}
	public String getDlurl() {
		return dlurl;
	}
	public void setDlurl(String dlurl) {
		this.dlurl = dlurl;
	}
	public String getLimitTime() {
		return limitTime;
	}
	public void setLimitTime(String limitTime) {
		this.limitTime = limitTime;
	}
	public String getCatchCopy() {
		return catchCopy;
	}
	public void setCatchCopy(String catchCopy) {
		this.catchCopy = catchCopy;
	}
	public String getRemainSec() {
		return remainSec;
	}
	public void setRemainSec(String remainSec) {
		this.remainSec = remainSec;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public String getAppsTitle() {
		return appsTitle;
	}
	public void setAppsTitle(String appsTitle) {
		this.appsTitle = appsTitle;
	}
	public String getAppVersion() {
		return appVersion;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	public String getAndroidUrl() {
		return androidUrl;
	}
	public void setAndroidUrl(String androidUrl) {
		this.androidUrl = androidUrl;
	}
	public String getIphoneUrl() {
		return iphoneUrl;
	}
	public void setIphoneUrl(String iphoneUrl) {
		this.iphoneUrl = iphoneUrl;
	}
	public int getDisplayOrder() {
		return displayOrder;
	}
	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
	public String getRewardCurrency() {
		return rewardCurrency;
	}
	public void setRewardCurrency(String rewardCurrency) {
		this.rewardCurrency = rewardCurrency;
	}
	public String getRewardNotify() {
		return rewardNotify;
	}
	public void setRewardNotify(String rewardNotify) {
		this.rewardNotify = rewardNotify;
	}
	public int getRewardPoint() {
		return rewardPoint;
	}
	public void setRewardPoint(int rewardPoint) {
		this.rewardPoint = rewardPoint;
	}
	public int getRewardRate() {
		return rewardRate;
	}
	public void setRewardRate(int rewardRate) {
		this.rewardRate = rewardRate;
	}
	public String getRewardSkin() {
		return rewardSkin;
	}
	public void setRewardSkin(String rewardSkin) {
		this.rewardSkin = rewardSkin;
	}
  public int getAppType() {
    return app_type;
  }
  public void setAppType(int app_type) {
    this.app_type = app_type;
  }
  /**
   * Never returns null; a missing condition comes back as an empty string.
   */
  public String getOutcomeCondition() {
    return (outcomeCondition!= null) ? outcomeCondition : "";
  }
  public void setOutcomeCondition(String outcomeCondition) {
    this.outcomeCondition = outcomeCondition;
  }
  public int getSdkFlag() {
    return sdkFlag;
  }
  public void setSdkFlag(int sdkFlag) {
    this.sdkFlag = sdkFlag;
  }
  
	/**
	 * Binds this offer to one list-row view; any exception is logged and stops the remaining
	 * bindings, leaving later views as they were.
	 */
	public void setRowViewData(View view) {
		try {
	  		// Reward info supplies the rate for the point calculation and the currency label
	  		// further down.
	  		DaoReward rInfo = CyvenorFactory.getRewardInfo();
			  TextView txView = null;
			  			  
			  txView = (TextView)Const.getProperView(view, "cyvenor_app_name");
			  if(txView != null){
				  txView.setText(this.getAppName());
			  }
				  
			  txView = (TextView)Const.getProperView(view, "cyvenor_outcome_condition");
			  if(txView != null){
				  txView.setText(this.getOutcomeCondition());
			  }				  
			  
			  // A price that is null, empty or exactly "0" counts as free; "0.00" does not and is
			  // shown as written.
			  String price = this.getPrice();
        txView = (TextView)Const.getProperView(view, "cyvenor_app_price");
        // Layouts may use either the app_price or the real_price id, so the second is tried only
        // when the first is absent.
        if(txView==null){
          txView = (TextView)Const.getProperView(view, "cyvenor_real_price");
        }
        if(txView != null){
          if(price == null || price.length() == 0 || "0".equalsIgnoreCase(price) ){
            String strFree = "free";
            try{
              // Uses the localized free label if the string resource resolves; otherwise the
              // hard-coded "free" stays.
              strFree = CyvenorFactory.activeActivity.getString(Const.getProperStringId("cyvenorLabelAppFree"));
            }catch(Exception e){
              strFree = "free";
            }
            txView.setText(strFree);
          }else{
            txView.setText(this.getPrice());
            
          }
        }
        		  
        price = this.getPrice();
        txView = (TextView)Const.getProperView(view, "cyvenor_app_currency");
        if(txView==null){
          txView = (TextView)Const.getProperView(view, "cyvenor_real_currency");
        }
        if(txView != null){
          // The currency text is blanked for free apps so only the free label shows.
          if(price == null || price.length() == 0 || "0".equalsIgnoreCase(price) ){
            txView.setText("");
          }else{
            txView.setText(Const.getRealCurrencyText());
          }
        }				  

        LinearLayout labelView = null;
        labelView = (LinearLayout)Const.getProperView(view, "cyvenor_app_price_label");
        if(labelView!=null){
          // Picks the m_free or m_paid drawable by the same free test used for the price text.
          String resourceName = new String();
          if(price == null || price.length() == 0 || "0".equalsIgnoreCase(price) ){
            resourceName = "m_free";
          }else{
            resourceName = "m_paid";
          }
          labelView.setBackgroundResource(Const.getProperDrawableId(resourceName));
        }

				  txView = (TextView)Const.getProperView(view, "cyvenor_count_left");
			  if(txView != null){
				  // Shows maxcount minus dlcount as it is; for example 100 - 30 gives "70", and
				  // nothing keeps the result from going below zero.
				  int pcount = this.getMaxcount()-this.getDlcount();
				  txView.setText(String.valueOf(pcount));
			  }	
			  
			  txView = (TextView)Const.getProperView(view, "cyvenor_point");
			  if(txView != null){
				  
	    		int rate = rInfo.getRewardRate();
	    		// Integer arithmetic truncates: rewardPoint 150 with rate 50 gives 7500/100 = 75,
	    		// while 3 with rate 33 gives 99/100 = 0.
	    		String point = String.valueOf((this.getRewardPoint()*rate/100));
	    		
			  	int listType = CyvenorFactory.activeAppInformation.getListType();
			    // list type 11 shows the app's own point value
			    if( Const.LIST_TYPE_DAILY == listType ) {
			    	point = String.valueOf(this.getPoint());
			    }
				  
				  txView.setText(point);
			  }
			  
				txView = (TextView)Const.getProperView(view, "cyvenor_currency");
				if(txView != null){
					txView.setText(rInfo.getRewardCurrency());
				}

				// The progress bar is handed to the image task together with the icon, so the
				// image loads only when both views exist.
				ProgressBar dpb = (ProgressBar) Const.getProperView(view, "cyvenor_app_list_progress");
			  
			  ImageView imgIcon = (ImageView) Const.getProperView(view, "cyvenor_app_icon");
			  if(imgIcon != null && dpb != null){
				  GetImageBackgroundTask gitTask = new GetImageBackgroundTask(imgIcon, dpb);
				  // The row uses the img URL; the detail screen loads icon instead.
				  gitTask.execute(new String[] {this.getImg()});
			  }		        
	    		
		} catch (Exception e) {
	    	e.printStackTrace();
	    	Log.d("CyvenorSDK","Exception",e);
		}		
	}

@SuppressWarnings("deprecation")
public void setViewData(Activity dActivity) {
    PackageManager pMgr = dActivity.getPackageManager();
    // The installed-app list is fetched before the try block, so failures here reach the caller
    // instead of being logged.
    List<ApplicationInfo> list = pMgr.getInstalledApplications(0); 
	try{
		DaoReward rInfo = CyvenorFactory.getRewardInfo();
		  TextView txView = null;
		  			  
		  txView = (TextView)Const.getProperView(dActivity, "cyvenor_app_name");
		  if(txView != null){
			  txView.setText(this.getAppName());
		  }
		  
		  String price = this.getPrice();
		  txView = (TextView)Const.getProperView(dActivity, "cyvenor_app_price");
	      if(txView==null){
	    	  txView = (TextView)Const.getProperView(dActivity, "cyvenor_real_price");
	      }
		  if(txView != null){
		        // Same free test as in setRowViewData: null, empty or "0".
		        if(price == null || price.length() == 0 || "0".equalsIgnoreCase(price) ){
		          String strFree = "free";
		          try{
		            strFree = CyvenorFactory.activeActivity.getString(Const.getProperStringId("cyvenorLabelAppFree"));
		          }catch(Exception e){
		            strFree = "free";
		          }
		          txView.setText(strFree);
		        }else{
		          txView.setText(this.getPrice());
		        }
		  }
		  
		    
	        price = this.getPrice();
	        txView = (TextView)Const.getProperView(dActivity, "cyvenor_app_currency");
	        if(txView==null){
		    	  txView = (TextView)Const.getProperView(dActivity, "cyvenor_real_currency");
		      }
	        if(txView != null){
	          if(price == null || price.length() == 0 || "0".equalsIgnoreCase(price) ){
	            txView.setText("");
	          }else{
	            txView.setText(Const.getRealCurrencyText());
	          }
	        }				  
		  
		  
		  
		  txView = (TextView)Const.getProperView(dActivity, "cyvenor_point");
		  if(txView != null){
    		int rate = rInfo.getRewardRate();
    		// Same truncating formula as the list row, so both screens show identical point values
    		// for the same offer.
    		String point = String.valueOf((this.getRewardPoint()*rate/100));
    		
		  	int listType = CyvenorFactory.activeAppInformation.getListType();
		    // list type 11 shows the app's own point value
		    if( Const.LIST_TYPE_DAILY == listType ) {
		    	point = String.valueOf(this.getPoint());
		    }

			  
			  txView.setText(point);
		  }			  
		  
			txView = (TextView)Const.getProperView(dActivity, "cyvenor_currency");
			if(txView != null){
				txView.setText(rInfo.getRewardCurrency());
			}

		  
		  txView = (TextView)Const.getProperView(dActivity, "cyvenor_summary");
		  if(txView != null){
			  txView.setText(this.getSummary());
		  }

          TextView condition = null;
         condition = (TextView)Const.getProperView(dActivity, "cyvenor_outcome_condition");
         if(condition!= null){
           // Hides the condition view when it is empty or holds the literal text "null", and makes
           // it visible again otherwise, because a reused screen may have hidden it earlier.
           if(this.getOutcomeCondition() == null || this.getOutcomeCondition().length() <= 0 || "null".equalsIgnoreCase(this.getOutcomeCondition()) ){
             condition.setText("");
               condition.setVisibility(View.GONE);
           }else{
               condition.setText(this.getOutcomeCondition());
                 condition.setVisibility(View.VISIBLE);
           }
         }	
		  
		  txView = (TextView)Const.getProperView(dActivity, "cyvenor_intro");
		  if(txView != null){
			  txView.setText(this.getIntro());
		  }
		  
			  txView = (TextView)Const.getProperView(dActivity, "cyvenor_count_left");
		  if(txView != null){
			  // Remaining count is the same unclamped maxcount minus dlcount used in the list row.
			  int pcount = this.getMaxcount()-this.getDlcount();
			  txView.setText(String.valueOf(pcount));
		  }	
		  
		  ImageView icon = (ImageView) Const.getProperView(dActivity, "cyvenor_detail_main_image");
		  ProgressBar dpb = (ProgressBar) Const.getProperView(dActivity, "cyvenor_app_detail_progress");
		  if(icon != null && dpb != null){
			  GetImageBackgroundTask gitTask = new GetImageBackgroundTask(icon, dpb);
			  gitTask.execute(new String[]{this.getIcon()});
		  }
		  
		  // The button is reset to clickable first, and clickability then doubles as the flag for
		  // whether a matching installed package was found.
		  Button button = (Button) Const.getProperView(dActivity, "cyvenor_download_button");
		  if(button != null){
			  Iterator<ApplicationInfo> iterator =  list.iterator();
			  button.setClickable(true);
			  while(iterator.hasNext()){
				  ApplicationInfo pInfo = iterator.next();
				  // Compares case-insensitively against getPackageName(); when that returns "" it
				  // matches no installed package, so the button stays in its download state.
				  if(pInfo.packageName.equalsIgnoreCase( this.getPackageName())){
					  button.setClickable(false);
					  button.setText(Const.getButtonLabelInstalled(dActivity));
					  break;
				  }
			  }

			  // Only reached with clickable still true when no installed package matched, so the
			  // download label never overwrites the installed one.
			  if(button.isClickable()){
				  button.setText(Const.getButtonLabelDownload(dActivity));
			  }
		  }
	}catch(Exception e){
    	e.printStackTrace();
    	Log.d("CyvenorSDK","Exception",e);
	}
}


	/**
	 * Builds the link opened for this offer by substituting placeholders in androidUrl; androidUrl
	 * and CyvenorFactory.activeAppInformation must be non-null here or the call throws.
	 */
	protected String getJumpUrl() {
		
		String strUrl = this.getAndroidUrl();

		strUrl = strUrl.replace("{source_app_id}", CyvenorFactory.activeAppInformation.getApplicationId());
		strUrl = strUrl.replace("{client_id}", CyvenorFactory.activeAppInformation.getClientId());

		// The end user id falls back in order: the factory's end user id, then IMEI, then IMSI,
		// then the client id, each used only when non-empty.
		if( CyvenorFactory.getEndUserId() != null && CyvenorFactory.getEndUserId().length() > 0 ) {
			strUrl = strUrl.replace("{end_user_id}", CyvenorFactory.getEndUserId());
		} else if( CyvenorFactory.activeAppInformation.getImei() != null 
				&& CyvenorFactory.activeAppInformation.getImei().length() > 0 ) {
			strUrl = strUrl.replace("{end_user_id}", CyvenorFactory.activeAppInformation.getImei());
		} else if( CyvenorFactory.activeAppInformation.getImsi() != null 
				&& CyvenorFactory.activeAppInformation.getImsi().length() > 0 ) {
			strUrl = strUrl.replace("{end_user_id}", CyvenorFactory.activeAppInformation.getImsi());
		} else {
			strUrl = strUrl.replace("{end_user_id}", CyvenorFactory.activeAppInformation.getClientId());
		}
		
		// Placeholders without a value are replaced by empty strings rather than left in the URL.
		if(CyvenorFactory.getScenario() != null){
			strUrl = strUrl.replace("{scenario}", CyvenorFactory.getScenario());
		}else{
			strUrl = strUrl.replace("{scenario}", "");
		}
		
		
		if( CyvenorFactory.getAppKey() != null ) {
			strUrl = strUrl.replace("{source_app_key}", CyvenorFactory.getAppKey());
		} else {
			strUrl = strUrl.replace("{source_app_key}", "");
		}

		// Collects appId, IMEI, IMSI and market id separated by colons and ending in ":end0".
		// Separators are appended even when a value is null, so positions stay fixed; appId "A1",
		// IMEI null, IMSI "I2" and market id "M" give "A1::I2:M:end0".
		StringBuffer imBuf = new StringBuffer();
		
		if( this.getAppId() != null ) {
			strUrl = strUrl.replace("{appId}", this.getAppId());
			imBuf.append(this.getAppId());
		}
		
		if( this.getCampaignId() != null ) {
			strUrl = strUrl.replace("{campaign}", this.getCampaignId());
		}
		
		imBuf.append(":");
		
		String imei = CyvenorFactory.activeAppInformation.getImei();
		if( imei != null ) {
			strUrl = strUrl.replace("{imei}", imei);
			imBuf.append(imei);
		}
		imBuf.append(":");
		
		String imsi = CyvenorFactory.activeAppInformation.getImsi();
		if( imsi != null ) {
			strUrl = strUrl.replace("{imsi}", imsi);
			imBuf.append(imsi);
		}

		imBuf.append(":");
		
		String amid = CyvenorFactory.activeAppInformation.getMarketId();
		if( amid != null ) {
			strUrl = strUrl.replace("{android_market_id}", amid);
			imBuf.append(amid);
		}

		imBuf.append(":end0");
		
		String imEncoded = "";

		try {
			// Encrypts with Encode.encrypt and Const.getEncKey(). Only a NoSuchAlgorithmException
			// triggers the fallback to Encode.encryptDES; any other failure, or a failing
			// fallback, leaves an empty identifier.
			imEncoded = Encode.encrypt(Const.getEncKey(), imBuf.toString());
		} catch (NoSuchAlgorithmException e) {
			Log.d("CyvenorSDK", "Blowfish failed to encrypt parameters. (try to use DES) : " + e.getMessage());
			try {
				imEncoded = Encode.encryptDES(Const.getEncKeyDES(), imBuf.toString());
			} catch (Exception e2) {
				MLog.e("DaoApp","DES Encryption failed to encrypt parameters. : " + e2.getMessage());
				imEncoded = "";
			}
		} catch (Exception e) {
			MLog.e("DaoApp","Exception : "+e.getClass().getName()+" "+e.getMessage());
			imEncoded = "";
		}
		
		// 文字置換
		imEncoded = imEncoded.replace("=","!");
		imEncoded = imEncoded.replace("/","-");
		imEncoded = imEncoded.replace("+","_");

		strUrl = strUrl.replace("{identifier}", imEncoded);
		
		// Appends the identifier as a parameter only for http(s) URLs whose text has no
		// "identifier" anywhere. It uses "?" when there is no query yet and "&" otherwise; an
		// empty encoding still appends "identifier=".
		if(strUrl.startsWith("http") && strUrl.indexOf("identifier") < 0) {
			if(strUrl.indexOf("?") < 0) {
				strUrl += "?identifier="+imEncoded;
			} else {
				strUrl += "&identifier="+imEncoded;
			}
		}
		
		return strUrl;

	}
}
