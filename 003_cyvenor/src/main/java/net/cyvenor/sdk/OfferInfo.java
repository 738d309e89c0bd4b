package net.cyvenor.sdk;

import java.io.Serializable;

public class OfferInfo implements Serializable
{
    /**
     * id
     */
    private String id;
    /**
     * display name
     */
    private String name;
    /**
     * offer url
     */
    private String url;
    /**
     * icon image url
     */
    private String iconUrl;
    /**
     * code
     */
    private String code;
    /**
     * obtainable points
     */
    private int point = 0;
    /**
     * Offer enabled
     */
    private boolean enabled;
    /**
     * Message
     */
    private String message;

    private static final long serialVersionUID = 1L;

    protected OfferInfo()
    {
    }

    protected OfferInfo(String id, String name, String url, String iconUrl, String code,
            int point, boolean enabled, String message)
    {
        super();
        this.id = id;
        this.name = name;
        this.url = url;
        this.iconUrl = iconUrl;
        this.code = code;
        this.point = point;
        this.enabled = enabled;
        this.message = message;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return オファーのURL
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * @param url オファーのURLをセットします.
     */
    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * @return ID
     */
    public String getId()
    {
        return id;
    }

    /**
     * @param id IDをセットします.
     */
    public void setId(String id)
    {
        this.id = id;
    }


    /**
     * @return アイコンのURL
     */
    public String getIconUrl()
    {
        return iconUrl;
    }

    /**
     * @param iconUrl アイコンのURLをセットします.
     */
    public void setIconUrl(String iconUrl)
    {
        this.iconUrl = iconUrl;
    }

    /**
     * @return 獲得ポイント
     */
    public int getPoint()
    {
        return point;
    }

    /**
     * @param point ポイント
     */
    public void setPoint(int point)
    {
        this.point = point;
    }

    /**
     * @return 広告の表示
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * @param enabled 広告の表示
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * @return 広告表示メッセージ
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * @param message 広告表示メッセージ
     */
    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * @return code
     */
    protected String getCode()
    {
        return code;
    }

    /**
     * @param code セットする code
     */
    protected void setCode(String code)
    {
        this.code = code;
    }
}
