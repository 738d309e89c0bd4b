/*
 * Sends HTTP GET and POST calls to the SDK's server through HttpRequest, and can append a shared
 * set of device, locale, advertising-ID and check-result parameters. postRequest and getRequest
 * read both timeouts from SettingsLoader and delegate to their WithTimeout variants. POST hands
 * the parameter list straight to HttpRequest, while GET first flattens it into an encoded query
 * string through buildUrl. addCommonParams adds to the caller's list in place, so that list must
 * be non-null and modifiable whenever common params are requested, and running it twice on one
 * list adds every key twice. WallActivity calls buildUrl directly to get the URL it loads in its
 * WebView.
 */
package net.cyvenor.sdk;

import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import net.cyvenor.util.HttpRequest;
import net.cyvenor.util.ServerConnectionException;
import net.cyvenor.util.ServerMaintenanceException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * API通信を行うクラスです.
 *
 */
public class ApiRequest
{
    /**
     * 外部非公開で使用
     *
     */
    protected ApiRequest()
    {
        // Protected, so only subclasses and code in net.cyvenor.sdk, such as WallActivity, can
        // create instances.
        super();
    }

    /**
     * URLにHttp POST送信します.<br />
     * タイムアウト値はSettingsLoader#getIntSettingで取得します.<br />
     *
     * @param postUrl POST送信先URL
     * @param parameters POSTデータ
     * @param addCommonParams 共通部分のパラメータをつけるかどうか
     *        false:つけない, true:つける
     * @param addDeviceInfo 未使用
     * @return 取得結果のデータ
     * @throws ServerMaintenanceException サーバメンテナンス
     * @throws ServerConnectionException サーバー接続エラー
     * @throws IOException 通信エラー
     */
    protected String postRequest(String postUrl,
            List<NameValuePair> parameters, boolean addCommonParams,
            boolean addDeviceInfo) throws ServerMaintenanceException,
            ServerConnectionException, IOException
    {
        // Both timeouts are looked up by key on every call and passed to HttpRequest unchanged.
        int connectionTimeout = SettingsLoader.getIntSetting("connection_time_out");
        int socketTimeout = SettingsLoader.getIntSetting("socket_time_out");
        return postRequestWithTimeout(postUrl, parameters,
                addCommonParams, addDeviceInfo, connectionTimeout, socketTimeout);
    }

    /**
     * URLにHttp POST送信します.<br />
     *
     * @param postUrl POST送信先URL
     * @param parameters POSTデータ
     * @param addCommonParams 共通部分のパラメータをつけるかどうか
     *        false:つけない, true:つける
     * @param addDeviceInfo 未使用
     * @return 取得結果のデータ
     * @throws ServerMaintenanceException サーバメンテナンス
     * @throws ServerConnectionException サーバー接続エラー
     * @throws IOException 通信エラー
     */
    protected String postRequestWithTimeout(String postUrl,
            List<NameValuePair> parameters, boolean addCommonParams,
            boolean addDeviceInfo, int connectionTimeout, int socketTimeout)
            throws ServerMaintenanceException,
            ServerConnectionException, IOException
    {
        // Common params are added before the logging loop, so the debug output lists every pair
        // that is actually sent.
        if(addCommonParams)
        {
            addCommonParams(parameters);
        }

        // A null list reaches HttpRequest only when addCommonParams is false; with it true,
        // addCommonParams would already have thrown on the null list.
        if(null != parameters && parameters.size() > 0)
        {
            for(NameValuePair pair:parameters)
            {
                // Values are logged unencoded, and Logger writes nothing while the environment
                // mode is production.
                Logger.logDebug(pair.getName() + "=" + pair.getValue());
            }
        }

        Logger.logDebug("postUrl=" + postUrl);
        return HttpRequest.postRequest(postUrl, parameters,
                connectionTimeout, socketTimeout);
    }

    /**
     * URLにHttp GETでアクセスします.<br />
     * タイムアウト値はSettingsLoader#getIntSettingで取得します.<br />
     *
     * @param postUrl 接続先URL
     * @param parameters 追加したいパラメータ
     * @param addCommonParams 共通部分のパラメータをつけるかどうか
     *        false:つけない, true:つける
     * @param addDeviceInfo 未使用
     * @return 接続結果
     * @throws ServerMaintenanceException サーバメンテナンス
     * @throws ServerConnectionException サーバー接続エラー
     * @throws IOException 通信エラー
     */
    protected String getRequest(String postUrl,
            List<NameValuePair> parameters, boolean addCommonParams,
            boolean addDeviceInfo) throws ServerMaintenanceException,
            ServerConnectionException, IOException
    {
        int connectionTimeout = SettingsLoader.getIntSetting("connection_time_out");
        int socketTimeout = SettingsLoader.getIntSetting("socket_time_out");
        return getRequestWithTimeout(postUrl, parameters,
                addCommonParams, addDeviceInfo,
                connectionTimeout, socketTimeout);
    }

    /**
     * URLにHttp GETでアクセスします.<br />
     *
     * @param postUrl 接続先URL
     * @param parameters 追加したいパラメータ
     * @param addCommonParams 共通部分のパラメータをつけるかどうか
     *        false:つけない, true:つける
     * @param addDeviceInfo 未使用
     * @return 接続結果
     * @throws ServerMaintenanceException サーバメンテナンス
     * @throws ServerConnectionException サーバー接続エラー
     * @throws IOException 通信エラー
     */
    protected String getRequestWithTimeout(String postUrl,
            List<NameValuePair> parameters, boolean addCommonParams,
            boolean addDeviceInfo, int connectionTimeout, int socketTimeout)
            throws ServerMaintenanceException, ServerConnectionException, IOException
    {
        // GET carries everything in the URL, so buildUrl both adds the common params and encodes
        // the query, and HttpRequest receives only the finished URL.
        return HttpRequest.getRequest(buildUrl(postUrl, parameters, addCommonParams),
                connectionTimeout, socketTimeout);
    }

    /**
     * URLにデータを付加します.
     *
     * @param postUrl
     * @param parameters
     * @param addCommonParams
     * @return URL
     */
    protected String buildUrl(String postUrl,
            List<NameValuePair> parameters, boolean addCommonParams)
    {
        if(addCommonParams)
        {
            addCommonParams(parameters);
        }

        // A "?" is appended whenever there are parameters, so postUrl is expected to carry no
        // query string of its own.
        StringBuffer sb = new StringBuffer(postUrl);

        if(null != parameters && parameters.size() > 0)
        {
            sb.append("?");

            // The first flag keeps a leading "&" out; pairs a=1 and b="x y" give
            // "url?a=1&b=x%20y".
            boolean first = true;

            for(NameValuePair parameter:parameters)
            {
                if(first)
                {
                    first = false;
                }
                else
                {
                    sb.append("&");
                }

                // urlEncode wraps its input in String.valueOf, so a null value is sent as the
                // literal text "null" and is not dropped.
                sb.append(urlEncode(parameter.getName()))
                    .append("=")
                    .append(urlEncode(parameter.getValue()));
            }
        }
        // With a null or empty list, postUrl is returned unchanged.
        return sb.toString();
    }

    /**
     * Adds pairs in a fixed order; most are added even when their value is null or empty, while
     * mid, cyvenorTestMode, the invalids_* lists and countryCode depend on conditions below.
     */
    protected void addCommonParams(List<NameValuePair> parameters)
    {
        // The device string is built here only for the log and is built again for the "os"
        // parameter.
        Logger.logDebug(getDeviceInfo());
        parameters.add(new BasicNameValuePair("env", String.valueOf(Const.getEnvMode())));
        parameters.add(new BasicNameValuePair("said", Factory.getEndUserId()));
        parameters.add(new BasicNameValuePair("lcl", Locale.getDefault().toString()));

        // Google Advertising IDのパラメータセット
        if (Factory.getAdId() != null && Factory.getAdId().length() != 0
                && SettingsLoader.usesGoogleAid()) {
            // GoogleAdIDが取得できればMIDの送信はしない
        } else {
            // GoogleAdIDが取得できていない場合MIDを補完的に送信
            if (Factory.getAndroidId() == null || Factory.getAndroidId().length() == 0) {
                // The Android ID is loaded only when the cached value is null or empty, and
                // getAndroidId is read again afterwards, so mid carries whatever the load stored.
                Factory.loadAndroidId();
            }
            // mid is left out only when an ad ID is present and SettingsLoader.usesGoogleAid() is
            // true; otherwise it is sent, even when empty.
            parameters.add(new BasicNameValuePair("mid", Factory.getAndroidId()));
        }

        // google_aid is added in both branches, so the server can get a null or empty ad ID next
        // to mid.
        parameters.add(new BasicNameValuePair("google_aid", Factory.getAdId()));
        // Sent as 1 when limited ad tracking is on and 0 otherwise.
        parameters.add(new BasicNameValuePair("google_ad_tracking",
                Factory.isLimitAdTracking() ? String.valueOf(1) : String.valueOf(0)));
        parameters.add(new BasicNameValuePair("net_op", Factory.getNetworkOperator()));
        parameters.add(new BasicNameValuePair("net_op_name", Factory.getNetworkOperatorName()));
        parameters.add(new BasicNameValuePair("sim_op", Factory.getSimOperator()));
        parameters.add(new BasicNameValuePair("sim_op_name", Factory.getSimOperatorName()));

        parameters.add(new BasicNameValuePair("media_pck_name", Factory.getPackageName()));

        parameters.add(new BasicNameValuePair("os", getDeviceInfo()));

        parameters.add(new BasicNameValuePair("sdkv", "3.0.2"));

        // 1970/1/1からの秒数
        parameters.add(new BasicNameValuePair("t", (new StringBuffer()).append(System.currentTimeMillis()/1000).toString()));

        // The test flag is only ever sent as 1 and only in SDK_MODE_TEST; other modes add no key
        // at all.
        if (Const.SDK_MODE_TEST == Const.getSdkMode())
        {
            parameters.add(new BasicNameValuePair("cyvenorTestMode", String.valueOf(1)));
        }

        // 不正チェック結果
        addInvalidList(parameters, "invalids_1");
        addInvalidList(parameters, "invalids_2");
        addInvalidList(parameters, "invalids_3");
        addInvalidList(parameters, "invalids_4");

        // countryCode is omitted only when getConfigCode returns null; an empty string would still
        // be sent.
        String countryCode = Const.getConfigCode();
        if (countryCode != null)
        {
            parameters.add(new BasicNameValuePair("countryCode", countryCode));
        }
    }

    /**
     * Reads one named list from Factory.getCheckResults() and, if it holds items, adds it
     * comma-joined, so ["a","b"] becomes "a,b"; a missing or empty list adds nothing.
     */
    private static void addInvalidList(List<NameValuePair> parameters, String invalidName)
    {
        List<String> invalidCheckResult = Factory.getCheckResults().get(invalidName);
        if (invalidCheckResult != null && !(invalidCheckResult.isEmpty()))
        {
            parameters.add(new BasicNameValuePair(invalidName,
                TextUtils.join(",", invalidCheckResult)));
        }
    }

    /**
     * Builds "Android" followed by release, incremental, SDK_INT, brand, device, model, product
     * and fingerprint, each ended by ";", with no separator after "Android"; a release R gives
     * "AndroidR;" as its start.
     */
    protected String getDeviceInfo()
    {
        StringBuffer sb = new StringBuffer("Android");

        // A null field still emits its ";", so each value keeps its position and the string always
        // holds eight separators.
        if (null == Build.VERSION.RELEASE)
        {
            sb.append(";");
        }
        else
        {
            sb.append(Build.VERSION.RELEASE).append(";");
        }

        if (null == Build.VERSION.INCREMENTAL)
        {
            sb.append(";");
        }
        else
        {
            sb.append(Build.VERSION.INCREMENTAL).append(";");
        }

        // SDK_INT is a primitive int, so it needs no null check.
        sb.append(Build.VERSION.SDK_INT).append(";");
        if (null == Build.BRAND)
        {
            sb.append(";");
        }
        else
        {
            sb.append(Build.BRAND).append(";");
        }
        if (null == Build.DEVICE)
        {
            sb.append(";");
        }
        else
        {
            sb.append(Build.DEVICE).append(";");
        }
        if (null == Build.MODEL)
        {
            sb.append(";");
        }
        else
        {
            sb.append(Build.MODEL).append(";");
        }
        if (null == Build.PRODUCT)
        {
            sb.append(";");
        }
        else
        {
            sb.append(Build.PRODUCT).append(";");
        }
        if (null == Build.FINGERPRINT)
        {
            sb.append(";");
        }
        else
        {
            sb.append(Build.FINGERPRINT).append(";");
        }

        return sb.toString();
    }

    /**
     * @param text URLエンコードする文字列
     * @return URLエンコードされた文字列
     */
    private static String urlEncode(String text)
    {
        try
        {
            // URLEncoder uses form encoding, which turns spaces into "+"; replacing "+" with "%20"
            // affects only spaces, because a literal "+" in the input is already encoded as %2B.
            return URLEncoder.encode(String.valueOf(text), "UTF-8").replace(
                    "+", "%20");

        } catch (UnsupportedEncodingException e)
        {
            // まずあり得ない
            throw new RuntimeException(e);
        }
    }
}
