/*
 * Holds the details of one offer: its names and ids, package, jump URL, SDK flag, receiver flag
 * and a data string. Each field is set through the full constructor or through its setter. The
 * class is Serializable, so an instance can travel whole, for example inside an Intent extra. The
 * jump URL accessors are protected and reach only this package and subclasses; the rest are
 * public.
 */
package net.cyvenor.sdk;

import java.io.Serializable;

public class OfferInfo implements Serializable
{
    /**
     * app name
     */
    private String appName;
    /**
     * app id
     */
    private String appId;
    /**
     * campaign id
     */
    private String campaignId;
    /**
     * package name
     */
    private String packageName;
    /**
     * jump url
     */
    private String jumpUrl;
    /**
     * SDK flag
     */
    private int sdkFlag = 0;
    /**
     * whether the receiver is used
     */
    private boolean useReceiver;
    /**
     * data
     */
    private String data;

    /**
     * The fixed serialVersionUID lets serialized offers read back after changes that keep the
     * fields compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The empty constructor leaves every string null, sdkFlag 0 and useReceiver false, and it is
     * protected so only subclasses or this package create blank offers.
     */
    protected OfferInfo()
    {
    }

    /**
     * The arguments are stored as given, without checks, so null or empty strings pass straight
     * through.
     */
    protected OfferInfo(String appName, String appId, String campaignId, String packageName, String jumpUrl,
            int sdkFlag, boolean useReceiver, String data)
    {
        super();
        this.appName = appName;
        this.appId = appId;
        this.campaignId = campaignId;
        this.packageName = packageName;
        this.jumpUrl = jumpUrl;
        this.sdkFlag = sdkFlag;
        this.useReceiver = useReceiver;
        this.data = data;
    }

    /**
     * @return the appId
     */
    public String getAppId()
    {
        return appId;
    }

    /**
     * @param appId the appId to set
     */
    public void setAppId(String appId)
    {
        this.appId = appId;
    }

    /**
     * @return キャンペーンID
     */
    public String getCampaignId()
    {
        return campaignId;
    }

    /**
     * @param campaignId キャンペーンIDをセットします.
     */
    public void setCampaignId(String campaignId)
    {
        this.campaignId = campaignId;
    }

    /**
     * @return アプリ名
     */
    public String getAppName()
    {
        return appName;
    }

    /**
     * @param appName アプリ名をセットします.
     */
    public void setAppName(String appName)
    {
        this.appName = appName;
    }


    /**
     * @return パッケージ名
     */
    public String getPackageName()
    {
        return packageName;
    }

    /**
     * @param packageName パッケージ名をセットします.
     */
    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    /**
     * @return SDKフラグ
     */
    public int getSdkFlag()
    {
        return sdkFlag;
    }

    /**
     * @param sdkFlag SDKフラグ
     */
    public void setSdkFlag(int sdkFlag)
    {
        this.sdkFlag = sdkFlag;
    }

    /**
     * @return レシーバー使用フラグ
     */
    public boolean isUseReceiver()
    {
        return useReceiver;
    }

    /**
     * @param useReceiver レシーバー使用フラグ
     */
    public void setUseReceiver(boolean useReceiver)
    {
        this.useReceiver = useReceiver;
    }

    /**
     * @return データ
     */
    public String getData()
    {
        return data;
    }

    /**
     * @param data データ
     */
    public void setData(String data)
    {
        this.data = data;
    }

    /**
     * @return jumpUrl
     */
    protected String getJumpUrl()
    {
        return jumpUrl;
    }

    /**
     * @param jumpUrl セットする jumpUrl
     */
    protected void setJumpUrl(String jumpUrl)
    {
        this.jumpUrl = jumpUrl;
    }
}
