/*
 * Builds a colon-separated description of the device and returns it encrypted, trying Blowfish
 * first and falling back to DES if that throws. Device values from TelephonyManager and
 * WifiManager are read by initDeviceInfo and kept in static fields, and the getters reload them
 * while the field they check is still empty. create caches its last result along with the keys it
 * was made with, and returns it again when called with the very same key objects. Every access to
 * the shared fields in create and in the getters' checks is guarded by the class lock.
 */
package net.cyvenor.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

import net.cyvenor.sdk.MLog;

/**
 * Builds an encrypted device identification string.
 */
public class Identifier {
	private static String encryptKeyBlowfish = "BLOWFISH_KEY_PLACEHOLDER";
	private static String encryptKeyDES = "DESKEY00";
	
	/**
	 * Result of the last create call: the encrypted string, or the plain one when both ciphers
	 * failed.
	 */
	private static String lastIdentifier = "";
	
	private static String imei = "";
	private static String imsi = "";
	private static String sim = "";
	private static String macAddress = "";

	/**
	 * this method create Identification strings.
	 *
	 * @param ctx
	 * @param encKeyBlowfish
	 * @param encKeyDES
	 *
	 * @return Identification strings
	 */
	public static String create(Context ctx, String encKeyBlowfish, String encKeyDES) {
		
		synchronized (Identifier.class) {
			// same key instances as last time: reuse the cached identifier
			if(encKeyBlowfish == encryptKeyBlowfish && encKeyDES == encryptKeyDES) {
				return lastIdentifier;
			}
			
			String macAddress = getMacAddress(ctx);
			// Field order is fixed: Android, MAC, IMEI, IMSI, locale, country, language, then
			// getOsString, closed by "end0"; a null MAC becomes an empty field.
			String identifier = new StringBuffer("Android")
				.append(":").append(macAddress == null ? "" : macAddress)
				.append(":").append(getImei(ctx))
				.append(":").append(getImsi(ctx))
				.append(":").append(Locale.getDefault().toString())
				.append(":").append(Locale.getDefault().getCountry())
				.append(":").append(Locale.getDefault().getLanguage())
				.append(":").append(getOsString())
				.append(":end0")
				.toString();
			
			// Set to the plain string first, so if both ciphers fail, this is what create returns
			// and caches.
			lastIdentifier = identifier;
	
			// The keys are stored before encrypting, so a later call with the same key objects
			// returns the cached value even when encryption failed.
			encryptKeyBlowfish = encKeyBlowfish;
			encryptKeyDES = encKeyDES;
	
			try {
				lastIdentifier = Encode.encrypt(encryptKeyBlowfish, identifier);
			} catch (Exception e) {
				try {
					lastIdentifier = Encode.encryptDES(encryptKeyDES, identifier);
				} catch (Exception ex) {
					Log.e("GameBase", new StringBuilder("DES Encryption failed to encrypt parameters. : ")
										.append(ex.getMessage()).toString());
				}
			}
			
			return lastIdentifier;
		}
	}

	public static String getMacAddress(Context context) {
		synchronized (Identifier.class) {
			if (imei == null || imei.length() == 0) {
				initDeviceInfo(context);
			}
		}
		// Read outside the lock; a MAC that could not be read comes back as an empty string.
		return macAddress == null ? "" : macAddress;
	}
	
	public static String getImei(Context context) {
		synchronized (Identifier.class) {
			if (imei == null || imei.length() == 0) {
				initDeviceInfo(context);
			}
		}
		return imei == null ? "" : imei;
	}

	public static String getImsi(Context context) {
		synchronized (Identifier.class) {
			if (imsi == null || imsi.length() == 0) {
				initDeviceInfo(context);
			}
		}
		return imsi == null ? "" : imsi;
	}
	
	public static String getSimSerialNumber(Context context) {
		synchronized (Identifier.class) {
			if (imsi == null || imsi.length() == 0) {
				initDeviceInfo(context);
			}
		}
		return sim;
	}
	
	private static void initDeviceInfo(Context context) {
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// A null from any of these makes the getters' empty test true again, so a later getter
		// call queries the device once more.
		imsi = tm.getSubscriberId();
		imei = tm.getDeviceId();
		sim = tm.getSimSerialNumber();
		
		try {
			WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wmi= wm.getConnectionInfo();
			// A wifi failure is logged and leaves macAddress at its earlier value, while the
			// telephony values read above are kept.
			macAddress = wmi.getMacAddress();
		} catch(RuntimeException e) {
			// ignore
			MLog.d(new StringBuilder("can't get wifi state.").append(e.getMessage()).toString());
		} catch(Exception e) {
			// ignore
			MLog.d(new StringBuilder("can't get wifi state.").append(e.getMessage()).toString());
		}
	}
	
	public static String getOsString() {
		return new StringBuffer("Android")
			.append(Build.VERSION.RELEASE == null ? ":" : Build.VERSION.RELEASE + ":")
			.append(Build.VERSION.INCREMENTAL == null ? ":" : Build.VERSION.INCREMENTAL + ":")
			.append(Build.VERSION.SDK == null ? ":" : Build.VERSION.SDK + ":")
			.append(Build.BRAND == null ? ":" : Build.BRAND + ":")
			.append(Build.DEVICE == null ? ":" : Build.DEVICE + ":")
			.append(Build.MODEL == null ? ":" : Build.MODEL + ":")
			.append(Build.PRODUCT == null ? ":" : Build.PRODUCT + ":")
			.append(Build.FINGERPRINT == null ? ":" : Build.FINGERPRINT + ":")
			.append(Build.FINGERPRINT == null ? ":" : Build.FINGERPRINT + ":")
			.toString();
	}
}
