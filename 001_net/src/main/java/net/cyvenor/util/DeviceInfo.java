/*
 * Builds two colon-separated device descriptions and encrypts each one with DesCipher, trying the
 * primary key first and then the fallback key. The first description holds locale, identifier and
 * build fields, and the second holds identifiers only. Identifiers are read lazily: each private
 * getter calls loadIds when its own field is empty, and loadIds fills the device ID, subscriber
 * ID, Android ID and Wi-Fi MAC in one pass. All shared static state is read and written under the
 * DeviceInfo class lock. Each public builder keeps its last result together with the key objects
 * it was built with, so a repeat call can return that result without rebuilding.
 */
package net.cyvenor.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

import net.cyvenor.sdk.CyvenorLog;

/**
 * 端末情報を取得するためのユーティリティ クラスです。
 */
public class DeviceInfo {
    /**
     * These hold the key references from the last getInfo build. getInfo compares incoming keys
     * against them with ==, so a call counts as a repeat only when it passes the very same String
     * objects.
     */
    private static String primaryKey = "PRIMARY_KEY_PLACEHOLDER";
    private static String fallbackKey = "FALLBACK_KEY_PLACEHOLDER";
    // The keys the extended info was built with, apart from getInfo's.
    private static String extendedPrimaryKey = primaryKey;
    private static String extendedFallbackKey = fallbackKey;
    /**
     * The last results of getInfo and getExtendedInfo. Each is returned unchanged while its
     * builder keeps receiving the same key objects.
     */
    private static String cachedInfo = "";
    private static String cachedExtendedInfo = "";
    /**
     * The identifiers start empty, so the first getter call triggers loadIds. A null read from the
     * platform also counts as empty, which makes the next getter for that field call loadIds
     * again.
     */
    private static String deviceId = "";
    private static String subscriberId = "";
    private static String macAddress = "";
    private static String androidId = "";

    /**
     * 端末情報を暗号化した文字列を取得します。<br>
     * 前回と同じキーが渡された場合はキャッシュした値を返します。
     * @param context アプリケーション コンテキスト
     * @param primaryKey プライマリ暗号化キー
     * @param fallbackKey 非プライマリ暗号化キー (プライマリキーでの暗号化に失敗した場合に使用されます)
     * @return 暗号化された端末情報
     * @throws DeviceInfoException 端末 ID と MAC アドレスのどちらも取得できない場合
     */
    public static String getInfo(final Context context, final String primaryKey, final String fallbackKey) throws DeviceInfoException {
        // The whole build runs under the class lock, and the private getters take the same lock
        // reentrantly. Two threads therefore cannot interleave writes to the cache and key fields.
        synchronized (DeviceInfo.class) {
            if (primaryKey == DeviceInfo.primaryKey && fallbackKey == DeviceInfo.fallbackKey) { 
                return DeviceInfo.cachedInfo;
            } else {
                String mac = getMacAddress(context);
                StringBuffer building = new StringBuffer();
                // Fields are joined in a fixed order, and a missing MAC, device ID or subscriber
                // ID leaves an empty slot instead of shifting the later fields. With a ja_JP
                // default locale the middle reads ...:ja_JP:JP:ja:... Because getBuildInfo already
                // ends with a colon, the tail looks like ...:<fingerprint>::end0.
                building.append("Android")
                        .append(":").append(mac == null?"":mac)
                        .append(":").append(getDeviceId(context))
                        .append(":").append(getSubscriberId(context))
                        .append(":").append(Locale.getDefault().toString())
                        .append(":").append(Locale.getDefault().getCountry())
                        .append(":").append(Locale.getDefault().getLanguage())
                        .append(":").append(getBuildInfo())
                        .append(":end").append("0");
                DeviceInfo.cachedInfo = building.toString();
                // The keys are recorded before encrypting. Whatever this branch leaves in
                // cachedInfo is what later calls with the same key objects will receive.
                DeviceInfo.primaryKey = primaryKey;
                DeviceInfo.fallbackKey = fallbackKey;
                try {
                    // Any exception from the primary-key encrypt falls through to encryptFallback
                    // with the fallback key. A failure there is only logged and never thrown to
                    // the caller.
                    DeviceInfo.cachedInfo = DesCipher.encrypt(DeviceInfo.primaryKey, building.toString());
                } catch (Exception e2) {
                    try {
                        DeviceInfo.cachedInfo = DesCipher.encryptFallback(DeviceInfo.fallbackKey, building.toString());
                    } catch (Exception e) {
                        CyvenorLog.logError("DES Encryption failed to encrypt parameters. : "+e.getMessage());
                    }
                }
            }
            return DeviceInfo.cachedInfo;
        }
    }

    /**
     * 端末の識別情報を暗号化した拡張情報を取得します。<br>
     * 前回と同じキーが渡された場合はキャッシュした値を返します。
     * @param context アプリケーション コンテキスト
     * @param primaryKey プライマリ暗号化キー
     * @param fallbackKey 非プライマリ暗号化キー (プライマリキーでの暗号化に失敗した場合に使用されます)
     * @return 暗号化された拡張情報
     * @throws DeviceInfoException 端末 ID と MAC アドレスのどちらも取得できない場合
     */
    public static String getExtendedInfo(final Context context, final String primaryKey, final String fallbackKey) throws DeviceInfoException {
        synchronized (DeviceInfo.class) {
            if (primaryKey == DeviceInfo.extendedPrimaryKey && fallbackKey == DeviceInfo.extendedFallbackKey) {
                return DeviceInfo.cachedExtendedInfo;
            } else {
                StringBuffer building = new StringBuffer();
                // Only identifiers go into this string, in the order device ID, subscriber ID,
                // Android ID, MAC, giving <deviceId>:<subscriberId>:<androidId>:<mac>:end0. Each
                // identifier that could not be read leaves an empty slot.
                building.append(getDeviceId(context))
                        .append(":").append(getSubscriberId(context))
                        .append(":").append(getAndroidId(context))
                        .append(":").append(getMacAddress(context))
                        .append(":end").append("0");
                DeviceInfo.cachedExtendedInfo = building.toString();
                DeviceInfo.extendedPrimaryKey = primaryKey;
                DeviceInfo.extendedFallbackKey = fallbackKey;
                // Encryption follows the same primary-then-fallback order as getInfo, and only a
                // failure of the fallback is logged.
                try {
                    DeviceInfo.cachedExtendedInfo = DesCipher.encrypt(DeviceInfo.extendedPrimaryKey, building.toString());
                } catch (Exception e2) {
                    try {
                        DeviceInfo.cachedExtendedInfo = DesCipher.encryptFallback(DeviceInfo.extendedFallbackKey, building.toString());
                    } catch (Exception e) {
                        CyvenorLog.logError("DES Encryption failed to encrypt parameters. : "+e.getMessage());
                    }
                }
            }
            return DeviceInfo.cachedExtendedInfo;
        }
    }
    
    /**
     * loadIds refreshes every identifier at once, so whichever getter runs first fills the fields
     * the others read. A null value is returned as an empty string, so callers can append it
     * directly.
     */
    private static String getMacAddress(final Context context) throws DeviceInfoException {
        synchronized( DeviceInfo.class )
        {
        if( deviceId == null || deviceId.length()==0 )
        {
            loadIds(context);
        }
        }
        return (macAddress == null)?"":macAddress;
    }

    private static String getDeviceId(final Context context) throws DeviceInfoException {
        synchronized( DeviceInfo.class )
        {
        if( deviceId == null || deviceId.length()==0 )
        {
            loadIds(context);
        }
        }
        return (deviceId == null)?"":deviceId;
    }
    
    /**
     * Like the other getters, this can throw DeviceInfoException from loadIds. That is why getInfo
     * and getExtendedInfo declare the exception even though their own code never throws it.
     */
    private static String getSubscriberId(final Context context) throws DeviceInfoException {
        synchronized( DeviceInfo.class )
        {
        if( subscriberId == null || subscriberId.length()==0 )
        {
            loadIds(context);
        }
        }
        return (subscriberId == null)?"":subscriberId;
    }

    private static String getAndroidId(final Context context) throws DeviceInfoException {
        synchronized( DeviceInfo.class )
        {
        if( androidId == null || androidId.length()==0 )
        {
            loadIds(context);
        }
        }
        return (androidId == null)?"":androidId;
    }

    /**
     * The telephony values and the Android ID overwrite their fields on every call. The Wi-Fi
     * lookup is wrapped so that any exception from it is logged at debug level and leaves
     * macAddress at its previous value.
     */
    private static void loadIds(final Context context)throws DeviceInfoException
    {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        subscriberId = tm.getSubscriberId();
        deviceId = tm.getDeviceId();
        androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            macAddress = info.getMacAddress();
        } catch(RuntimeException e) {
            CyvenorLog.logDebug("can't get wifi state."+e.getMessage());
        } catch (Exception e) {
            CyvenorLog.logDebug("can't get wifi state."+e.getMessage());
        }
        // This throws only when deviceId and macAddress are both null after this pass. macAddress
        // starts as an empty string, so if the Wi-Fi lookup fails on the first load it stays
        // non-null and no exception follows.
        if( deviceId== null && macAddress == null ) {
            throw new DeviceInfoException("Connection not possible due to terminal error");
        }
    }

    /**
     * Android のバージョンと端末の種類からビルド情報の文字列を取得します。
     * @return ビルド情報の文字列
     */
    public static String getBuildInfo() {
        // Android, リリース, インクリメンタル, SDK, ブランド, デバイス, モデル, プロダクト,
        // FingerPrint (2 回)
        StringBuffer build = new StringBuffer();
        // Each field is followed by a colon, and a null field writes only the colon, so the number
        // of slots stays fixed. There is no separator after the leading Android, e.g.
        // Android4.4.2:<incremental>:19:..., and the whole string ends with a colon.
        build.append("Android");
        if( Build.VERSION.RELEASE==null )build.append(":");
        else
            build.append(Build.VERSION.RELEASE).append(":");
        if( Build.VERSION.INCREMENTAL==null )build.append(":");
        else
            build.append(Build.VERSION.INCREMENTAL).append(":");
        if( Build.VERSION.SDK==null )build.append(":");
        else
            build.append(Build.VERSION.SDK).append(":");
        if( Build.BRAND==null )build.append(":");
        else
            build.append(Build.BRAND).append(":");
        if( Build.DEVICE==null )build.append(":");
        else
            build.append(Build.DEVICE).append(":");
        if( Build.MODEL==null )build.append(":");
        else
            build.append(Build.MODEL).append(":");
        if( Build.PRODUCT==null )build.append(":");
        else
            build.append(Build.PRODUCT).append(":");
        if( Build.FINGERPRINT==null )build.append(":");
        else
            build.append(Build.FINGERPRINT).append(":");
        if( Build.FINGERPRINT==null )build.append(":");
        else
            build.append(Build.FINGERPRINT).append(":");
        return build.toString();
    }
}
