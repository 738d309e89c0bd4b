/*
 * Static helpers that encrypt a string with a symmetric cipher keyed by the raw bytes of a string
 * key, returning single-line base64 text. ApiClient calls encryptBlowfish first for maid and
 * cyvenorTestMode, and calls encryptDes when Blowfish is unavailable.
 */
package net.cyvenor.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts request values for the protocol: Blowfish, or DES (ECB, PKCS5 padding) where Blowfish
 * fails, over the bytes of the key; the result is base64 text.
 */
public class DesCipher {

	/**
	 * encrypt and encryptFallback only forward to the Blowfish and DES methods, so each gives the
	 * same output as its target.
	 */
	public static String encrypt(String key, String text)
			throws IllegalBlockSizeException, InvalidKeyException,
			NoSuchAlgorithmException, UnsupportedEncodingException,
			BadPaddingException, NoSuchPaddingException {
		return encryptBlowfish(key, text);
	}

	public static String encryptFallback(String key, String text)
			throws IllegalBlockSizeException, InvalidKeyException,
			NoSuchAlgorithmException, UnsupportedEncodingException,
			BadPaddingException, NoSuchPaddingException {
		return encryptDes(key, text);
	}

	/**
	 * Key and text become bytes in the platform's default charset. Cipher.getInstance("Blowfish")
	 * leaves mode and padding to the provider's default, and a NoSuchAlgorithmException here is
	 * what sends ApiClient to DES.
	 */
	public static String encryptBlowfish(String key, String text)
			throws IllegalBlockSizeException, InvalidKeyException,
			NoSuchAlgorithmException, UnsupportedEncodingException,
			BadPaddingException, NoSuchPaddingException {
		SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), "Blowfish");
		Cipher cipher = Cipher.getInstance("Blowfish");
		cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
		return Base64.encodeToString(cipher.doFinal(text.getBytes()), Base64.NO_WRAP);
	}

	/**
	 * PKCS5 padding always adds 1 to 8 bytes, so 21 bytes of text give 24 bytes of ciphertext and
	 * 16 bytes also give 24.
	 */
	public static String encryptDes(String key, String text)
			throws IllegalBlockSizeException, InvalidKeyException,
			NoSuchAlgorithmException, UnsupportedEncodingException,
			BadPaddingException, NoSuchPaddingException {
		SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), "DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
		return Base64.encodeToString(cipher.doFinal(text.getBytes()), Base64.NO_WRAP);
	}

}
